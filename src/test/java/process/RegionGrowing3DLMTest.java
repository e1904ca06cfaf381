package process;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.PointRoi;

import org.junit.Test;

import testutil.ImageJTest;

public class RegionGrowing3DLMTest extends ImageJTest {

	@Test
	public void growsTheThresholdedRegionFromTheSeed() {
		ImagePlus imp = show8bit("ct", 10, 10, 4);
		// a 3x3x2 block of 100 in the last two slices, and a lone 100 voxel apart from it
		for (int z = 2; z < 4; z++)
			for (int y = 2; y < 5; y++)
				for (int x = 2; x < 5; x++)
					imp.getStack().setVoxel(x, y, z, 100);
		imp.getStack().setVoxel(8, 8, 3, 100);
		imp.setRoi(new PointRoi(3, 3));
		IJ.run(imp, "RegionGrowing_3D_LM", "seed_x=3 seed_y=3 seed_z=2 lower_threshold=90 upper_threshold=110");
		ImagePlus result = WindowManager.getImage("RegionGrawing3D_LM");
		assertEquals(18, count(result.getStack(), 255));
		assertEquals(0, (int) result.getStack().getVoxel(8, 8, 3));
	}
}
