/*
 * Checks that both 2-D region-growing commands grow from a seed on the current slice of a stack
 * and produce the same result window. RegionGrowing_2D takes its seed from a point selection, and
 * RegionGrowing_2D_LM takes it from the dialog.
 */
import static org.junit.Assert.assertEquals;
import static process.PluginRuns.active;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.PointRoi;

import org.junit.Test;

import testutil.ImageJTest;

public class RegionGrowing2DTest extends ImageJTest {

	/** Slice 2 of a 6x6 stack holds a diagonal of 100 from (0,0) to (3,3) and a lone 100 at (5,0). */
	private static ImagePlus diagonal() {
		ImagePlus imp = active(show8bit("ct", 6, 6, 2));
		for (int i = 0; i < 4; i++) imp.getStack().setVoxel(i, i, 1, 100);
		imp.getStack().setVoxel(5, 0, 1, 100);
		// Slice 2 holds the pattern, so it must be the current slice for the growth to find it.
		imp.setSlice(2);
		return imp;
	}

	private static void assertDiagonalGrown() {
		ImagePlus result = IJ.getImage();
		assertEquals("RegionGrowing2D", result.getTitle());
		// 8-connected: the whole diagonal; its 15 other neighbours are tested and rejected (128)
		assertEquals(4, count(result.getStack(), 255));
		assertEquals(255, result.getProcessor().get(3, 3));
		assertEquals(15, count(result.getStack(), 128));
		// (5,0) lies within the thresholds but touches no diagonal pixel, so it is never reached.
		assertEquals(0, result.getProcessor().get(5, 0));
	}

	@Test
	public void growsFromTheClickedPointOnTheCurrentSlice() {
		ImagePlus imp = diagonal();
		// (1,1) lies on the diagonal, inside the 90 to 110 band.
		imp.setRoi(new PointRoi(1, 1));
		IJ.run(imp, "RegionGrowing_2D", "lower_threshold=90 upper_threshold=110");
		assertDiagonalGrown();
	}

	@Test
	public void linkedListVersionGrowsFromTheDialogSeed() {
		// Seed (2,2) also lies on the diagonal.
		IJ.run(diagonal(), "RegionGrowing_2D_LM", "seed_x=2 seed_y=2 lower_threshold=90 upper_threshold=110");
		assertDiagonalGrown();
	}
}
