/*
 * Asks for one of fifteen sample numbers and finds that sample's folder. It loads several
 * segmented stacks as colored, locked surface meshes into one 3D universe, and for six samples
 * adds a green point cloud of a parabola placed by fixed angles and offsets. After the viewer is
 * shown, a check-box panel toggles each mesh's visibility. A Ctrl-click goes to CustomBehavior,
 * which reads the shared mode field. In CUT_VOLUME the picked liver point becomes a seed:
 * CutVolumeWithPlanes records which side of each plane the seed lies on, then region-grows the
 * liver stack on those same sides and shows the result. In NORMAL the pick moves the slice of each
 * window checked in WindowSyncPanel.
 */
package evteRa;

import base.point3Di;

import customnode.CustomPointMesh;
import customnode.CustomQuadMesh;

import hl.util.Parabola;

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
import ij3d.Executer;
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
import java.util.List;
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


public class HSS_15expsWithParabola implements PlugIn {
	
	//OP=Operation MODE
	enum OP_MODE{
		/**
		 * NORMAL syncs image windows to a picked point; CUT_VOLUME grows a cut region from a point
		 * picked on the liver.
		 */
		NORMAL, CUT_VOLUME
	};
	/**
	 * Read by CustomBehavior on every Ctrl-press; it starts as CUT_VOLUME and nothing here changes
	 * it, so picks run the cut by default.
	 */
	Enum<OP_MODE> mode = OP_MODE.CUT_VOLUME;
	
	final int NUM_SECTIONS = 10;
	String[] secNames = new String[NUM_SECTIONS];
	
	/**
	 * The single universe shared by run, the cutter, the behavior and both panels; the planes and
	 * the "Liver" content are looked up in it by name.
	 */
	Image3DUniverse univ = new Image3DUniverse();
	
	WindowSyncPanel winSyncPanel;//Window Synchronization Panel
	/**
	 * Holds the plane list and the seed signs across clicks; SignsForSeed must run for a seed
	 * before CutVolume so that signs has an entry for every plane.
	 */
	CutVolumeWithPlanes cutVolPl = new CutVolumeWithPlanes();
	
	/**
	 * Starts ImageJ and then runs this plugin by its class name, so it can be launched directly
	 * from Java.
	 */
	public static void main(String[] args){
		new ImageJ();
		IJ.runPlugIn("evteRa.HSS_15expsWithParabola", "");
		
	}

	@Override
	public void run(String arg) {	
		GenericDialog gd = new GenericDialog("Parameters");
		String[] choices= {"0001","0002","0003","0004","0005","0006","0007","0008","0009","0010","0011","0012","0013","0014","0015"};
		gd.addChoice("Output_Objects:", choices, "");
		gd.showDialog();
		if(gd.wasCanceled()){
			IJ.error("PlugIn canceled!");
			return;//quit plugin
		}
		// The index is 0-based: choosing "0003" gives 2, which is incremented to 3 and formatted
		// back to "0003" by df1.
		int SampleNum = gd.getNextChoiceIndex();
		
		//generate correct0000 format
		DecimalFormat df1 = new DecimalFormat("0000");
		//+1 because choices is started from 0, but sample start from 1
		SampleNum++;//0001... 0015
		String sampleNumString = df1.format(SampleNum);
		System.out.println(sampleNumString + " is selected.");
		
        // The separator depends only on the exact OS name: just "Windows 7" gets a backslash, and
        // every other system keeps "/".
        final String osName = System.getProperty("os.name");
 
       	String fileSeparator = new String("/");//default
        if(osName.equals("Mac OS X")){
        	fileSeparator = new String("/");
        }else if(osName.equals("Windows 7")){
        	fileSeparator = new String("\\");
        }
        
 
        // The settings file is the hidden file ".HSS_15exps" in the home directory; if it exists,
        // its DataDirectory line gives the data root, otherwise a root is derived from the home
        // directory.
        final String filePath = new String(System.getProperty("user.home") +fileSeparator + "." + "HSS_15exps");
        String dir_name="";
        if(new File(filePath).exists()){
        	// read filePath
    		String key="";
    		String value="";
    		try(FileReader fr = new FileReader(filePath);
    			BufferedReader br = new BufferedReader(fr)){

    			String line;
    			
    			System.out.println("before while");
    	
    			// Each line is "key value", split on tab or space. A line with fewer than two
    			// tokens is skipped.
    			while ((line = br.readLine()) != null) {
    				// A later DataDirectory line overwrites an earlier one.
    				System.out.println("Line= " + line);
    				StringTokenizer ST = new StringTokenizer(line,"\t ");
    				System.out.println("Token Number=" + ST.countTokens());
    				if(ST.countTokens()<2) continue;
    				key = ST.nextToken();
    				// Only the second token is kept, so the value ends at the first space or tab.
    				value = ST.nextToken();
    				if(key.equals("DataDirectory")){
    		            System.out.println("DataDir= "+value);
    		            dir_name=value;
    				}
    			}
    		}catch(IOException e){
    			// After a read error the plugin goes on with whatever dir_name holds so far.
    			IJ.error("Exception:Maybe File not found!");
    		}
    		// The separator is appended even when no DataDirectory line was found, e.g.
    		// "/data/exps" becomes "/data/exps/".
    		dir_name=dir_name + fileSeparator;
        }else{
        
        	// The fallback matches exact home directory paths; with no match and no settings file,
        	// dir_name stays empty and the files resolve relative to the working directory.
        	final String homeDir = System.getProperty("user.home");
        	if(homeDir.equals("/Users/labuser")){
        		dir_name=homeDir+fileSeparator + "Dropbox" + fileSeparator + "Lab" + fileSeparator+ "SharedProject" + fileSeparator + "Data"+fileSeparator+"20140908_DICOM3_15exps_data"+fileSeparator;
        	}else if(osName.equals("Windows 7")){
        		IJ.log("OS is Windows7");
        		if(homeDir.equals("C:\\Users\\labuser")){
        			dir_name=homeDir+fileSeparator + "Dropbox"  + fileSeparator + "Lab" + fileSeparator + "SharedProject" + fileSeparator + "Data"+fileSeparator+"20140908_DICOM3_15exps_data"+fileSeparator;
        		}else{
        			dir_name=homeDir+fileSeparator + "Dropbox" + fileSeparator + "SharedProject" + fileSeparator + "Data"+fileSeparator+"20140908_DICOM3_15exps_data"+fileSeparator;
        		}
        	}else{
        		IJ.log("OS is Others");
        	}
        }
				
		// Adds the sample subfolder, e.g. root "/data/" and sample "0003" give
		// "/data/0003D/work_mod/".
		dir_name = new String(dir_name + sampleNumString + "D"  + fileSeparator + "work_mod" + fileSeparator);
		// Installed before any content so that Ctrl-clicks on the scene go to CustomBehavior.
		univ.addInteractiveBehavior(new CustomBehavior(univ));
		// Every load follows the same steps: open the file so it becomes the current image, fetch
		// it, build a mesh at threshold 0 with resampling factor 2 on all three channels, lock the
		// content so the mouse cannot move it, then close the image window.
		IJ.open(dir_name+"pv_Modified.tif");
		
		ImagePlus image = IJ.getImage();
		// PV is meshed without 8-bit conversion, unlike the stacks that follow.
		univ.addMesh(image, new Color3f(1f,0f,0f),"PV", 0, new boolean[]{true,true,true}, 2,true);
		univ.getContent("PV").setLocked(true);
		// Closes the current image, which is the stack just opened, so its window does not stay
		// open beside the viewer.
		IJ.runMacro("close()");
		
		String file_path = dir_name+"hv.tif"; 
		File file = new File(file_path);
		// hv.tif is optional and a missing file just skips the HV mesh; pv, tumor, Cut_Volume,
		// cut_sv and liver are opened without such a check.
		if(file.exists()){
			IJ.open(file_path);
			image = IJ.getImage();
			// Converted to 8-bit gray before meshing.
			new StackConverter(image).convertToGray8();
			univ.addMesh(image, new Color3f(0f,1f,1f),"HV", 0, new boolean[]{true,true,true}, 2,true);
			univ.getContent("HV").setLocked(true);
			IJ.runMacro("close()");
		}
		
		
		IJ.open(dir_name+"tumor.tif");
		image = IJ.getImage();
		new StackConverter(image).convertToGray8();
		univ.addMesh(image, new Color3f(1f,0f,1f),"Tumor", 0, new boolean[]{true,true,true}, 2,true);
		univ.getContent("Tumor").setLocked(true);
		IJ.runMacro("close()");

		//add CutVolume mesh
		IJ.open(dir_name+"Cut_Volume.tif");
		// The IJ.open call above makes Cut_Volume.tif the current image fetched here.
		image = IJ.getImage();
		new StackConverter(image).convertToGray8();
		univ.addMesh(image,new Color3f(0.6f, 0.3f, 0.0f), "Cut Volume", 0, new boolean[]{true, true, true}, 2, true);
		univ.getContent("Cut Volume").setLocked(true);
		// Transparency 0 leaves this mesh fully opaque.
		univ.getContent("Cut Volume").setTransparency(0f);
		IJ.runMacro("close()");
		
		
		
		
	 	//add parabola surface mesh
		file_path = dir_name+"p_CV.tif"; // for parabola
		// p_CV.tif is optional like hv.tif; without it no Parabola_CutVol mesh is added.
		file = new File(file_path);
		if(file.exists()){
			IJ.open(file_path);
			image = IJ.getImage();
			new StackConverter(image).convertToGray8();
			univ.addMesh(image, new Color3f(0.3f,0.6f,0.2f),"Parabola_CutVol", 0, new boolean[]{true,true,true}, 2, false);
			univ.getContent("Parabola_CutVol").setLocked(true);
			IJ.runMacro("close()");
		}
		
		
		IJ.open(dir_name+"cut_sv.tif");
		image = IJ.getImage();
		new StackConverter(image).convertToGray8();
		univ.addMesh(image, new Color3f(0f,0f,1f),"Cut SV", 0, new boolean[]{true,true,true},2,true);
		IJ.runMacro("close()");//Important
		univ.getContent("Cut SV").setLocked(true);
		
		
		// Liver is not converted, yet CutVolume later rejects it unless it is already 8-bit gray.
		IJ.open(dir_name+"liver.tif");
		image = IJ.getImage();
		univ.addMesh(image, new Color3f(1f,0.4f,0.4f),"Liver", 0, new boolean[]{true,true,true}, 2,true);
		IJ.runMacro("close()");//Important
		
		univ.getContent("Liver").setLocked(true);
		// At 75% transparency the liver lets the inner meshes show through.
		univ.getContent("Liver").setTransparency(0.75f);
		univ.getContent("Liver").HSS_setPickable(false);
		
		// The canvas is cast to ImageCanvas3D to reach its background node, which is set to light
		// gray.
		Background background = ((ImageCanvas3D) univ.getCanvas()).getBG();
		background.setColor(new Color3f(0.95f,0.95f,0.95f));
		
		univ.show();
		// Applied after show: rotates the whole scene by -90 degrees about the X axis.
		univ.rotateX(-Math.PI/2);		
		SmoothControl smo = new SmoothControl(univ, 8);
			
		// Only these six samples get a parabola; the switch picks their values by the numeric
		// SampleNum, so its default branch (zero angles, ax = ay = 0.1) is never reached from this
		// if.
		if(sampleNumString.equals("0002") || sampleNumString.equals("0004") || sampleNumString.equals("0008") || sampleNumString.equals("0010") || sampleNumString.equals("0012") || sampleNumString.equals("0015")){
			double roll=0.0, pitch=0.0, yaw=0.0;
			double tx=0.0, ty=0.0, tz=0.0;
			double ax=0.1, ay=0.1;
			switch (SampleNum) {
			case 2:
				roll = 10.0;
				pitch = 30.0;
				yaw = -75.0;
				tx=64.0;
				ty=184.0;
				tz=144.0;
				// ax and ay are passed to Parabola.Set below.
				ax=1.0/60.0;
				ay=1.0/100.0;

				break;
			case 4:
				roll = -5.0;
				pitch = -10.0;
				yaw = 15.0;
				tx=98.0;
				ty=148.0;
				tz=204.0;
				ax=1.0/44.0;
				ay=1.0/44.0;
				break;
			case 8:
				roll = 120.0;
				pitch = 162.0;
				yaw = 18.0;
				tx=95.0;
				ty=200.0;
				tz=145.0;
				ax=1.0/50.0;
				ay=1.0/40.0;

				break;
			case 10:
				roll = 194.0;
				pitch = 14.0;
				yaw = 36.0;
				tx=125.0;
				ty=171.0;
				tz=58.0;
				ax=1.0/50.0;
				ay=1.0/25.0;

				break;
			case 12:
				roll = -56.0;
				pitch = -17.0;
				yaw = -11.0;
				tx=125.0;
				ty=185.0;
				tz=145.0;
				ax=1.0/32.0;
				ay=1.0/32.0;

				break;
			case 15:
				roll = 254.0;
				pitch = 28.0;
				yaw = 84.0;
				tx=125.0;
				ty=177.0;
				tz=184.0;
				ax=1.0/30.0;
				ay=1.0/50.0;

				break;
			default:
				break;
			}
			
			Parabola parabola = new Parabola();
			parabola.Set(ax, ay);
			// 300/2 is integer division, so each bound is -150 or 150; the points are shown as a
			// point cloud, not a surface.
			List<Point3f> plist=parabola.GetPoints(-300/2, 300/2, -300/2, 300/2, -300/2, 300/2, 2.0f, 2.0f, 2.0f);
			CustomPointMesh cm = new CustomPointMesh(plist);//Point Mesh
			//add mesh
			Content c_pt = univ.addCustomMesh(cm, "Parabola");
			// The Content returned by addCustomMesh is what receives the transparency and the
			// transform below.
			cm.setPointSize(2f);
			cm.setColor(new Color3f(0f ,1f ,0f));
			c_pt.setTransparency(0.8f);
			// The angles are in degrees and are converted to radians, e.g. yaw -75 becomes about
			// -1.309; tx, ty and tz are passed as the translation.
			c_pt.setTransform(roll*Math.PI/180.0, pitch*Math.PI/180.0, yaw*Math.PI/180.0, tx, ty, tz);
		}
		
		// The viewer sits at x 0, y 93 and is 600 by 600; the contents panel below starts at x 601
		// so it sits just right of it at the same height.
		int win_x=0,win_y=93,win_width=600, win_height=600;
		univ.getWindow().setLocation(win_x,win_y);
		univ.getWindow().setSize(win_width,win_height);
		
		
		Executer ex = new Executer(univ);
		// Fitting runs after every content is added so the view covers them all.
		ex.fitViewToUniverse();
		
		// Built after all contents exist so its first check boxes cover them; contents added later
		// need the Update button.
		ContentsPanel frame = new ContentsPanel(win_width+1,win_y,150,400);
		frame.visible(true);
		
		System.out.println("vecmath test");
		
		Matrix3d mat = new Matrix3d();
		mat.set(1.0);
		System.out.println(mat);
		
	}
	
	/**
	 * Keeps named cut planes in the universe and uses them to restrict a region grown through the
	 * liver stack. Each plane is named "Plane" plus a running count, and signs maps each plane
	 * name to the side the current seed lies on.
	 */
	class CutVolumeWithPlanes {
		int planeNum = 0;
		ArrayList<String> plane_name = new ArrayList<String>();
		Map<String, Integer> signs = new HashMap<>();//map<plane_name,sign>
		
		/**
		 * Same as the full overload with a zero translation.
		 */
		void addCutPlane(int w, int h, Color3f color, double transparency){
			addCutPlane(w, h, color, transparency, new Vector3d(0,0,0));
		}
		/**
		 * The quad lies in the local x = 0 plane, spanning ±w along y and ±h along z, so before
		 * rotation its normal is +x, which SignsForSeed and CutVolume assume; e.g. w 100, h 50
		 * give corners from (0,-100,-50) to (0,100,50).
		 */
		void addCutPlane(int w, int h, Color3f color, double transparency, Vector3d trans){
			ArrayList<Point3f> points = new ArrayList<>();
			points.add(new Point3f(0f, w, h));
			points.add(new Point3f(0f, -w, h));
			points.add(new Point3f(0f, -w, -h));
			points.add(new Point3f(0f, w, -h));
			
			CustomQuadMesh qm = new CustomQuadMesh(points);
			qm.setColor(color);
			// planeNum only grows, so names ("Plane0", "Plane1", ...) stay unique.
			String name = new StringBuilder("Plane").append(planeNum).toString();
			Content c = univ.addCustomMesh(qm, name);
			Matrix3d rot = new Matrix3d();
			rot.set(1.0);
			// Identity rotation, the given translation and scale 1.
			Transform3D t3d = new Transform3D(rot, trans, 1.0);
			
			c.setTransform(t3d);
			c.setTransparency((float)transparency);
			plane_name.add(name);
			planeNum++;
		}
		
		/**
		 * For each plane it reads the local rotation and translation, rotates (1,0,0) into the
		 * plane normal, and stores the sign of the dot product of (seed minus plane position) with
		 * that normal. For example, identity rotation, translation (50,0,0) and seed x 80 give dot
		 * 30 and sign +1. Entries for existing names are overwritten, and with no planes the map
		 * stays empty.
		 */
		void SignsForSeed(Point3d seed){
			//check each plane and put sign(+1/-1/0)
			Iterator<String> it = plane_name.iterator();
			while(it.hasNext()){
				Transform3D rot = new Transform3D();
				Transform3D trans = new Transform3D();
				
				Matrix3d rotMat = new Matrix3d();
				Vector3d transVec = new Vector3d();
								
				String name = it.next();
				Content c = univ.getContent(name);
				c.getLocalRotate(rot);
				c.getLocalTranslate(trans);
				
				rot.get(rotMat);
				System.out.println(new StringBuilder("Rotate:").append(rotMat.toString()).toString());
				trans.get(transVec);
				System.out.println(new StringBuilder("Trans:").append(transVec.toString()).toString());
								
				univ.getContent("Liver").getImage().getNSlices();
				
				final Vector3d normalVec = new Vector3d(1,0,0);
									
				// The translation serves as a point on the plane because the quad is centered on
				// its local origin.
				rot.transform(normalVec);//mesh's normal
				System.out.println(new StringBuilder("Rotated Normal Vecor:").append(normalVec.toString()).toString());
				
				//vector(center to Seed)
				Vector3d vec = new Vector3d(seed.x-transVec.x, seed.y-transVec.y, seed.z-transVec.z);
				// A seed exactly on a plane gets sign 0.
				final double dot = vec.dot(normalVec);
				if(dot>0){
					signs.put(name, +1);
				}else if(dot<0){
					signs.put(name,-1);
				}else{
					signs.put(name, 0);
				}
			}
			System.out.println(signs);
		}
		
		/**
		 * Breadth-first region growing from the seed over an 8-bit stack. It accepts only voxels
		 * whose value is 255 (byte -1) and that lie on the seed's side of every plane. It returns
		 * a new black 8-bit image of the same size with the accepted voxels set to 255, or null
		 * after an error dialog if the input is not GRAY8.
		 */
		ImagePlus CutVolume(ImagePlus liver, Point3d seed, String output_name){
			final ImageStack inputStack = liver.getImageStack();
			
			//check getType
			if(liver.getType()!=ImagePlus.GRAY8){
				IJ.error("8-bit Gray image required!!");
				return null;
			}
			
			// DONE and LABEL are both -1, which is 255 unsigned, and EXTRACTED is 127; a flag of 0
			// means the voxel has not been visited, and the test value == DONE below means an
			// input voxel of 255.
			final byte DONE=-1, EXTRACTED=127, LABEL=-1;
			int[] dimensions = liver.getDimensions();
			// getDimensions gives width, height, channels, slices and frames, so index 3 is the
			// slice count.
			final int Width=dimensions[0], Height=dimensions[1], Depth=dimensions[3];
			
			// Indexed [x][y][z] with one byte per voxel, e.g. 512 x 512 x 200 takes about 52 MB.
			byte[][][] flag = new byte[Width][Height][Depth];

			//get Seed point coordinate
			final int Seed_X=(int)seed.x;
			final int Seed_Y=(int)seed.y;
			// x and y are truncated, while z is rounded and mirrored into stack index order, e.g.
			// Depth 120 and z 10.4 give index 109, the 1-based slice 110 that doProcess displays;
			// the seed must lie inside the stack or the flag array throws.
			final int Seed_Z=Depth-1-(int)Math.round(seed.z);
			
			//创建空白stack
			ImagePlus outputImp = IJ.createImage(output_name, "8-bit black", Width, Height, Depth);
			// The output stack starts all black.
			ImageStack  outputStack = outputImp.getStack();
			
			int VoxelNumber=0;

				
			LinkedList<point3Di> queue = new LinkedList<point3Di>();
			
			queue.offer(new point3Di(Seed_X,Seed_Y,Seed_Z));
			// The seed is set to 255 whatever its own value and plane sides are, and it is not
			// counted in VoxelNumber.
			outputStack.setVoxel(Seed_X, Seed_Y, Seed_Z, LABEL & 0xff);
			flag[Seed_X][Seed_Y][Seed_Z] = EXTRACTED;
			
			while(!queue.isEmpty()){
				point3Di p = queue.poll();				

				// r = 2 gives a 5 x 5 x 5 neighborhood clamped to the stack bounds, so a growth
				// step can jump over a one-voxel gap.
				int r = 2;
				int min_X=Math.max(p.getX()-r, 0);
				int min_Y=Math.max(p.getY()-r, 0);
				int min_Z=Math.max(p.getZ()-r, 0);
				
				int max_X=Math.min(p.getX()+r, Width-1);
				int max_Y=Math.min(p.getY()+r, Height-1);
				int max_Z=Math.min(p.getZ()+r, Depth-1);

				for(int nz=min_Z; nz<=max_Z; ++nz){
					for(int ny=min_Y; ny<=max_Y; ++ny){
						for(int nx=min_X; nx<=max_X; ++nx){
							byte flag_tmp=flag[nx][ny][nz];
							// Each voxel is judged once: a voxel rejected from one neighbor is
							// never reconsidered from another.
							if(flag_tmp==DONE || flag_tmp==EXTRACTED) continue;
							// getVoxel returns a float, and casting 255 to byte gives -1.
							byte value = (byte) inputStack.getVoxel(nx,ny,nz);
							
							if(value==DONE){
								//point is on liver
								//check if point satisfy to stay in separated area 
								final Point3d pt = new Point3d(nx,ny,Depth-1-nz);
								// pt mirrors the index back into pick coordinates, so the plane
								// tests use the same space as the seed signs.
								boolean satisfied = true;//default OK
								Iterator<String> it = plane_name.iterator();
								while(it.hasNext()){
									Transform3D rot = new Transform3D();
									Transform3D trans = new Transform3D();
									
									Matrix3d rotMat = new Matrix3d();
									Vector3d transVec = new Vector3d();
										
									String name = it.next();
									Content c = univ.getContent(name);
									c.getLocalRotate(rot);
									c.getLocalTranslate(trans);
									
									rot.get(rotMat);
									trans.get(transVec);
														
									Vector3d normalVec = new Vector3d(1,0,0);
									rot.transform(normalVec);

									final Vector3d vec = new Vector3d(pt.x-transVec.x, pt.y-transVec.y, pt.z-transVec.z);
									final double dot = vec.dot(normalVec);
									// A voxel exactly on a plane (dot 0) counts as the + side, and
									// a plane whose seed sign is 0 accepts every voxel.
									if(	(dot>=0 && signs.get(name)==-1) || (dot<0 && signs.get(name)==+1)){
										satisfied = false;
										break;
									}
								}//end of signcheck with all planes
								
								if(satisfied==true){
									queue.offer(new point3Di(nx,ny,nz));
									outputStack.setVoxel(nx, ny, nz, 255);
									flag[nx][ny][nz] = EXTRACTED;
									// VoxelNumber counts the accepted voxels but is not returned.
									++VoxelNumber;								
									
								}else{
									flag[nx][ny][nz] = DONE;
								}
							}else{
								flag[nx][ny][nz] = DONE;
							}					
						}						
					}
				}
				
				
				
			}
			return outputImp;
		}
	}
	
	
	/**
	 * Takes over mouse handling only for a Ctrl+press; every other event goes to the default
	 * behavior, so rotating and zooming are unchanged.
	 */
	private class CustomBehavior extends InteractiveBehavior{
		private Content c;
		private Image3DUniverse univ;
		CustomBehavior(Image3DUniverse univ){
			super(univ);
			this.univ = univ;
		}
		public void doProcess(MouseEvent e){
			if(e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED){
				int mx = e.getX();
				int my = e.getY();
				if(mode == OP_MODE.NORMAL){
					System.out.println("MODE==NORMAL");
					Content c = univ.getPicker().getPickedContent_HSS(mx,my);
					if(c!=null){
						System.out.println(c.getName() + " is picked");
					}else{
						System.out.println("No content exist");
						return;
					}
					
					Point3d p = univ.getPicker().getPickPointGeometry(c, mx, my);
					
					int x = (int)p.getX();
					int y = (int)p.getY();
					// x and y are truncated and z is rounded, matching CutVolume.
					int z = (int)Math.round(p.getZ());
					// The Iterator runs over winSyncPanel's window IDs; a window that no longer
					// exists gives null and is skipped.
					Iterator<Integer> it = winSyncPanel.getWindowList();
					while(it.hasNext()){
						int win = it.next();
						if(winSyncPanel.getSyncState(win)==true){
							ImagePlus imp = WindowManager.getImage(win);
							if(imp == null) continue;
							// Slice = stack size - z mirrors z into stack order; the overlay is a
							// 3 x 3 box centered on (x, y) with a green stroke of width 3.
							imp.setSlice(imp.getStackSize() - z);
							imp.setOverlay(new Roi(x-1,y-1,3,3), Color.GREEN, 3, null);
						}
					}
					System.out.println("----------------");

				}else if(mode == OP_MODE.CUT_VOLUME){
					System.out.println("MODO==CUT_VOLUME");
					
					// Picks on the Liver content by name, so the ray must hit the liver whatever
					// lies in front; p is null on a miss.
					Point3d p = univ.getPicker().getPickPointGeometry(univ.getContent("Liver"), mx, my);
					if(p==null){
						System.out.println("No point is picked on Liver");
					}else{
						System.out.print("Liver is picked on in doProcess");
						System.out.println(p.toString());
						
						int x = (int)p.getX();
						int y = (int)p.getY();
						int z = (int)Math.round(p.getZ());
						
						// The cut is grown in the Liver content's own image.
						ImagePlus imp_Liver = univ.getContent("Liver").getImage();
						// Mirrors z to the stack order. Example: 120 slices, z 10 gives slice 110.
						imp_Liver.setSlice(imp_Liver.getStackSize() - z);
						imp_Liver.setOverlay(new Roi(x-1,y-1,3,3), Color.GREEN, 3, null);
					
						
						//set signs for selected seed point!!!!
						cutVolPl.SignsForSeed(p);
						
						// SignsForSeed runs just before this so the signs match this seed; a null
						// result (non-8-bit liver) has already shown an error, so nothing more is
						// done.
						ImagePlus cutSec = cutVolPl.CutVolume(imp_Liver, p, "CutSec");
						if(cutSec != null){
							cutSec.show();
						}
					}		
					
				}

			}else{
				super.doProcess(e);
			}
		}
	}
	
	//sleep
	private static void sleep(int sec) {
		
		// Multiplies seconds by 1000; an interrupt prints its message and returns early.
		try {
			
			Thread.sleep(sec*1000);
			 
		} catch(InterruptedException e) {
			System.out.println(e.getMessage());
		}

	}
	
	/**
	 * Keeps one check box per surface, volume or type-5 content, keyed by content name. Any box
	 * change re-applies visibility to all listed contents, and the Update button reconciles the
	 * boxes with the universe's current contents.
	 */
	public class ContentsPanel extends JFrame implements ChangeListener, ActionListener{
		JPanel p = new JPanel();
		Map<String,JCheckBox> contentsList = new HashMap<String, JCheckBox>();
		JButton btn_refresh = new JButton("Update");
		ContentsPanel(int x, int y, int width, int height){
			this.setTitle("Contents");
			this.setBounds(x,y,width,height);
			p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
			p.setBackground(Color.DARK_GRAY);
			
			btn_refresh.addActionListener(this);
			p.add(btn_refresh);
			
			int fontSize=15;
			for(Iterator<Content> it = univ.contents();it.hasNext();){
				
				Content c = it.next();
				// surface, volume and custom mesh contents only
				if(c.getType()==Content.SURFACE||c.getType()==Content.VOLUME||c.getType()==5){
					JCheckBox cbox = new JCheckBox(c.getName());
					cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
					cbox.setForeground(Color3ftoColor(c.getColor()));
					cbox.setBackground(Color.DARK_GRAY);
					// Boxes start checked whatever the content's current visibility is.
					cbox.setSelected(true);//default=on
					cbox.addChangeListener(this);//*must-do* to check check box state
					p.add(cbox);
					contentsList.put(c.getName(),cbox);
				}
			}
			
			final Container contentPane = getContentPane();
			contentPane.add(p,BorderLayout.CENTER);
			for(Iterator<String> it = contentsList.keySet().iterator();it.hasNext();){
				String key = (String)it.next();
			}
		}

		/**
		 * Swing fires this for any box state change, including rollover and press, so visibility
		 * is pushed for every listed content each time, not only for the box that changed.
		 */
		@Override
		public void stateChanged(ChangeEvent e) {
			for(Iterator<Content> it = univ.contents();it.hasNext();){
				Content c = it.next();
				
				String name = c.getName();
				if(c.getType()!=Content.VOLUME&&c.getType()!=Content.SURFACE&&c.getType()!=5){ continue;}
				if(!contentsList.containsKey(name)){continue;}
				
				if(contentsList.get(name).isSelected()){
					univ.getContent(c.getName()).setVisible(true);
				}else{
					univ.getContent(c.getName()).setVisible(false);
				}
			}
			
			
			
			
		}

		/**
		 * The panel is hidden while boxes are removed and added, then shown again so the layout
		 * refreshes.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			//delete checkboxes from panel and contentslist
			p.setVisible(false);
			// Keys are copied into an array so entries can be removed from the map inside the
			// loop.
			for(String name_panel : contentsList.keySet().toArray(new String[0])){
				boolean contained = false;
				for(Iterator<Content> itc = univ.contents();itc.hasNext();){
					Content c = itc.next();

					if(c.getType()!=Content.SURFACE&&c.getType()!=Content.VOLUME&&c.getType()!=5){ continue;}
					String name = c.getName();
					if(name.equals(name_panel)){
						contained = true;
					}
				}
				// A box is dropped once no eligible content with its name remains.
				if(contained==false){
					p.remove(contentsList.get(name_panel));
					contentsList.remove(name_panel);
				}
			}
						
			//add new ones to panel and contentslist			
			int fontSize=15;
			// Only eligible contents without a box get a new one, so existing boxes keep their
			// state.
			for(Iterator<Content> it = univ.contents();it.hasNext();){
				Content c = it.next();
				String name = c.getName();
				System.out.println( "Contain: " + name + " " + contentsList.containsKey(name));
				if((c.getType()==Content.SURFACE||c.getType()==Content.VOLUME||c.getType()==5) && !contentsList.containsKey(name)){
					JCheckBox cbox = new JCheckBox(c.getName());
					cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
					cbox.setForeground(Color3ftoColor(c.getColor()));
					cbox.setBackground(Color.DARK_GRAY);
					cbox.setSelected(true);//default=on
					cbox.addChangeListener(this);//*must-do* to check check box state
					p.add(cbox);
					contentsList.put(c.getName(),cbox);
				}
			}

			p.setVisible(true);
			
		}

		
		//Visibility Control//frame
		public void visible(boolean visible){
			this.setVisible(visible);
		}
		
		/**
		 * Scales components from 0..1 to 0..255 with truncation, e.g. (1, 0.4, 0.4) gives (255,
		 * 102, 102); a component outside 0..1 makes Color throw.
		 */
		public Color Color3ftoColor(Color3f col3f){
			final int red = (int)(255f*col3f.getX());
			final int green = (int)(255f*col3f.getY());
			final int blue = (int)(255f*col3f.getZ());
			return new Color(red,green,blue);
		}
		

	}//the end of contents pannel
	
	/**
	 * Lists open ImageJ windows by ID, each with a box that starts unchecked. syncState mirrors
	 * the boxes, and NORMAL-mode clicks read it through getWindowList and getSyncState.
	 */
	public class WindowSyncPanel extends JFrame implements ChangeListener, ActionListener{
		JPanel panel = new JPanel();
		int WindowCount;
		Map<Integer,JCheckBox>WinList = new HashMap<>();//window ID -> check box
		Map<Integer,Boolean> syncState = new HashMap<>();//sync bool for each win
		JButton btn_refresh = new JButton("Update");
		
		public int getWindoCount(){
			return WindowCount;
		}
		
		/**
		 * Unboxes the stored flag, so win must be an ID from getWindowList.
		 */
		public boolean getSyncState(int win){
			return syncState.get(win).booleanValue();
		}
		
		public Iterator<Integer> getWindowList(){
			return WinList.keySet().iterator();
		}
		
		public WindowSyncPanel(int x, int y, int width, int height){
			this.setTitle("Sync Windows");
			this.setBounds(x,y,width,height);
			// Closing this frame disposes only the frame.
			this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBackground(Color.GRAY);
			btn_refresh.addActionListener(this);
			
			panel.add(btn_refresh);
			
			System.out.println("WinCount: " + WindowManager.getWindowCount());
			// Stored only for getWindoCount.
			WindowCount = WindowManager.getWindowCount();
			
			int[] wlist = WindowManager.getIDList();
			System.out.println("Win List:");
			for(int win : wlist){
				System.out.print(win + " ");
			}			
			
			int fontSize=15;
			for(int win : wlist){
						
						// Keyed by window ID, so two windows with the same title keep separate
						// boxes.
						JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle());
						cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
						cbox.setForeground(Color.WHITE);
						cbox.setBackground(Color.GRAY);
						cbox.setSelected(false);//default=off
						cbox.addChangeListener(this);//*must-do* to check check box state
						panel.add(cbox);
						WinList.put(win, cbox);
						
						syncState.put(win, false);//initialize sync_state
			};
			wlist = null;//empty
			final Container contentPane = getContentPane();
			contentPane.add(panel,BorderLayout.CENTER);
			
		}

		/**
		 * getIDList gives null when no image window is open; then every old entry is removed and
		 * none are added.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			panel.setVisible(false);
			WindowCount = WindowManager.getWindowCount();
			int[] wlist = WindowManager.getIDList();
			System.out.println("-------Updating------");
			System.out.println("Win List:");
			//check if old win is contained in wlist.then remove if not contain
			for(int win : WinList.keySet().toArray(new Integer[0])){
				// Iterates over a copy of the keys so entries can be removed from WinList and
				// syncState inside the loop.
				System.out.println("winID:"+win);
				boolean contain = false;
				if(wlist!=null){
					for(int w : wlist){
						if(w == win){
							contain = true;
							break;
						}
					}
				}
				if(contain == false){
					panel.remove(WinList.get(win));
					WinList.remove(win);
					syncState.remove(win);
				}

			}//end of check if old win is contained new wlist
			
			//check if new win is not contained in olf wlist.then put if not contained
			int fontSize=15;
			if(wlist!=null){
				for(int win : wlist){
					
					// Existing IDs keep their box and sync state; only new ones start unchecked.
					if(!WinList.containsKey(win)){
						JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle());
						cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
						cbox.setForeground(Color.WHITE);
						cbox.setBackground(Color.GRAY);
						cbox.setSelected(false);//default=off
						cbox.addChangeListener(this);//*must-do* to check check box state
						panel.add(cbox);
						WinList.put(win, cbox);
						
						syncState.put(win, false);//initialize sync_state
					}
				}
			}
			panel.setVisible(true);
		}

		/**
		 * Rewrites the flag of every listed window from its box, not only the one that changed.
		 */
		@Override
		public void stateChanged(ChangeEvent e) {
			for(Iterator<Integer> it = WinList.keySet().iterator();it.hasNext();){
				int win = it.next();
				if(WinList.get(win).isSelected()){
					syncState.put(win, true);
				}else{
					syncState.put(win, false);
				}
			}
			
		}
		
		//Visibility Control//frame
		public void visible(boolean visible){
			this.setVisible(visible);
		}

	}
	
	
}
