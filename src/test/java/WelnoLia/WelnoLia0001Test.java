/*
 * Writes a liver box as a sequence and runs WelnoLia0001, then moves Plane1 to x 20.5 and
 * Ctrl+clicks the liver beyond it. The resulting CutSec must hold 255 at the seed and 127 on every
 * liver voxel with x above 20, and LiverVolume must show the seed's slice.
 */
package WelnoLia;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

import ij3d.Image3DUniverse;
import testutil.ImageJTest;

public class WelnoLia0001Test extends ImageJTest {
	static final String DIR = "/Users/someuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_Example\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/LiverVolume";

	@After
	public void removeInput() throws Exception {
		Scene.closeWindows();
		Scene.cleanUp();
	}

	@Test
	public void ctrlClickCutsTheLiverBeyondTheMovedPlane() {
		final ImageStack liver = Scene.volume("liver", 40, 20, 10, new int[] {4, 35, 3, 16, 1, 8}).getStack();
		saveSequence(new ImagePlus("liver", liver), DIR);
		IJ.run("WelnoLia0001");
		Image3DUniverse univ = Scene.universe();
		// the user drags Plane1 from x = 0 to x = 20.5
		Transform3D moved = new Transform3D();
		// The transform set on Plane1 holds only this translation along x.
		moved.setTranslation(new Vector3d(20.5, 0, 0));
		univ.getContent("Plane1").setTransform(moved);
		Point3d seed = Scene.clickLiver(univ, new Scene.Pick() {
			public boolean ok(Point3d p) {
				// x above 20.5 keeps the seed on the kept side of the moved plane.
				return Scene.inLiver(liver, p) && p.x > 20.5;
			}
		});
		Scene.assertCut(WindowManager.getImage("CutSec"), liver, seed, new Scene.Voxels() {
			public boolean at(int x, int y, int z) {
				// The integers past 20.5 start at 21.
				return x > 20;
			}
		}, 127);
		// Adding 1 turns the 0-based slice index into ImageJ's 1-based current slice.
		assertEquals(Scene.sliceIndex(seed, 10) + 1, WindowManager.getImage("LiverVolume").getCurrentSlice());
	}
}
