/*
 * Builds a 3D scene from three image sequences, drawn as red, cyan and translucent pink meshes,
 * adds two translucent yellow quad planes, and opens two side panels. CustomBehavior intercepts
 * Ctrl+mouse-press in the 3D window. In NORMAL mode it picks a mesh point and moves every window
 * ticked in WindowSyncPanel to the matching slice, with a green mark. In CUT_VOLUME mode it logs
 * the liver pick point, the transform of the content named "quad", and a plane distance.
 * ContentsPanel toggles visibility of volume and surface contents, and both panels rebuild their
 * checkbox lists on Update. The inner classes share the outer fields univ, mode, winSyncPanel, tr
 * and tt.
 */
package WelnoLia;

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

public class WelnoLia0000 implements PlugIn {
	enum OP_MODE {
		NORMAL, CUT_VOLUME
	};

	/**
	 * Selects which branch of CustomBehavior.doProcess handles a Ctrl-press; starts as NORMAL.
	 */
	Enum<OP_MODE> mode = OP_MODE.NORMAL;

	final int NUM_SECTIONS = 10;
	String[] secNames = new String[NUM_SECTIONS];
	Image3DUniverse univ = new Image3DUniverse();
	WindowSyncPanel winSyncPanel;
	/**
	 * Reused on every CUT_VOLUME click to receive the local rotation (tr) and translation (tt) of
	 * the "quad" content.
	 */
	Transform3D tr = new Transform3D(), tt = new Transform3D();
	CutVolumeWithPlanes cutVolPl = new CutVolumeWithPlanes();

	public static void main(String[] args) {
		new ImageJ();
		IJ.runPlugIn("WelnoLia.WelnoLia0000", "");
	}

	public void run(String arg) {
		// The behavior is installed before any content is added. A NORMAL-mode Ctrl-click reads
		// winSyncPanel, which exists only once run reaches the line that creates it.
		InteractiveBehavior behav = new CustomBehavior(univ);
		univ.addInteractiveBehavior(behav);

		int secNum = 0;
		// PV
		IJ.run("Image Sequence...",
				"open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u7368\u5354\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Patient/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus image = IJ.getImage();
		// Each sequence is opened the same way: IJ.getImage returns the window just opened, and
		// that stack is converted to RGB before being meshed with its own colour and content name.
		new StackConverter(image).convertToRGB();
		univ.addMesh(image, new Color3f(1.0f,0.0f,0.0f), "PV", 0, new boolean[]{true, true, true}, 2, true);

		// HV
		IJ.run("Image Sequence...",
				"open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u7368\u5354\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Patient/HV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		image = IJ.getImage();
		new StackConverter(image).convertToRGB();
		univ.addMesh(image, new Color3f(0.0f,1.0f,1.0f), "HV", 0, new boolean[]{true, true, true}, 2, true);

		// Liver
		IJ.run("Image Sequence...",
				"open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u7368\u5354\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Patient/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		image = IJ.getImage();
		new StackConverter(image).convertToRGB();
		univ.addMesh(image, new Color3f(1.0f, 0.4f, 0.4f),
				"Liver", 0, new boolean[] { true, true, true }, 2, true);
		// Drawing the liver 75% transparent and last keeps the PV and HV meshes inside it visible.
		univ.getContent("Liver").setTransparency(0.75f);
		univ.getContent("Liver").HSS_setPickable(false);
		new SmoothControl(univ, 8);

		Background background = ((ImageCanvas3D) univ.getCanvas())
				.getBG();
		background.setColor(new Color3f(0.95f, 0.95f, 0.95f)); // grey

		univ.show();
		// Rotates the whole scene −90° about the X axis.
		univ.rotateX(-Math.PI / 2);

		// The 3D window covers x 0–800. Both panels sit at x 801: the contents panel spans y
		// 200–600 and the sync panel y 600–1000.
		univ.getWindow().setLocation(0, 200);
		univ.getWindow().setSize(800, 800);

		// The sync panel lists only the image windows open at this moment, which include the three
		// opened sequences; later windows appear after Update.
		winSyncPanel = new WindowSyncPanel(801, 600, 150, 400);
		winSyncPanel.visible(true);

		// Visualize Cutting Volume Plane
		cutVolPl.addCutPlane(100, 50);
		cutVolPl.addCutPlane(100, 100);

		// Created after every content is added, so its constructor sees them all.
		ContentsPanel frame = new ContentsPanel(801, 200, 150, 400);
		frame.visible(true);

	}

	/**
	 * Adds translucent yellow quads to the universe under the names Plane0, Plane1 and so on, and
	 * records each name in plane_name.
	 */
	class CutVolumeWithPlanes {
		int planeNum = 0;
		ArrayList<String> plane_name = new ArrayList<String>();

		/**
		 * The corners are (0,±w,±h), listed in order around the rectangle so the quad does not
		 * cross itself. The full size is 2w by 2h; for example (100,50) gives 200×100.
		 */
		void addCutPlane(int w, int h) {
			ArrayList<Point3f> points = new ArrayList<Point3f>();
			points.add(new Point3f(0, w, h));
			points.add(new Point3f(0, -w, h));
			points.add(new Point3f(0, -w, -h));
			points.add(new Point3f(0, w, -h));
			CustomQuadMesh qm = new CustomQuadMesh(points);
			qm.setColor(new Color3f(1, 1, 0));
			// planeNum is incremented after use, so each call on this object produces a distinct
			// name.
			String name = "Plane" + planeNum;
			Content c = univ.addCustomMesh(qm, name);
			c.setTransparency(0.5f);
			plane_name.add(name);
			planeNum++;
		}

		void CutVolume(ImagePlus liver, Point3d seed) {
		}
	}

	private class CustomBehavior extends InteractiveBehavior {

		private Image3DUniverse univ;
		private Content c;

		CustomBehavior(Image3DUniverse univ) {
			super(univ);
			this.univ = univ;
		}

		/**
		 * Only Ctrl+mouse-press is handled here, and it returns without calling super. Every other
		 * event falls through to the default navigation.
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
						Point3d p = univ.getPicker().getPickPointGeometry(c,
								mx, my);
						int x = (int) p.getX();
						int y = (int) p.getY();
						// x and y are truncated toward zero, but z is floored; for −0.5 the cast
						// gives 0 and the floor gives −1.
						int z = (int) Math.floor(p.getZ());

						Iterator<Integer> it = winSyncPanel.getWindowList();
						while (it.hasNext()) {
							int win = it.next();
							// Every ID from getWindowList also has a syncState entry, because both
							// maps are filled and emptied together.
							if (winSyncPanel.getSyncState(win)) {
								ImagePlus imp = WindowManager.getImage(win);
								if (imp == null)
									continue;
								// The slice is counted from the far end: with 200 slices, z=0
								// selects slice 200 and z=199 selects slice 1.
								imp.setSlice(imp.getStackSize() - z);
								// Replaces the window's overlay with a green 3×3 box centred on
								// (x,y), with stroke width 3.
								imp.setOverlay(new Roi(x - 1, y - 1, 3, 3),
										Color.GREEN, 3, null);
							}
						}
						System.out.println("----------------");
					} else {
						System.out.println("No content exist");
					}
				} else if (mode == OP_MODE.CUT_VOLUME) {
					System.out.println("MODO==CUT_VOLUME");
					Point3d p = univ.getPicker().getPickPointGeometry(
							univ.getContent("Liver"), mx, my);
					if (p == null) {
						System.out.println("No point is picked on Liver");
					} else {
						System.out.print("Liver is picked on");
						System.out.println(p.toString());
					}
					Content c = univ.getContent("quad");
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

					Content liver = univ.getContent("Liver");
					ImagePlus livImp = (ImagePlus) liver.getImage();
					int z = livImp.getNSlices();
					// Before rotation the quad lies in x=0, so its normal is +X. Applying the
					// quad's rotation gives the current plane normal.
					Vector3d normalVec = new Vector3d(1, 0, 0);
					tr.transform(normalVec);
					IJ.log("Rotated Normal Vecor:" + normalVec.toString());
					// The dot product of (p − translation) with the unit normal is the signed
					// distance of the pick point from the plane through the translation point. For
					// example, normal (1,0,0), translation (10,0,0) and p (25,3,4) give 15; the
					// sign tells which side p is on.
					Vector3d vec = new Vector3d(p.x - trans.x, p.y - trans.y,
							p.z - trans.z);
					IJ.log("Dot Product:" + vec.dot(normalVec));
				}

				return;
			}
			super.doProcess(e);
		}

	}

	/**
	 * Converts seconds to milliseconds. On interruption it prints the message; Thread.sleep has
	 * already cleared the interrupt flag by then.
	 */
	private static void sleep(int sec) {
		try {
			Thread.sleep(sec * 1000);
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Keeps one checkbox per VOLUME or SURFACE content, keyed by content name in contentsList, and
	 * maps each box's ticked state onto that content's visibility.
	 */
	public class ContentsPanel extends JFrame implements ChangeListener,
			ActionListener {
		JPanel p = new JPanel();
		Map<String, JCheckBox> contentsList = new HashMap<String, JCheckBox>();
		JButton btn_refresh = new JButton("Update");

		ContentsPanel(int x, int y, int width, int height) {
			this.setTitle("Contents");
			this.setBounds(x, y, width, height);
			this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

			p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
			p.setBackground(Color.DARK_GRAY);
			btn_refresh.addActionListener(this);
			p.add(btn_refresh);

			int fontSize = 15;
			for (Iterator<Content> it = univ.contents(); it.hasNext();) {
				Content c = it.next();
				if (c.getType() == Content.VOLUME
						|| c.getType() == Content.SURFACE) {
					JCheckBox cbox = new JCheckBox(c.getName());
					cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
					// The label takes the content's own colour, converted with Color3ftoColor.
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

			for (Iterator<String> it = contentsList.keySet().iterator(); it
					.hasNext();) {
				String s = it.next();
			}

		}

		@Override
		public void stateChanged(ChangeEvent arg0) {

			for (Iterator<Content> it = univ.contents(); it.hasNext();) {
				Content c = it.next();
				String name = c.getName();
				if (c.getType() == Content.VOLUME
						|| c.getType() == Content.SURFACE) {
					if (contentsList.containsKey(name)) {
						if (contentsList.get(name).isSelected()) {
							univ.getContent(c.getName()).setVisible(true);
						} else {
							univ.getContent(c.getName()).setVisible(false);
						}

					}
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The panel is hidden while boxes are removed and added, and shown again at the end.
			p.setVisible(false);
			// Removing checkboxes of contents that no longer exist
			for (Iterator<String> it = new ArrayList<String>(contentsList.keySet()).iterator(); it
					.hasNext();) {
				String name_panel = it.next();

				boolean contained = false;
				for (Iterator<Content> itc = univ.contents(); itc.hasNext();) {
					Content c = itc.next();
					if (c.getType() == Content.VOLUME
							|| c.getType() == Content.SURFACE) {
						String name = c.getName();
						if (name.equals(name_panel)) {
							contained = true;

						}
					}
				}
				// A box is dropped when no VOLUME or SURFACE content has its name any more.
				if (contained == false) {
					p.remove(contentsList.get(name_panel));
					contentsList.remove(name_panel);
				}

			}
			// Adding new checkbox
			int fontSize = 15;
			for (Iterator<Content> it = univ.contents(); it.hasNext();) {
				Content c = it.next();
				String name = c.getName();
				System.out.println("Contain: " + name + " "
						+ contentsList.containsKey(name));
				if (!(c.getType() == Content.VOLUME)
						&& !(c.getType() == Content.SURFACE))
					continue;
				// New contents get a ticked box, but their visibility is only set by the next
				// stateChanged.
				if (!contentsList.containsKey(name)) {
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

			p.setVisible(true);
		}

		public void visible(boolean visible) {
			this.setVisible(visible);
		}

		/**
		 * Scales components from 0–1 to 0–255 and truncates; the liver's (1,0.4,0.4) becomes
		 * (255,102,102). Components outside 0–1 make the Color constructor throw
		 * IllegalArgumentException.
		 */
		public Color Color3ftoColor(Color3f col3f) {
			int red = (int) (col3f.getX() * 255);
			int green = (int) (col3f.getY() * 255);
			int blue = (int) (col3f.getZ() * 255);
			return new Color(red, green, blue);
		}

	}

	/**
	 * Lists the ImageJ image windows with checkboxes. A ticked window is marked in syncState so
	 * that NORMAL-mode picks move it to the picked slice; Update adds and removes boxes as windows
	 * open and close.
	 */
	public class WindowSyncPanel extends JFrame implements ChangeListener,
			ActionListener {
		JPanel panel = new JPanel();
		int WindowCount;
		/**
		 * Both maps are keyed by ImageJ window ID and kept in step: entries are added and removed
		 * together. getSyncState unboxes the stored value, so it needs an ID present in syncState.
		 */
		Map<Integer, JCheckBox> WinList = new HashMap<Integer, JCheckBox>();
		Map<Integer, Boolean> syncState = new HashMap<Integer, Boolean>();
		JButton btn_refresh = new JButton("Update");

		public int getWindoCount() {
			return this.WindowCount;
		}

		public boolean getSyncState(int win) {
			return syncState.get(win);
		}

		public Iterator<Integer> getWindowList() {
			return WinList.keySet().iterator();
		}

		public WindowSyncPanel(int x, int y, int width, int height) {

			this.setTitle("Sync Windows");
			this.setBounds(x, y, width, height);
			this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBackground(Color.GRAY);

			btn_refresh.addActionListener(this);
			panel.add(btn_refresh);

			System.out
					.println("WinCount: " + WindowManager.getWindowCount());
			WindowCount = WindowManager.getWindowCount();
			// WindowManager.getIDList returns null when no image is open, so the constructor needs
			// at least one image window; actionPerformed checks for null.
			int[] wlist = WindowManager.getIDList();
			System.out.println("Win List:");
			for (int win : wlist) {
				System.out.print(win + " ");
			}
			int fontSize = 15;
			// Each box is labelled with its image title and starts unticked, with sync off.
			for (int win : wlist) {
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

			wlist = null;
			Container contentPane = getContentPane();
			contentPane.add(panel, BorderLayout.CENTER);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			panel.setVisible(false);
			// Removing checkboxes of windows that no longer exist
			WindowCount = WindowManager.getWindowCount();
			int[] wlist = WindowManager.getIDList();
			System.out.println("-------Updating------");
			System.out.println("Win List:");
			// The keys are copied to an array because WinList is modified inside the loop.
			for (Integer winID : WinList.keySet().toArray(
					new Integer[0])) {
				System.out.println("winID:" + winID);
				boolean contain = false;
				if (wlist != null) {
					for (int w : wlist) {
						if (w == winID) {
							contain = true;
							break;
						}
					}
				}
				if (contain == false) {
					panel.remove(WinList.get(winID));
					WinList.remove(winID);
					syncState.remove(winID);
				}

			}
			// Adding new checkbox
			if (wlist != null) {
				for (int win : wlist) {
					int fontSize = 15;
					if (!WinList.containsKey(win)) {
						JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle());
						cbox.setFont(new Font("Arial", Font.BOLD, 15));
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
		public void stateChanged(ChangeEvent arg0) {
			for (Iterator<Integer> it = WinList.keySet().iterator(); it
					.hasNext();) {
				int win = it.next();
				if (WinList.get(win).isSelected()) {
					syncState.put(win, true);
				} else {
					syncState.put(win, false);
				}
			}
		}

		public void visible(boolean visible) {
			this.setVisible(visible);
		}
	}
}
