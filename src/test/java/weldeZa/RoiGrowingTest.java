package weldeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.PointRoi;

import org.junit.Test;

import testutil.ImageJTest;

/** ROI based region growing along a line-filtered vessel. */
public class RoiGrowingTest extends ImageJTest {

	/**
	 * A 40x40x30 line-filter image: a vessel of radius 2 along z at (20,20), touched at z = 15 by
	 * a crossing vessel of radius 1.5 running along (2,1,0) through (20,23,15); and an empty
	 * tumour image.
	 */
	private static ImagePlus showVessels() {
		ImagePlus lf = IJ.createImage("Line Filter", "16-bit black", 40, 40, 30);
		double dx = 2 / Math.sqrt(5), dy = 1 / Math.sqrt(5);
		for (int z = 0; z < 30; z++)
			for (int y = 0; y < 40; y++)
				for (int x = 0; x < 40; x++) {
					double px = x - 20, py = y - 23, pz = z - 15, t = px * dx + py * dy;
					double cross = (px - t * dx) * (px - t * dx) + (py - t * dy) * (py - t * dy) + pz * pz;
					if ((x - 20) * (x - 20) + (y - 20) * (y - 20) <= 4 || cross <= 2.25) lf.getStack().setVoxel(x, y, z, 100);
				}
		lf.show();
		IJ.createImage("Tumor", "16-bit black", 40, 40, 30).show();
		WindowManager.setCurrentWindow(lf.getWindow());
		return lf;
	}

	@Test
	public void growsAlongTheVesselAndStopsAtACrossingOne() {
		ImagePlus lf = showVessels();
		// the seed on the second last slice: its parent cross-section is the last one
		lf.setSlice(29);
		lf.setRoi(new PointRoi(20, 20));
		IJ.run("ROI_Based_RegionGrowing", "linefilterimg=[Line Filter] tumorimg=Tumor");
		assertTrue(log(), log().contains("root coordinate(20,20,28)"));
		ImageStack pv = WindowManager.getImage("PV").getStack();
		for (int z = 0; z < 30; z++)
			for (int y = 18; y <= 22; y++)
				for (int x = 18; x <= 22; x++)
					if ((x - 20) * (x - 20) + (y - 20) * (y - 20) <= 4) assertEquals(255, (int) pv.getVoxel(x, y, z));
		// the two cross-sections of the crossing vessel lie on one straight line through grown
		// voxels: a structure error, so the crossing vessel is not followed to its ends
		assertTrue(log(), log().contains("Found Structure Error"));
		assertTrue(count(WindowManager.getImage("CrossSection").getStack(), 255) > 0);
		assertEquals(0, (int) pv.getVoxel(38, 33, 15));
		assertEquals(0, (int) pv.getVoxel(2, 14, 15));
		assertTrue(count(WindowManager.getImage("ROI").getStack(), 255) > 0);
	}

	@Test
	public void reportsMissingOrMismatchedInput() {
		IJ.createImage("Line Filter", "16-bit black", 10, 10, 3).show();
		runToError("ROI_Based_RegionGrowing", "");
		assertTrue(messages().toString(), messages().toString().contains("You need at least two images."));
		IJ.createImage("Tumor", "16-bit black", 10, 10, 4).show();
		runToError("ROI_Based_RegionGrowing", "linefilterimg=[Line Filter] tumorimg=Tumor");
		assertTrue(messages().toString(), messages().toString().contains("The sizes of two Images are different."));
		WindowManager.getImage("Tumor").close();
		IJ.createImage("Tumor", "16-bit black", 10, 10, 3).show();
		runToError("ROI_Based_RegionGrowing", "linefilterimg=[Line Filter] tumorimg=Tumor");
		assertTrue(messages().toString(), messages().toString().contains("Select ROI"));
		assertEquals(null, WindowManager.getImage("PV"));
	}

	@Test
	public void refusesASeedOnTheLastSlice() {
		// the parent cross-section would lie on the slice after the seed's
		ImagePlus lf = showVessels();
		lf.setSlice(30);
		lf.setRoi(new PointRoi(20, 20));
		runToError("ROI_Based_RegionGrowing", "linefilterimg=[Line Filter] tumorimg=Tumor");
		assertTrue(messages().toString(), messages().toString().contains("Select a slice that has another slice after it."));
		assertEquals(null, WindowManager.getImage("PV"));
	}
}
