package dorroTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import ij3d.Content;
import ij3d.Image3DUniverse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;

import org.junit.After;

import testutil.ImageJTest;
import testutil.Viewer3D;

/**
 * Base of the 3-D display job tests: writes the image sequences where the jobs read them, finds
 * the universe a job opened and clicks on the panels.
 */
public abstract class Viewer3DTest extends ImageJTest {
	/** The folders of the jobs' three sequences (PV, HV, LiverVolume under each). */
	static final String LABUSER = "/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030";
	static final String SAMPLE = "/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample";
	static final String EXAMPLE = "/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_Example\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample";
	static final String CASE_A = "/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA";
	static final String SAMPLE_DATA = "/Users/researcher/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleData";

	private final List<Window> before = new ArrayList<Window>(Arrays.asList(Window.getWindows()));

	/**
	 * Writes a width x height x depth 8-bit sequence into folder: 0 outside, value inside the
	 * box [x0,x1) x [y0,y1) x [z0,z1).
	 */
	protected void writeSequence(String folder, int width, int height, int depth, int value,
			int x0, int y0, int z0, int x1, int y1, int z1) {
		ImagePlus imp = IJ.createImage("s", "8-bit black", width, height, depth);
		ImageStack stack = imp.getStack();
		for (int z = z0; z < z1; z++)
			for (int y = y0; y < y1; y++)
				for (int x = x0; x < x1; x++)
					stack.setVoxel(x, y, z, value);
		saveSequence(imp, folder);
	}

	/** Asserts the names of the contents of univ, in the order added. */
	protected static void assertNames(Image3DUniverse univ, String... names) {
		List<String> got = new ArrayList<String>();
		for (Content c : univ.getContents()) got.add(c.getName());
		assertArrayEquals(got.toString(), names, got.toArray());
	}

	/** Writes the jobs' three 20x20x6 sequences PV, HV and LiverVolume under root. */
	protected void writeSections(String root) {
		writeSequence(root + "/PV", 20, 20, 6, 200, 2, 2, 1, 18, 18, 5);
		writeSequence(root + "/HV", 20, 20, 6, 150, 4, 4, 2, 16, 16, 4);
		writeSequence(root + "/LiverVolume", 20, 20, 6, 100, 1, 1, 1, 19, 10, 5);
	}

	@After
	public void removeWindows() {
		for (Window w : Window.getWindows())
			if (!before.contains(w) && !(w instanceof ij.gui.ImageWindow) && !(w instanceof ij.ImageJ)) w.dispose();
	}

	/** Waits (at most timeout ms) until condition holds, then asserts it. */
	protected static void await(String what, long timeout, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.call() && System.currentTimeMillis() < end) IJ.wait(50);
		assertTrue(what, condition.call());
	}

	/** Starts the command on a daemon thread (for jobs that run long or for ever). */
	protected static Thread start(final String command) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				IJ.run(command, "");
			}
		}, command);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** The universe of the newest 3-D window shown during this test, or null. */
	protected Image3DUniverse universe() throws Exception {
		return Viewer3D.universe(before);
	}

	/** Waits (at most timeout ms) for a shown universe holding a content of that name (null: any). */
	protected Image3DUniverse awaitUniverse(final String content, long timeout) throws Exception {
		final Image3DUniverse[] u = new Image3DUniverse[1];
		await("no universe with " + content, timeout, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				u[0] = universe();
				return u[0] != null && (content == null ? !u[0].getContents().isEmpty() : u[0].getContent(content) != null);
			}
		});
		return u[0];
	}

	/** The shown frame with that title, opened during this test. */
	protected Frame frame(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof Frame && !before.contains(w) && w.isShowing() && title.equals(((Frame) w).getTitle()))
				return (Frame) w;
		return null;
	}

	/** Clicks the button (check box) with that text inside c, as a user would. */
	protected static void click(Container c, final String text) throws Exception {
		final AbstractButton b = button(c, text);
		assertTrue("no box " + text, b != null);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null) return b;
			}
		}
		return null;
	}
}
