/*
 * Builds an interactive 3D view of one sample's segmented liver data and extracts a region of the
 * liver by flood fill, bounded by user-placed cut planes. `run` asks for a sample number from 1 to
 * 15 and finds the sample folder, either from a settings file in the home directory or from
 * built-in defaults. It loads several label stacks as surface meshes and shows a checkbox panel
 * that toggles each mesh. A Ctrl-click is handled by `CustomBehavior`, which uses the shared
 * `univ` and `cutVolPl`. In `CUT_VOLUME` mode the click records which side of each plane the
 * picked liver point lies on, then grows the region from that point. In `NORMAL` mode the click
 * moves the image windows ticked in `WindowSyncPanel` to the clicked voxel.
 */
package evteRa;

import base.point3Di;

import customnode.CustomQuadMesh;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;
import ij3d.ImageCanvas3D;
import ij3d.behaviors.InteractiveBehavior;

import isosurface.SmoothControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.media.j3d.Background;
import javax.media.j3d.Transform3D;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/*
 doProcess[MouseEvent e] handles picking processes.(Instantiate CustomBehavior class)
 */

public class HSS_15exps implements PlugIn {

	/**
	 * Picks the branch `CustomBehavior.doProcess` takes for a Ctrl-click: `NORMAL` syncs image
	 * windows to the picked point, and `CUT_VOLUME` extracts a liver region.
	 */
	enum OP_MODE{
		NORMAL,CUT_VOLUME
	}

	/**
	 * No shown code changes this, so as initialized every Ctrl-click runs the cut-volume branch.
	 */
	Enum<OP_MODE> mode = OP_MODE.CUT_VOLUME;

	final int NUM_SECTIONS=10;
	String[] secNames=new String[NUM_SECTIONS];


	/**
	 * Shared by the loading code, the picking behavior, the cut planes and both panels, which all
	 * look up meshes in it by name.
	 */
	Image3DUniverse univ = new Image3DUniverse();
	/**
	 * Read in the `NORMAL` branch of `doProcess`, so it must be assigned before a Ctrl-click is
	 * made in that mode.
	 */
	WindowSyncPanel winSyncPanel;
	/**
	 * Holds the cut planes and the side of each plane the last seed was on; `CutVolume` depends on
	 * both.
	 */
	CutVolumeWithPlanes cutVolPl=new CutVolumeWithPlanes();




	/**
	 * Starts ImageJ and then runs this plugin through ImageJ by its class name, so it can be
	 * launched without installing it.
	 */
	public static void main(String[] args)
	{
		new ImageJ();
		IJ.runPlugIn("evteRa.HSS_15exps","");
	}


	@Override
	public void run(String arg) {

		GenericDialog gd = new GenericDialog("Parameters");

		//サンプル番号の選択肢
		String[] choices = {"0001", "0002", "0003", "0004", "0005", "0006", "0007","0008","0009","0010","0011","0012","0013","0014","0015"} ;

		// The chosen index is zero-based; it is turned back into the four-digit folder number
		// below.
		gd.addChoice("Output_Objects:", choices,"");

		gd.showDialog();
		if (gd.wasCanceled())
		{
			IJ.error("PlugIn canceled!");
			return ;
		}

		//選択されたサンプル番号の取得
		int SampleNum = gd.getNextChoiceIndex();

		//欲しい数字の形に
		DecimalFormat df1= new DecimalFormat("0000");
		// Index to folder number, for example choice index 4 gives 5, formatted as "0005".
		String sampleNumString = df1.format(SampleNum+1);
		System.out.println(sampleNumString+" is selected.");

		String osName = System.getProperty("os.name");
		String fileSeparator = "/";
		// Only an OS name of exactly "Windows 7" switches to a backslash; every other OS name
		// keeps "/".
		if(osName.equals("Mac OS X")){
			fileSeparator = "/";
		}else if(osName.equals("Windows 7")){
			fileSeparator = "\\";
		}

		// The optional settings file is read for a DataDirectory entry; if it is absent, the
		// home-directory defaults below are used instead.
		String filePath = System.getProperty("user.home") + fileSeparator + ".HSS_15exps";
		String dir_name = "";
		if(new File(filePath).exists()){
			// 設定ファイルの DataDirectory 行の2番目のトークンをデータディレクトリとする
			String key = "";
			String value = "";
			BufferedReader br=null;
			try{
  		      FileReader fr=new FileReader(filePath);
  		      br=new BufferedReader(fr);
  		      System.out.println("before while");
  		      String line;
  		      // Each line is split on tabs and spaces; lines with fewer than two tokens are skipped.
  		      // dir_name takes the value of the DataDirectory line. Without one it stays "", so
  		      // dir_name becomes just the separator.
  		      while((line=br.readLine())!=null){
  		    	 System.out.println("Line= "+line );
  		    	 StringTokenizer ST=new StringTokenizer(line,"\t ");
  		    	 System.out.println("Token Number=" +ST.countTokens());
  		    	 if(ST.countTokens()<2) continue;
  		    	 key=ST.nextToken();
  		    	 value=ST.nextToken();
  		    	 if(key.equals("DataDirectory")){
  		    		 System.out.println("DataDir= "+value);
  		    		 dir_name = value;
  		    	 }
  		      }

  		    }catch(IOException e){
  		      IJ.error("Exception:Maybe File not found!");
  		    }finally{
  		      if(br!=null){
  		        try{ br.close(); }catch(IOException e){}
  		      }
  		    }//IOException
			// The separator is added here because `dir_name` is later joined directly with the
			// sample folder name.
			dir_name = dir_name + fileSeparator;
		}else{
		// The default path depends on the exact home directory and OS name; if neither case
		// matches, `dir_name` stays empty and the file paths below become relative.
		String homeDir = System.getProperty("user.home");
		if(homeDir.equals("/Users/labuser")){
			dir_name = homeDir + fileSeparator + "Dropbox" + fileSeparator + "Lab" + fileSeparator + "ProjectShared"
					+ fileSeparator + "Data" + fileSeparator + "20140908_DICOM3_15exps_sample" + fileSeparator;
		}else if(osName.equals("Windows 7")){
			if(homeDir.equals("C:\\Users\\labuser")){
				dir_name = homeDir + fileSeparator + "Dropbox" + fileSeparator + "Lab" + fileSeparator + "ProjectShared"
						+ fileSeparator + "Data" + fileSeparator + "20140908_DICOM3_15exps_sample" + fileSeparator;
			}else{
				dir_name = homeDir + fileSeparator + "Dropbox" + fileSeparator + "ProjectShared" + fileSeparator + "Data"
						+ fileSeparator + "20140908_DICOM3_15exps_sample" + fileSeparator;
			}
		}
		}//if(new File(filePath).exists()){

		// For example, a data directory "/d/" and sample "0003" give "/d/0003D/work_mod/".
		dir_name = dir_name + sampleNumString + "D" + fileSeparator + "work_mod" + fileSeparator;

		// Replaces the default mouse handling so Ctrl-presses reach `CustomBehavior.doProcess`;
		// all other events still go to the default handler.
		univ.addInteractiveBehavior(new CustomBehavior(univ) );

		// Each stack follows the same steps: open it, take it as the current image, add it as a
		// named mesh, then close that window. The order matters, because `getImage` returns
		// whatever image was opened last.
		IJ.open(dir_name+"pv_Modified.tif");
		ImagePlus image = IJ.getImage();
		univ.addMesh(image, new Color3f(1f, 0.0f, 0f), "PV", 0,	new boolean[] { true, true, true }, 2, true);
		IJ.runMacro("close()");


		String file_path = dir_name + "hv.tif" ;
		File file = new File( file_path ) ;
	       // "hv.tif" is optional and is loaded only if present; every other file is opened
	       // unconditionally.
	       if( file.exists() )
	       {
	             //画像表示
		IJ.open(file_path);
		image = IJ.getImage();
				// Converted to 8-bit before meshing, as are the later stacks except PV and Liver.
				new StackConverter(image).convertToGray8();
				univ.addMesh(image, new Color3f(0.0f, 1f, 1f), "HV", 0,	new boolean[] { true, true, true }, 2, true);
				IJ.runMacro("close()");
	       }

	       //画像表示
		IJ.open(dir_name+"tumor.tif");
		image = IJ.getImage();
		new StackConverter(image).convertToGray8();
		univ.addMesh(image, new Color3f(1f, 0.f, 1.f), "Tumor", 0,	new boolean[] { true, true, true }, 2, true);
		IJ.runMacro("close()");

		IJ.open(dir_name+"Cut_Volume.tif");

		image = IJ.getImage();
		new StackConverter(image).convertToGray8();
		univ.addMesh(image, new Color3f(0.6f, 0.3f, 0f), "Cut Volume", 0,	new boolean[] { true, true, true }, 2,true);
		// Locked and fully opaque; the name "Cut Volume" is also how this content is looked up
		// again.
		univ.getContent("Cut Volume").setLocked(true);
		univ.getContent("Cut Volume").setTransparency(0f);
		IJ.runMacro("close()");

		     	   //画像表示
			IJ.open(dir_name+"cut_sv.tif");
			image = IJ.getImage();
			new StackConverter(image).convertToGray8();
			univ.addMesh(image, new Color3f(0f, 0f, 1f), "Cut SV", 0, new boolean[] { true, true, true }, 2,true);
			IJ.runMacro("close()");

			
		IJ.open(dir_name+"liver.tif");
		image = IJ.getImage();
		
		// Liver is added without conversion, so its file's own type reaches `CutVolume`. It is
		// semi-transparent so the meshes inside it stay visible.
		univ.addMesh(image, new Color3f(1f, 0.4f, 0.4f), "Liver", 0,new boolean[] { true, true, true }, 2,true);
		IJ.runMacro("close()");
		univ.getContent("Liver").setLocked(true);
		univ.getContent("Liver").setTransparency(0.75f);
		// The cut-volume branch of `doProcess` still picks on Liver by asking for this content by
		// name.
		univ.getContent("Liver").HSS_setPickable(false);

		new SmoothControl(univ, 8);

		//Change background colors
		Background bg =((ImageCanvas3D)univ.getCanvas()).getBG();
		bg.setColor(new Color3f(0.95f,0.95f,0.95f));

		univ.show(sampleNumString);
		// Rotates the whole scene by minus 90 degrees about X.
		univ.rotateX(-Math.PI/2);

		univ.getWindow().setLocation(0,200);
		univ.getWindow().setSize(800, 800);

		// Built after every mesh has been added, so its first checkbox list covers all of them;
		// later contents appear only after its Update button is pressed.
		ContentsPanel frame = new ContentsPanel(801, 200, 150, 400,sampleNumString);
		frame.visible(true);

		//行列
		System.out.println("vecmath test");
		// Sets an identity matrix and only prints it.
		Matrix3d m1 = new Matrix3d();
		m1.set(1.0);
		System.out.println(m1);

	}//public void run(String arg) {






	/**
	 * Keeps the cut planes in the order they were added, plus the side (+1, -1 or 0) of each plane
	 * that the current seed lies on. `SignsForSeed` fills `signs`, and `CutVolume` reads it for
	 * every plane in `plane_name`.
	 */
	class CutVolumeWithPlanes{
		int planeNum = 0;
		ArrayList<String> plane_name = new ArrayList<String>();

		Map<String, Integer> signs = new HashMap<String,Integer>();


		/**
		 * Adds a plane through the origin with no translation.
		 */
		void addCutPlane(int w, int h, Color3f col,	double transparency){
			addCutPlane(w, h, col,	transparency, new Vector3d(0,0,0));
		}

		/**
		 * Builds a 2w by 2h rectangle in the local x = 0 plane, so its normal is local +x. The
		 * plane starts unrotated and is offset by `trans`. For example, w=50 and h=30 span y from
		 * -50 to 50 and z from -30 to 30.
		 */
		void addCutPlane(int w, int h, Color3f col,	double transparency, Vector3d trans){
			ArrayList<Point3f> points = new ArrayList<Point3f>();
			points.add(new Point3f(0.0f, w, h));
			points.add(new Point3f(0.0f, -w, h));
			points.add(new Point3f(0.0f, -w, -h));
			points.add(new Point3f(0.0f, w, -h));

			CustomQuadMesh qm = new CustomQuadMesh(points);
			qm.setColor(col);

			// `planeNum` only grows, so names stay unique: "Plane0", "Plane1", and so on.
			String name = "Plane"+planeNum;
			Content c = univ.addCustomMesh(qm, name);

			Matrix3d rot = new Matrix3d();
			rot.set(1.0);
			// Identity rotation at scale 1; any later rotation of the content is read back through
			// `getLocalRotate`.
			Transform3D t3d = new Transform3D(rot, trans, 1);
			c.setTransform(t3d);
			c.setTransparency((float) transparency);

			// `SignsForSeed` and `CutVolume` reach the plane only through this name.
			plane_name.add(name);



			planeNum++;
		}//void addCutPlane(int w, int h, Color3f col,



		/**
		 * For each plane, reads its current local rotation and translation, so planes moved after
		 * creation are honored. It treats the translation as a point on the plane and stores the
		 * sign of the seed's offset projected onto the rotated normal. Call this before
		 * `CutVolume` after any plane is added.
		 */
		void SignsForSeed(Point3d seed){
			Iterator<String> it = plane_name.iterator();
			while(it.hasNext()){
				Transform3D rot = new Transform3D();
				Transform3D trans = new Transform3D();
				Matrix3d rotMat = new Matrix3d();
				Vector3d transVec = new Vector3d();

				String name = (String) it.next();


				Content c = univ.getContent(name);
				c.getLocalRotate(rot);
				c.getLocalTranslate(trans);
				rot.get(rotMat);
				System.out.println("Rotate:"+rotMat.toString());
				trans.get(transVec);
				System.out.println("Trans:"+transVec.toString());
				int stackHeight = univ.getContent("Liver").getImage().getNSlices();

				//QuadMeshの法線（x軸）
				Vector3d normalVec = new Vector3d(1,0,0);
				// The mesh normal is local +x; rotating it gives the plane's current facing.
				rot.transform(normalVec);
				System.out.println("Rotated Normal Vecor:"+normalVec.toString());
				Vector3d vec = new Vector3d(seed.x- transVec.x,seed.y-transVec.y,seed.z-transVec.z);



				// For example, an unrotated plane translated to x=50 and a seed at x=80 give dot
				// 30, so the sign is +1. A seed exactly on the plane gets 0.
				double dot = vec.dot(normalVec);

				if(dot>0){
					signs.put(name, 1);
				}else if(dot<0){
					signs.put(name, -1);
				}else{
					signs.put(name, 0);
				}
			}//while(it.hasNext()){
			System.out.println(signs);

		}//void SignsForSeed(Point3d seed){

		/**
		 * Region-grows from `seed` through liver voxels equal to 255, keeping only voxels on the
		 * same side of every plane as the seed. It returns a new 8-bit stack with the kept voxels
		 * set to 255, or null if the input is not GRAY8. It needs `SignsForSeed` to have run for
		 * the current plane list, because each plane's sign is unboxed here.
		 */
		ImagePlus CutVolume(ImagePlus liver, Point3d seed, String output_name){
			ImageStack inputStack = liver.getImageStack();
			
			if(liver.getType() != ImagePlus.GRAY8){
				IJ.error("8-bit Gray image required!!");
				return null;
			}
			// `flag` values: 0 means unvisited, `EXTRACTED` means queued and written to the
			// output, and `DONE` means rejected. Each voxel leaves 0 at most once, so no voxel is
			// queued twice and the loop ends.
			final byte DONE  = (byte)255;
			final byte EXTRACTED = (byte)127;
			final byte LABEL     = (byte)255;

			int[] dimensions = liver.getDimensions();
			int Width  = dimensions[0];
			int Height = dimensions[1];
			// ImageJ dimensions are ordered width, height, channels, slices, frames, so index 3 is
			// the slice count.
			int Depth  = dimensions[3];

			
			byte[][][] flag = new byte[Width][Height][Depth];

			int Seed_X = (int)seed.x;
			int Seed_Y = (int)seed.y;
			// The mesh z axis runs opposite to the slice index. For example, with 100 slices a
			// seed at z=10.4 becomes slice index 89. A seed outside the stack throws an array
			// index exception.
			int Seed_Z = Depth-1-(int)Math.round(seed.z);

			ImagePlus outputImp = IJ.createImage(output_name, "8-bit black", Width, Height, Depth );
			ImageStack outputStack = outputImp.getStack();

			//Variables
			int VoxelNumber = 0;

			LinkedList<point3Di> queue= new LinkedList<point3Di>();

			queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));
			// The seed is written and marked without checking its own label or the planes.
			outputStack.setVoxel(Seed_X, Seed_Y, Seed_Z, DONE & 0xff);
			flag[Seed_X][Seed_Y][Seed_Z] = EXTRACTED;




			while(!queue.isEmpty())
			{
				point3Di p = (point3Di)queue.poll();
				// Radius 2 gives a 5x5x5 neighborhood, clipped at the stack edges. For example, a
				// point at x=0 scans only x from 0 to 2.
				int r = 2;

				int min_X = Math.max(p.getX() - r, 0);
				int min_Y = Math.max(p.getY() - r, 0);
				int min_Z = Math.max(p.getZ() - r, 0);
				int max_X = Math.min(p.getX() + r, Width -1);
				int max_Y = Math.min(p.getY() + r, Height -1);
				int max_Z = Math.min(p.getZ() + r, Depth -1);

				//近傍（5x5x5）

				for(int nz = min_Z; nz <= max_Z; nz++)
				{
					for(int ny = min_Y; ny <= max_Y; ny++)
					{
						for(int nx = min_X; nx <= max_X; nx++)
						{
							byte flag_tmp = flag[nx][ny][nz];
							if(flag_tmp == DONE||flag_tmp == EXTRACTED) continue;

							byte value = (byte)inputStack.getVoxel(nx, ny, nz);

							// The float voxel value is narrowed to a byte, so only the value 255
							// matches `LABEL`.
							if(value != LABEL)
							{
								flag[nx][ny][nz] = DONE;
								continue;
							}

							//平面の表裏の確認
							Point3d pt = new Point3d(nx,ny,Depth-1-nz);
							boolean satisfied = true;

							Iterator<String> it = plane_name.iterator();
							while(it.hasNext()){
								Transform3D rot = new Transform3D();
								Transform3D trans = new Transform3D();
								Matrix3d rotMat = new Matrix3d();
								Vector3d transVec = new Vector3d();

								String name = (String) it.next();


								Content c = univ.getContent(name);
								c.getLocalRotate(rot);
								c.getLocalTranslate(trans);
								rot.get(rotMat);
								trans.get(transVec);
								//QuadMesh
								Vector3d normalVec = new Vector3d(1,0,0);
								rot.transform(normalVec);
								Vector3d vec = new Vector3d(pt.x- transVec.x,pt.y-transVec.y,pt.z-transVec.z);



								double dot = vec.dot(normalVec);
								// Rejects a voxel on the opposite side of any plane. dot == 0
								// counts as the positive side, and a plane whose seed sign is 0
								// never rejects.
								if((dot>=0 && signs.get(name)==-1)||(dot<0 && signs.get(name)==1) ){
									satisfied = false;
									break;
								}
							}//while(it.hasNext()){

							//平面の表裏がチェックにかかれば
							if(satisfied){
								// Accepted voxels are queued, so the region keeps growing from
								// them.
								queue.offer(new point3Di(nx, ny, nz));
								outputStack.setVoxel(nx, ny, nz, 255);
								flag[nx][ny][nz] = EXTRACTED;
								VoxelNumber++;
							}else{
								flag[nx][ny][nz] = DONE;
							}


						}//for(int nx = min_X; nx <= max_X; nx++)
					}//for(int ny = min_Y; ny <= max_Y; ny++)
				}//for(int nz = min_Z; nz <= max_Z; nz++)
			}//while(!queue.isEmpty())
			return outputImp;
		}//ImagePlus CutVolume(ImagePlus liver, Point3d seed, String output_name){

	}//class CutVolumeWithPlanes{



	/**
	 * Intercepts Ctrl-presses in the 3D canvas and passes every other mouse event to the default
	 * behavior.
	 */
	private class CustomBehavior extends InteractiveBehavior
	{
		private Content c;
		private Image3DUniverse univ;

		CustomBehavior(Image3DUniverse univ){
			super(univ);
			this.univ=univ;
		}

		@Override
		public void doProcess(MouseEvent e) {
			// Only the press of a Ctrl-click is handled here; releases and plain clicks keep their
			// normal rotate and zoom handling.
			if (e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED){

				int mx = e.getX();
				int my = e.getY();

				if(mode==OP_MODE.NORMAL){
					System.out.println("MODE==NORMAL");
					Content c = univ.getPicker().getPickedContent_HSS(mx, my);
					if(c != null){

						System.out.println(c.getName()+" is picked");
						Point3d p = univ.getPicker().getPickPointGeometry(c, mx, my);
						int x = (int) p.getX();
						int y = (int) p.getY();
						// z is rounded while x and y are truncated, matching how `CutVolume`
						// derives the seed voxel.
						int z =  (int) Math.round(p.getZ());

						Iterator<Integer> it = winSyncPanel.getWindowList();
						while(it.hasNext()){
							int win = it.next();
							if( winSyncPanel.getSyncState(win)){
								ImagePlus imp = WindowManager.getImage(win);
								if(imp == null) continue;
								// Slices are 1-based and flipped. For example, with 100 slices and
								// z=10 the window shows slice 90, which is index 89 in
								// `CutVolume`.
								imp.setSlice(imp.getStackSize() - z);
								// Draws a 3x3 green square centered on (x, y), covering x-1 to
								// x+1.
								imp.setOverlay(new Roi(x - 1, y-1, 3, 3), java.awt.Color.GREEN,3 ,null);
							}// if( winSyncPanel.getSyncState(win))
						}// while(it.hasNext()){

						System.out.println("----------------");
					}// if(c != null)
					else{
						System.out.println("No content exist");
					}
				}//if(mode==OP_MODE.NORMAL)
				else if(mode==OP_MODE.CUT_VOLUME){
					System.out.println("MODO==CUT_VOLUME");
					// Picks only on the Liver mesh; the result is null when the ray misses it.
					Point3d p = univ.getPicker().getPickPointGeometry(univ.getContent("Liver"), mx, my);
					if (p == null) {
						System.out.println("No point is picked on Liver");
					} else {

						System.out.print("Liver is picked on in doProcess");
						System.out.println(p.toString());

						int x = (int) p.getX();
						int y = (int) p.getY();
						int z =  (int) Math.round(p.getZ());

						// The cut runs on the Liver content's own image, which must be 8-bit grayscale.
						ImagePlus imp_Liver = univ.getContent("Liver").getImage();

						// Shows the seed on Liver's own image with the same slice flip and marker
						// as the `NORMAL` branch.
						imp_Liver.setSlice(imp_Liver.getStackSize() - z);
						imp_Liver.setOverlay(new Roi(x - 1, y - 1, 3, 3), java.awt.Color.GREEN, 3 , null);
						// Signs must be computed from this seed before `CutVolume` runs, since the
						// fill compares every voxel against them.
						cutVolPl.SignsForSeed(p);
						ImagePlus cutSec = cutVolPl.CutVolume(imp_Liver,p,"CutSec");
						if (cutSec != null) cutSec.show();

					}
				}//else if(mode==OP_MODE.CUT_VOLUME)
			}//if (e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED){
			else{
				super.doProcess(e);
			}
		}//public void doProcess(MouseEvent e) {		
	} //private class CustomBehavior extends InteractiveBehavior

	/**
	 * Converts seconds to milliseconds with int arithmetic, so more than 2147483 seconds
	 * overflows. An interruption is printed rather than rethrown.
	 */
	private static void sleep(int sec)
    {
        try
        {
            Thread.sleep(sec*1000);
        }
        catch (InterruptedException e)
        {
            System.out.println(e.getMessage());
        }
    }

	/**
	 * Shows a window with one checkbox per surface or volume content, keyed by content name, that
	 * toggles that content's visibility. Update syncs the list with the contents currently in
	 * `univ`.
	 */
	public class ContentsPanel extends JFrame implements ChangeListener,
			ActionListener {
		JPanel p = new JPanel();
		Map<String, JCheckBox> contentsList = new HashMap<String, JCheckBox>();
		JButton btn_refresh = new JButton("Update");

		/**
		 * An empty `windowName` gives the title "Contents"; `run` passes the sample number as the
		 * title.
		 */
		ContentsPanel(int x, int y, int width, int height, String windowName) {
			if (windowName.equals("")) {
				setTitle("Contents");
			} else {
				setTitle(windowName);
			}
			setBounds(x, y, width, height);
			java.awt.LayoutManager vbox = new javax.swing.BoxLayout(p,
					javax.swing.BoxLayout.PAGE_AXIS);

			p.setLayout(vbox);
			p.setBackground(Color.DARK_GRAY);

			// JButton list
			btn_refresh.addActionListener(this);
			p.add(btn_refresh);
			int fontSize = 15;
			// JCheckBox List
			Iterator<Content> it = univ.contents();
			while (it.hasNext()) {
				Content c = it.next();
				// Only surface and volume contents get a box, so the cut-plane meshes are not
				// listed. Contents with the same name share one box.
				if (c.getType() == Content.SURFACE || c.getType() == Content.VOLUME) {
					JCheckBox cbox = new JCheckBox(c.getName());
					cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
					// Each box is tinted with its mesh color and starts ticked, matching the
					// visible state of the new meshes.
					cbox.setForeground(Color3ftoColor(c.getColor()));
					cbox.setBackground(Color.DARK_GRAY);
					cbox.setSelected(true);
					cbox.addChangeListener(this);

					p.add(cbox);

					contentsList.put(c.getName(), cbox);
				}
			}
			Container contentPane = getContentPane();
			contentPane.add(p, BorderLayout.CENTER);
			Iterator<String> keyIt = contentsList.keySet().iterator();
			while (keyIt.hasNext()) {
				String s = (String) keyIt.next();
			}
		}// ContentsPanel(int x, int y, int width, int height, String windowName){

		/**
		 * Every change event reapplies visibility for every listed content. Swing checkboxes also
		 * fire on rollover and press, so this runs several times per click, but it repeats the
		 * same result.
		 */
		@Override
		public void stateChanged(ChangeEvent e) {
			Iterator<Content> it = univ.contents();
			while (it.hasNext()) {
				Content c = it.next();
				String name = c.getName();
				if ((c.getType() == Content.VOLUME || c.getType() == Content.SURFACE)
						&& contentsList.containsKey(name)) {
					if (contentsList.get(name).isSelected() == true) {
						univ.getContent(c.getName()).setVisible(true);
					} else {
						univ.getContent(c.getName()).setVisible(false);
					}
				}//if((c.getType()==Content.VOLUME || c.getType()==Content.SURFACE) )
			}//while( it.hasNext() )
		}//stateChanged

		/**
		 * Hides the panel while rebuilding. It first drops boxes whose content name no longer
		 * exists, then adds boxes for new surface or volume contents.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			p.setVisible(false);
			Iterator<String> it = contentsList.keySet().iterator();
			while (it.hasNext()) {
				String name_panel = (String) it.next();
				boolean contained = false;
				Iterator<Content> itc = univ.contents();
				while (itc.hasNext()) {
					Content c = itc.next();
					if (c.getType() == Content.SURFACE || c.getType() == Content.VOLUME) {
						String name = c.getName();
						if (name.equals(name_panel)) {
							contained = true;
						}// if( name.equals( name_panel ) )
					}// if((c.getType()==Content.SURFACE || c.getType()==Content.VOLUME) )
				}//while( itc.hasNext() )

				// JCheckBoxが存在しない名前(過去に存在)ならチェックボックス削除
				if (contained == false) {
					p.remove(contentsList.get(name_panel));
					// Removing through the key-set iterator also deletes the map entry, which
					// keeps the loop valid.
					it.remove();
				}
			}//while( it.hasNext() )

			// 新しい名前のContentをJCheckBoxリストに加える
			int fontSize = 15;
			// JCheckBox List
			Iterator<Content> it1 = univ.contents();
			while (it1.hasNext()) {
				Content c = it1.next();
				String name = c.getName();
				System.out.println("Contain: " + name + " "
						+ contentsList.containsKey(name));
				if (c.getType() == Content.SURFACE || c.getType() == Content.VOLUME) {
					if (contentsList.containsKey(name) == false) {
						JCheckBox cbox = new JCheckBox(c.getName());
						cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
						cbox.setForeground(Color3ftoColor(c.getColor()));
						cbox.setBackground(Color.DARK_GRAY);
						cbox.setSelected(true);
						cbox.addChangeListener(this);

						p.add(cbox);

						contentsList.put(c.getName(), cbox);
					}// if (contentsList.containsKey(name) == false)
				}// if( c.getType() == Content.SURFACE || c.getType() == Content.VOLUME)
			}// while( it1.hasNext() )
			p.setVisible(true);
		}// public void actionPerformed( ActionEvent e)

		public void visible(boolean visible) {
			this.setVisible(visible);
		}

		/**
		 * Maps 0 to 1 float channels to 0 to 255 by truncation; for example, 0.4 gives 102.
		 * Channels outside 0 to 1 make `Color` throw.
		 */
		public Color Color3ftoColor(Color3f col3f) {
			int red = (int) (col3f.getX() * 255);
			int green = (int) (col3f.getY() * 255);
			int blue = (int) (col3f.getZ() * 255);

			return new Color(red, green, blue);
		}
	}// class ContentsPanel extends JFrame implements ChangeListener,


	/**
	 * Lists open ImageJ image windows by ID with a checkbox each. Ticked windows follow
	 * `NORMAL`-mode picks through `getSyncState`.
	 */
	public class WindowSyncPanel extends JFrame implements ChangeListener,
	ActionListener {
		JPanel panel = new JPanel();
		int WindowCount;
		Map<Integer, JCheckBox> WinList = new HashMap<Integer, JCheckBox>();
		/**
		 * Mirrors the checkbox states. Every shown add and remove updates it together with
		 * `WinList`, so both maps always hold the same IDs.
		 */
		Map<Integer, Boolean> syncState = new HashMap<Integer, Boolean>();

		JButton btn_refresh = new JButton("Update");

		public int getWindoCount() {
			return this.WindowCount;
		}

		/**
		 * Unboxes the stored flag, so it works only for IDs returned by `getWindowList`.
		 */
		public boolean getSyncState(int win) {
			return (boolean) syncState.get(win);
		}

		public Iterator<Integer> getWindowList() {
			return WinList.keySet().iterator();
		}

		/**
		 * Takes the window list once at construction. Every window starts unsynced, and the title
		 * comes from each window's image.
		 */
		public WindowSyncPanel(int x, int y, int width, int height) {
			setTitle("Sync Windows");
			setBounds(x, y, width, height);
			// Closing this window disposes only the window.
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			java.awt.LayoutManager vbox = new javax.swing.BoxLayout(panel,
					javax.swing.BoxLayout.PAGE_AXIS);

			panel.setLayout(vbox);
			panel.setBackground(Color.GRAY);
			// JButton list
			btn_refresh.addActionListener(this);
			panel.add(btn_refresh);
			System.out.println("WinCount: " + WindowManager.getWindowCount());
			WindowCount = WindowManager.getWindowCount();
			int[] wlist = WindowManager.getIDList();

			System.out.println("Win List:");
			for (int win : wlist) {
				System.out.print(win + " ");
			}
			int fontSize = 15;
			// JCheckBox List
			for (int win : wlist) {
				JCheckBox cbox = new JCheckBox(WindowManager.getImage(win)
						.getTitle());
				cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
				cbox.setForeground(Color.WHITE);
				cbox.setBackground(Color.GRAY);
				cbox.setSelected(false);
				cbox.addChangeListener(this);

				panel.add(cbox);

				WinList.put(win, cbox);
				syncState.put(win, false);
			}
			wlist = null;
			Container contentPane = getContentPane();
			contentPane.add(panel, BorderLayout.CENTER);
		}

		/**
		 * Iterates over an array copy of the keys so entries can be removed during the loop.
		 * Windows that have closed are dropped from both maps, and new ones are added unticked. A
		 * null ID list, meaning no open images, removes every entry.
		 */
		@Override
		public void actionPerformed(ActionEvent e) // リストの更新
		{
			panel.setVisible(false);
			WindowCount = WindowManager.getWindowCount();
			int[] wlist = WindowManager.getIDList();
			System.out.println("-------Updating------");
			// wlistに無いwinはWinListから削除

			System.out.println("Win List:");
			for (int winID : WinList.keySet().toArray(new Integer[] {})) {
				System.out.println("winID:" + winID);
				boolean contain = false;

				if (wlist != null) {
					for (int w : wlist) {
						if (w == winID) {
							contain = true;
							break;
						}// if(w == winID)
					}
				}// if(wlist!=null)

				if (contain == false) {
					panel.remove(WinList.get(winID));
					WinList.remove(winID);
					syncState.remove(winID);
				}// if(contain == false)
			}//for (int winID : WinList.keySet().toArray(new Integer[] {})) {

			if (wlist != null) {
				for (int win : wlist) {
					int fontSize = 15;

					if (WinList.containsKey(win) == false) {
						// JCheckBox
						JCheckBox cbox = new JCheckBox(WindowManager.getImage(
								win).getTitle());
						cbox.setFont(new Font("Arial", Font.BOLD, 15));
						cbox.setForeground(Color.WHITE);
						cbox.setBackground(Color.GRAY);
						cbox.setSelected(false);
						cbox.addChangeListener(this);
						panel.add(cbox);

						WinList.put(win, cbox);
						syncState.put(win, false);
					}// if(WinList.containsKey(win) == false)
				}
			}// if( wlist != null )

			panel.setVisible(true);
		}// public void actionPerformed( ActionEvent e)

		/**
		 * Copies every checkbox's selection into `syncState`, whichever box fired the event.
		 */
		@Override
		public void stateChanged(ChangeEvent e) {
			Iterator<Integer> it = WinList.keySet().iterator();
			while (it.hasNext()) {
				int win = ((Integer) it.next()).intValue();
				if (WinList.get(win).isSelected() == true) {
					syncState.put(win, true);
				} else {
					syncState.put(win, false);
				}
			}
		}//stateChanged(ChangeEvent e)
		/**
		 * Shows or hides the window; nothing else is changed.
		 */
		public void visible(boolean visible) {
			this.setVisible(visible);
		}
	}//public class WindowSyncPanel extends JFrame implements ChangeListener, ActionListener {

}//public class HSS_15exps implements PlugIn {
