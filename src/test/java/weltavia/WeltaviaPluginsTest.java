/*
 * Runs weltavia plugins through IJ.run and checks what they produce. BlitterTest draws a circle,
 * the ImageStackTest commands copy or reverse a stack, the queue commands print in order, and
 * NonBlockingDialog shows a dialog that does not block. slices builds a small stack whose slices
 * all differ, so a copy and a reversed order can each be told apart. The dialog test runs the
 * command on its own thread, finds the dialog, reads its fields and cancels it as a click on the
 * event thread would.
 */
package weltavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static process.PluginRuns.active;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import testutil.ImageJTest;

/** The weltavia plugins started from their Plugins menu commands. */
public class WeltaviaPluginsTest extends ImageJTest {

	/** A 4x3x3 8-bit stack: slice k holds 10k at (k, 1) and k elsewhere. */
	private static ImagePlus slices() {
		ImagePlus imp = active(show8bit("stack", 4, 3, 3));
		for (int z = 0; z < 3; z++) {
			// Slice numbers start at 1 while setVoxel takes a zero-based z, hence z + 1 here and z
			// below.
			imp.getStack().getProcessor(z + 1).set(z + 1);
			imp.getStack().setVoxel(z + 1, 1, z, 10 * (z + 1));
		}
		return imp;
	}

	@Test
	public void blitterTestDrawsACircleOutline() {
		IJ.run(slices(), "BlitterTest", "");
		ImagePlus out = IJ.getImage();
		assertEquals("Output", out.getTitle());
		assertEquals(50, out.getWidth());
		int n = 0;
		for (int y = 0; y < 50; y++)
			for (int x = 0; x < 50; x++)
				if (out.getProcessor().get(x, y) == 255) {
					// Every white pixel must lie within 0.75 of radius 20 around (25, 25).
					assertEquals(x + "," + y, 20, Math.hypot(x - 25, y - 25), 0.75);
					n++;
				}
		// The circumference is about 2π·20 ≈ 126 pixels, so more than 100 white pixels means the
		// outline is nearly complete.
		assertTrue("" + n, n > 100);
		assertEquals(255, out.getProcessor().get(25, 5));
		assertEquals(255, out.getProcessor().get(45, 25));
		// The command prints how long it took to run.
		assertTrue(out(), out().contains("実行にかかった時間は "));
	}

	@Test
	public void imageStackTestsCopyAndReverseTheSlices() {
		ImagePlus imp = slices();
		IJ.run(imp, "ImageStackTest", "");
		ImageStack copy = IJ.getImage().getStack();
		IJ.run(imp, "ImageStackTest2", "");
		ImagePlus copy2 = IJ.getImage();
		assertEquals("Output Stack", copy2.getTitle());
		for (int z = 1; z <= 3; z++) {
			assertArrayEquals((byte[]) imp.getStack().getPixels(z), (byte[]) copy.getPixels(z));
			// Equal content in a different array shows that ImageStackTest copied the pixels and
			// does not share them.
			assertNotSame(imp.getStack().getPixels(z), copy.getPixels(z));
			assertArrayEquals((byte[]) imp.getStack().getPixels(z), (byte[]) copy2.getStack().getPixels(z));
		}
		// the reversed stack shares the input's slices, so the edges found afterwards show in both
		byte[] before = ((byte[]) imp.getStack().getPixels(3)).clone();
		IJ.run(imp, "ImageStackTest3_Reverse", "");
		ImageStack reversed = IJ.getImage().getStack();
		// Reversed slice z is the input's slice 4 - z as the same array, so 1 pairs with 3 and 2
		// with itself.
		for (int z = 1; z <= 3; z++) assertSame(imp.getStack().getPixels(4 - z), reversed.getPixels(z));
		// Reversed slice 1 is input slice 3's array, so differing from its earlier clone means
		// that array was changed in place.
		assertFalse(java.util.Arrays.equals(before, (byte[]) reversed.getPixels(1)));
		// the template filter runs on any image and changes nothing
		byte[] first = ((byte[]) imp.getStack().getPixels(1)).clone();
		IJ.run(imp, "Plugin_Filter_Template", "");
		assertArrayEquals(first, (byte[]) imp.getStack().getPixels(1));
	}

	@Test
	public void queuesPrintInFirstInFirstOutOrder() {
		IJ.run("Queue_test", "");
		IJ.run("Queue_test_point3Di", "");
		// Carriage returns are dropped so the check works on either kind of line end.
		assertEquals("1\n2\n3\n4\n5\n(1, 11, 111)\n(2, 22, 222)\n(3, 33, 333)\n", out().replace("\r", ""));
	}

	@Test
	public void nonBlockingDialogStaysOpenBesideTheCaller() throws Exception {
		// IJ.run is called on another thread so this one can find and cancel the dialog; the
		// thread is a daemon so a hung command cannot keep the JVM alive.
		Thread job = new Thread(new Runnable() {
			public void run() {
				try {
					IJ.run("NonBlockingDialog");
				} catch (RuntimeException canceled) {
					// IJ.error cancels the command
				}
			}
		});
		job.setDaemon(true);
		job.start();
		GenericDialog gd = null;
		// Polls up to 200 times, 50 ms apart, for about 10 seconds in all.
		for (int i = 0; i < 200 && gd == null; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof GenericDialog && w.isShowing()) gd = (GenericDialog) w;
			Thread.sleep(50);
		}
		assertNotNull("dialog not shown", gd);
		assertFalse(gd.isModal());
		List<String> values = new ArrayList<String>();
		// The fields are read in component order and should hold the four values the dialog starts
		// with.
		for (TextField tf : fields(gd, new ArrayList<TextField>())) values.add(tf.getText());
		assertEquals("[10, 20, 30, 40]", values.toString());
		for (final Button b : gd.getButtons())
			if (b != null && "Cancel".equals(b.getLabel())) {
				final GenericDialog dialog = gd;
				// Cancel is sent on the event dispatch thread, as a real button press would be.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						dialog.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "Cancel"));
					}
				});
			}
		// Waits up to 10 seconds for the command to end after the cancel.
		job.join(10000);
		assertFalse(job.isAlive());
		assertEquals("[ImageJ: PlugIn canceled!\n]", messages().toString());
	}

	private static List<TextField> fields(Container c, List<TextField> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof TextField) found.add((TextField) child);
			// Recurses into nested containers and adds to the same list, which it returns for
			// chaining.
			if (child instanceof Container) fields((Container) child, found);
		}
		return found;
	}
}
