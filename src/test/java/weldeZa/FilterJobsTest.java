package weldeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import org.junit.Test;

import testutil.ImageJTest;

/** Shift, wavelet denoising and distance transform jobs. */
public class FilterJobsTest extends ImageJTest {

	@Test
	public void parallelShiftMovesEveryPixelAndDropsWhatLeaves() {
		ImagePlus imp = show16bit("ct", 10, 8, 2);
		imp.getStack().setVoxel(2, 3, 1, 7);
		imp.getStack().setVoxel(8, 5, 0, 9); // shifted past the right edge
		IJ.run(imp, "Parallel_shift", "x=3 y=-1");
		ImageStack shifted = WindowManager.getImage("Shifted Image").getStack();
		assertEquals(7, (int) shifted.getVoxel(5, 2, 1));
		assertEquals(1, count(shifted, 7));
		assertEquals(0, count(shifted, 9));
	}

	@Test
	public void dwtHalvesSmallDetailCoefficients() {
		// Columns alternate 100 and 104: the Haar detail (104-100)/2 = 2 is within 30 of zero, so
		// it is halved to 1 and the pair comes back as 101, 103.
		ImagePlus imp = show16bit("ct", 8, 8, 2);
		for (int z = 0; z < 2; z++)
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 8; x++) imp.getStack().setVoxel(x, y, z, x % 2 == 0 ? 100 : 104);
		IJ.run(imp, "DWT_", "loop=1");
		ImageStack out = WindowManager.getImage("Output Image").getStack();
		assertEquals(64, count(out, 101));
		assertEquals(64, count(out, 103));
		assertEquals(101, (int) out.getVoxel(4, 7, 1));
		assertEquals(100, (int) imp.getStack().getVoxel(4, 7, 1));
	}

	@Test
	public void distanceTransformsCountLayersToTheBackground() {
		for (String job : new String[] { "DistTransformTest_", "DistTransformTest_16" }) {
			// a slab x = 2..6 through the whole volume: 1 2 3 2 1 across it
			ImagePlus imp = job.endsWith("16") ? show16bit("slab", 10, 6, 3) : show8bit("slab", 10, 6, 3);
			for (int z = 0; z < 3; z++)
				for (int y = 0; y < 6; y++)
					for (int x = 2; x <= 6; x++) imp.getStack().setVoxel(x, y, z, 200);
			IJ.run(imp, job, "");
			ImageStack dist = WindowManager.getImage("DistTransform").getStack();
			int[] expected = { 0, 0, 1, 2, 3, 2, 1, 0, 0, 0 };
			for (int x = 0; x < 10; x++)
				assertEquals(job + " x=" + x, expected[x], (int) dist.getVoxel(x, 5, 0));
			assertEquals(job, 2 * 6 * 3, count(dist, 2));
			closeImagesAndCheck();
		}
	}

	@Test
	public void distanceTransform16CountsPast127() {
		// a line of 299 foreground voxels after one background voxel at x = 0
		ImagePlus imp = show16bit("line", 300, 1, 1);
		for (int x = 1; x < 300; x++) imp.getStack().setVoxel(x, 0, 0, 200);
		IJ.run(imp, "DistTransformTest_16", "");
		ImageStack dist = WindowManager.getImage("DistTransform").getStack();
		assertEquals(128, (int) dist.getVoxel(128, 0, 0));
		assertEquals(299, (int) dist.getVoxel(299, 0, 0));
	}

	@Test
	public void distanceTransformRefusesOtherDepths() {
		show16bit("slab", 4, 4, 2);
		try {
			IJ.run("DistTransformTest_");
		} catch (RuntimeException e) {
			// ImageJ ends the macro when a filter refuses the image type
		}
		assertTrue(messages().toString(), messages().toString().contains("required 8bit image"));
		assertEquals(null, WindowManager.getImage("DistTransform"));
	}
}
