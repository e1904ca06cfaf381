package evteRa;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

import ij3d.Content;
import ij3d.Image3DUniverse;
import WelnoLia.Scene;
import testutil.ImageJTest;

/**
 * Runs HSS_15expsWithParabola on case 0004: the parabola must sit at (98, 148, 204), turned by -5,
 * -10 and 15 degrees, and a ctrl-click inside the liver must cut the whole single-box liver into
 * CutSec with value 255 and put the green marker on the seed's slice.
 */
public class HSS_15expsWithParabolaTest extends ImageJTest {

	@After
	public void removeInput() throws Exception {
		Scene.closeWindows();
		Scene.cleanUp();
	}

	@Test
	public void case0004GetsItsParabolaAndCtrlClickCutsTheLiver() throws Exception {
		final ImageStack liver = Scene.volume("liver", 30, 20, 8, new int[] {3, 26, 3, 16, 1, 6}).getStack();
		Scene.hssCase("0004", new ImagePlus("liver", liver));
		IJ.run("HSS_15expsWithParabola", "output_objects=0004");
		Image3DUniverse univ = Scene.universe();
		Content parabola = univ.getContent("Parabola");
		double deg = Math.PI / 180;
		Scene.assertPose(parabola, new Vector3d(98, 148, 204), Scene.poseRotation(-5 * deg, -10 * deg, 15 * deg));

		Point3d seed = Scene.clickLiver(univ, new Scene.Pick() {
			public boolean ok(Point3d p) {
				return Scene.inLiver(liver, p);
			}
		});
		Scene.assertCut(WindowManager.getImage("CutSec"), liver, seed, new Scene.Voxels() {
			public boolean at(int x, int y, int z) {
				return true;
			}
		}, 255);
		// the green marker is on the seed's slice
		assertEquals(Scene.sliceIndex(seed, 8) + 1, Scene.universe().getContent("Liver").getImage().getCurrentSlice());
	}
}
