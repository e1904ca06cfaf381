package dorroTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij3d.ImageCanvas3D;
import ij3d.ImageWindow3D;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.After;
import org.junit.Test;

import testutil.ImageJTest;

public class DisplaySurfaceTest extends ImageJTest {
	/** The folder DisplaySurface opens as an image sequence. */
	private static final File INPUT = new File("/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/PV");
	private File created;
	private ImageWindow3D window;

	@After
	public void removeInputAndViewer() {
		if (window != null) window.dispose();
		if (created == null) return;
		File[] files = INPUT.listFiles();
		if (files != null) for (File f : files) f.delete();
		// only the folders this test made, and only when nothing else was put in them
		for (File f = INPUT; f != null && f.delete() && !f.equals(created); f = f.getParentFile()) {
		}
	}

	@Test
	public void showsTheSequenceAsACyanSurfaceFadedBackIn() {
		created = INPUT;
		while (!created.getParentFile().exists()) created = created.getParentFile();
		assertTrue(INPUT.mkdirs());
		for (int i = 1; i <= 3; i++) {
			ImagePlus slice = IJ.createImage("s", "8-bit black", 16, 12, 1);
			slice.getProcessor().setValue(200);
			slice.getProcessor().fill(new ij.gui.Roi(4, 4, 6, 4));
			IJ.saveAs(slice, "tiff", new File(INPUT, "slice000" + i + ".tif").getPath());
		}

		IJ.run("DisplaySurface");

		ImagePlus imp = IJ.getImage();
		assertEquals(3, imp.getStackSize());
		assertEquals(ImagePlus.COLOR_RGB, imp.getType());
		for (Window w : Window.getWindows())
			if (w instanceof ImageWindow3D && w.isShowing()) window = (ImageWindow3D) w;
		ImageCanvas3D canvas = null;
		for (Component c : window.getComponents())
			if (c instanceof ImageCanvas3D) canvas = (ImageCanvas3D) c;
		// The canvas writes the content's name in its colour, cyan, over the black background;
		// the last transparency, 0.1, leaves it at 90 %.
		BufferedImage shot = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		canvas.paint(shot.getGraphics());
		int brightest = 0;
		for (int y = 0; y < shot.getHeight(); y++)
			for (int x = 0; x < shot.getWidth(); x++) {
				int rgb = shot.getRGB(x, y), r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				assertEquals(0, r);
				assertEquals(g, b);
				brightest = Math.max(brightest, g);
			}
		assertEquals(0.9 * 255, brightest, 1.5);
	}
}
