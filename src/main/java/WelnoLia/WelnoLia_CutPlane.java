/*
 * An ImageJ plugin that shows a labelled 8-bit volume as a translucent mesh in a 3D viewer, adds
 * two yellow square planes to it, and acts on Ctrl+mouse presses. In cut-volume mode the clicked
 * point becomes a seed. SignsForSeed records which side of each plane the seed lies on, then
 * CutVolume flood-fills from the seed into a new image. The fill takes voxels of value 255 that
 * stay on the seed's side of every plane. In normal mode a clicked mesh point moves the chosen
 * image windows to the matching slice and marks it. Two side frames list viewer contents
 * (visibility toggles) and open image windows (sync toggles), and each rebuilds its list on its
 * Update button.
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

public class WelnoLia_CutPlane implements PlugIn {

	/*
	 * Two modes: (1)NORMAL: Move the slices of synchronized windows to the picked
	 * point (2)CUT_VOLUME: Extract the region on the seed's side of the cut planes
	 */
	enum OP_MODE {
		NORMAL, CUT_VOLUME
	};

	/**
	 * Selects which branch CustomBehavior.doProcess takes on a Ctrl+press; it starts in
	 * CUT_VOLUME.
	 */
	Enum<OP_MODE> mode = OP_MODE.CUT_VOLUME;

	final int NUM_SECTIONS = 10; // Number of sections

	String[] secNames = new String[NUM_SECTIONS];
	Image3DUniverse univ = new Image3DUniverse();
	WindowSyncPanel winSyncPanel;
	/**
	 * Holds the cut planes added in run and the per-plane seed signs that the mouse behavior reads
	 * on each click.
	 */
	CutVolumeWithPlanes cutVolPl = new CutVolumeWithPlanes();

	public static void main(final String[] args) {
		new ImageJ();
		IJ.runPlugIn("WelnoLia.WelnoLia_CutPlane", "");
	}

	@Override
	public void run(final String arg) {

		// Mouse events pass through CustomBehavior, which handles Ctrl+press itself and hands
		// every other event to the default viewer behavior.
		univ.addInteractiveBehavior(new CustomBehavior(univ));

		String dirName = "/Users/user/Data/20140908_DICOM3_15exps/0003D/work_mod/";

		IJ.open(
				"/Users/user/Data/Medical/20130206_sample_0030/LiverVolume.tif");
		ImagePlus imp_Liver = IJ.getImage();
		// The title matters: CustomBehavior fetches this image again by the exact title
		// "LiverVolume" through WindowManager.
		imp_Liver.setTitle("LiverVolume");
		univ.addMesh(imp_Liver, new Color3f(1.0f, 0.4f, 0.4f), "Liver", 0, new boolean[] { true, true, true }, 2, true);
		// The mesh is locked and made translucent so the cut planes inside it stay visible while
		// being moved.
		univ.getContent("Liver").setLocked(true);
		univ.getContent("Liver").setTransparency(0.75f);
		univ.getContent("Liver").HSS_setPickable(false);

		SmoothControl sc = new SmoothControl(univ, 8);

		Background bg = ((ImageCanvas3D) univ.getCanvas()).getBG();
		bg.setColor(new Color3f(0.95f, 0.95f, 0.95f));

		univ.show();
		univ.rotateX(-Math.PI / 2);

		univ.getWindow().setLocation(0, 200);
		univ.getWindow().setSize(800, 800);

		// The sync panel only lists windows open at construction time, so it is built after the
		// volume is opened. Later windows appear only after its Update button is pressed.
		winSyncPanel = new WindowSyncPanel(801, 600, 150, 400);
		winSyncPanel.visible(true);

		// Adds Plane0 with half-extents 100 by 50 and Plane1 with 100 by 100, both centred on the
		// origin in the local x=0 plane.
		cutVolPl.addCutPlane(100, 50);
		cutVolPl.addCutPlane(100, 100);

		// Built after the meshes and planes exist, because its constructor lists only contents
		// present at that moment.
		ContentsPanel contsPanel = new ContentsPanel(801, 200, 150, 400);
		contsPanel.visible(true);

	}

	/**
	 * Keeps plane content names in creation order, plus, per plane name, the side (+1, -1 or 0) on
	 * which the last seed lies.
	 */
	class CutVolumeWithPlanes {
		int planeNum = 0;
		ArrayList<String> plane_name = new ArrayList<String>();
		Map<String, Integer> signs = new HashMap<String, Integer>();

		/**
		 * Builds a quad in the local x=0 plane spanning y in [-w, w] and z in [-h, h], so its
		 * untransformed normal is +x and its centre is the origin. SignsForSeed and CutVolume both
		 * rely on this. planeNum makes each name unique.
		 */
		void addCutPlane(int w, int h) {
			ArrayList<Point3f> points = new ArrayList<Point3f>();
			points.add(new Point3f(0.0f, w, h));
			points.add(new Point3f(0.0f, -w, h));
			points.add(new Point3f(0.0f, -w, -h));
			points.add(new Point3f(0.0f, w, -h));

			// Create a quad and add it to the universe
			CustomQuadMesh qm = new CustomQuadMesh(points);
			qm.setColor(new Color3f(1.0f, 1.0f, 0.0f));
			String name = new StringBuilder("Plane").append(planeNum).toString();
			Content c = univ.addCustomMesh(qm, name);
			c.setTransparency(0.5f);
			plane_name.add(name);
			planeNum++;
		}

		// Determine signs for either side of the cut-planes
		void SignsForSeed(Point3d seed) { // Coordinate of seed: Image coordinates
			Iterator it = plane_name.iterator();
			while (it.hasNext()) {
				Transform3D rot = new Transform3D(), trans = new Transform3D();
				Matrix3d rotMat = new Matrix3d();
				Vector3d transVec = new Vector3d();

				String name = (String) it.next();
				Content c = univ.getContent(name);
				c.getLocalRotate(rot);
				c.getLocalTranslate(trans);
				rot.get(rotMat);
				System.out.println(new StringBuilder("Rotate:").append(rotMat.toString()).toString());
				trans.get(transVec);
				System.out.println(new StringBuilder("Trans:").append(transVec.toString()).toString());

				ImagePlus imp = univ.getContent("Liver").getImage();
				int NSlices = imp.getNSlices();

				Vector3d normalVec = new Vector3d(1, 0, 0);

				// Transform3D.transform on a Vector3d applies only the rotation part, which is
				// what a direction needs.
				rot.transform(normalVec);
				System.out.println(new StringBuilder("Rotated Normal Vecor:").append(normalVec.toString()).toString());

				Vector3d vec = new Vector3d(seed.x - transVec.x, seed.y - transVec.y, seed.z - transVec.z);
				double dot = vec.dot(normalVec);

				if (dot > 0.0) {
					signs.put(name, 1);
				} else if (dot < 0.0) {
					signs.put(name, -1);
				} else { // dot == 0.0
					signs.put(name, 0);
				}
			}
			System.out.println(signs);
		}

		/**
		 * Breadth-first region growing from the seed over a 5x5x5 neighbourhood. It returns null
		 * for non-8-bit input; otherwise it returns a new black stack where the seed is 255 and
		 * each accepted voxel is 127. Precondition: signs must hold an entry for every plane, so
		 * SignsForSeed has to run first for the same seed.
		 */
		ImagePlus CutVolume(ImagePlus liver, Point3d seed, String output_name) {

			ImageStack inputStack = liver.getImageStack();

			/*
			 * Checking image bit depth //ALERT //This code is implemented using ONLY 8bit
			 * image
			 */
			if (liver.getType() != ImagePlus.GRAY8) {
				IJ.error("8-bit Gray image required!!");
				return null;
			}

			/*
			 * Definitions for labels and distinction
			 */
			final byte DONE = -1;
			// flag uses 0 for unvisited, EXTRACTED for queued or accepted, and DONE for rejected.
			// EXTRACTED is also the value written for accepted output voxels. LABEL as a signed
			// byte is -1, so input voxels are cast to byte before comparing: getVoxel gives 255.0,
			// which casts to -1.
			final byte EXTRACTED = 127;
			final byte LABEL = (byte) 255;

			/*
			 * acquire image size
			 */
			final int[] dimensions = liver.getDimensions();
			final int Width = dimensions[0];
			final int Height = dimensions[1];
			// getDimensions returns width, height, channels, slices and frames in that order, so
			// index 3 is the slice count.
			final int Depth = dimensions[3];

			// --Prepare flag data structure
			byte[][][] flag = new byte[Width][Height][Depth]; // 3D matrix
																// representing
			// whether each voxel is processed or to
			// be processed
			// flag = EXTRACTED queued, DONE rejected, 0 unvisited

			final int Seed_X = (int) seed.x;
			final int Seed_Y = (int) seed.y;
			// The viewer's z runs opposite to the stack index. Example: Depth 100 and seed.z 9.6
			// round to 10, which gives index 89. x and y are truncated.
			final int Seed_Z = (Depth - 1) - (int) Math.round(seed.z); // Z-value in GUI is opposite

			// --Creating a new image
			ImagePlus outputImp = IJ.createImage(output_name, "8-bit black", Width, Height, Depth);
			ImageStack outputStack = outputImp.getStack();

			// --Initializing variable storing Liver volume
			int VoxelNumber = 0; // <---for debugging

			// Prepare a queue
			final LinkedList<point3Di> queue = new LinkedList<point3Di>();

			// --Start implementation

			queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));
			// The seed is marked before the loop so it is never queued twice. It is written as 255
			// without the label or plane tests.
			outputStack.setVoxel(Seed_X, Seed_Y, Seed_Z, LABEL & 0xff);
			flag[Seed_X][Seed_Y][Seed_Z] = EXTRACTED;

			// Main loop
			while (!queue.isEmpty()) {
				// Pick one point up
				final point3Di p = queue.poll();

				// Collect ROIs
				// 26 (when r =1)
				// 124(when r =2)
				final int r = 2; // determine the Region Of Interest (ROI)
				final int min_X = Math.max((int) (p.getX() - r), 0);
				final int min_Y = Math.max((int) (p.getY() - r), 0);
				final int min_Z = Math.max((int) (p.getZ() - r), 0);
				final int max_X = Math.min((int) (p.getX() + r), Width - 1); // ALERT -1 is needed for Array reference
				final int max_Y = Math.min((int) (p.getY() + r), Height - 1);
				final int max_Z = Math.min((int) (p.getZ() + r), Depth - 1);

				/*
				 * Add a neighbor if series of conditions is satisfied
				 */
				for (int nz = min_Z; nz <= max_Z; nz++) {
					for (int ny = min_Y; ny <= max_Y; ny++) {
						for (int nx = min_X; nx <= max_X; nx++) {
							final byte flag_tmp = flag[nx][ny][nz];
							// 1. not processed and not on the list
							if (flag_tmp == DONE || flag_tmp == EXTRACTED)
								continue;
							// 2.Does the neighbor belongs to the foreground
							// object?
							final byte value = (byte) inputStack.getVoxel(nx, ny, nz);
							// A voxel that is not 255 in the input is rejected for good, which
							// keeps the fill inside the labelled object.
							if (value != LABEL) {
								flag[nx][ny][nz] = DONE;
								continue;
							}
							// 3.Check if current point(nx,ny,nz) lies on the
							// seed's side of every cut plane
							Point3d pt = new Point3d(nx, ny, (Depth - 1) - nz);
							boolean satisfied = true;
							Iterator it = plane_name.iterator();
							while (it.hasNext()) {
								Transform3D rot = new Transform3D(), trans = new Transform3D();
								Matrix3d rotMat = new Matrix3d();
								Vector3d transVec = new Vector3d();

								String name = (String) it.next();
								Content c = univ.getContent(name);
								c.getLocalRotate(rot);
								c.getLocalTranslate(trans);
								rot.get(rotMat);
								trans.get(transVec);

								Vector3d normalVec = new Vector3d(1, 0, 0);
								rot.transform(normalVec);

								Vector3d vec = new Vector3d(pt.x - transVec.x, pt.y - transVec.y, pt.z - transVec.z);
								double dot = vec.dot(normalVec);

								// A voxel fails if it falls on the opposite side of any plane from
								// the seed, and dot == 0 counts as the positive side. A plane
								// whose sign is 0 (seed on the plane) rejects nothing.
								if ((dot >= 0 && signs.get(name) == -1) || (dot < 0 && signs.get(name) == 1)) {
									satisfied = false;
									break;
								}
							}
							if (satisfied) {
								queue.offer(new point3Di(nx, ny, nz));
								outputStack.setVoxel(nx, ny, nz, EXTRACTED);
								flag[nx][ny][nz] = EXTRACTED;
								// Counts accepted voxels other than the seed; the count is not
								// returned.
								VoxelNumber++; // For debugging
							} else {
								flag[nx][ny][nz] = DONE;
							}
						} // for-nx
					} ///// for-ny
				} ///// for-nz
			} ///// while-loop
			return outputImp;
		}
	}

	/*
	 * Custom behavior for the 3D viewer. Control + mouse press at MODE_NORMAL:
	 * move the slices of synchronized windows to the picked point on a mesh.
	 * Control + mouse press at MODE_CUT_VOLUME: extract the liver region on the
	 * picked point's side of the cut planes.
	 */
	private class CustomBehavior extends InteractiveBehavior {
		private Content c;
		private Image3DUniverse univ;

		// Constructor
		CustomBehavior(final Image3DUniverse univ) {
			super(univ);
			this.univ = univ;
		}

		/**
		 * A Ctrl+press is handled here and returns without reaching the superclass, so it never
		 * rotates or moves the view. Every other event is forwarded.
		 */
		@Override
		public void doProcess(final MouseEvent e) {

			/*
			 * Control + mouse press at coordinates contained in a content
			 */
			if (e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED) {

				final int mx = e.getX();
				final int my = e.getY();

				if (mode == OP_MODE.NORMAL) {
					System.out.println("MODE==NORMAL");
					// Only in normal mode may any pickable content be hit. x and y are truncated
					// and z is rounded to pick the slice.
					final Content c = univ.getPicker().getPickedContent_HSS(mx, my);

					if (c != null) {
						System.out.println(new StringBuilder(String.valueOf(c.getName())).append(" is picked").toString());
						final Point3d p = univ.getPicker().getPickPointGeometry(c, mx, my);
						final int x = (int) p.getX();
						final int y = (int) p.getY();
						final int z = (int) Math.round(p.getZ());

						final Iterator it = winSyncPanel.getWindowList();
						while (it.hasNext()) {
							// Window IDs come from the panel's own key set, so getSyncState always
							// finds an entry for them.
							int win = (int) it.next();

							// Check if synchronization is required
							if (winSyncPanel.getSyncState(win)) {
								// Read imagePlus coordinated by windowID
								ImagePlus imp = WindowManager.getImage(win);
								if (imp == null)
									continue;
								// Same z flip as in CutVolume: slice = stackSize - z (1-based).
								imp.setSlice(imp.getStackSize() - z);
								imp.setOverlay(new Roi(x - 1, y - 1, 3, 3), Color.GREEN, 3, null);
							}
						}
						System.out.println("----------------");
					} else {
						System.out.println("No content exist");
					}
				} //// MODE_NORMAL end
				else if (mode == OP_MODE.CUT_VOLUME) {
					System.out.println("MODO==CUT_VOLUME");
					// Picks only against the volume mesh; p is null when the click misses it.
					Point3d p = univ.getPicker().getPickPointGeometry(univ.getContent("Liver"), mx, my);
					if (p != null) {
						System.out.print("Liver is picked on in doProcess");
						System.out.println(p.toString());

						int x = (int) p.getX();
						int y = (int) p.getY();
						int z = (int) Math.round(p.getZ());

						// Read imagePlus by its title
						ImagePlus imp_Liver = WindowManager.getImage("LiverVolume");
						System.out.println("111");
						int[] dim = imp_Liver.getDimensions();
						System.out.println("Dimensions:");
						for (int i : dim) {
							System.out.println(new StringBuilder().append(i).append(" ").toString());
						}
						// Shows the seed's slice in the volume window, using the same flip as
						// CutVolume, and marks the seed with a 3x3 green box.
						int sliceNumber = imp_Liver.getStackSize() - z;
						System.out.println(new StringBuilder("SliceNumber ").append(sliceNumber).toString());
						imp_Liver.setSlice(sliceNumber);
						imp_Liver.setOverlay(new Roi(x - 1, y - 1, 3, 3), Color.GREEN, 3, null);

						// Cut Volume
						cutVolPl.SignsForSeed(p);
						ImagePlus cutSec = cutVolPl.CutVolume(imp_Liver, p, "CutSec");
						if (cutSec != null) {
							cutSec.show();
						}

					} else {
						System.out.println("No point is picked on Liver");
					}

				} // OP_MODE.CUT_VOLUME
				return; // end of CustomBehavior for control + mouse press
			} // If-statement for control + mouse press
			super.doProcess(e); // events not handled here are processed in
								// the super class.

		} // end of doProcess()
	}

	private static void sleep(int sec) {
		try {
			// Converts seconds to milliseconds; an interruption is printed and swallowed.
			Thread.sleep(sec * 1000);
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Keeps one checkbox per viewer content of type 0 or 2, keyed by content name. A checkbox's
	 * state drives that content's visibility.
	 */
	public class ContentsPanel extends JFrame implements ChangeListener, ActionListener {
		JPanel p = new JPanel();
		Map<String, JCheckBox> contentsList = new HashMap<String, JCheckBox>();
		JButton btn_refresh = new JButton("Update");

		ContentsPanel(int x, int y, int width, int height) {
			setTitle("Contents");
			setBounds(x, y, width, height);
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
			p.setBackground(Color.DARK_GRAY);
			btn_refresh.addActionListener(this);
			p.add(btn_refresh);
			int fontSize = 15;

			for (Iterator it = univ.contents(); it.hasNext();) {
				Content c = (Content) it.next();
				if (c.getType() == 2 || c.getType() == 0) {
					JCheckBox cbox = new JCheckBox(c.getName());
					cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
					// The checkbox text takes the content's own colour, so each entry matches its
					// mesh.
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
			Iterator it = contentsList.keySet().iterator();
			while (it.hasNext()) {
				String s = (String) it.next();
			}

		}

		@Override
		public void stateChanged(ChangeEvent e) {
			Iterator it = univ.contents();
			while (it.hasNext()) {
				Content c = (Content) it.next();
				String name = c.getName();

				if ((c.getType() == 0 || c.getType() == 2) && contentsList.containsKey(name)) {
					if (contentsList.get(name).isSelected()) {
						univ.getContent(c.getName()).setVisible(true);
					} else {
						univ.getContent(c.getName()).setVisible(false);
					}
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The panel is hidden while checkboxes are removed and added, then shown again.
			p.setVisible(false);
			Iterator it = contentsList.keySet().iterator();
			while (it.hasNext()) {
				String name_panel = (String) it.next();
				boolean contained = false;

				for (Iterator itc = univ.contents(); itc.hasNext();) {
					Content c = (Content) itc.next();
					if (c.getType() != 2 && c.getType() != 0)
						continue;
					String name = c.getName();
					if (name.equals(name_panel)) {
						contained = true;
					}
				}
				if (!contained) {
					p.remove(contentsList.get(name_panel));
					// Removal goes through the iterator so the map can shrink during the loop. It
					// drops boxes whose content has left the viewer.
					it.remove();
				}
			}

			int fontSize = 15;
			for (Iterator it1 = univ.contents(); it1.hasNext();) {
				Content c = (Content) it1.next();
				String name = c.getName();
				System.out.println(new StringBuilder("Contain: ").append(name).append(" ")
						.append(contentsList.containsKey(name)).toString());
				// Contents added since the last update get a new, selected checkbox.
				if ((c.getType() == 2 || c.getType() == 0) && !contentsList.containsKey(name)) {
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
			setVisible(visible);
		}

		/**
		 * Scales 0-1 float components to 0-255 by truncation; for example, 0.4 becomes 102.
		 * Components outside 0-1 make the Color constructor throw.
		 */
		public Color Color3ftoColor(Color3f col3f) {
			int red = (int) (col3f.getX() * 255.0f);
			int green = (int) (col3f.getY() * 255.0f);
			int blue = (int) (col3f.getZ() * 255.0f);

			return new Color(red, green, blue);
		}
	}

	/**
	 * Maps ImageJ window IDs to a checkbox and to a sync flag that mirrors it. WinList and
	 * syncState always gain and lose keys together.
	 */
	public class WindowSyncPanel extends JFrame implements ChangeListener, ActionListener {
		JPanel panel = new JPanel();
		int WindowCount;
		Map<Integer, JCheckBox> WinList = new HashMap<Integer, JCheckBox>();
		Map<Integer, Boolean> syncState = new HashMap<Integer, Boolean>();
		JButton btn_refresh = new JButton("Update");

		public int getWindoCount() {
			return WindowCount;
		}

		/**
		 * Unboxes the stored flag, so callers should pass only IDs obtained from getWindowList.
		 */
		public boolean getSyncState(int win) {
			return syncState.get(win);
		}

		public Iterator<Integer> getWindowList() {
			return WinList.keySet().iterator();
		}

		public WindowSyncPanel(int x, int y, int width, int height) {
			setTitle("Sync Windows");
			setBounds(x, y, width, height);
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBackground(Color.GRAY);
			btn_refresh.addActionListener(this);
			panel.add(btn_refresh);

			/*
			 * List the currently opened image windows
			 */
			System.out.println(new StringBuilder("WinCount: ").append(WindowManager.getWindowCount()).toString());
			WindowCount = WindowManager.getWindowCount();

			// Construction expects at least one open image window. getIDList returns null when
			// none are open, and this loop does not check for that.
			int[] wlist = WindowManager.getIDList();
			System.out.println("Win List:");
			for (int win : wlist) {
				System.out.print(new StringBuilder().append(win).append(" ").toString());
			}

			int fontSize = 15;
			for (int win : wlist) {
				JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle());
				cbox.setFont(new Font("Arial", Font.BOLD, fontSize));
				cbox.setForeground(Color.WHITE);
				cbox.setBackground(Color.GRAY);
				cbox.setSelected(false);
				cbox.addChangeListener(this);
				panel.add(cbox);
				WinList.put(win, cbox);
				// New windows start unsynced, matching their unticked checkboxes.
				syncState.put(win, false);
			}
			wlist = null;

			Container contentPane = getContentPane();
			contentPane.add(panel, BorderLayout.CENTER);

		}

		@Override
		public void actionPerformed(ActionEvent e) {
			panel.setVisible(false);
			WindowCount = WindowManager.getWindowCount();
			int[] wlist = WindowManager.getIDList();

			System.out.println("-------Updating------");
			System.out.println("Win List:");

			// Iterates over a copied array of keys, so entries can be removed from WinList inside
			// the loop.
			for (int win : WinList.keySet().toArray(new Integer[0])) {
				System.out.println(new StringBuilder("winID:").append(win).toString());
				boolean contain = false;

				if (wlist != null) {
					for (int w : wlist) {
						if (w == win) {
							contain = true;
							break;
						}
					}
				}
				if (!contain) {
					// Windows closed since the last update lose their checkbox and both map
					// entries.
					panel.remove(WinList.get(win));
					WinList.remove(win);
					syncState.remove(win);
				}

			}
			if (wlist != null) {
				for (int win : wlist) {
					int fontSize = 15;
					if (!WinList.containsKey(win)) {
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

		/**
		 * Rebuilds every sync flag from its checkbox whenever any box changes.
		 */
		public void stateChanged(ChangeEvent e) {
			Iterator it = WinList.keySet().iterator();
			while (it.hasNext()) {
				int win = (int) it.next();
				if (WinList.get(win).isSelected()) {
					syncState.put(win, true);
				} else {
					syncState.put(win, false);
				}
			}
		}

		public void visible(boolean visible) {
			setVisible(visible);
		}

	}

}
