/*
 * Checks how the Custom_Behavior command handles a Ctrl+press in the 3D Viewer. The test maps
 * scene points to canvas pixels, presses there on the event thread and reads the ImageJ log.
 * Presses on the quad alone, on both meshes and on the triangle alone must name the front content
 * and log a picked point for each mesh hit. A press on empty canvas reports no content, and a
 * press without Ctrl logs nothing. The log is cleared between presses so each check sees the
 * output of one press only.
 */
package dorroTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij3d.ImageCanvas3D;
import ij3d.ImageWindow3D;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import testutil.ImageJTest;
import testutil.Viewer3D;

public class CustomBehaviorTest extends ImageJTest {
	private ImageWindow3D window;

	@After
	public void closeViewer() {
		if (window != null) window.dispose();
	}

	@Test
	public void ctrlPressReportsThePickedContentAndPoints() throws Exception {
		IJ.run("Custom_Behavior");
		window = Viewer3D.window();
		ImageCanvas3D canvas = Viewer3D.canvas(window);
		// The canvas shows the box of both meshes, x and y 0..10, straight along z (x right,
		// y down); the quad (z = 0) lies in front of the triangle (z = 3).
		double scale = Math.min(canvas.getWidth(), canvas.getHeight()) / 10.0;
		// The points are chosen so that onQuad's ray meets only the quad, onBoth's meets both
		// meshes, and onTriangle's meets only the triangle.
		int[] onQuad = at(canvas, scale, 1, 4), onBoth = at(canvas, scale, 4, 2), onTriangle = at(canvas, scale, 8, 2);
		int[] onNothing = at(canvas, scale, 2, 8);

		press(canvas, onQuad, InputEvent.CTRL_DOWN_MASK);
		String log = log();
		assertTrue(log, log.startsWith("quad is picked\n"));
		assertPicked(log, 1, 4, 0);
		// The miss message carries the canvas pixel, so the expected text is built from onQuad's
		// coordinates.
		assertTrue(log, log.contains("traiangle: No point exits at (" + onQuad[0] + "," + onQuad[1] + ")"));

		IJ.log("\\Clear");
		press(canvas, onBoth, InputEvent.CTRL_DOWN_MASK);
		log = log();
		assertTrue(log, log.startsWith("quad is picked\n"));
		assertPicked(log, 4, 2, 0);
		// Both meshes are hit, the quad at z = 0 and the triangle behind it at z = 3, and the quad
		// in front is the one reported as picked.
		assertPicked(log, 4, 2, 3);

		IJ.log("\\Clear");
		press(canvas, onTriangle, InputEvent.CTRL_DOWN_MASK);
		log = log();
		assertTrue(log, log.startsWith("traiangle is picked\n"));
		assertTrue(log, log.contains("quad: No point exits"));
		assertPicked(log, 8, 2, 3);

		IJ.log("\\Clear");
		press(canvas, onNothing, InputEvent.CTRL_DOWN_MASK);
		assertTrue(log(), log().startsWith("No content exist\n"));

		// without Ctrl the press goes to the default handling and nothing is reported
		IJ.log("\\Clear");
		press(canvas, onQuad, 0);
		// trim drops a trailing newline, so a log left empty by the press passes.
		assertEquals("", log().trim());
	}

	/**
	 * Maps scene (x, y) to a pixel with scene 5 at the canvas centre. For example, on a 400x300
	 * canvas the scale is 30, so (1, 4) becomes (200 - 120, 150 - 30) = (80, 120).
	 */
	private static int[] at(ImageCanvas3D canvas, double scale, double x, double y) {
		return new int[] {(int) Math.round(canvas.getWidth() / 2.0 + (x - 5) * scale),
				(int) Math.round(canvas.getHeight() / 2.0 + (y - 5) * scale)};
	}

	private static void press(final ImageCanvas3D canvas, final int[] p, final int modifiers) throws Exception {
		// invokeAndWait runs the press on the AWT event thread and returns once it has been
		// dispatched, so the log can be read right after.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				Viewer3D.press(canvas, p[0], p[1], modifiers);
			}
		});
	}

	/** The log reports a picked point within a pixel of (x, y, z). */
	private static void assertPicked(String log, double x, double y, double z) {
		// Captures the three coordinates of each "Picked (x, y, z)at" entry, which may be negative
		// or in E notation.
		Matcher m = Pattern.compile("Picked \\(([-0-9.E]+), ([-0-9.E]+), ([-0-9.E]+)\\)at").matcher(log);
		while (m.find())
			if (Math.abs(Double.parseDouble(m.group(1)) - x) < 0.1 && Math.abs(Double.parseDouble(m.group(2)) - y) < 0.1
					&& Math.abs(Double.parseDouble(m.group(3)) - z) < 1e-3) return;
		throw new AssertionError("no point near (" + x + ", " + y + ", " + z + ") in:\n" + log);
	}
}
