package dorroTec;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImagePlus;

import ij3d.Image3DUniverse;
import ij3d.ImageWindow3D;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;

import testutil.ImageJTest;
import testutil.Viewer3D;

/**
 * What the device programs need around them in a test: image sequences at the folders their main()
 * opens, the serial device stand-in linked at /dev/ttyUSB0 by socat, and main() on a daemon thread
 * (the programs loop for ever).
 */
public class Devices {
	static final String PORT = "/dev/ttyUSB0";

	private Process socat;
	private volatile Throwable died;

	/** Writes a small stack, a 4x4x2 block of 255 in an 8x8x4 black volume, as a sequence in folder. */
	public void writeSequence(String folder) throws IOException {
		ImagePlus imp = IJ.createImage("seq", "8-bit black", 8, 8, 4);
		for (int z = 1; z < 3; z++)
			for (int y = 2; y < 6; y++)
				for (int x = 2; x < 6; x++)
					imp.getStack().setVoxel(x, y, z, 255);
		ImageJTest.saveSequence(imp, folder);
	}

	/**
	 * Starts the serial device stand-in (devices.SerialDevice, see stubs/) on frames, linked at
	 * /dev/ttyUSB0, and waits for the link.
	 */
	public void startDevice(String mode, String frames, String... more) throws Exception {
		File file = File.createTempFile("frames", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), frames.getBytes(StandardCharsets.UTF_8));
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		String command = java + " -cp " + new File("target/classes").getAbsolutePath() + " devices.SerialDevice "
				+ mode + " " + file.getPath() + (more.length > 0 ? " " + String.join(" ", more) : "");
		assertTrue(PORT + " is in use", !new File(PORT).exists());
		socat = new ProcessBuilder(Arrays.asList("socat", "PTY,link=" + PORT + ",raw,echo=0", "EXEC:" + command))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				stopDevice();
			}
		});
		long end = System.currentTimeMillis() + 20000;
		while (!new File(PORT).exists()) {
			if (!socat.isAlive() || System.currentTimeMillis() > end) fail("socat did not link " + PORT);
			Thread.sleep(50);
		}
	}

	/**
	 * Ends socat, which closes the stand-in's input so it ends too. This runs when the test's JVM
	 * ends: the program's loop writes to the port until then, and the serial library prints an
	 * error for each write to a port whose other end is gone.
	 */
	private synchronized void stopDevice() {
		if (socat == null) return;
		socat.destroy();
		try {
			if (!socat.waitFor(5, TimeUnit.SECONDS)) socat.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			socat.destroyForcibly();
		}
		socat = null;
	}

	/**
	 * Runs the program's main() on a daemon thread. What it prints for ever in its loop is dropped,
	 * so the test's output stays small; an exception that ends main() is kept for {@link #await}.
	 */
	public void runMain(final Class<?> program) {
		PrintStream discard = new PrintStream(new OutputStream() {
			public void write(int b) {
			}

			public void write(byte[] b, int off, int len) {
			}
		});
		System.setOut(discard);
		System.setErr(discard);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					program.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
				} catch (InvocationTargetException e) {
					died = e.getCause();
				} catch (ReflectiveOperationException e) {
					died = e;
				}
			}
		}, program.getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	/** Waits up to seconds for the condition, failing with what when it never holds. */
	public void await(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (died != null) throw new AssertionError("main() ended with " + died, died);
			if (System.currentTimeMillis() > end) fail(what);
			Thread.sleep(5);
		}
	}

	/** The rotation of a sequence of turns about the view's axes, e.g. ('X', a, 'Z', b) turns by a then b. */
	public static Matrix3d turns(Object... axisAngles) {
		Matrix3d m = new Matrix3d();
		m.setIdentity();
		for (int i = 0; i < axisAngles.length; i += 2) {
			Matrix3d r = new Matrix3d();
			double a = ((Number) axisAngles[i + 1]).doubleValue();
			switch ((Character) axisAngles[i]) {
			case 'X': r.rotX(a); break;
			case 'Y': r.rotY(a); break;
			default: r.rotZ(a);
			}
			m.mul(r, m);
		}
		return m;
	}

	public static boolean near(Matrix3d a, Matrix3d b, double tolerance) {
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				if (Math.abs(a.getElement(r, c) - b.getElement(r, c)) > tolerance) return false;
		return true;
	}

	/**
	 * The view rotation of the shown 3-D universe (identity while none is shown). The 3D Viewer
	 * stand-in keeps it private, so it is read from the universe of the window's canvas.
	 */
	public static Matrix3d view() {
		Matrix3d m = new Matrix3d();
		m.setIdentity();
		for (Frame frame : Frame.getFrames()) {
			if (!(frame instanceof ImageWindow3D) || frame.getComponentCount() == 0) continue;
			try {
				Object univ = Viewer3D.universeOf(frame.getComponent(0));
				Field rotation = Image3DUniverse.class.getDeclaredField("viewRotation");
				rotation.setAccessible(true);
				Transform3D t = (Transform3D) rotation.get(univ);
				synchronized (t) {
					t.getRotationScale(m);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return m;
	}
}
