/*
 * Loads three image stacks, converts each to RGB, builds a coloured surface mesh for each in a
 * shared 3D universe, smooths the meshes and shows the viewer with two side windows. The Contents
 * window toggles each mesh's visibility through checkboxes matched to the universe's contents by
 * iteration order. The Sync Windows window lists the ImageJ image windows open when it is built
 * and records which ones are ticked. Ctrl-clicking in the 3D view picks a point on each mesh and
 * moves every ticked image window to the matching slice with a point selection there. The pick
 * behaviour reads winSyncPanel, which run assigns last.
 */
package dorroTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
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
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.media.j3d.Background;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class DisplaySurface7withPanel implements PlugIn {

	/**
	 * Sizes both the section arrays and the Contents checkbox array, so at most ten meshes can be
	 * listed.
	 */
	final int NUM_SECTIONS = 10;
	String[] secNames = new String[NUM_SECTIONS];
	/**
	 * Shared by run, the pick behaviour and the Contents window.
	 */
	Image3DUniverse univ = new Image3DUniverse();
	WindowSyncPanel winSyncPanel;

	
	/**
	 * Starts ImageJ, then runs this plugin by class name, which calls run with an empty argument.
	 */
	public static void main(String args[]) {
        new ImageJ(); //open an ImageJ window

		IJ.runPlugIn("dorroTec.DisplaySurface7withPanel", "");
	}

	public void run(String arg) {

		ij.ImagePlus[] imp = new ij.ImagePlus[NUM_SECTIONS];
		Color3f[] secColors = new Color3f[NUM_SECTIONS];

		//pick and show position
		univ.addInteractiveBehavior(new CustomBehavior(univ));


		// Each loading block fills slot secNum and then increments it, so the loops below cover
		// only loaded slots and leave the rest null.
		int secNum = 0;

		//PV
		IJ.run("Image Sequence...",
				"open=/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		// IJ.getImage returns the current image, which is the stack the preceding command has just
		// opened.
		imp[secNum] = ij.IJ.getImage();
		secColors[secNum] = new Color3f(1.0f, 0.0f, 0.0f);
		secNames[secNum] = "PV";
		secNum++;
		
		//HV
		IJ.run("Image Sequence...",
				"open=/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/HV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		imp[secNum] = ij.IJ.getImage();
		secColors[secNum] = new Color3f(0.0f, 1.0f, 1.0f);
		secNames[secNum] = "HV";
		secNum++;

		//LiverVolume
		IJ.run("Image Sequence...",
				"open=/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		imp[secNum] = ij.IJ.getImage();
		secColors[secNum] = new Color3f(1.0f, 0.4f, 0.4f);
		secNames[secNum] = "Liver";
		secNum++;

		//RGBに変換
		for ( int i = 0; i < secNum; i++){
			// Converts each stack in place before meshing.
			ij.process.StackConverter roiConverter = new ij.process.StackConverter(imp[i]);
			roiConverter.convertToRGB();
		}
		
		
		for ( int i = 0; i < secNum; i++) {
			System.out.println("i=" + i + ":" + secNames[i]);
			// The name passed here is the key that getContent uses on the next line and in the
			// Liver lookup below.
			univ.addMesh(imp[i], secColors[i], secNames[i], 0, new boolean[] {true, true, true}, 2, true);
			univ.getContent(secNames[i]).setLocked(true);
		}// end for
		
		// Depends on the name "Liver" assigned in the third loading block.
		univ.getContent("Liver").setTransparency(0.75f);

		//Smooth the meshes
		new SmoothControl(univ, 8);
	
	    Background backgrd = ((ImageCanvas3D)univ.getCanvas()).getBG();
	    backgrd.setColor(new Color3f(0.95f,0.95f,0.95f));
	    univ.show();
	    // Rotates the whole view by -90 degrees about X after it is shown.
	    univ.rotateX(-Math.PI/2.0);
	    
	    
	    univ.getWindow().setLocation(0, 200);
	    univ.getWindow().setSize(800,  800);
		// Placed at x=801, just right of the 800-pixel-wide viewer window at x=0; the sync window
		// at 931 leaves a 30-pixel gap after this 100-pixel-wide one.
		ContentsPanel frame = new ContentsPanel(801, 200, 100, 800);
		frame.visible(true);
		// Clears only the local references: the image windows stay open, and the sync window lists
		// the windows open when it is built.
		for ( int i = 0; i < secNum; i++ ) {
			imp[i] = null;
		}
		//DONT Close image windows!!

		winSyncPanel = new WindowSyncPanel(931, 200, 150, 800);
		winSyncPanel.visible(true);

	}

	////////////////////////////////////////////
	//////// definition of CustomBehavior
	////////////////////////////////////////////
	private class CustomBehavior extends InteractiveBehavior {
		/**
		 * Last content picked by a Ctrl-press; null when nothing was under the cursor.
		 */
		private Content c;
		private Image3DUniverse univ;

		CustomBehavior(final Image3DUniverse univ) {
			super(univ);
			this.univ = univ;

		}

		@Override
			public void doProcess(final MouseEvent e) {
				final int id = e.getID();

				// Only a Ctrl-press is handled here; every other event falls through to the
				// default behaviour.
				if(e.isControlDown() && id == MouseEvent.MOUSE_PRESSED) {
					int mx = e.getX();
					int my = e.getY();

					c = univ.getPicker().getPickedContent(mx, my);
					if(c == null) {
						IJ.log("No content exist");
					} else {
						IJ.log(c.getName() + " is picked");
					}

					// Each content is picked separately, so one click can yield a point on several
					// meshes.
					for(Object obj: univ.getContents() ) {
						Content cnt = (Content)obj;

						Point3d p = univ.getPicker().getPickPointGeometry(cnt, mx, my);
						if ( p == null ) {
							IJ.log(cnt.getName()+ ": No point exits at (" + mx + "," + my + ")");
						} else {
							IJ.log(cnt.getName()+"Picked " + new Point3f(p) + "at (" + mx + "," + my + ")");

							// x and y are truncated and z is floored; e.g. (12.7, 40.2, 5.9) gives
							// 12, 40, 5.
							int x = (int)p.getX();
							int y = (int)p.getY();
							int z = (int)Math.floor(p.getZ());

							int wincount = winSyncPanel.getWindoCount();
							boolean[] sync_state = winSyncPanel.getSyncState();
							int[] winID = winSyncPanel.getWindowList();

							//sync to all checked windows
							for( int win=0; win<wincount; win++ ){
								if (sync_state[win] == true ){
									ij.ImagePlus im = ij.WindowManager.getImage(winID[win]);
									if ( im == null ) {
										continue;
									}
									// Counts slices from the end of the stack: in a 200-slice
									// stack z=5 selects slice 195.
									im.setSlice(im.getStackSize()-z);
									// Makes this window current so that makePoint acts on it.
									IJ.selectWindow(im.getWindow().getTitle());
									IJ.makePoint(x, y);
								}
							}
						}
					}
					IJ.log("----------------");

				} else {
					super.doProcess(e); //標準の振る舞い
				}
			}

	}


	////////////////////////////////////////////
	////////////////////////////////////////////
	//ContentsPanel
	public class ContentsPanel extends JFrame implements ChangeListener  {
		/**
		 * Indexed in the universe's iteration order.
		 */
		JCheckBox cbox[] = new JCheckBox[NUM_SECTIONS];
		ContentsPanel(int x, int y, int width, int height){
			setTitle("Contents");
			setBounds(x, y, width, height);// ContentsPaneの大きさ

			// Closing either panel disposes only that panel.
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.setBackground(Color.DARK_GRAY);

			//for Font
			int fontSize = 15;
			int count = 0;
			
			// The iteration order of univ.contents() fixes each checkbox index; stateChanged
			// relies on the same order.
			for(final Iterator<?> it = univ.contents(); it.hasNext();) {
				final Content c = (Content) it.next();
				System.out.println( c.getName() );
				cbox[count] = new JCheckBox(c.getName());
				cbox[count].setFont(new Font("Arial", Font.BOLD, fontSize));
				//javax.vecmath.Color3f Color3f de Color
				
				cbox[count].setForeground(Color3ftoColor(c.getColor()));
				
				cbox[count].setSelected(true);
				cbox[count].addChangeListener(this);
				p.add(cbox[count]);
				count++;
			}

			Container contentPane = getContentPane();
			contentPane.add(p , BorderLayout.CENTER);
		}

		/**
		 * Any checkbox change reapplies the visibility of every content from its checkbox at the
		 * same index.
		 */
		public void stateChanged(ChangeEvent e){
			int count=0;
			for( final Iterator<?> it = univ.contents(); it.hasNext();) {
				final Content c = (Content) it.next();
				if ( cbox[count].isSelected() ) {
					univ.getContent(c.getName()).setVisible(true);
				} else {
					univ.getContent(c.getName()).setVisible(false);
				}
				count++;
			}
		}
		
		public void visible(boolean visible) {
			setVisible(visible);
		}

		/**
		 * Scales components from 0..1 to 0..255 and truncates, e.g. 0.4 becomes 102; the Color
		 * constructor throws for values outside 0..255.
		 */
		public Color Color3ftoColor(Color3f col3f){
			int red = (int)(col3f.getX()*255.0f);
			int green = (int)(col3f.getY()*255.0f);
			int blue = (int)(col3f.getZ()*255.0f);
			Color col = new Color(red, green, blue);
			return col;
		}
		
	}

	////////////////////////////////////////////
	//WindowSyncPanel
	////////////////////////////////////////////
	public class WindowSyncPanel extends JFrame implements ChangeListener  {
		int WindowCount;
		/**
		 * Replaced in the constructor by getIDList; sync keeps length 20, so its indexes line up
		 * with WinList for up to twenty windows.
		 */
		int[] WinList = new int[20];	//ImagePlusの数は最大20個と仮定
		boolean[] sync = new boolean[20];//ImagePlusの数は最大20個と仮定
		JCheckBox cbox[];

		public int getWindoCount(){
			return WindowCount;
		}
		
		public boolean[] getSyncState(){
			return sync;
		}
		
		public int[] getWindowList(){
			return WinList;
		}

		public WindowSyncPanel(int x, int y, int width, int height){
			System.out.println("WinCount: "+ij.WindowManager.getWindowCount());
			// Counted once, so image windows opened later are not listed.
			WindowCount = ij.WindowManager.getWindowCount();
			cbox = new JCheckBox[WindowCount];

			WinList = ij.WindowManager.getIDList();
			for ( int win : WinList ) {
				System.out.println( "Win: " + ij.WindowManager.getImage(win).getTitle());
			}

			setTitle("Sync Windows");
			setBounds(x, y, width, height);// ContentsPaneの大きさ

			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.setBackground(Color.GRAY);

			//for Font
			int fontSize = 15;
			int count=0;

			for( count=0; count<WindowCount; count++ ){
				System.out.println("In Panel: "+count);
				
				// The checkbox index matches the indexes in WinList and sync, which the pick
				// behaviour reads together.
				cbox[count] = new JCheckBox( ij.WindowManager.getImage(WinList[count]).getTitle() );
				
				cbox[count].setFont(new Font("Arial", Font.BOLD, fontSize));
				cbox[count].setForeground(Color.WHITE);

				//ここを初期条件
				cbox[count].setSelected(false);

				cbox[count].addChangeListener(this);
				p.add(cbox[count]);
			}

			Container contentPane = getContentPane();
			contentPane.add(p , BorderLayout.CENTER);
		}

		/**
		 * Copies every checkbox state into sync, which each Ctrl-click reads afresh.
		 */
		public void stateChanged(ChangeEvent e){
			int count = 0;

			for( count=0; count<WindowCount; count++ ){
				if ( cbox[count].isSelected() ) {
					sync[count] = true;
				} else {
					sync[count] = false;
				}
			}
		}

		public void visible(boolean visible) {
			setVisible(visible);
		}
	}

	////////////////////////////////////////////
	//sleep
	////////////////////////////////////////////
	private static void sleep(int sec)
	{
		// Converts seconds to milliseconds; an interruption is printed and ends the sleep early.
		try
		{
			//１秒 = 1000 として指定
			Thread.sleep( sec * 1000 );
		}
		catch( InterruptedException e )
		{
			System.out.println( e.getMessage() );
		}

	}

	/**
	 * Resizes the image's window to 500x500 and returns the same image.
	 */
	ij.ImagePlus ImagePlusTest( ij.ImagePlus imp ) {
		imp.getWindow().setSize(500, 500);
		return imp;
	}

}
