/*
 * An ImageJ plugin that opens three image sequences, turns each into a colored surface in one 3D
 * universe, and adds a movable yellow quad as a cutting plane. It also opens two side frames: one
 * toggles which contents are shown, the other picks which 2D image windows follow clicks.
 * CustomBehavior handles Ctrl+press in the 3D view using the shared fields mode, winSyncPanel, tr
 * and tt. In NORMAL mode it marks the picked surface point on the chosen image windows. In
 * CUT_VOLUME mode it finds which side of the quad a point picked on "Liver" lies on.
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

public class DisplaySurface8_0withPanel implements PlugIn {

	/**
	 * mode decides which branch of CustomBehavior.doProcess handles a Ctrl+press.
	 */
	enum OP_MODE{ NORMAL, CUT_VOLUME };
	Enum<OP_MODE> mode = OP_MODE.NORMAL;

	/**
	 * Caps both the per-section arrays in run and ContentsPanel's checkbox array, which gets one
	 * slot per universe content (four here: three meshes plus the quad).
	 */
	final int NUM_SECTIONS = 10;
	String[] secNames = new String[NUM_SECTIONS];

	Image3DUniverse univ = new Image3DUniverse();

	WindowSyncPanel winSyncPanel;
	/**
	 * Reused buffers that hold the quad's local rotation and translation each time a CUT_VOLUME
	 * click reads them.
	 */
	Transform3D tr = new Transform3D();
	Transform3D tt = new Transform3D();

	public static void main(String[] args) {
		new ImageJ();
		IJ.runPlugIn("dorroTec.DisplaySurface8_0withPanel", "");
	}

	public void run(String arg) {
		ImagePlus[] imp = new ImagePlus[NUM_SECTIONS];
		Color3f secColors[] = new Color3f[NUM_SECTIONS];

		univ.addInteractiveBehavior(new CustomBehavior(univ));

		// Open image series
		int secNum = 0;

		// Each sequence opens as a new stack that becomes the current image, so IJ.getImage right
		// after it returns that stack; the order fixes index 0 as PV, 1 as HV and 2 as Liver.
		IJ.run("Image Sequence...", "open=/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_Example\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/PV"
				+ " number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		imp[secNum] = IJ.getImage();
		secColors[secNum] = new Color3f(1.0f, 0.0f, 0.0f);
		secNames[secNum++] = "PV";

		IJ.run("Image Sequence...", "open=/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_Example\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/HV"
				+ " number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		imp[secNum] = IJ.getImage();
		secColors[secNum] = new Color3f(0.0f, 1.0f, 1.0f);
		secNames[secNum++] = "HV";

		IJ.run("Image Sequence...", "open=/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_Example\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/LiverVolume"
				+ " number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		imp[secNum] = IJ.getImage();
		secColors[secNum] = new Color3f(1.0f, 0.4f, 0.4f);
		secNames[secNum++] = "Liver";

		// Convert to RGB to make uninted parts transparent
		for (int i = 0; i < secNum; i++) {
			new StackConverter(imp[i]).convertToRGB();
		}

		// Add volumes
		for (int i = 0; i < secNum; i++) {
			System.out.println("i=" + i + ":" + secNames[i]);
			// The name given here is the key that getContent, the panels and CustomBehavior later
			// use; locking keeps mouse drags from moving the mesh.
			univ.addMesh(imp[i], secColors[i], secNames[i], 0, new boolean[] { true, true, true }, 2, true);
			univ.getContent(secNames[i]).setLocked(true);
		}

		// Liverを透過
		univ.getContent("Liver").setTransparency(0.75f);
		// Liver is made unpickable for content picking, while CUT_VOLUME still asks for a geometry
		// pick point on it by looking it up by name.
		univ.getContent("Liver").HSS_setPickable(false);

		// Smoothing control
		SmoothControl sc = new SmoothControl(univ, 8);

		// Change backgroud color
		Background background = ((ImageCanvas3D) (univ.getCanvas())).getBG();
		background.setColor(new Color3f(0.95f, 0.95f, 0.95f));

		// Show universe
		univ.show();
		// Rotate universe
		univ.rotateX(-Math.PI / 2);
		// The 3D window spans x from 0 to 799, so the two panels placed at x=801 sit just to its
		// right.
		univ.getWindow().setLocation(0, 200);
		univ.getWindow().setSize(800, 800);

		// delete imps
		for (int i = 0; i < secNum; i++) {
			// Only the local array references are dropped; the stack windows stay open and so
			// appear in WindowSyncPanel's list.
			imp[i] = null;
		}

		// The sync panel lists the image windows open at this moment; windows opened later need
		// its Update button.
		winSyncPanel = new WindowSyncPanel(801, 600, 150, 400);
		winSyncPanel.visible(true);

		int W1 = 100;
		int H1 = 150;
		ArrayList<Point3f> pts_quad1 = new ArrayList<Point3f>();
		// The quad lies in the x=0 plane, 200 wide along y and 300 tall along z, so its unrotated
		// normal is +x, the vector CUT_VOLUME starts from.
		pts_quad1.add(new Point3f(0, W1, H1));
		pts_quad1.add(new Point3f(0, -W1, H1));
		pts_quad1.add(new Point3f(0, -W1, -H1));
		pts_quad1.add(new Point3f(0, W1, -H1));
		CustomQuadMesh qm = new CustomQuadMesh(pts_quad1);
		qm.setColor(new Color3f(1.0f, 1.0f, 0.0f));
		Content c_quad = univ.addCustomMesh(qm, "quad");
		c_quad.setTransparency(0.5f);

		// Built after the quad is added, so the quad gets a visibility checkbox too.
		ContentsPanel frame = new ContentsPanel(801,200,150,400);
		frame.visible(true);
	}

	/**
	 * Takes seconds and multiplies by 1000 for Thread.sleep; an interrupt only prints its message.
	 */
	private static void sleep(int sec) {
		try {
			Thread.sleep(sec * 1000);
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}

	private class CustomBehavior extends InteractiveBehavior {
		private Content c;
		private Image3DUniverse univ;

		CustomBehavior(Image3DUniverse univ) {
			super(univ);
			this.univ = univ;
		}

		/**
		 * Only a Ctrl+press is handled here; every other event goes to the superclass so the usual
		 * rotate and zoom keep working.
		 */
		public void doProcess(MouseEvent e) {
			if (e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED) {

				int mx = e.getX();
				int my = e.getY();
				if (mode == OP_MODE.NORMAL) {
					System.out.println("MODE==NORMAL");

					c = univ.getPicker().getPickedContent_HSS(mx, my);

					if (c != null) {
						System.out.println(c.getName() + " is picked");
						Point3d p = univ.getPicker().getPickPointGeometry(c, mx, my);

						// x and y are truncated and z is floored to whole voxels; the slice index
						// counts from the stack's end, e.g. z=12.7 on a 200-slice stack gives
						// slice 200-12=188.
						int x = (int) p.getX();
						int y = (int) p.getY();
						int z = (int) Math.floor(p.getZ());

						// 同期中のウィンドウにピック位置を表示
						Iterator<Integer> it = winSyncPanel.getWindowList();
						while (it.hasNext()) {
							int win = it.next();
							if (winSyncPanel.getSyncState(win)) {
								ImagePlus imp = WindowManager.getImage(win);
								if (imp == null) {
									continue;
								}
								imp.setSlice(imp.getStackSize() - z);
								// A 3x3 square centered on the pixel; setOverlay replaces the
								// previous marker rather than adding to it.
								imp.setOverlay(new Roi(x - 1, y - 1, 3, 3), Color.GREEN, 3, null);
							}
						}
						System.out.println("----------------");

					} else {
						System.out.println("No content exist");
					}
				} else if (mode == OP_MODE.CUT_VOLUME) {
					System.out.println("MODO==CUT_VOLUME");

					// p is null when the click misses Liver, and the dot product below is then
					// skipped.
					Point3d p = univ.getPicker().getPickPointGeometry(univ.getContent("Liver"), mx, my);
					if (p == null) {
						System.out.println("No point is picked on Liver");
					} else {
						System.out.print("Liver is picked on");
						System.out.println(p.toString());
					}

					// クワッドメッシュの物体を探して，その物体の表裏を割り出す
					Content c = univ.getContent("quad");
					// The quad's local transform reflects how the user has moved it in the
					// universe.
					c.getLocalRotate(tr);
					c.getLocalTranslate(tt);
					System.out.println("Rotation");
					System.out.println(tr.toString());

					System.out.println("Translation");
					System.out.println(tt.toString());

					Matrix3d rotate = new Matrix3d();
					tr.get(rotate);
					IJ.log("Rotate:" + rotate.toString());

					Vector3d trans = new Vector3d();
					tt.get(trans);
					IJ.log("Trans:" + trans.toString());

					univ.getContent("Liver").getImage().getNSlices();

					// Rotating the quad's base normal (1,0,0) gives its current normal; the sign
					// of q·normal tells the side of the plane, e.g. an unmoved quad and p.x=5 give
					// +5, the +x side.
					Vector3d normalVec = new Vector3d(1.0, 0.0, 0.0);
					tr.transform(normalVec);
					IJ.log("Rotated Normal Vecor:" + normalVec.toString());

					if (p != null) {
						// Vector of cut plane to point p
						Vector3d q = new Vector3d(p.x - trans.x, p.y - trans.y, p.z - trans.z);
						IJ.log("Dot Product:" + q.dot(normalVec));
					}
				}
			}
			else { // 見なさなかった処理→親クラスで処理
				super.doProcess(e);
			}
		}

	}


	// チェックボックスで各コンテンツの表示を切り替える
	public class ContentsPanel extends JFrame implements ChangeListener {

		JCheckBox[] cbox = new JCheckBox[NUM_SECTIONS];

		ContentsPanel(int x,int y,int width, int height) {
			setTitle("Contents");
			setBounds(x,y,width, height);
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
			p.setBackground(Color.DARK_GRAY);

			// リストに沿ってBoxを作る
			int fontSize = 15;
			int count = 0;

			Iterator<Content> it = univ.contents();
			while(it.hasNext()){
				Content c = it.next();
				System.out.println(c.getName());

				// Checkbox slots follow the iteration order of univ.contents(), and stateChanged
				// relies on that same order to match boxes to contents.
				cbox[count] = new JCheckBox(c.getName());
				cbox[count].setFont(new Font("Arial", Font.BOLD, fontSize));
				cbox[count].setForeground(Color3ftoColor(c.getColor()));
				cbox[count].setSelected(true);
				cbox[count].addChangeListener(this);
				p.add(cbox[count]);

				count++;
			}

			// Adding panel
			Container contentPane = getContentPane();
			contentPane.add(p,BorderLayout.CENTER);
		}

		/**
		 * Any change in any box rescans every box and sets each content's visibility from the box
		 * at the same position.
		 */
		public void stateChanged(ChangeEvent e) {
			int count = 0;
			Iterator<Content> it = univ.contents();
			while(it.hasNext()){
				Content c = it.next();

				if(cbox[count].isSelected()){
					univ.getContent( c.getName() ).setVisible(true);
				}
				else {
					univ.getContent( c.getName() ).setVisible(false);
				}
				count++;
			}
		}

		public void visible(boolean visible) {
			this.setVisible(visible);
		}

		/**
		 * Scales each 0–1 component to 0–255 with truncation, e.g. 0.4 gives 102; a component
		 * outside 0–1 gives a value Color rejects with IllegalArgumentException.
		 */
		public Color Color3ftoColor(Color3f col3f){

			int red = (int)(col3f.getX()*255);
			int green = (int)(col3f.getY()*255);
			int blue = (int)(col3f.getZ()*255);

			return new Color(red,green,blue);
		}
	}

	public class WindowSyncPanel extends JFrame implements ChangeListener, ActionListener {
		JPanel panel = new JPanel();
		/**
		 * A snapshot of ImageJ's window count, refreshed on Update; the list itself comes from the
		 * ID list.
		 */
		int WindowCount;
		/**
		 * Both maps are keyed by ImageJ window ID and change together on every put and remove.
		 */
		Map<Integer, JCheckBox> WinList = new HashMap<Integer, JCheckBox>();
		Map<Integer, Boolean> syncState = new HashMap<Integer, Boolean>();

		JButton btn_refresh = new JButton("Update");

		public int getWindoCount() {
			return WindowCount;
		}

		/**
		 * Callers should pass IDs from getWindowList; an ID missing from the map gives null, and
		 * unboxing it throws.
		 */
		public boolean getSyncState(int win) {
			return syncState.get(win);
		}

		public Iterator<Integer> getWindowList() {
			return WinList.keySet().iterator();
		}

		public WindowSyncPanel(int x,int y,int width, int height) {
			setTitle("Sync Windows");
			setBounds(x,y,width, height);
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBackground(Color.GRAY);

			// Adding button
			btn_refresh.addActionListener(this);
			panel.add(btn_refresh);

			// Getting an window list
			System.out.println("WinCount: " + WindowManager.getWindowCount());
			WindowCount = WindowManager.getWindowCount();

			int[] wlist = WindowManager.getIDList();
			System.out.println("Win List:");
			for (int win : wlist) {
				System.out.print(win + " ");
			}

			// リストに沿ってBoxを作る
			int fontSize = 15;
			for (int win : wlist) {
				// Each window gets an unticked box labelled with its image title.
				JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle());
				cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
				cbox.setForeground(Color.WHITE);
				cbox.setSelected(false);
				cbox.addChangeListener(this);
				panel.add(cbox);

				WinList.put(win, cbox);
				syncState.put(win, false);
			}
			wlist = null;

			// Adding panel
			Container contentPane = getContentPane();
			contentPane.add(panel, BorderLayout.CENTER);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The panel is hidden while boxes are added and removed, then shown again to lay out
			// the new set.
			panel.setVisible(false);
			WindowCount = WindowManager.getWindowCount();

			int[] wlist = WindowManager.getIDList();
			System.out.println("-------Updating------");
			System.out.println("Win List:");

			// 既存のリストの存在確認
			// 現在存在しているWindowsのリスト
			for (Integer winID : WinList.keySet().toArray(new Integer[0])) {
				System.out.println("winID:" + winID);
				boolean contain = false;// 新しいwindowリストが存在してるかのチェック

				// getIDList returns null when no image window is open, so every stored entry is
				// then removed.
				if (wlist != null) {
					for (int w : wlist) {
						if (w == winID) {
							contain = true;
							break;
						}
					}
				}
				// リストが無いのに前リストとして残ってたら
				if (contain == false) {
					// リストからオブジェクト削除
					panel.remove(WinList.get(winID));
					WinList.remove(winID);
					// 同期描画リストからも削除
					syncState.remove(winID);
				}
			}

			// 新たにMapにwindowIDがないものが加わったかのチェック
			if (wlist != null) {
				// Windows not yet listed are appended unticked, so they do not sync until their
				// box is ticked.
				for (int win : wlist) {
					int fontSize = 15;
					if (!WinList.containsKey(win)) {
						JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle());
						cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
						cbox.setForeground(Color.WHITE);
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

		/**
		 * Copies every box's ticked state into syncState rather than only the one that changed.
		 */
		public void stateChanged(ChangeEvent e) {
			Iterator<Integer> it = WinList.keySet().iterator();
			while(it.hasNext()){
				int win = it.next();

				if(WinList.get(win).isSelected()){
					syncState.put(win, true);
				}
				else {
					syncState.put(win, false);
				}
			}
		}

		public void visible(boolean visible) {
			this.setVisible(visible);
		}

	}
}
