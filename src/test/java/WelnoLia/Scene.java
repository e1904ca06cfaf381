package WelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import ij3d.Content;
import ij3d.Image3DUniverse;
import testutil.ImageJTest;
import testutil.Viewer3D;

/**
 * Input volumes for the 3-D jobs (written with ImageJTest's saveTiff and saveSequence), and the
 * user's hand in the 3-D window: a Ctrl+click on the liver and the boxes of the jobs' panels.
 */
public final class Scene {
	private static final File HSS = new File(System.getProperty("user.home"), ".HSS_15exps");
	private static byte[] savedHss;

	private Scene() {
	}

	/** An 8-bit stack with 255 inside each box {x0, x1, y0, y1, z0, z1} (inclusive). */
	public static ImagePlus volume(String title, int w, int h, int d, int[]... boxes) {
		ImagePlus imp = IJ.createImage(title, "8-bit black", w, h, d);
		for (int[] b : boxes)
			for (int z = b[4]; z <= b[5]; z++)
				for (int y = b[2]; y <= b[3]; y++)
					for (int x = b[0]; x <= b[1]; x++)
						imp.getStack().setVoxel(x, y, z, 255);
		return imp;
	}

	/** Points ~/.HSS_15exps at dir, keeping the user's file to put back in {@link #cleanUp()}. */
	public static void pointHssAt(File dir) throws IOException {
		if (savedHss == null && HSS.exists()) savedHss = Files.readAllBytes(HSS.toPath());
		Files.write(HSS.toPath(), ("DataDirectory\t" + dir.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
		if (savedHss == null) ImageJTest.fixedFile(HSS.getPath()); // removed after the test
	}

	/** Restores the user's ~/.HSS_15exps (ImageJTest removes what the test wrote). */
	public static void cleanUp() throws IOException {
		if (savedHss != null) Files.write(HSS.toPath(), savedHss);
		savedHss = null;
	}

	/** The shown frame with that title (the jobs' "Contents" and "Sync Windows" panels). */
	public static JFrame frame(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle())) return (JFrame) w;
		return null;
	}

	/** The check boxes of a panel, in order. */
	public static List<JCheckBox> boxes(Container c) {
		List<JCheckBox> list = new ArrayList<JCheckBox>();
		for (Component child : c.getComponents()) {
			if (child instanceof JCheckBox) list.add((JCheckBox) child);
			if (child instanceof Container) list.addAll(boxes((Container) child));
		}
		return list;
	}

	/** The panel's check box with that label. */
	public static JCheckBox box(Container c, String label) {
		for (JCheckBox b : boxes(c))
			if (label.equals(b.getText())) return b;
		throw new AssertionError("no box " + label);
	}

	/** Presses the Update button that the panel shows. */
	public static void update(JFrame panel) {
		for (Component b : all(panel.getContentPane()))
			if (b instanceof AbstractButton && "Update".equals(((AbstractButton) b).getText())) {
				((AbstractButton) b).doClick();
				return;
			}
		throw new AssertionError("no Update button in " + panel.getTitle());
	}

	private static List<Component> all(Container c) {
		List<Component> list = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			list.add(child);
			if (child instanceof Container) list.addAll(all((Container) child));
		}
		return list;
	}

	/** Closes the jobs' panels and 3-D windows (dispose). */
	public static void closeWindows() {
		for (Window w : Window.getWindows())
			if (!(w instanceof ij.gui.ImageWindow) && !(w instanceof ij.ImageJ) && w.isDisplayable()
					&& !(w instanceof java.awt.Dialog) && !w.getClass().getName().startsWith("ij.text"))
				w.dispose();
	}

	/** The universe of the shown 3-D window (the last one opened). */
	public static Image3DUniverse universe() {
		Image3DUniverse univ = Viewer3D.universe();
		if (univ == null) throw new AssertionError("no 3-D window");
		// let the window finish its resize (picking reads the canvas size) before the user clicks
		try {
			for (int i = 0; i < 3; i++) {
				IJ.wait(100);
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
					}
				});
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return univ;
	}

	/** A voxel test on (x, y, slice index). */
	public interface Voxels {
		boolean at(int x, int y, int z);
	}

	/** A test on a pick point. */
	public interface Pick {
		boolean ok(Point3d p);
	}

	/**
	 * Ctrl+clicks the canvas where the pick on the "Liver" content meets a point that ok accepts
	 * and returns that point (the code's seed: x, y as voxel, z mirrored to the slice index).
	 */
	public static Point3d clickLiver(Image3DUniverse univ, Pick ok) {
		Content liver = univ.getContent("Liver");
		Component canvas = univ.getCanvas();
		for (int y = 0; y < canvas.getHeight(); y += 3)
			for (int x = 0; x < canvas.getWidth(); x += 3) {
				Point3d p = univ.getPicker().getPickPointGeometry(liver, x, y);
				if (p != null && ok.ok(p)) {
					Viewer3D.ctrlClick(canvas, x, y);
					return p;
				}
			}
		throw new AssertionError("no canvas point picks such a liver point");
	}

	/** The slice index the cut code gives a pick point's z: depth - 1 - round(z). */
	public static int sliceIndex(Point3d p, int depth) {
		return depth - 1 - (int) Math.round(p.z);
	}

	/**
	 * Whether the voxel the code takes for the pick point (the seed) lies in the image and touches
	 * the liver (255) within the 5x5x5 block the cut grows through.
	 */
	public static boolean inLiver(ImageStack liver, Point3d p) {
		int sx = (int) p.x, sy = (int) p.y, sz = sliceIndex(p, liver.getSize());
		if (p.x < 0 || p.y < 0 || sz < 0 || sx >= liver.getWidth() || sy >= liver.getHeight() || sz >= liver.getSize()) return false;
		for (int z = Math.max(sz - 2, 0); z <= Math.min(sz + 2, liver.getSize() - 1); z++)
			for (int y = Math.max(sy - 2, 0); y <= Math.min(sy + 2, liver.getHeight() - 1); y++)
				for (int x = Math.max(sx - 2, 0); x <= Math.min(sx + 2, liver.getWidth() - 1); x++)
					if (liver.getVoxel(x, y, z) == 255) return true;
		return false;
	}

	/**
	 * Checks a "CutSec": 255 at the seed voxel, value at every other liver voxel that keep accepts,
	 * 0 elsewhere.
	 */
	public static void assertCut(ImagePlus cut, ImageStack liver, Point3d seed, Voxels keep, int value) {
		if (cut == null) throw new AssertionError("no CutSec");
		ImageStack s = cut.getStack();
		int sx = (int) seed.x, sy = (int) seed.y, sz = sliceIndex(seed, liver.getSize());
		int kept = 0;
		for (int z = 0; z < liver.getSize(); z++)
			for (int y = 0; y < liver.getHeight(); y++)
				for (int x = 0; x < liver.getWidth(); x++) {
					int expected = x == sx && y == sy && z == sz ? 255
							: liver.getVoxel(x, y, z) == 255 && keep.at(x, y, z) ? value : 0;
					if (expected != 0) kept++;
					if (s.getVoxel(x, y, z) != expected)
						throw new AssertionError("CutSec at " + x + "," + y + "," + z + " is " + s.getVoxel(x, y, z) + ", not " + expected);
				}
		if (kept < 10) throw new AssertionError("the cut keeps only " + kept + " voxels: choose another seed");
	}

	/**
	 * Writes a 15-case data folder for sample (e.g. "0004") in a new temporary folder: liver.tif
	 * and Cut_Volume8mmBranch.tif hold the liver, and pv_Modified, tumor, Cut_Volume and cut_sv
	 * small blocks inside it; ~/.HSS_15exps is pointed at the folder. Returns the case folder.
	 */
	public static String hssCase(String sample, ImagePlus liver) throws IOException {
		File top = ImageJTest.temporaryFolder("hss15");
		pointHssAt(top);
		String dir = top + "/" + sample + "D/work_mod/";
		int w = liver.getWidth(), h = liver.getHeight(), d = liver.getStackSize();
		ImageJTest.saveTiff(liver, dir + "liver.tif");
		ImageJTest.saveTiff(liver, dir + "Cut_Volume8mmBranch.tif");
		ImageJTest.saveTiff(volume("pv", w, h, d, new int[] {w / 2, w / 2 + 1, h / 2, h / 2 + 1, 1, d - 2}), dir + "pv_Modified.tif");
		ImageJTest.saveTiff(volume("tumor", w, h, d, new int[] {w / 4, w / 4 + 2, h / 2, h / 2 + 2, d / 2 - 1, d / 2 + 1}), dir + "tumor.tif");
		ImageJTest.saveTiff(volume("cv", w, h, d, new int[] {w / 4, w / 2, h / 4, h / 2, d / 4, d / 2}), dir + "Cut_Volume.tif");
		ImageJTest.saveTiff(volume("sv", w, h, d, new int[] {w / 4, w / 4 + 1, h / 4, h / 4 + 1, d / 4, d / 4 + 1}), dir + "cut_sv.tif");
		return dir;
	}

	/**
	 * The rotation a content gets from setTransform(roll, pitch, yaw, ...), in the angle convention
	 * of hl.util.DrawGraph3D.setTransformation: the transpose of its Hrot, which maps back.
	 */
	public static Matrix3d poseRotation(double roll, double pitch, double yaw) {
		double cr = Math.cos(roll), sr = Math.sin(roll), cp = Math.cos(pitch), sp = Math.sin(pitch);
		double cy = Math.cos(yaw), sy = Math.sin(yaw);
		Matrix3d hrot = new Matrix3d(cr * cp, cp * sr, -sp,
				cr * sp * sy - cy * sr, cr * cy + sr * sp * sy, cp * sy,
				sr * sy + cr * cy * sp, cy * sr * sp - cr * sy, cp * cy);
		hrot.transpose();
		return hrot;
	}

	/** The rotation and translation of a content. */
	public static Matrix3d rotation(Content c) {
		Transform3D t = new Transform3D();
		c.getLocalRotate(t);
		Matrix3d m = new Matrix3d();
		t.get(m);
		return m;
	}

	public static Vector3d translation(Content c) {
		Transform3D t = new Transform3D();
		c.getLocalTranslate(t);
		Vector3d v = new Vector3d();
		t.get(v);
		return v;
	}

	/** Checks a content's translation, and its rotation to 1e-9 in every entry. */
	public static void assertPose(Content c, Vector3d at, Matrix3d turn) {
		assertEquals(at, translation(c));
		assertTrue(turn.epsilonEquals(rotation(c), 1e-9));
	}

	/**
	 * Checks a hull content made by "Make Convex Hull Vertices Stack..." and "Morphology3D" Dilate
	 * of radius 1 from a box: 255 on each box corner and its six neighbours, 0 elsewhere.
	 */
	public static void assertDilatedCorners(ImagePlus hull, int[] box) {
		ImageStack s = hull.getStack();
		int n = 0;
		for (int z = 0; z < s.getSize(); z++)
			for (int y = 0; y < s.getHeight(); y++)
				for (int x = 0; x < s.getWidth(); x++) {
					int dx = Math.min(Math.abs(x - box[0]), Math.abs(x - box[1]));
					int dy = Math.min(Math.abs(y - box[2]), Math.abs(y - box[3]));
					int dz = Math.min(Math.abs(z - box[4]), Math.abs(z - box[5]));
					int expected = dx + dy + dz <= 1 ? 255 : 0;
					if (expected != 0) n++;
					if (s.getVoxel(x, y, z) != expected)
						throw new AssertionError("hull at " + x + "," + y + "," + z + " is " + s.getVoxel(x, y, z) + ", not " + expected);
				}
		if (n != 56) throw new AssertionError(n + " voxels, not 56");
	}
}
