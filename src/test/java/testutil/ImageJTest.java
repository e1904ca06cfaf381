package testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Menus;
import ij.WindowManager;
import ij.io.FileSaver;
import ij.text.TextWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs plugins as ImageJ does: an ImageJ instance (its window not shown) with the commands of
 * plugins.config in its command table, so IJ.run("command", "macro options") finds them.
 * A modal dialog (IJ.error, IJ.showMessage) is read into {@link #messages()} and closed, as a user
 * would press OK; an exception that ImageJ catches fails the test; what the code prints is kept
 * in {@link #out()}. Input written where the code reads it ({@link #fixedFile}, {@link #saveTiff},
 * {@link #saveSequence}) and {@link #temporaryFolder}s are removed after each test. Each test class
 * runs in a JVM of its own (see pom.xml).
 */
public abstract class ImageJTest {
	private static final List<Throwable> thrown = new ArrayList<Throwable>();
	private static final List<String> messages = new ArrayList<String>();
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static final PrintStream originalOut = System.out;
	private static final long TEST_LIMIT = 10 * 60000;
	private static volatile long testStarted = System.currentTimeMillis();
	// files written and folders made (outermost first), and temporary folders, removed after each test
	private static final List<File> written = new ArrayList<File>(), temporary = new ArrayList<File>();

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void startImageJ() throws Exception {
		if (IJ.getInstance() != null) return;
		new ImageJ(ImageJ.NO_SHOW);
		Hashtable<String, String> commands = Menus.getCommands();
		for (String line : Files.readAllLines(Paths.get("src/main/resources/plugins.config"), StandardCharsets.UTF_8)) {
			String[] parts = line.split(",", 3);
			if (line.startsWith("#") || parts.length < 3) continue;
			commands.put(parts[1].trim().replace("\"", ""), parts[2].trim());
		}
		IJ.setExceptionHandler(new IJ.ExceptionHandler() {
			public void handle(Throwable e) {
				synchronized (thrown) { thrown.add(e); }
				e.printStackTrace(originalOut);
			}
		});
		System.setOut(new PrintStream(new TeeStream(), true, "UTF-8"));
		Thread watcher = new Thread(new Runnable() {
			public void run() {
				List<Window> seen = new ArrayList<Window>();
				while (true) {
					List<Window> showing = new ArrayList<Window>();
					for (Window w : Window.getWindows())
						if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()) {
							showing.add(w);
							// closed on the second look only: a dialog closed before its show()
							// starts waiting leaves that show() waiting for ever
							if (!seen.contains(w)) continue;
							String text = ((Dialog) w).getTitle() + ": " + text(w);
							synchronized (messages) { messages.add(text); }
							w.dispose();
						}
					seen = showing;
					if (System.currentTimeMillis() - testStarted > TEST_LIMIT) halt();
					IJ.wait(50);
				}
			}
		}, "dialog answerer");
		watcher.setDaemon(true);
		watcher.start();
	}

	/**
	 * Ends a test's JVM that has run a test for over TEST_LIMIT ms, printing where each thread
	 * stands: surefire reports the class as crashed and goes on (its own fork timeout does not
	 * end the JVM).
	 */
	private static void halt() {
		originalOut.println("A test has run for over " + TEST_LIMIT / 60000 + " minutes: its JVM is ended. Threads:");
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			originalOut.println(t.getKey());
			for (StackTraceElement e : t.getValue()) originalOut.println("\tat " + e);
		}
		originalOut.flush();
		IJ.wait(1000);
		Runtime.getRuntime().halt(1);
	}

	@Before
	public void clearOutput() {
		testStarted = System.currentTimeMillis();
		synchronized (printed) { printed.reset(); }
		synchronized (thrown) { thrown.clear(); }
		synchronized (messages) { messages.clear(); }
		IJ.log("\\Clear");
	}

	@After
	public void closeImagesAndCheck() {
		Window exception = WindowManager.getWindow("Exception");
		String error = exception instanceof TextWindow ? ((TextWindow) exception).getTextPanel().getText() : null;
		if (exception != null) exception.dispose();
		int[] ids = WindowManager.getIDList();
		if (ids != null) {
			for (int id : ids) {
				ImagePlus imp = WindowManager.getImage(id);
				if (imp == null) continue;
				imp.changes = false;
				imp.close();
			}
		}
		if (error != null) fail("the plugin threw " + error);
		synchronized (thrown) {
			if (!thrown.isEmpty()) fail("the plugin threw " + thrown.get(0));
		}
	}

	/** Removes the files written and the folders made for them (deepest first, only when empty), and the temporary folders. */
	@After
	public void removeFixedFiles() {
		synchronized (written) {
			for (int i = written.size() - 1; i >= 0; i--) written.get(i).delete();
			written.clear();
			for (File f : temporary) delete(f);
			temporary.clear();
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}

	/**
	 * The file at path (a fixed path the code reads or writes), its missing folders made; the file
	 * and those folders are removed after the test.
	 */
	public static File fixedFile(String path) {
		File f = new File(path);
		List<File> missing = new ArrayList<File>();
		for (File d = f.getParentFile(); d != null && !d.exists(); d = d.getParentFile()) missing.add(0, d);
		synchronized (written) {
			for (File d : missing) {
				if (!d.mkdir() && !d.isDirectory()) throw new AssertionError("cannot make " + d);
				written.add(d);
			}
			written.add(f);
		}
		return f;
	}

	/** Saves imp (a stack or one slice) as a TIFF file at path, removed after the test with its folders. */
	public static void saveTiff(ImagePlus imp, String path) {
		if (!new FileSaver(imp).saveAsTiff(fixedFile(path).getPath())) throw new AssertionError("cannot write " + path);
	}

	/**
	 * Saves the stack as a folder of one TIFF file a slice, as "Image Sequence..." reads it
	 * (removed after the test with its folders).
	 */
	public static void saveSequence(ImagePlus imp, String dir) {
		ImageStack s = imp.getStack();
		for (int i = 1; i <= s.getSize(); i++)
			saveTiff(new ImagePlus("s", s.getProcessor(i)), String.format("%s/s%04d.tif", dir, i));
	}

	/** A new temporary folder, removed with all in it after the test. */
	public static File temporaryFolder(String prefix) throws IOException {
		File dir = Files.createTempDirectory(prefix).toFile();
		synchronized (written) { temporary.add(dir); }
		return dir;
	}

	/**
	 * A main() starts ImageJ afresh, which rebuilds the command table from the plugins folder:
	 * points plugins.dir at a temporary one whose jar holds plugins.config, so the project's
	 * commands stay known.
	 */
	protected static void keepCommandsForMain() throws IOException {
		File top = temporaryFolder("ijdir");
		File plugins = new File(top, "plugins");
		plugins.mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "CT_Plugins_.jar")));
		jar.putNextEntry(new JarEntry("plugins.config"));
		jar.write(Files.readAllBytes(Paths.get("src/main/resources/plugins.config")));
		jar.close();
		System.setProperty("plugins.dir", top.getPath());
	}

	/** Runs a command that may end in IJ.error, which makes ImageJ end the macro. */
	protected static void runToError(String command, String options) {
		try {
			IJ.run(command, options);
		} catch (RuntimeException e) {
			assertEquals("Macro canceled", e.getMessage());
		}
	}

	/** What the code printed to standard output. */
	protected static String out() {
		synchronized (printed) {
			return new String(printed.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** The modal dialogs shown so far in this test, each as "title: text". */
	protected static List<String> messages() {
		synchronized (messages) {
			return new ArrayList<String>(messages);
		}
	}

	/** The Log window's text ("" when empty). */
	protected static String log() {
		String log = IJ.getLog();
		return log == null ? "" : log;
	}

	/** A new shown 8-bit stack, made the current image. */
	protected static ImagePlus show8bit(String title, int width, int height, int depth) {
		return show(title, "8-bit black", width, height, depth);
	}

	/** A new shown 16-bit stack, made the current image. */
	protected static ImagePlus show16bit(String title, int width, int height, int depth) {
		return show(title, "16-bit black", width, height, depth);
	}

	private static ImagePlus show(String title, String type, int width, int height, int depth) {
		ImagePlus imp = IJ.createImage(title, type, width, height, depth);
		imp.show();
		WindowManager.setCurrentWindow(imp.getWindow());
		return imp;
	}

	/** Number of voxels of the stack equal to value. */
	protected static int count(ImageStack stack, double value) {
		int n = 0;
		for (int z = 0; z < stack.getSize(); z++)
			for (int y = 0; y < stack.getHeight(); y++)
				for (int x = 0; x < stack.getWidth(); x++)
					if (stack.getVoxel(x, y, z) == value) n++;
		return n;
	}

	private static String text(Component c) {
		StringBuilder sb = new StringBuilder();
		if (c instanceof Label) sb.append(((Label) c).getText()).append('\n');
		if (c instanceof ij.gui.MultiLineLabel) {
			try {
				Field lines = ij.gui.MultiLineLabel.class.getDeclaredField("lines");
				lines.setAccessible(true);
				for (String s : (String[]) lines.get(c)) sb.append(s).append('\n');
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) sb.append(text(child));
		return sb.toString();
	}

	private static class TeeStream extends java.io.OutputStream {
		public void write(int b) {
			originalOut.write(b);
			synchronized (printed) { printed.write(b); }
		}

		public void write(byte[] b, int off, int len) {
			originalOut.write(b, off, len);
			synchronized (printed) { printed.write(b, off, len); }
		}
	}
}
