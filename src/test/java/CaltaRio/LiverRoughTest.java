/*
 * Runs Liver_Rough on a small 8-bit stack that holds an organ, a small blob and a bright strip. It
 * then checks the grey-level class windows that the plugin leaves open and the labelled liver mask
 * that it leaves active.
 */
package CaltaRio;

import static org.junit.Assert.assertEquals;
import static process.PluginRuns.active;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import org.junit.Test;

import testutil.ImageJTest;

public class LiverRoughTest extends ImageJTest {

	@Test
	public void keepsTheLargestMiddleGreyObject() {
		// background 0, an organ of 120 (7x7x4), a small blob of 120 and a bright bone of 240
		ImagePlus imp = active(show8bit("ct", 14, 14, 4));
		ImageStack s = imp.getStack();
		for (int z = 0; z < 4; z++)
			for (int y = 2; y < 9; y++)
				for (int x = 2; x < 9; x++) s.setVoxel(x, y, z, 120);
		// The blob is 2x2x2 = 8 voxels of 121, so "Regin 1" holds the organ's 196 voxels plus
		// these 8.
		for (int z = 0; z < 2; z++)
			for (int y = 11; y < 13; y++)
				for (int x = 11; x < 13; x++) s.setVoxel(x, y, z, 121);
		// The strip is 4 rows by 4 slices = 16 voxels of 240, the count expected in "Regin 2".
		for (int z = 0; z < 4; z++)
			for (int y = 10; y < 14; y++) s.setVoxel(0, y, z, 240);
		IJ.run(imp, "Liver_Rough", "");
		// the middle class, made a mask in place
		assertEquals(7 * 7 * 4 + 8, count(WindowManager.getImage("Regin 1").getStack(), 255));
		assertEquals(16, count(WindowManager.getImage("Regin 2").getStack(), 240));
		ImagePlus liver = IJ.getImage();
		assertEquals("Label3D_Regin 1", liver.getTitle());
		// Only the organ's 196 voxels remain in the labelled mask, so the 8-voxel blob is gone.
		assertEquals(7 * 7 * 4, count(liver.getStack(), 255));
		assertEquals(255, (int) liver.getStack().getVoxel(2, 2, 3));
		assertEquals(0, (int) liver.getStack().getVoxel(11, 11, 0));
	}
}
