/*
 * Builds a 3D viewer from three image sequences, each converted to RGB and added as a surface mesh
 * (PV, HV, Liver), plus a half-transparent yellow rectangle named quad, and opens two side
 * windows: one ticks image windows to sync, the other toggles surface visibility. CustomBehavior
 * handles Ctrl-clicks using the shared fields mode, winSyncPanel, tr and tt. In NORMAL mode a
 * picked point moves every synced window to the matching slice and marks it there; in CUT_VOLUME
 * mode the Liver pick point is measured against the rectangle's plane. Both panels read the
 * windows and contents present when they are built, so run creates them after the images and
 * meshes.
 */
package dorroTec;

import customnode.CustomQuadMesh;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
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



public class DisplaySurface8withPanel implements PlugIn{

    enum OP_MODE {
		NORMAL, CUT_VOLUME;
	};
	/**
	 * Starts as NORMAL; doProcess chooses its branch from this value on every Ctrl-click.
	 */
	Enum<OP_MODE> mode = OP_MODE.NORMAL;
	
    
	/**
	 * Size of the ContentsPanel checkbox array, indexed by each content's position in the
	 * universe, so the universe must hold fewer than ten contents of any type.
	 */
	final int NUM_SECTIONS = 10;
    String[] secNames = new String[NUM_SECTIONS];

    /**
     * The one universe shared by run, CustomBehavior (through its constructor) and ContentsPanel
     * (through this outer field).
     */
    Image3DUniverse univ = new Image3DUniverse();

    /**
     * Assigned in run and read by doProcess in NORMAL mode, so it has to exist before the first
     * Ctrl-click in that mode.
     */
    WindowSyncPanel winSyncPanel; //ウィンドウ同期パネル
    
	public static void main(String[] args) {

		new ImageJ();
		IJ.runPlugIn("dorroTec.DisplaySurface8withPanel", "");
	}
	/**
	 * Scratch transforms that CUT_VOLUME refills with the quad's local rotation (tr) and
	 * translation (tt) on each click, so the same instances are reused.
	 */
	Transform3D tr = new Transform3D();
	Transform3D tt = new Transform3D();

	@Override
	public void run(String arg) {

	    // Installed first so every Ctrl-press reaches doProcess; all other mouse events still go
	    // to the default behavior.
	    univ.addInteractiveBehavior(new CustomBehavior(univ));
		
		int secNum = 0;
		IJ.run("Image Sequence...",
				"open=/Users/researcher/Dropbox/LAB/WORK_DB/Research/Medical/"
						+ "20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleData/PV number=200 "
						+ "starting=1 increment=1 scale=100 file=[] or=[] sort");
		// IJ.getImage returns the active image, which is the sequence just opened, so each load
		// has to finish before its image is read.
		ImagePlus imp = IJ.getImage();
		
		new StackConverter(imp).convertToRGB(); //RGBに変換
		
		univ.addMesh(imp, new Color3f(1f, 0f, 0f), "PV", 0, new boolean[] { true, true, true }, 2, true);

		IJ.run("Image Sequence...",
				"open=/Users/researcher/Dropbox/LAB/WORK_DB/Research/Medical/"
						+ "20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleData/HV number=200 "
						+ "starting=1 increment=1 scale=100 file=[] or=[] sort");
		imp = IJ.getImage();
		new StackConverter(imp).convertToRGB(); //RGBに変換
		
		univ.addMesh(IJ.getImage(), new Color3f(0f, 1f, 1f), "HV", 0, new boolean[] {
				true, true, true }, 2, true);

		IJ.run("Image Sequence...",
				"open=/Users/researcher/Dropbox/LAB/WORK_DB/Research/Medical/"
						+ "20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleData/LiverVolume number=200 "
						+ "starting=1 increment=1 scale=100 file=[] or=[] sort");
		imp = IJ.getImage();
		new StackConverter(imp).convertToRGB(); //RGBに変換
		
		
		univ.addMesh(IJ.getImage(), new Color3f(1f, 0.4f, 0.4f), "Liver", 0, new boolean[] {
				true, true, true }, 2, true);
       
        univ.getContent("Liver").setTransparency(0.75f); //Transparency 0~1
        univ.getContent("Liver").HSS_setPickable(false);
	

		/**
		 * スムーシング
		 */
		new SmoothControl(univ,8); 
        
        //背景色の変更
        Background background = ((ImageCanvas3D)univ.getCanvas()).getBG();
        background.setColor(new Color3f(0.95f,0.95f,0.95f));

		univ.show();

		// RotateX(-90°)
		univ.rotateX(-Math.PI / 2);

		univ.getWindow().setLocation(0,200);
		univ.getWindow().setSize(800,800);
		
		
		// Created after the three image sequences are open so their windows appear as sync
		// candidates; windows opened later appear only after pressing Update.
		winSyncPanel = new WindowSyncPanel(801,600,150,400);
		winSyncPanel.visible(true);

		
		/**
		 * 四角形の頂点リストを作成
		| y↑  w   |
		|   ┌──┐ |
		|ｘ←│      │| height
		|   └──┘ |
		-----------
			width
		 */
		int W1 = 100;
		// The corners all lie in the x = 0 plane, spanning 200 along y and 300 along z, so the
		// rectangle's normal is the x axis that CUT_VOLUME rotates.
		int H1 = 150;
		ArrayList<Point3f> pts_quad1 = new ArrayList<Point3f>();
		pts_quad1.add(new Point3f( 0,  W1,  H1)); //左上
		pts_quad1.add(new Point3f( 0, -W1,  H1)); //右上
		pts_quad1.add(new Point3f( 0, -W1, -H1)); //右下
		pts_quad1.add(new Point3f( 0,  W1, -H1)); //左下

		// 四角形メッシュを作成
		CustomQuadMesh qm = new CustomQuadMesh(pts_quad1);
		qm.setColor(new Color3f(1.0f, 1.0f, 0.0f));
		
		// The name quad lets CUT_VOLUME fetch this content with getContent to read its rotation
		// and translation.
		Content c_quad = univ.addCustomMesh(qm, "quad");
		c_quad.setTransparency(0.5f);
		
		
		//コンテンツを表示するウィンドウを生成
        ContentsPanel frame = new ContentsPanel(801,200,150,400);
        // Built last so it sees every mesh already added; only contents whose type is SURFACE get
        // a checkbox.
        frame.visible(true);
		
	}
	
	
	/**
	 * Consumes Ctrl plus mouse press for picking; every other event is handed to
	 * InteractiveBehavior through super.doProcess.
	 */
	private class CustomBehavior extends InteractiveBehavior {

		/**
		 * Holds the content last picked in NORMAL mode; CUT_VOLUME works with a local variable of
		 * the same name instead.
		 */
		private Content c;
		private Image3DUniverse univ;
		
		
		CustomBehavior (Image3DUniverse univ){
			super(univ);
			this.univ = univ;
		}
        

		@Override
		public void doProcess(MouseEvent e) {

			if (e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED) {

				int mx = e.getX();
				int my = e.getY();

	            if (mode == OP_MODE.NORMAL) { //画像の表示のみ
	            	System.out.println("MODE==NORMAL");
	    			c = univ.getPicker().getPickedContent_HSS(mx, my);
	    			if (c != null) {
	    				// 座標の取得
	    				System.out.println(c.getName() + " is picked");

	    				Point3d p = univ.getPicker().getPickPointGeometry(c, mx, my);
	    				// x and y are truncated while z is floored; both agree for positive
	    				// coordinates but differ for negatives, e.g. -0.5 gives 0 when truncated
	    				// and -1 when floored.
	    				int x = (int) p.getX();
	    				int y = (int) p.getY();
	    				int z = (int) Math.floor(p.getZ());

	    				
	    				// Walks every window ID the sync panel tracks; unticked windows and IDs
	    				// whose image is gone are skipped.
	    				Iterator<Integer> it = winSyncPanel.getWindowList();
	    				while (it.hasNext()) {
	    					int win = it.next();
	    					if (winSyncPanel.getSyncState(win)) {

	    						ImagePlus imp = WindowManager.getImage(win);
	    						if (imp == null) {
	    							continue;
	    						}
	    						// Slices are counted from the other end of the stack: with 200
	    						// slices and z = 10 the window moves to slice 190.
	    						imp.setSlice(imp.getStackSize() - z);
	    						// The 3 by 3 box starting at x-1, y-1 centres the green marker on
	    						// the picked voxel, and setOverlay replaces any marker set
	    						// earlier.
	    						imp.setOverlay(new Roi(x - 1, y - 1, 3, 3),
	    								Color.GREEN,3, null);
	    					}
	    				}

	    				System.out.println("----------------");

	    			} else {
	    				System.out.println("No content exist");
	    			}
	            }else if (mode == OP_MODE.CUT_VOLUME) { //cut volumeのモード
	            	System.out.println("MODO==CUT_VOLUME");

	        		// 座標の取得
	                Point3d p = univ.getPicker().getPickPointGeometry(univ.getContent("Liver"), mx, my); 
	               if (p == null) {
					System.out.println("No point is picked on Liver");
	    			} else {
						System.out.print("Liver is picked on");
						System.out.println(p.toString());
				}
	                

	    			//四角形のcontentの取得
	    			Content c = univ.getContent("quad");
	    			
	    			//回転の取得
	    			c.getLocalRotate(tr);
	    			
	    			//移動の取得
	    			c.getLocalTranslate(tt);
	    			
	    			System.out.println("Rotation");
	    			System.out.println(tr.toString());
	    			System.out.println("Translation");
	    			System.out.println(tt.toString());

	    			
	    			
	    			//回転行列の取得
    				Matrix3d rotate = new Matrix3d();
	    			// Extracts only the rotation part of tr into a 3 by 3 matrix for logging.
	    			tr.get(rotate);
	    			
	    			IJ.log("Rotate:" +  rotate.toString());

	    			//平行移動
	    			Vector3d trans = new Vector3d();
	    			tt.get(trans);
	    			
	    			IJ.log("Trans:" +  trans.toString());
	                
	                univ.getContent("Liver").getImage().getNSlices();
	                
	    			// The quad's untransformed normal is +x because all its corners have x = 0;
	    			// rotating it by tr gives the current plane normal.
	    			Vector3d normalVec = new Vector3d(1f,0f,0f);
	    			
	    			tr.transform(normalVec);
	    			IJ.log("Rotated Normal Vecor:" + normalVec.toString());
	    			
	    			// Projecting the offset from the quad's translation to the pick point onto the
	    			// rotated normal gives a signed distance: with no rotation, translation
	    			// (10,0,0) and p = (50,20,5) the logged value is 40, positive on the side the
	    			// normal points to.
	    			Vector3d vec = new Vector3d(p.x-trans.x,p.y-trans.y,p.z-trans.z);
	    			IJ.log("Dot Product:" + vec.dot(normalVec));//内積の計算
	    			
				}

				// Ctrl-presses end here in both modes, so they are never passed on to the default
				// behavior.
				return;
			}

			super.doProcess(e);
		}	
	}//-----private class CustomBehavior------
	
	
	/**
	 * Converts seconds to milliseconds; an interruption prints its message and ends the wait
	 * early.
	 */
	private static void sleep(int sec) {
		try {
			Thread.sleep(1000 * sec); // Thread.sleep(msec)
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Shows one checkbox per SURFACE content, all ticked at start, labelled in the mesh colour;
	 * any toggle re-applies visibility to every surface.
	 */
	public class ContentsPanel extends JFrame implements ChangeListener {//コンテンツを表示するパネルクラス
		
		 JCheckBox cbox[] = new JCheckBox[NUM_SECTIONS];

		ContentsPanel (int x, int y, int width, int height) {
	        setTitle("Contents");//ウインドウタイトル
	        setBounds(x,y,width,height);//ウインドウの位置と大きさ
	        setDefaultCloseOperation(DISPOSE_ON_CLOSE);//閉じるボタンをクリックしたら、パネルを閉じる
	        
	        //contents
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
			p.setBackground(Color.DARK_GRAY);//パネル自身の色を変更
			
			int fontSize = 15;
			
			// count advances for every content, not only surfaces, so each checkbox sits at its
			// content's position in the iteration order.
			int count = 0;
			Iterator<Content> it = univ.contents();
			while (it.hasNext()) {
				Content c = it.next();
				
				if (c.getType() == Content.SURFACE){
					System.out.println(c.getName() + ",Type=" + c.getType());
					
					cbox[count] = new JCheckBox(c.getName());
					cbox[count].setFont(new Font("Arial", Font.BOLD, fontSize));
					// The mesh colour is converted so each label matches its surface in the 3D
					// view.
					cbox[count].setForeground(Color3ftoColor(c.getColor()));
					cbox[count].setSelected(true);
					cbox[count].addChangeListener(this);
					
					p.add(cbox[count]);
				}//end if
				count++;
			}
			
			Container contentPane = getContentPane();
			contentPane.add(p, BorderLayout.CENTER);
			
		}
		
		@Override
		public void stateChanged(ChangeEvent e) {
		
		    // Relies on contents() returning the same order as in the constructor, so count lines
		    // up with the checkbox built for each content; every box is rechecked, not just the
		    // one that changed.
		    int count = 0;
			Iterator<Content> it = univ.contents();
			while (it.hasNext()) {
				Content c = it.next();

				if (c.getType() == Content.SURFACE){
					if (cbox[count].isSelected()){
						univ.getContent(c.getName()).setVisible(true);
					}else{
						univ.getContent(c.getName()).setVisible(false);
					}
				}
				count++;
			}
			
		}
		
		public void visible(boolean visible) {
			setVisible(visible);
		}
		
		public Color Color3ftoColor(Color3f col3f) {
			
			// Each component in 0..1 is scaled to 0..255 and truncated: 0.4 gives 102 and 1.0
			// gives 255; values outside 0..1 make the Color constructor throw
			// IllegalArgumentException.
			int red =  (int) (col3f.getX() * 255f);
			int green =  (int) (col3f.getY() * 255f);
			int blue =  (int) (col3f.getZ() * 255f);
			
			return new Color(red, green, blue);
		}


	}//-------public class ContentsPanel extends JFrame----------
	
	/**
	 * Keeps one checkbox per ImageJ image window ID; CustomBehavior asks it which IDs exist and
	 * which are ticked.
	 */
	public class WindowSyncPanel extends JFrame implements ChangeListener,
			ActionListener {
		JPanel panel = new JPanel();

		int WindowCount;

		/**
		 * WinList and syncState always share the same keys, since every put and remove in this
		 * class touches both maps.
		 */
		Map<Integer, JCheckBox> WinList = new HashMap<Integer, JCheckBox>();
		Map<Integer, Boolean> syncState = new HashMap<Integer, Boolean>();

		JButton btn_refresh = new JButton("Update");

		public int getWindoCount() {
			return WindowCount;
		}

		public boolean getSyncState(int win) {
			// Unboxes the stored flag; callers pass IDs taken from getWindowList, which are keys
			// of both maps.
			return syncState.get(win);
		}

		public Iterator<Integer> getWindowList() {
			return WinList.keySet().iterator();
		}

		public WindowSyncPanel(int x, int y, int width, int height) {
			// コンストラクタ
			setTitle("Sync Windows");// ウインドウタイトル
			setBounds(x, y, width, height);// ウインドウの位置と大きさ
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);// 閉じるボタンをクリックしたら、パネルを閉じる

			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBackground(Color.GRAY);// パネル自身の色を変更

			// ボタンを追加
			btn_refresh.addActionListener(this);
			panel.add(btn_refresh);

			System.out.println("WinCount: " + WindowManager.getWindowCount());

			// Snapshot of the windows open right now; later windows appear only after Update.
			WindowCount = WindowManager.getWindowCount();

			int[] wlist = WindowManager.getIDList();
			
			System.out.println("Win List:");
			for (int win : wlist)
				System.out.print(win + " ");

			int fontSize = 15;
		
					for (int win : wlist) {

						// Each box is labelled with its image title and starts unticked, so no
						// window is synced until the user ticks one.
						JCheckBox cbox = new JCheckBox(WindowManager.getImage(
								win).getTitle());
						cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
						cbox.setForeground(Color.WHITE);

						cbox.setSelected(false);
						cbox.addChangeListener(this);
						panel.add(cbox);

						WinList.put(win, cbox);
						syncState.put(win, false);
					}

			wlist = null;
			Container contentPane = getContentPane();
			contentPane.add(panel, BorderLayout.CENTER);

		}// end WindowSyncPanel

		@Override
		public void actionPerformed(ActionEvent e) {
			panel.setVisible(false);

			WindowCount = WindowManager.getWindowCount();
			int[] wlist = WindowManager.getIDList();

			System.out.println("-------Updating------");

			System.out.println("Win List:");
			// Loops over a copy of the keys so entries can be removed from WinList inside the loop
			// without a ConcurrentModificationException.
			for (int winID : WinList.keySet().toArray(new Integer[0])) {

				System.out.println("winID:" + winID);

				boolean contain = false;
				// When the ID list is null, contain stays false and every tracked window is
				// dropped.
				if (wlist != null) {
					for (int w : wlist) {
						if (w == winID) {
							contain = true;
							break;
						}
					}

				}

				if (!contain) {

					panel.remove(WinList.get(winID));
					WinList.remove(winID);
					syncState.remove(winID);
				}

			}// end for

			if (wlist != null) {
				for (int win : wlist) {
					int fontSize = 15;
					// Only IDs not already tracked get a new box, so windows kept from before keep
					// their tick state.
					if (!WinList.containsKey(win)) {
						JCheckBox cbox = new JCheckBox(WindowManager.getImage(
								win).getTitle());
						cbox.setFont(new Font("Arial", Font.BOLD, 15));
						cbox.setForeground(Color.WHITE);
						cbox.setSelected(false);
						cbox.addChangeListener(this);
						panel.add(cbox);
						WinList.put(win, cbox);
						syncState.put(win, false);
					}
				}
			}

			// The panel is hidden at the start of the rebuild and shown again only after all boxes
			// are removed or added.
			panel.setVisible(true);
		}

		@Override
		public void stateChanged(ChangeEvent e) {

			// Rebuilds every sync flag from its checkbox rather than finding which box fired the
			// event.
			Iterator<Integer> it = WinList.keySet().iterator();
			while (it.hasNext()) {
				int win = it.next();
				if (WinList.get(win).isSelected()) {
					syncState.put(win, true);
				} else {
					syncState.put(win, false);
				}
			}
		}//---public void stateChanged---

		public void visible(boolean visible) {
			setVisible(visible);
		}
		
	}//-----public class WindowSyncPanel extends JFrame implements ChangeListener-----
}
