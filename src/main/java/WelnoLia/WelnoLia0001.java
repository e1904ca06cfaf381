/*
 * An ImageJ plugin that opens an image sequence and shows it as a transparent mesh named "Liver"
 * in a 3D universe, together with two movable quad planes. It also opens two Swing panels: one
 * toggles the visibility of 3D contents, the other chooses which image windows follow clicks. A
 * control-click in the 3D view is handled by CustomBehavior according to `mode`. In NORMAL mode
 * the synced windows jump to the picked slice. In CUT_VOLUME mode the click sets a seed, the
 * planes' sides are recorded by SignsForSeed, and CutVolume then flood-fills the volume from that
 * seed, bounded by every plane.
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
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/*
 * WindowSyncPanel
 * - Update is needed when a new windows is opened.
 * - Unselecting sync-state is needed when a window is closed  
 */

public class WelnoLia0001 implements PlugIn{
	enum OP_MODE{
		NORMAL, 
		CUT_VOLUME,
		
	}
	/**
	 * Starts in CUT_VOLUME. CustomBehavior.doProcess compares this field by identity against the
	 * enum constants to choose its branch.
	 */
	Enum<OP_MODE> mode = OP_MODE.CUT_VOLUME;
	
	final int NUM_SECTIONS = 10;
	String secNames[] = new String[NUM_SECTIONS];
	
	Image3DUniverse univ = new Image3DUniverse();
	WindowSyncPanel winSyncPanel;

	/**
	 * Owns the cutting planes added in run and the per-plane side signs that CutVolume reads.
	 */
	CutVolumeWithPlanes cutVolPl = new CutVolumeWithPlanes();
	
	
	public static void main(String[] args){
		new ImageJ();
		IJ.runPlugIn("WelnoLia.WelnoLia0001", "");
	}
	
	@Override
	public void run(String arg) {
		// The behavior is registered before any mesh exists. That works because doProcess looks
		// contents up by name only when a click arrives.
		univ.addInteractiveBehavior(new CustomBehavior(univ));
		
		IJ.run("Image Sequence...", "open=/Users/someuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_Example\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		 
		ImagePlus image = IJ.getImage();
		
		 // The content name "Liver" is how SignsForSeed and CUT_VOLUME picking find this mesh
		 // later.
		 univ.addMesh(image, new Color3f(1.0f, 0.4f, 0.4f), "Liver", 0, new boolean[]{true, true, true}, 2, true);
		 univ.getContent("Liver").setTransparency(0.75f);
		 univ.getContent("Liver").HSS_setPickable(false);
		
		SmoothControl smoothControl = new SmoothControl(univ, 8);
		
		ImageCanvas3D cav = (ImageCanvas3D) univ.getCanvas();
		Background bg = cav.getBG();
		bg.setColor(new Color3f(0.95f, 0.95f, 0.95f));
		
		univ.show();
		// Turns the view a quarter turn about the X axis.
		univ.rotateX(-Math.PI/2.0);
		univ.getWindow().setLocation(0, 200);
		univ.getWindow().setSize(800, 800);

		//GUI
		winSyncPanel = new WindowSyncPanel(801, 600, 150, 400);
		winSyncPanel.visible(true);
		
		// Produces Plane0 (200 by 100) and Plane1 (200 by 200), both in the local YZ plane.
		// ContentsPanel is built afterwards, so its first listing can include them.
		cutVolPl.addCutPlane(100, 50);
		cutVolPl.addCutPlane(100, 100);
		
		ContentsPanel ContentsPanel_obj = new ContentsPanel(801, 200, 150, 400);
		ContentsPanel_obj.visible(true);
		
		
		
	}

	
	/**
	 * Holds the planes added to `univ` and, after SignsForSeed, which side of each plane the
	 * current seed lies on.
	 */
	class CutVolumeWithPlanes{
		/**
		 * Counter appended to "Plane", so names are unique even if plane_name is changed
		 * elsewhere.
		 */
		int planeNum = 0;
		ArrayList<String> plane_name = new ArrayList<String>();
		/**
		 * Maps plane name to +1, -1 or 0, meaning the seed is on the positive side, on the
		 * negative side, or exactly on the plane.
		 */
		Map<String, Integer> signs = new HashMap<String, Integer>();
		
				/**
				 * Builds a 2w by 2h rectangle centred on the local origin at x = 0, so its local
				 * normal is (1,0,0). The corners are listed in order around the edge, so the four
				 * points form one quad.
				 */
				void addCutPlane(int w, int h){
					//add custom mesh
					ArrayList<Point3f> points = new ArrayList<Point3f>();
					points.add(new Point3f(0,w,h));
					points.add(new Point3f(0,-w,h));
					points.add(new Point3f(0,-w,-h));
					points.add(new Point3f(0,w,-h));

					CustomQuadMesh qm = new CustomQuadMesh(points);
					qm.setColor(new Color3f(1.0f, 1.0f, 0));
					String name = new StringBuilder("Plane").append(planeNum).toString();
					Content c = univ.addCustomMesh(qm, name);
					c.setTransparency(0.5f);
					plane_name.add(name);
					planeNum++;
				}
				
				
				/**
				 * Determine the sign of each cutting plane, respect to a seed. 
				 * @param seed seed point
				 */
				void SignsForSeed(Point3d seed){
					// For each plane, the current local rotation and translation are read from the
					// universe, so the planes' present positions are used.
					for(String name : plane_name){
		 			
		 			
		 			Transform3D rot = new Transform3D();
		 			Transform3D trans = new Transform3D();
		 			Matrix3d rotMat = new Matrix3d();
		 			Vector3d transVec = new Vector3d();
		 			
		 			
					Content c = univ.getContent(name);
					c.getLocalRotate(rot);
					c.getLocalTranslate(trans);
					rot.get(rotMat);
					// rotMat is used only for this printout; the normal below is rotated by `rot`
					// directly.
					System.out.println(new StringBuilder("Rotate:").append(rotMat.toString()).toString());
					trans.get(transVec);
					System.out.println(new StringBuilder("Trans:").append(transVec.toString()).toString());
				
					//Calculate rotated normal vector.
					//In this case,(x,y,z) = (1,0,0)
					ImagePlus ALiver = univ.getContent("Liver").getImage();
					ALiver.getNSlices();
					
					Vector3d normalVec = new Vector3d(1,0,0);
					// The local normal (1,0,0) is rotated into the plane's current orientation.
					// The translation is taken as a point on the plane.
					rot.transform(normalVec);
					System.out.println(new StringBuilder("Rotated Normal Vecor:").append(normalVec.toString()).toString());
					
					//Vector(v) from a translate to the seed point
					Vector3d vec = new Vector3d(seed.x - transVec.x, seed.y - transVec.y, seed.z - transVec.z);
					
					//Determine the sign by inner produc;
					double dot = vec.dot(normalVec);
					// Example: an unrotated plane translated to (50,0,0) and a seed at (80,10,10)
					// give vec (30,10,10), dot 30, and sign +1.
					if( dot > 0){
						signs.put(name, 1);
					}else if( dot < 0){
						signs.put(name, -1);
					}else{
						signs.put(name, 0);
					}
		 	}
					System.out.println(signs);
		}
				
				
				/**
				 * Cut out the region connected to the seed which lies on the seed's side of ALL planes.
				 * The signs of the planes have to be set by SignsForSeed beforehand.
				 * @param liver Liver's ImagePlus
				 * @param seed Point3d
				 * @param output_name String
				 * @return CutSec image with the extracted voxels set to 127, or null if liver is not 8-bit gray
				 */
				ImagePlus CutVolume(ImagePlus liver, Point3d seed, String output_name){
					// Precondition: signs must already be filled by SignsForSeed for every plane
					// in plane_name. The plane test below unboxes signs.get(name) for each name.
					ImageStack inputStack = liver.getImageStack();
					if(liver.getType() != ImagePlus.GRAY8) { 
						IJ.error("8-bit Gray image required!!");
						return null;
					}
					
					// DONE and LABEL share the byte 255. The flag array only ever holds 0
					// (untested), EXTRACTED or DONE, so every voxel is tested at most once.
					final byte DONE =		(byte)255;
					final byte EXTRACTED = (byte)127;
					final byte LABEL = (byte)255;
					
					int dimensions[];
					dimensions = dimensions = liver.getDimensions();
					int Width = dimensions[0];
					int Height = dimensions[1];
					// Index 3 of getDimensions is the slice count; indices 0 and 1 are width and
					// height.
					int Depth = dimensions[3];
					byte flag[][][] = new byte[Width][Height][Depth];
					
					int Seed_X = (int)seed.x, Seed_Y = (int)seed.y;
					// The volume's z runs opposite to slice order. Example: with Depth 200 and
					// seed.z 30.4, round gives 30 and the index is 169 (zero-based), which is
					// slice 170 as set in doProcess.
					int Seed_Z = Depth-1 - (int)Math.round(seed.z);
					
					ImagePlus outputImp = IJ.createImage(output_name, "8-bit black", Width, Height, Depth);
					ImageStack outputStack = outputImp.getStack();
					
					int VoxelNumber = 0;
					
					LinkedList<point3Di> queue = new LinkedList<point3Di>();
					queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));
					
					// The seed voxel is written as 255; every other accepted voxel is written as
					// EXTRACTED (127).
					outputStack.setVoxel(Seed_X, Seed_Y, Seed_Z, LABEL & 0xff);
					flag[Seed_X][Seed_Y][Seed_Z] = EXTRACTED;
					
					byte value;
					// Breadth-first fill. Each polled voxel examines a cube of radius 2 (up to
					// 5x5x5 = 125 voxels), clipped to the volume bounds. Voxels that are not
					// directly adjacent can therefore still be joined.
					while(!(queue.isEmpty())){
						point3Di p = queue.poll(); //Pick a voxel from the queue
						int r = 2;
						
						int min_X = Math.max(p.getX()-r, 0);
						int min_Y = Math.max(p.getY()-r, 0);
						int min_Z = Math.max(p.getZ()-r, 0);
						int max_X = Math.min(p.getX()+r, Width-1);
						int max_Y = Math.min(p.getY()+r, Height-1);
						int max_Z = Math.min(p.getZ()+r, Depth-1);
						
						for(int nz=min_Z; nz<=max_Z; nz++){
							for(int ny=min_Y; ny<=max_Y; ny++){
								for(int nx=min_X; nx<=max_X; nx++){
									//8bit target image
									byte flag_tmp = flag[nx][ny][nz];
									boolean satisfied;
									switch(flag_tmp){
										case DONE:
											break;
										case EXTRACTED:
											break;
										default:
											// getVoxel returns a float. Narrowing it through int
											// to byte makes 255 become the byte -1, which equals
											// LABEL, so only input voxels of exactly 255 can be
											// extracted.
											value = (byte)(int)inputStack.getVoxel(nx, ny, nz);
											if(value == LABEL){
														//Is this point on the same side as the seed point of EVERY plane(cutting plane)?
														Point3d pt = new Point3d(nx, ny, Depth-1-nz);
														
														satisfied = true;
														
														//for all cutting planes
														for(String name : plane_name){
											 			
											 			
											 			// Plane transforms are read again for every
											 			// candidate voxel, the same way SignsForSeed reads
											 			// them.
											 			Transform3D rot = new Transform3D();
											 			Transform3D trans = new Transform3D();
											 			Matrix3d rotMat = new Matrix3d();
											 			Vector3d transVec = new Vector3d();
											 			
											 			
														Content c = univ.getContent(name);
														c.getLocalRotate(rot);
														c.getLocalTranslate(trans);
														rot.get(rotMat);
														trans.get(transVec);
													
														//Calculate rotated normal vector.
														//In this case,(x,y,z) = (1,0,0)
														Vector3d normalVec = new Vector3d(1,0,0);
														rot.transform(normalVec);
														
														//Vector(v) from a translate to a new point
														Vector3d vec = new Vector3d(pt.x - transVec.x, pt.y - transVec.y, pt.z - transVec.z);
														
														//Determine the sign by inner produc;
														double dot = vec.dot(normalVec);
														
														//Is the point pt on the seed's side of plane(name)?
														if( (dot >= 0 && signs.get(name) == -1) || (dot < 0 && signs.get(name) == 1) ){
															satisfied = false;
															break;
														}
											 	}
														
														// Accepted voxels are queued so their own
														// neighbourhoods are searched. Rejected ones are
														// marked DONE so they are never re-tested from
														// another neighbour.
														if ( satisfied == true){
															queue.offer(new point3Di(nx, ny, nz));
															outputStack.setVoxel(nx, ny, nz, (int)EXTRACTED);
															flag[nx][ny][nz] = EXTRACTED;
															VoxelNumber++;
														}else if( satisfied == false ){
															flag[nx][ny][nz] = DONE;
														}
											}else{
														// Input voxels other than 255 are background; they
														// stop the fill and are not revisited.
														flag[nx][ny][nz] = DONE;				
											}
									}
								}
							}
						}	
					}
					return outputImp;
				}
		
	}
	
	
	/**
	 * Converts seconds to milliseconds. If interrupted, it prints the message and returns early.
	 */
	private static void sleep(int sec) {
        try {
                Thread.sleep(sec * 1000);
        } catch(InterruptedException e) {
                System.out.println(e.getMessage());
        }
	}
	//---IO-----------------------------------------------
	public class ContentsPanel extends JFrame implements ChangeListener,ActionListener{
		JPanel p = new JPanel();
		Map<String, JCheckBox> contentsList = new HashMap<String, JCheckBox>();
		JButton btn_refresh = new JButton("Update");
		ContentsPanel(int x, int y, int width, int height){
			setTitle("Contents");
			setBounds(x, y, width, height);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			
			p.setLayout( new BoxLayout( p, BoxLayout.PAGE_AXIS ) );
			p.setBackground(Color.DARK_GRAY);
			
			btn_refresh.addActionListener(this);
			p.add(btn_refresh);
			
	    	   int fontSize = 15; 
			Iterator<Content> it = univ.contents();
			while(it.hasNext()){
				Content c = it.next();
				// Every box starts selected, matching contents that are visible when the panel
				// opens.
				if(c.getType() == 2 || c.getType() == 0){
					JCheckBox cbox = new JCheckBox(c.getName());
					cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
					// The checkbox text takes the content's own colour, so Liver and the planes
					// can be told apart.
					cbox.setForeground(Color3ftoColor(c.getColor()));
					cbox.setBackground(Color.DARK_GRAY);
					cbox.setSelected(true);
					cbox.addChangeListener(this);
					p.add(cbox);
	    	   			contentsList.put(c.getName(), cbox);	
				}
			}
	
			Container contentPane = getContentPane();
			contentPane.add(p,BorderLayout.CENTER);
			
			
			Iterator<String> it1 = contentsList.keySet().iterator();
			while(it1.hasNext()){
				String s = it1.next();
			}
			
			

		}
		
		@Override
		public void stateChanged(ChangeEvent arg0) {
			// Any checkbox change re-applies the selection state of every listed content, not just
			// the one that changed.
			Iterator<Content> it = univ.contents();
			while(it.hasNext()){
				Content c = it.next();
				String name = c.getName();
				if( c.getType() == 0 || c.getType() == 2 ){
		 			if( (contentsList.containsKey(name)) ){
		 					if(contentsList.get(name).isSelected()){	
									univ.getContent(c.getName()).setVisible(true);
		 					}else{
									univ.getContent(c.getName()).setVisible(false);
		 					}
		 			}
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The panel is hidden while checkboxes are removed and added, then shown again at the
			// end.
			p.setVisible(false);
			
			//FOR DELETION
			Iterator<String> it = contentsList.keySet().iterator();
			// Removal goes through the iterator, so entries can be dropped from contentsList while
			// it is being walked. A box is dropped when no content of type 2 or 0 with its name
			// remains.
			while(it.hasNext()){
				String name_panel = it.next();
				boolean contained = false;
				
				//For contents
				Iterator<Content> itc = univ.contents();
				while(itc.hasNext()){
					Content c = itc.next();
					if(c.getType() == 2 || c.getType() == 0){
						String name = c.getName();
						if( name.equals(name_panel) ){
							contained = true;
							break;
						}
					}
				}
				if(contained == false){
					p.remove( contentsList.get(name_panel) );
					it.remove();
				}
			}
			
			//FOR ADDITION
	    	   int fontSize = 15; 
			Iterator<Content> it1 = univ.contents();
			while(it1.hasNext()){
				Content c = it1.next();
				String name = c.getName();
				System.out.println(new StringBuilder("Contain: ").append(name).append(" ").append(contentsList.containsKey(name)).toString());
				if( c.getType() == 2 || c.getType() == 0 ){
					// Only names not yet listed get a box, so pressing Update twice adds no
					// duplicates. New boxes start selected.
					if(!(contentsList.containsKey(name)) ){
						JCheckBox cbox = new JCheckBox(c.getName());
						cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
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
			setVisible(visible);
		}
		
		/**
		 * Expects components between 0 and 1 and truncates after scaling; (1.0, 0.4, 0.4) becomes
		 * (255, 102, 102). java.awt.Color throws IllegalArgumentException for components outside 0
		 * to 255.
		 */
		public java.awt.Color Color3ftoColor(Color3f col3f){
			int red = (int)( col3f.getX() * 255 );
			int green = (int)( col3f.getY() * 255 );
			int blue = (int)( col3f.getZ() * 255 );
			return new java.awt.Color(red, green, blue);
			
			
			
		}
	}
	
	
	/**
	 * Tracks open ImageJ image windows by ID. Each window has a checkbox, and syncState mirrors
	 * whether that box is ticked. doProcess reads this through getWindowList and getSyncState.
	 */
	public class WindowSyncPanel extends JFrame implements ChangeListener,ActionListener{
		JPanel panel = new JPanel();
		
		int WindowCount;
		/**
		 * Keys are ImageJ window IDs; WinList and syncState are kept with the same key set.
		 */
		Map<Integer, JCheckBox> WinList = new HashMap<Integer, JCheckBox>();
		Map<Integer, Boolean> syncState = new HashMap<Integer, Boolean>();
		JButton btn_refresh = new JButton("Update");
		
		
		public int getWindoCount(){
			return WindowCount;
		}
		/**
		 * Only valid for an ID returned by getWindowList; any other ID has no entry to unbox.
		 */
		public boolean getSyncState(int win){
			return syncState.get(win);
		}
		public Iterator<Integer> getWindowList(){
			return WinList.keySet().iterator();
		}
		
		
		
		public WindowSyncPanel(int x, int y, int width, int height){
			setTitle("Sync Windows");
			setBounds(x, y, width, height);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			
			panel.setLayout( new BoxLayout( panel, BoxLayout.PAGE_AXIS ) );
			panel.setBackground(Color.GRAY);
			
			btn_refresh.addActionListener(this);
			panel.add(btn_refresh);
			
				  System.out.println(new StringBuilder("WinCount: ").append(WindowManager.getWindowCount()).toString());
				  WindowCount = WindowManager.getWindowCount();
				  
				  int[] wlist;
				  wlist = WindowManager.getIDList();

				  System.out.println("Win List:");
				  for( int win : wlist){
						System.out.print(new StringBuilder(String.valueOf(win)).append(" ").toString());
				  }

			   int fontSize = 15; 
				  for( int win : wlist){
						JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle());
						cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
						cbox.setForeground(Color.WHITE);
						cbox.setBackground(Color.GRAY);
						// New windows start unsynced in both the checkbox and syncState.
						cbox.setSelected(false);
						cbox.addChangeListener(this);
						panel.add(cbox);
						WinList.put(win, cbox);
						syncState.put(win, false);
				  }
				  
				  wlist = null;
			
				Container contentPane = getContentPane();
				contentPane.add(panel,BorderLayout.CENTER);
			

		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			panel.setVisible(false);
			
			
					  WindowCount = WindowManager.getWindowCount();
					  
					  int[] wlist;
					  // ImageJ returns null here when no image window is open. Both passes check
					  // for this, so the deletion pass then removes every entry.
					  wlist = WindowManager.getIDList();

					  System.out.println("-------Updating------");
					  System.out.println("Win List:");
					  
					  //FOR DELETION
					  for( Integer win : WinList.keySet().toArray(new Integer[0])){
							System.out.println(new StringBuilder("winID:").append(win).toString());
							  boolean contain = false;
							  if(wlist != null){
							  for( int win_In_WindowManager : wlist){
								   if ( win_In_WindowManager == win ){
									   contain = true;
									   break;
									}
								  }
							  }
								if(contain == false ){
									panel.remove( WinList.get( win ) );
									WinList.remove( win );
									syncState.remove( win );
									
								}
					  }
					 
					  
					  
					  //FOR ADDITION
					  if(wlist != null){
					  for( int win : wlist){
						  int fontSize = 15; 
						  // Only IDs not already listed get a checkbox, so existing selections
						  // survive an update.
						  if( !WinList.containsKey( win ) ){ 
								JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle());
								cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
								cbox.setForeground(Color.WHITE);
								cbox.setBackground(Color.GRAY);
								cbox.setSelected(false);
								cbox.addChangeListener(this);
								panel.add(cbox);
								WinList.put(win, cbox);
								syncState.put(win, false);
						  }
						  
					  }
					  }
					  panel.setVisible(true);			
		}
		
		@Override
		public void stateChanged(ChangeEvent e) {
			// Copies every checkbox's current selection into syncState on each change, so the two
			// maps never disagree.
			Iterator<Integer> it = WinList.keySet().iterator();
			while(it.hasNext()){
				int win = it.next();

					  
				if(WinList.get(win).isSelected()){	
						syncState.put(win, true);					  
				}else{
						syncState.put(win, false);					  
				}
			}
		}
		
		public void visible(boolean visible){
			setVisible(visible);
		}
		
		
	}
	 
	//--------------Custom Classes ---------------------------------------------
		
	private class CustomBehavior extends InteractiveBehavior {
		private Content c;
		private Image3DUniverse univ;
	
		CustomBehavior(Image3DUniverse univ) {
			super(univ);
			this.univ = univ;
		}
	
		/**
		 * Only a control-press is handled here; every other mouse event goes to the default
		 * InteractiveBehavior.
		 */
		public void doProcess(MouseEvent e) {
			if (e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED){
				int mx = e.getX();
				int my = e.getY();
				
				if(mode == OP_MODE.NORMAL) {
					System.out.println("MODE==NORMAL");

					Content c = univ.getPicker().getPickedContent_HSS(mx, my);
					if(c != null){
						System.out.println(new StringBuilder().append(c.getName()).append(" is picked").toString());
				  		Point3d p = univ.getPicker().getPickPointGeometry(c, mx, my);
				  		// x and y are truncated to pixel indices; z is rounded to the nearest
				  		// slice position.
				  		int x = (int)p.getX();
				  		int y = (int)p.getY();
				  		int z = (int)Math.round(p.getZ());
						Iterator<Integer> it = winSyncPanel.getWindowList();
						while(it.hasNext()){
							int win = it.next();
					  		if( winSyncPanel.getSyncState( win ) == true ){
						  			ImagePlus imp = WindowManager.getImage(win);
						  			if( imp == null ) continue;
									// Converts the depth to a 1-based slice counted from the end.
									// Example: a stack of 200 and z 30 select slice 170.
									imp.setSlice(imp.getStackSize() - z);
									// Marks the picked pixel with a 3 by 3 green box centred on
									// (x, y).
									imp.setOverlay(new Roi(x-1, y-1, 3, 3), Color.GREEN, 3, null);
					  		}
						}
					  		System.out.println("----------------");
					}else{
						System.out.println("No content exist");
					}
				
				} else if (mode == OP_MODE.CUT_VOLUME){
					System.out.println("MODO==CUT_VOLUME");
					// The seed is picked on the Liver mesh only, whatever content is in front of
					// it.
					Point3d p = univ.getPicker().getPickPointGeometry(univ.getContent("Liver"), mx, my);
					if(p == null){
						System.out.println("No point is picked on Liver");
					}else{
						System.out.print("Liver is picked on in doProcess");
						System.out.println(p.toString());
				  		int x = (int)p.getX();
				  				int y = (int)p.getY();
				  						int z = (int)Math.round(p.getZ());
				  						// The 8-bit volume is found by its window title, not
				  						// through the Liver content.
				  						ImagePlus imp_Liver = WindowManager.getImage("LiverVolume");
				  						if( imp_Liver == null ){
				  							System.out.println("No image titled LiverVolume is open");
				  							return;
				  						}
				  						imp_Liver.setSlice(imp_Liver.getStackSize() - z);
				  						imp_Liver.setOverlay(new Roi(x-1, y-1, 3, 3), Color.GREEN, 3, null);
				
				  						// Signs must be computed for this seed before CutVolume,
				  						// because CutVolume compares each voxel against them. Each
				  						// click produces a new image titled CutSec.
				  						cutVolPl.SignsForSeed(p);
				  						ImagePlus cutSec =  cutVolPl.CutVolume(imp_Liver, p, "CutSec");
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
 }
