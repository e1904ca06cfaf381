/*
 * Writes a three-slice 8-bit sequence holding a filled rectangle to the folder DisplaySurface
 * opens, then runs the command. It checks that the current image is an RGB copy of the stack. It
 * also checks that the viewer draws the content in cyan at 90 % brightness, by painting the canvas
 * into an image and scanning every pixel.
 */
package dorroTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij3d.ImageCanvas3D;
import ij3d.ImageWindow3D;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.After;
import org.junit.Test;

import testutil.ImageJTest;
import testutil.Viewer3D;

public class DisplaySurfaceTest extends ImageJTest {
	/** The folder DisplaySurface opens as an image sequence. */
	private static final File INPUT = new File("/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/PV");
	private ImageWindow3D window;

	@After
	public void closeViewer() {
		if (window != null) window.dispose();
	}

	@Test
	public void showsTheSequenceAsACyanSurfaceFadedBackIn() {
		ImagePlus input = IJ.createImage("s", "8-bit black", 16, 12, 3);
		for (int i = 1; i <= 3; i++) {
			input.getStack().getProcessor(i).setValue(200);
			// The same 6x4 rectangle at (4, 4) is filled with 200 on every slice, which gives a
			// block through the whole stack.
			input.getStack().getProcessor(i).fill(new ij.gui.Roi(4, 4, 6, 4));
		}
		// The folder must not exist yet, so the written slices cannot mix with files already
		// there.
		assertTrue(!INPUT.exists());
		saveSequence(input, INPUT.getPath());

		IJ.run("DisplaySurface");

		ImagePlus imp = IJ.getImage();
		assertEquals(3, imp.getStackSize());
		assertEquals(ImagePlus.COLOR_RGB, imp.getType());
		window = Viewer3D.window();
		ImageCanvas3D canvas = Viewer3D.canvas(window);
		// The canvas writes the content's name in its colour, cyan, over the black background;
		// the last transparency, 0.1, leaves it at 90 %.
		BufferedImage shot = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		canvas.paint(shot.getGraphics());
		int brightest = 0;
		for (int y = 0; y < shot.getHeight(); y++)
			for (int x = 0; x < shot.getWidth(); x++) {
				int rgb = shot.getRGB(x, y), r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				// Red must be zero and green must equal blue in every pixel, so only black and
				// shades of cyan may appear.
				assertEquals(0, r);
				assertEquals(g, b);
				brightest = Math.max(brightest, g);
			}
		// 0.9 × 255 = 229.5, and the 1.5 tolerance allows for rounding of the blended colour.
		assertEquals(0.9 * 255, brightest, 1.5);
	}
}
