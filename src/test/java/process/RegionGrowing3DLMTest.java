package process;

import static org.junit.Assert.assertEquals;
import static process.PluginRuns.active;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.PointRoi;

import org.junit.Test;

import testutil.ImageJTest;

/** The nine 3-D region growers, seeded by a point clicked on a slice (Seed_Z is the slice number). */
public class RegionGrowing3DLMTest extends ImageJTest {

	/** An 8x6x4 stack with a 4x4x4 block of 100 (x, y 1..4, all slices) and a lone 100 voxel apart. */
	private static ImagePlus block() {
		ImagePlus imp = active(show8bit("ct", 8, 6, 4));
		for (int z = 0; z < 4; z++)
			for (int y = 1; y < 5; y++)
				for (int x = 1; x < 5; x++)
					imp.getStack().setVoxel(x, y, z, 100);
		imp.getStack().setVoxel(7, 5, 0, 100);
		return imp;
	}

	/** Runs a grower from (2,2) on the given slice, with the seed taken from the click, and returns its result. */
	private static ImageStack grow(ImagePlus imp, String command, int slice) {
		imp.setSlice(slice);
		imp.setRoi(new PointRoi(2, 2));
		IJ.run(imp, command, "lower_threshold=90 upper_threshold=110");
		ImagePlus result = IJ.getImage();
		ImageStack stack = result.getStack().duplicate();
		result.changes = false;
		result.close();
		return stack;
	}

	@Test
	public void growsFromTheClickedSliceInEachDirection() {
		ImagePlus imp = block();
		// command, voxels grown from (2,2) on slice 2 (z = 1): the one-way variants keep x, y or z on one side of the seed
		Object[][] cases = {
			{"RegionGrowing_3D_LM", 64}, {"RegionGrowing_3D", 64}, {"RegionGrowing_3D_LM2", 64},
			{"RegionGrowing_3D_X_Plus", 48}, {"RegionGrowing_3D_X_Minus", 32},
			{"RegionGrowing_3D_Y_Plus", 48}, {"RegionGrowing_3D_Y_Minus", 32},
			{"RegionGrowing_3D_Z_Plus", 48}, {"RegionGrowing_3D_Z_Minus", 32},
		};
		for (Object[] c : cases) {
			ImageStack result = grow(imp, (String) c[0], 2);
			assertEquals((String) c[0], c[1], count(result, 255));
			assertEquals((String) c[0], 255, (int) result.getVoxel(2, 2, 1));
			assertEquals((String) c[0], 0, (int) result.getVoxel(7, 5, 0));
		}
		assertEquals(0, (int) grow(imp, "RegionGrowing_3D_Z_Plus", 2).getVoxel(2, 2, 0));
		assertEquals(0, (int) grow(imp, "RegionGrowing_3D_Z_Minus", 2).getVoxel(2, 2, 2));
		// a seed on the last slice is inside the stack
		assertEquals(64, count(grow(imp, "RegionGrowing_3D_Z_Minus", 4), 255));
		assertEquals(16, count(grow(imp, "RegionGrowing_3D_Z_Plus", 4), 255));
	}

	@Test
	public void seedFromTheDialogAndDefaultLabelAfterLabeling() {
		ImagePlus imp = block();
		// Labeling3D leaves the shared label at 0 after a MAX run; the grower still paints 255
		ImagePlus mask = active(show8bit("mask", 4, 4, 2));
		mask.getStack().setVoxel(1, 1, 1, 255);
		IJ.run(mask, "Labeling3D", "from=0 upto=infinity output_objects=MAX output=[Binary Image]");
		IJ.run(imp, "RegionGrowing_3D_LM", "seed_x=3 seed_y=3 seed_z=4 lower_threshold=90 upper_threshold=110");
		ImagePlus result = IJ.getImage();
		assertEquals("RegionGrawing3D_LM", result.getTitle());
		assertEquals(64, count(result.getStack(), 255));
		assertEquals(0, (int) result.getStack().getVoxel(7, 5, 0));
	}

	@Test
	public void noImageIsLeftToImageJ() {
		runToError("RegionGrowing_3D_Z_Minus", "lower_threshold=90 upper_threshold=110");
		assertEquals("[No Image: There are no images open\n]", messages().toString());
	}
}
