package WelnoLia;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import ij3d.Content;
import ij3d.Image3DUniverse;
import ij3d.ImageCanvas3D;
import ij3d.ImageWindow3D;

/**
 * Input volumes for the 3-D jobs, written where the code reads them, and the user's hand in the
 * 3-D window: a Ctrl+press on the canvas and the boxes of the jobs' panels.
 */
public final class Scene {
	private static final File HSS = new File(System.getProperty("user.home"), ".HSS_15exps");
	private static byte[] savedHss;
	// files written, folders made (outermost first) and temporary folders, removed in cleanUp
	private static final List<File> written = new ArrayList<File>(), made = new ArrayList<File>(), temporary = new ArrayList<File>();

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

	/** Saves the stack as one TIFF file (its folders made and removed by {@link #cleanUp()}). */
	public static void save(ImagePlus imp, String path) {
		File f = new File(path);
		mkdirs(f.getParentFile());
		if (!new FileSaver(imp).saveAsTiffStack(path)) throw new IllegalStateException("cannot write " + path);
		written.add(f);
	}

	/** Saves the stack as a folder of one TIFF file per slice, as "Image Sequence..." reads it. */
	public static void saveSequence(ImagePlus imp, String dir) {
		mkdirs(new File(dir));
		ImageStack s = imp.getStack();
		for (int i = 1; i <= s.getSize(); i++) {
			String path = String.format("%s/s%04d.tif", dir, i);
			new FileSaver(new ImagePlus("s", s.getProcessor(i))).saveAsTiff(path);
			written.add(new File(path));
		}
	}

	/** Points ~/.HSS_15exps at dir, keeping the user's file to put back in {@link #cleanUp()}. */
	public static void pointHssAt(File dir) throws IOException {
		if (savedHss == null && HSS.exists()) savedHss = Files.readAllBytes(HSS.toPath());
		Files.write(HSS.toPath(), ("DataDirectory\t" + dir.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
		if (savedHss == null) written.add(HSS);
	}

	/** Removes all that was written and restores the user's ~/.HSS_15exps. */
	public static void cleanUp() throws IOException {
		for (File f : written) f.delete();
		for (int i = made.size() - 1; i >= 0; i--) made.get(i).delete(); // only when left empty
		for (File f : temporary) delete(f);
		written.clear();
		made.clear();
		temporary.clear();
		if (savedHss != null) Files.write(HSS.toPath(), savedHss);
		savedHss = null;
	}

	private static void mkdirs(File dir) {
		List<File> missing = new ArrayList<File>();
		for (File f = dir; f != null && !f.exists(); f = f.getParentFile()) missing.add(0, f);
		dir.mkdirs();
		made.addAll(missing);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}

	/** A Ctrl+press (and release) given to the canvas at (x, y), as a user's Ctrl+click. */
	public static void ctrlClick(Component canvas, int x, int y) {
		long t = System.currentTimeMillis();
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t, InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, t, InputEvent.CTRL_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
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

	/** Presses the panel's Update button (its action, where the panel shows no button). */
	public static void update(JFrame panel) {
		for (Component b : all(panel.getContentPane()))
			if (b instanceof AbstractButton && "Update".equals(((AbstractButton) b).getText())) {
				((AbstractButton) b).doClick();
				return;
			}
		((ActionListener) panel).actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "Update"));
	}

	private static List<Component> all(Container c) {
		List<Component> list = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			list.add(child);
			if (child instanceof Container) list.addAll(all((Container) child));
		}
		return list;
	}

	/** Closes the jobs' panels and 3-D windows (dispose, not the close box: the panels exit on close). */
	public static void closeWindows() {
		for (Window w : Window.getWindows())
			if (!(w instanceof ij.gui.ImageWindow) && !(w instanceof ij.ImageJ) && w.isDisplayable()
					&& !(w instanceof java.awt.Dialog) && !w.getClass().getName().startsWith("ij.text"))
				w.dispose();
	}

	/** The universe of the shown 3-D window (the last one opened). */
	public static Image3DUniverse universe() {
		Image3DUniverse univ = null;
		try {
			Field f = ImageCanvas3D.class.getDeclaredField("universe");
			f.setAccessible(true);
			for (Window w : Window.getWindows())
				if (w instanceof ImageWindow3D && w.isShowing())
					for (Component c : ((ImageWindow3D) w).getComponents())
						if (c instanceof ImageCanvas3D) univ = (Image3DUniverse) f.get(c);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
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
					ctrlClick(canvas, x, y);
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
		File top = Files.createTempDirectory("hss15").toFile();
		temporary.add(top);
		pointHssAt(top);
		String dir = top + "/" + sample + "D/work_mod/";
		int w = liver.getWidth(), h = liver.getHeight(), d = liver.getStackSize();
		save(liver, dir + "liver.tif");
		save(liver, dir + "Cut_Volume8mmBranch.tif");
		save(volume("pv", w, h, d, new int[] {w / 2, w / 2 + 1, h / 2, h / 2 + 1, 1, d - 2}), dir + "pv_Modified.tif");
		save(volume("tumor", w, h, d, new int[] {w / 4, w / 4 + 2, h / 2, h / 2 + 2, d / 2 - 1, d / 2 + 1}), dir + "tumor.tif");
		save(volume("cv", w, h, d, new int[] {w / 4, w / 2, h / 4, h / 2, d / 4, d / 2}), dir + "Cut_Volume.tif");
		save(volume("sv", w, h, d, new int[] {w / 4, w / 4 + 1, h / 4, h / 4 + 1, d / 4, d / 4 + 1}), dir + "cut_sv.tif");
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

	/** Whether two matrices agree to 1e-9 in every entry. */
	public static boolean same(Matrix3d a, Matrix3d b) {
		return a.epsilonEquals(b, 1e-9);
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

	/**
	 * A main() starts ImageJ afresh, which rebuilds the command table from the plugins folder:
	 * points plugins.dir at a temporary one whose jar holds plugins.config, so the project's
	 * commands stay known.
	 */
	public static void keepCommandsForMain() throws IOException {
		File top = Files.createTempDirectory("ijdir").toFile();
		temporary.add(top);
		File plugins = new File(top, "plugins");
		plugins.mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "CT_Plugins_.jar")));
		jar.putNextEntry(new JarEntry("plugins.config"));
		jar.write(Files.readAllBytes(new File("src/main/resources/plugins.config").toPath()));
		jar.close();
		System.setProperty("plugins.dir", top.getPath());
	}
}
