/*
 * writeCase saves a liver box and one small block for each other structure as TIFFs in the folder
 * WelnoLia0002 reads. A Ctrl+click on the liver between the planes at x 20 and x 100 must give a
 * CutSec with 255 on the liver voxels from x 20 to 99. It must also move the liver image to the
 * seed's slice.
 */
package WelnoLia;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import javax.vecmath.Point3d;

import org.junit.After;
import org.junit.Test;

import testutil.ImageJTest;

public class WelnoLia0002Test extends ImageJTest {
	static final String DIR = "/Users/user/Dropbox/LAB/Project/Data/20140908_DICOM3_15exps_case/0003D/work_mod/";

	@After
	public void removeInput() throws Exception {
		Scene.closeWindows();
		Scene.cleanUp();
	}

	/** Writes the job's input files in DIR and returns the liver. */
	private static ImageStack writeCase() {
		// The width of 120 lets the liver, at x 5..114, reach past both planes.
		ImageStack liver = Scene.volume("liver", 120, 16, 10, new int[] {5, 114, 3, 12, 1, 8}).getStack();
		// One 3x3x3 block at x 50..52, y 6..8, z 3..5 lies inside the liver and serves every
		// structure.
		int[] block = {50, 52, 6, 8, 3, 5};
		for (String name : new String[] {"pv_Modified", "hv", "tumor", "Cut_Volume", "cut_sv"})
			saveTiff(Scene.volume(name, 120, 16, 10, block), DIR + name + ".tif");
		saveTiff(new ImagePlus("liver", liver), DIR + "liver.tif");
		return liver;
	}

	@Test
	public void ctrlClickCutsTheLiverBetweenThePlanesAtX20AndX100() {
		final ImageStack liver = writeCase();
		IJ.run("WelnoLia0002");
		Point3d seed = Scene.clickLiver(Scene.universe(), new Scene.Pick() {
			public boolean ok(Point3d p) {
				// The seed must lie strictly between the two planes.
				return Scene.inLiver(liver, p) && p.x > 20 && p.x < 100;
			}
		});
		Scene.assertCut(WindowManager.getImage("CutSec"), liver, seed, new Scene.Voxels() {
			public boolean at(int x, int y, int z) {
				// The kept voxels run from x 20 up to 99.
				return x >= 20 && x < 100;
			}
		}, 255);
		// the green marker is on the seed's slice
		assertEquals(Scene.sliceIndex(seed, 10) + 1, Scene.universe().getContent("Liver").getImage().getCurrentSlice());
	}
}
