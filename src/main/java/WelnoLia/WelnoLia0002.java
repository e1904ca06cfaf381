/*
 * Builds a 3D liver viewer. run loads label stacks into an Image3DUniverse as coloured meshes,
 * adds two cutting planes, and opens two side frames: one toggles which contents are visible, the
 * other chooses which image windows follow picks. Ctrl-clicks go to CustomBehavior. It either
 * marks the picked point on the synchronised slice windows or, in CUT_VOLUME mode, uses the pick
 * on the liver as a seed. SignsForSeed first records which side of each plane the seed lies on;
 * CutVolume then flood-fills the liver label from the seed, keeping only voxels on those same
 * sides, and the result is shown as a new image. The universe, the plane list and the sign map are
 * shared by all inner classes.
 */
package WelnoLia;

import base.point3Di;

import customnode.CustomQuadMesh;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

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

public class WelnoLia0002 implements PlugIn{
	enum OP_MODE {NORMAL,CUT_VOLUME};
	/**
	 * Chooses how CustomBehavior handles a Ctrl-press; starting in CUT_VOLUME makes Ctrl-clicks on
	 * the liver run the cut.
	 */
	Enum<OP_MODE> mode = OP_MODE.CUT_VOLUME;
	
	final int NUM_SECTIONS = 10;
	
	String [] secNames = new String [NUM_SECTIONS];
	
	Image3DUniverse univ = new Image3DUniverse();
	WindowSyncPanel winSyncPanel;
	/**
	 * Holds the cut planes and the seed's side signs; run adds the planes and CustomBehavior uses
	 * it on each cut.
	 */
	CutVolumeWithPlanes cutVolPl = new CutVolumeWithPlanes();
	
	public static void main (String[] args){
		new ImageJ();
		IJ.runPlugIn("WelnoLia.WelnoLia0002", "");
	}
	
	public void run (String arg){
		// Ctrl-presses are handled by CustomBehavior, while other mouse events fall through to the
		// default universe interaction.
		univ.addInteractiveBehavior(new CustomBehavior(univ));
		ImagePlus image;
		
		String dirName = "/Users/user/Dropbox/LAB/Project/Data/" +
				         "20140908_DICOM3_15exps_case/0003D/work_mod/";
		
		//PV
		IJ.open(dirName + "pv_Modified.tif");
		image = IJ.getImage();
		univ.addMesh(image, new Color3f(1.0f,0.0f,0.0f),"PV",0,new boolean[]{true, true, true},2,true);		
		//Hepatic vein
		IJ.open(dirName + "hv.tif");
		image = IJ.getImage();
		new StackConverter(image).convertToGray8();
		univ.addMesh(image, new Color3f(0.0f,1.0f,1.0f),"HV",0,new boolean[]{true, true, true},2,true);
		//Tumor
		IJ.open(dirName + "tumor.tif");
		image = IJ.getImage();
		new StackConverter(image).convertToGray8();
		univ.addMesh(image, new Color3f(1.0f,0.0f,1.0f),"Tumor",0,new boolean[]{true, true, true},2,true);
        
		//Cut Volume
				IJ.open(dirName + "Cut_Volume.tif");
				image = IJ.getImage();
				new StackConverter(image).convertToGray8();
				univ.addMesh(image, new Color3f(0.6f,0.3f,0.0f),"Cut Volume",0,new boolean[]{true, true, true},2,true);
				univ.getContent("Cut Volume").setLocked(true);
				univ.getContent("Cut Volume").setTransparency(0.75f);
		
		//Cut SV
		IJ.open(dirName + "cut_sv.tif");
		image = IJ.getImage();
		new StackConverter(image).convertToGray8();
		univ.addMesh(image, new Color3f(0.0f,0.0f,1.0f),"Cut SV",0,new boolean[]{true, true, true},2,true);
		
		
		//Liver volume
        IJ.open(dirName + "liver.tif");
		image = IJ.getImage();
		// No conversion is done here, yet CutVolume later rejects the Liver content's image unless
		// it is 8-bit grey.
		univ.addMesh(image, new Color3f(1.0f,0.4f,0.4f),"Liver",0,new boolean[]{true, true, true},2,true);
		// The liver is locked and semi-transparent so the structures inside stay visible. It is
		// also made unpickable, while CUT_VOLUME mode still picks on it by naming the content
		// directly.
		univ.getContent("Liver").setLocked(true);
		univ.getContent("Liver").setTransparency(0.75f);
		univ.getContent("Liver").HSS_setPickable(false);
		
		
		SmoothControl sc = new SmoothControl(univ,8);
		
		Background bg = ((ImageCanvas3D)univ.getCanvas()).getBG();
		Color3f color = new Color3f( .95f,.95f,.95f);
		bg.setColor(color);
        
		
		univ.show();
		univ.rotateX(-Math.PI/2.0);
		univ.getWindow().setLocation(0,200);
		univ.getWindow().setSize(800, 800);
		
		//Window Syncronize
		winSyncPanel = new WindowSyncPanel(801,600,150,400);
		winSyncPanel.visible(true);
		
		// Two planes, Plane0 and Plane1, each 200 by 300 in the y-z plane, offset to (20,20,0) and
		// (100,0,0).
		cutVolPl.addCutPlane(100, 150, new Color3f(1.0f,0f,1.0f), 0.5,new Vector3d(20,20,0));
		cutVolPl.addCutPlane(100, 150, new Color3f(1.0f,0f,1.0f), 0.5,new Vector3d(100,0,0));
		
		//ContentsPanel
		ContentsPanel cPanel = new ContentsPanel(801,200,150,400);
		cPanel.visible(true);
		
		//Matrix3d test
		System.out.println("vecmath test");
		Matrix3d mat3d = new Matrix3d();
		mat3d.set(1.0);
		System.out.println(mat3d);
		
		
	}
	
	/**
	 * Keeps the cut planes by content name and, for each plane, the side the current seed lies on.
	 * SignsForSeed must fill signs for every plane before CutVolume reads them. Both methods
	 * re-read each plane's rotation and translation from the universe on every call.
	 */
	class CutVolumeWithPlanes {
		
		/**
		 * Counter giving each new plane a distinct name: Plane0, Plane1 and so on.
		 */
		int planeNum = 0;
		ArrayList<String> plane_name = new ArrayList<String>();
		/**
		 * Maps plane name to 1, -1 or 0; each SignsForSeed call rewrites it.
		 */
		Map<String,Integer> signs = new HashMap<String,Integer>();
		
		/**
		 * Same as the full overload, with the plane left at the origin.
		 */
		void addCutPlane(int w,int h,Color3f color,double transparency){
			addCutPlane(w,h,color,transparency,new Vector3d(0.0,0.0,0.0));
		}
		void addCutPlane(int w,int h,Color3f color,double transparency, Vector3d trans){
			/*
			 * plane : 2w x 2h quad in the y-z plane, normal along x
			 */
			
			Content c;
			ArrayList<Point3f> points = new ArrayList<Point3f>();
			points.add(new Point3f(0,w,h));
			points.add(new Point3f(0,-w,h));
			points.add(new Point3f(0,-w,-h));
			points.add(new Point3f(0,w,-h));
			CustomQuadMesh qm = new CustomQuadMesh(points);
			qm.setColor(color);
			String name = "Plane" + planeNum;
			c = univ.addCustomMesh(qm,name);
			Matrix3d rot = new Matrix3d();
			rot.set(1.0);
			// Identity rotation, translation trans and scale 1, so the plane's normal starts as
			// +x. Later code recovers the normal by rotating (1,0,0) with the content's local
			// rotation.
			Transform3D t3d = new Transform3D(rot,trans ,1.0);
			c.setTransform(t3d);
			c.setTransparency((float)transparency);
			// Names are kept in creation order, and the cut tests the planes in this order.
			plane_name.add(name);
			planeNum++;
			
		}
		
		
		void SignsForSeed(Point3d seed){
			/*
			 * for each plane, records on which side of its normal the seed lies
			 * 1: same side as the normal, -1: opposite side, 0: on the plane
			 */
			

			Iterator<String> i = plane_name.iterator();
			while(i.hasNext()){
				Transform3D rot = new Transform3D();
				Transform3D trans = new Transform3D();
				Matrix3d rotMat = new Matrix3d();
				Vector3d transVec = new Vector3d();
								
				String name = i.next();
				Content c = univ.getContent(name);
				c.getLocalRotate(rot);
				c.getLocalTranslate(trans);
				rot.get(rotMat);
				System.out.println("Rotate:" + rotMat.toString());
				
				trans.get(transVec);
				System.out.println("Trans:" + transVec.toString());
				
				int nSlices = univ.getContent("Liver").getImage().getNSlices();
				
				Vector3d normalVec = new Vector3d(1,0,0);
				rot.transform(normalVec);
				System.out.println("Rotated Normal Vecor:"+normalVec.toString());
				
				// The vector from the plane's position to the seed, dotted with the normal, gives
				// the side. Example: an unrotated plane at (100,0,0) and a seed at (120,5,7) give
				// vector (20,5,7), dot 20, sign 1.
				Vector3d vec = new Vector3d(seed.x - transVec.x, seed.y - transVec.y,seed.z-transVec.z);
				double dot = vec.dot(normalVec);
				
				if(dot>0){
					signs.put(name, 1);
				}else if(dot<0){
					signs.put(name, -1);
				}else{
					signs.put(name, 0);
				}
			}
			
			System.out.println(signs);
		}
		
		
		/**
		 * Breadth-first region growing. A voxel joins if it lies within two voxels on each axis of
		 * a voxel already taken, has input value 255, and lies on the seed's side of every plane.
		 * Returns a new 8-bit stack with taken voxels at 255 and all others at 0, or null when the
		 * input is not 8-bit grey.
		 */
		ImagePlus CutVolume(ImagePlus liver,Point3d seed,String output_name){
			ImageStack inputStack = liver.getImageStack();
			if(liver.getType() != ImagePlus.GRAY8) {
				IJ.error("8-bit Gray image required!!");
				return null;
			}
			
			// DONE and LABEL are both byte -1, the same bits as 255: DONE marks rejected voxels in
			// flag, while LABEL is the liver value in the input. flag starts at 0, meaning not yet
			// examined.
			final byte DONE = -1;
			final byte EXTRACTED = 127;
			final byte LABEL = -1;
			
			final int Width, Height, Depth;
			final int [] dimensions = liver.getDimensions(); 
			Width = dimensions[0];
			Height = dimensions[1];
			// getDimensions gives width, height, channels, slices and frames, so index 3 is the
			// slice count.
			Depth = dimensions[3];
			
			byte flag[][][] = new byte[Width][Height][Depth];
			
			final int Seed_X = (int)(seed.x);
			final int Seed_Y = (int)(seed.y);
			// The pick's z runs opposite to stack order, so it is rounded and mirrored, while x
			// and y are truncated. With Depth 100 and seed.z 10.4, Seed_Z is 99 - 10 = 89. The
			// seed indices must fall inside the volume.
			final int Seed_Z = Depth-1 - (int)Math.round(seed.z);//Flip!!
			
				    
			ImagePlus outputImp = IJ.createImage(output_name, "8-bit black", Width, Height, Depth);
			ImageStack outputStack = outputImp.getStack();
			
			int VoxelNumber = 0;
			
			LinkedList<point3Di> queue = new LinkedList<point3Di>();
			queue.offer(new point3Di(Seed_X,Seed_Y,Seed_Z));
			// The seed is written and flagged without testing its input value or the planes, so it
			// is part of any returned output.
			outputStack.setVoxel(Seed_X,Seed_Y,Seed_Z,LABEL & 0xff);
			flag[Seed_X][Seed_Y][Seed_Z] = EXTRACTED;
			
			point3Di p;
			// Each voxel is flagged EXTRACTED when queued, so it is enqueued at most once, and the
			// loop ends once no new voxel qualifies.
			while(!queue.isEmpty()){
				p = queue.poll();
				
				//5x5x5 neighbourhood
				int r = 2;
				// The box is clipped to the volume, so voxels near the border get a smaller
				// neighbourhood.
				int min_X = Math.max(p.getX() - r,0);
				int min_Y = Math.max(p.getY() - r,0);
				int min_Z = Math.max(p.getZ() - r,0);
				int max_X = Math.min(p.getX() + r, Width-1);
				int max_Y = Math.min(p.getY() + r, Height-1);
				int max_Z = Math.min(p.getZ() + r, Depth-1);
								
				byte flag_tmp; 
				
				for(int nz=min_Z;nz<=max_Z;nz++)for(int ny=min_Y;ny<=max_Y;ny++)for(int nx=min_X;nx<=max_X;nx++){
					flag_tmp = flag[nx][ny][nz];
					
					// Voxels already judged are skipped; a rejected voxel is not retried when
					// reached again from another taken voxel.
					if(flag_tmp != DONE && flag_tmp != EXTRACTED){ 
						
						byte value = (byte)inputStack.getVoxel(nx,ny,nz);
                        //only voxels with LABEL value are candidates
						if(value == LABEL){ 
							// Mirrors nz back into the seed's z order so the point can be compared
							// with the plane positions in the same frame.
							Point3d pt = new Point3d(nx,ny,Depth-1-nz); //on Volume
							boolean satisfied = true;
							
							Iterator<String> p_name = plane_name.iterator();
							while(p_name.hasNext()){
								Transform3D rot = new Transform3D();//回転変換
				    			Transform3D trans = new Transform3D();//平行移動
				    			Matrix3d rotMat = new Matrix3d();
				    			Vector3d transVec = new Vector3d();
				    			
				    			String name = p_name.next();
								Content c = univ.getContent(name);
								
								c.getLocalRotate(rot);
								c.getLocalTranslate(trans);
								rot.get(rotMat);
								
								trans.get(transVec);
								
								Vector3d normalVec = new Vector3d(1,0,0);//X軸に平行なベクトル

				    			rot.transform(normalVec);
								
								//PQベクトルの作成
				    			Vector3d vec = new Vector3d(pt.x - transVec.x, pt.y - transVec.y, pt.z-transVec.z);

				    			double dot = vec.dot(normalVec);
				    			
				    			// A voxel is rejected when it lies on the other side of a plane
				    			// from the seed. A point exactly on a plane counts as the normal's
				    			// side, and a plane with sign 0 rejects nothing.
				    			if((dot>= 0 && signs.get(name)==-1) || (dot < 0 && signs.get(name)==1)){
									satisfied = false;
									break;
								}
			    			}
			    			
							
			    			if(satisfied == true){
								queue.offer( new point3Di(nx,ny,nz) );
								
								outputStack.setVoxel(nx,ny,nz,255);
								flag[nx][ny][nz] = EXTRACTED;
								// Counts taken voxels other than the seed; the count is not
								// returned.
								VoxelNumber++;
							}else{ // is not satisfied to be add
								flag[nx][ny][nz] = DONE;//This is not the volume
							}
						}
						else{ //not part of the volume
							flag[nx][ny][nz] = DONE;
						}
					}
				}
			}
			return outputImp;
		}
	}
	
	/**
	 * Handles Ctrl plus mouse-press according to mode and consumes it; every other event goes to
	 * the default universe behaviour.
	 */
	private class CustomBehavior extends InteractiveBehavior {
		private Content c;
		private Image3DUniverse univ;
		CustomBehavior(Image3DUniverse univ) {
			super(univ);
			this.univ = univ;
		}
		
		public void doProcess(MouseEvent e) {
			if(e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED){
				int mx = e.getX();
				int my = e.getY();
				
				if(mode == OP_MODE.NORMAL){
					System.out.println("MODE==NORMAL");
					Content c = univ.getPicker().getPickedContent_HSS(mx, my);
					if(c!=null){
						System.out.println(c.getName()+" is picked");
						Point3d p = univ.getPicker().getPickPointGeometry(c,mx,my);
						
						int x = (int) p.getX();
						int y = (int) p.getY();
						int z = (int) Math.round(p.getZ());
						
						
						Iterator<Integer> it = winSyncPanel.getWindowList();							
						while(it.hasNext()){
							int win = it.next();
							if(winSyncPanel.getSyncState(win) == true){
								ImagePlus imp = WindowManager.getImage(win);
								// Windows closed since the last Update are skipped.
								if(imp == null) continue;
								// Stack order is mirrored against z: with 100 slices and z of 10,
								// slice 90 is shown, with a 3x3 green box centred on (x,y).
								imp.setSlice(imp.getStackSize() - z);
								imp.setOverlay(new Roi(x-1,y-1,3,3), Color.GREEN, 3, null);
							}
						}
						System.out.println("----------------");
						
						return;
					}else{
						System.out.println("No content exist");
					}
				}else if(mode == OP_MODE.CUT_VOLUME){
					System.out.println("MODO==CUT_VOLUME");
					Point3d p = univ.getPicker().getPickPointGeometry(univ.getContent("Liver"),mx,my);
					
					
					if(p == null){
						System.out.println("No point is picked on Liver");
					}
					else {
						System.out.print("Liver is picked on in doProcess");
						System.out.println(p.toString());
						
						int x = (int) p.getX();
						int y = (int) p.getY();
						int z = (int) Math.round(p.getZ());
						
						// The cut runs on the Liver content's own image.
						ImagePlus imp_Liver = univ.getContent("Liver").getImage();
						
						imp_Liver.setSlice(imp_Liver.getStackSize() - z);
						imp_Liver.setOverlay(new Roi(x-1,y-1,3,3), Color.GREEN, 3, null);
						
						// Signs must be recomputed for this seed before the cut reads them.
						cutVolPl.SignsForSeed(p);
						
						ImagePlus cutSec = cutVolPl.CutVolume(imp_Liver,p,"CutSec");
						if(cutSec != null){
							cutSec.show();
						}
					}
				}
				// Ctrl-presses end here in both modes, even when nothing was picked.
				return;
			}
			super.doProcess(e);
		}
	}
	
	
	/**
	 * Waits the given number of seconds; an interruption ends the wait early and only prints its
	 * message.
	 */
	private static void sleep(int sec){
		try{
			Thread.sleep(sec*1000);
		}catch(InterruptedException e){
			System.out.println(e.getMessage());
		}
	}
	
	
	//ContentsPanel
	public class ContentsPanel extends JFrame implements ChangeListener,ActionListener {
		/**
		 * Checkboxes are keyed by content name. Every box shares this frame as its listener, so
		 * any toggle resyncs the visibility of all contents.
		 */
		JPanel p = new JPanel();
		Map<String, JCheckBox> contentsList = new HashMap<String, JCheckBox>();
		JButton btn_refresh = new JButton("Update");
		
		ContentsPanel(int x,int y,int width,int height){
			//JFrame settings
			this.setTitle("Contents");
			this.setBounds(x,y,width,height);
			// Closing this frame disposes only the frame.
			this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			
			//Jpanel
			p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
			p.setBackground(Color.DARK_GRAY);
			btn_refresh.addActionListener(this);
			
			p.add(btn_refresh);
			
			Iterator<Content> it_contents = univ.contents();
			int fontSize = 15;
			
			while(it_contents.hasNext()){
				Content c = it_contents.next();
				// Only contents of type 0 or 2 get a box; each starts checked and coloured like
				// its content.
				if(c.getType() == 2 || c.getType() == 0 ){ //chack all contents
					JCheckBox cbox = new JCheckBox(c.getName());
					cbox.setFont(new Font("Arial",Font.BOLD,fontSize));
					cbox.setForeground(Color3ftoColor(c.getColor()));
					cbox.setBackground(Color.DARK_GRAY);
					cbox.setSelected(true);
					cbox.addChangeListener(this);
					
					p.add(cbox);
					contentsList.put(c.getName(), cbox);
				}
			}
			
			Container contentPane = this.getContentPane();
			contentPane.add(p,BorderLayout.CENTER);
			
			Iterator<String> it = contentsList.keySet().iterator();
			while(it.hasNext()){
				String s = it.next();
			}
		}	
		
		
		/**
		 * Sets every listed content's visibility from its box, not just the one that changed;
		 * contents without a box are left as they are.
		 */
		public void stateChanged(ChangeEvent e){
			Iterator<Content> it_contents = univ.contents();						
			while(it_contents.hasNext()){
				 Content c = it_contents.next();
				 String name = c.getName();
				
				if(c.getType() == 0 || c.getType() == 2){
					if(contentsList.containsKey(name)){ //contented in Checkbox
						if(contentsList.get(name).isSelected()){
							univ.getContent( c.getName() ).setVisible(true);
						}else{
							univ.getContent( c.getName() ).setVisible(false);
						}
					}
				}
			}
		}
		
		/**
		 * Reconciles the boxes with the universe in two passes: first it drops boxes whose content
		 * name is gone, then it adds boxes for new contents. The panel is hidden during the
		 * rebuild and shown again afterwards so the changed set of boxes is displayed.
		 */
		public void actionPerformed(ActionEvent e){
			p.setVisible(false);
			
			//remove unnecessary checkboxes
			Iterator<String> it_panel = contentsList.keySet().iterator();
			while(it_panel.hasNext()){
				String name_panel = it_panel.next();
				boolean contained = false;
				
				Iterator<Content> it_contents = univ.contents();						
				while(it_contents.hasNext()){
					Content c = it_contents.next();
					if(c.getType() == 2 || c.getType() == 0){
						String name = c.getName(); 
						if(name.equals(name_panel)){ //contents is still existing in universe
							contained = true;
						}
					}
				}

				if(!contained) {//contents is not existing
					p.remove( contentsList.get(name_panel) );
					// Removing through the iterator keeps the key-set iteration valid.
					it_panel.remove();
				}
			}
			
			//posisioned after removing all the unnecessary ContentCheckbox
			//add the new ContentCheckbox
			int fontSize = 15; 
			Iterator<Content> it_contents = univ.contents();						
			while(it_contents.hasNext()){
				Content c = it_contents.next();
				String name = c.getName();
				System.out.println("Contain: " + name + " " + contentsList.containsKey(name));
				//check all contents
				if(c.getType() == 2 || c.getType() == 0){
					// Existing boxes keep their checked state; new ones start checked.
					if(!contentsList.containsKey(name)){
						JCheckBox cbox = new JCheckBox(c.getName());
						cbox.setFont(new Font("Arial",Font.BOLD,fontSize));
						cbox.setForeground(Color3ftoColor(c.getColor()));
						cbox.setBackground(Color.DARK_GRAY);
						cbox.setSelected(true);
						cbox.addChangeListener(this);
						
						p.add(cbox);
						contentsList.put(c.getName(), cbox);
					}
				}
			}
			p.setVisible(true);
		}
		
		
		public void visible(boolean visible){
			this.setVisible(visible);
		}
		
		/**
		 * Scales each 0..1 component to 0..255 and truncates: the liver's (1.0,0.4,0.4) gives
		 * (255,102,102). A component above 1 would make the Color constructor throw.
		 */
		public Color Color3ftoColor(Color3f col3f){
			int red = (int)(col3f.getX()*255);
			int green = (int)(col3f.getY()*255);
			int blue = (int)(col3f.getZ()*255);
			return new Color(red,green,blue);
		}
	}
	
	//WindowSycronizePanel
		public class WindowSyncPanel extends JFrame implements ChangeListener,ActionListener {
			JPanel panel = new JPanel();
			int WindowCount;
			/**
			 * WinList and syncState share the same ImageJ window IDs as keys; syncState mirrors
			 * each box's checked state for CustomBehavior.
			 */
			Map<Integer, JCheckBox> WinList = new HashMap<Integer, JCheckBox>();
			Map<Integer, Boolean> syncState = new HashMap<Integer, Boolean>();
			JButton btn_refresh = new JButton("Update");
			
			public int getWindoCount(){
				return WindowCount;
			}
			/**
			 * Expects a window ID present in WinList, since both maps are kept with the same keys.
			 */
			public boolean getSyncState(int win){
				return syncState.get(win);
			}
			public Iterator<Integer> getWindowList(){
				return WinList.keySet().iterator();
			}
			
			/**
			 * Lists the image windows open at construction, each unchecked and therefore not
			 * synchronised.
			 */
			public WindowSyncPanel(int x,int y,int width,int height){
				this.setTitle("Sync Windows");
				this.setBounds(x,y,width,height);
				this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				
				panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
				panel.setBackground(Color.GRAY);
				btn_refresh.addActionListener(this);
				
				panel.add(btn_refresh);
				System.out.println("WinCount: " + WindowManager.getWindowCount());
				WindowCount = WindowManager.getWindowCount();
				int [] wlist = WindowManager.getIDList();
				System.out.println("Win List:");
				for(int win:wlist){ System.out.print(win + " "); }
										
				int fontSize = 15;
				for(int win:wlist){
					JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle());
					cbox.setFont(new Font("Arial",Font.BOLD,fontSize));
					cbox.setForeground(Color.WHITE);
					cbox.setBackground(Color.GRAY);
					cbox.setSelected(false);
					cbox.addChangeListener(this);
					
					panel.add(cbox);
					WinList.put(win, cbox);
					syncState.put(win, false);
				}
				wlist = null;
				
				Container contentPane = this.getContentPane();
				contentPane.add(panel,BorderLayout.CENTER);
			}
			
			/**
			 * Drops entries for closed windows and adds unchecked entries for new ones. A null ID
			 * list, which ImageJ returns when no image is open, removes every entry.
			 */
			public void actionPerformed(ActionEvent arg0) {
				panel.setVisible(false);
				WindowCount = WindowManager.getWindowCount();
				int [] wlist = WindowManager.getIDList();
				
				System.out.println("-------Updating------");
				System.out.println("Win List:");
				
				
				
				// Keys are copied to an array first because entries are removed inside the loop.
				for(int win:WinList.keySet().toArray(new Integer[0])){
					System.out.println("winID:" + win);
					boolean contain = false;
					if(wlist != null){
						for(int w:wlist){
							if(w == win){
								contain = true;
								break;
							}
						}
					}
					if(!contain){
						panel.remove( WinList.get(win) );
						WinList.remove(win);
						syncState.remove(win);
					}
				}
				
				if(wlist != null)
					for(int win:wlist){
					int fontSize = 15;
					if(!WinList.containsKey(win)){
						JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle());
						cbox.setFont(new Font("Arial",Font.BOLD,15));
						cbox.setForeground(Color.WHITE);
						cbox.setBackground(Color.GRAY);
						cbox.setSelected(false);
						cbox.addChangeListener(this);
	
						panel.add(cbox);
						WinList.put(win, cbox);
						syncState.put(win, false);
					}
				}
				
				panel.setVisible(true);
			}
			
			/**
			 * Rebuilds every sync flag from its box on any change, keeping syncState in step with
			 * the checkboxes.
			 */
			public void stateChanged(ChangeEvent arg0) {
				Iterator<Integer> it = WinList.keySet().iterator();
				while(it.hasNext()){
					int win = it.next();
					if( WinList.get(win).isSelected()){
						syncState.put(win, true);
					}else{
						syncState.put(win, false);
					}
				}
			}
			
			public void visible(boolean visible){
				this.setVisible(visible);
			}
			
			
		}
		
}
