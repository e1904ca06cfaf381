/*
 * Checks floatThresholding and TranslateBit_ on small stacks. floatThresholding builds a new mask
 * of the voxels in a 32-bit range and refuses an 8-bit stack. TranslateBit_ rewrites a 16-bit
 * stack in place.
 */
package process;

import static org.junit.Assert.assertEquals;
import static process.PluginRuns.active;
import static process.PluginRuns.canceled;

import ij.IJ;
import ij.ImagePlus;

import org.junit.Test;

import testutil.ImageJTest;

/** floatThresholding and TranslateBit_. */
public class ThresholdingTest extends ImageJTest {

	@Test
	public void floatThresholdingMasksTheRangeOfA32BitStack() {
		ImagePlus imp = IJ.createImage("thick", "32-bit black", 3, 2, 2);
		// The voxels sit at the lower bound, at the upper bound and just above it; every other
		// voxel is 0, below the range.
		imp.getStack().setVoxel(0, 0, 0, 1.5);
		imp.getStack().setVoxel(1, 0, 1, 2.5);
		imp.getStack().setVoxel(2, 1, 1, 2.6);
		imp.show();
		active(imp);
		IJ.run(imp, "floatThresholding", "lower=1.5 upper=2.5");
		ImagePlus mask = IJ.getImage();
		assertEquals("Output Stack", mask.getTitle());
		// Both bounds are inclusive, so 1.5 and 2.5 are kept and 2.6 is not.
		assertEquals(2, count(mask.getStack(), 255));
		assertEquals(255, (int) mask.getStack().getVoxel(1, 0, 1));
		canceled(active(show8bit("bytes", 3, 2, 2)), "floatThresholding", "lower=1 upper=2");
		assertEquals("[ImageJ: This plugin requires float(32-bit) Stack\n]", messages().toString());
	}

	@Test
	public void translateBitShiftsEvery16BitVoxel() {
		ImagePlus imp = IJ.createImage("raw", "16-bit black", 2, 2, 3);
		// 33768 at (1,1) on every slice.
		for (int z = 0; z < 3; z++) imp.getStack().setVoxel(1, 1, z, 33768);
		imp.getStack().setVoxel(0, 0, 2, 32768);
		imp.show();
		active(imp);
		IJ.run(imp, "TranslateBit_", "");
		// Both set values come out 31744 lower: 33768 gives 2024 and 32768 gives 1024, on the
		// first and last slices alike.
		assertEquals(2024, (int) imp.getStack().getVoxel(1, 1, 0));
		assertEquals(2024, (int) imp.getStack().getVoxel(1, 1, 2));
		assertEquals(1024, (int) imp.getStack().getVoxel(0, 0, 2));
		assertEquals(1259, imp.getProcessor().getMax(), 0);
	}
}
