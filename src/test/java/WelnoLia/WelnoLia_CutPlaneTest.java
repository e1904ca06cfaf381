/*
 * Drives the WelnoLia_CutPlane command end to end on a generated liver box. Each test writes the
 * volume as a TIFF at the path the command opens, then starts the command through the menu or
 * through main(). It then inspects the 3-D universe, the image windows and the captured messages.
 * The first test turns both cutting planes, Ctrl+clicks a liver point on the kept side of each,
 * and checks the "CutSec" result and the slice marker. The second feeds a 16-bit volume and
 * expects a refusal, and the third checks which contents main() adds.
 */
package WelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import ij3d.Content;
import ij3d.Image3DUniverse;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

import testutil.ImageJTest;

public class WelnoLia_CutPlaneTest extends ImageJTest {
	/**
	 * The command reads this location, so each test overwrites it with its own volume before
	 * starting the command.
	 */
	static final String LIVER = "/Users/user/Data/Medical/20130206_sample_0030/LiverVolume.tif";

	@After
	public void removeInput() throws Exception {
		Scene.closeWindows();
		Scene.cleanUp();
	}

	@Test
	public void ctrlClickCutsTheLiverOnTheSeedsSideOfBothPlanes() {
		// The stack is kept so that inLiver and assertCut below compare the seed and the cut
		// against the same voxels.
		final ImageStack liver = Scene.volume("liver", 40, 30, 12, new int[] {5, 34, 4, 25, 1, 10}).getStack();
		saveTiff(new ImagePlus("liver", liver), LIVER);
		IJ.run("WelnoLia_CutPlane");
		Image3DUniverse univ = Scene.universe();
		// the user turns Plane0 to face z at z = 5.5 and Plane1 to the diagonal x + y = 35.5
		Matrix3d faceZ = new Matrix3d();
		faceZ.rotY(Math.PI / 2);
		univ.getContent("Plane0").setTransform(new Transform3D(faceZ, new Vector3d(0, 0, 5.5), 1));
		Matrix3d diagonal = new Matrix3d();
		// rotZ by 45° turns Plane1 to the xy diagonal, and the translation lies on x + y = 35.5,
		// since 20.5 + 15 = 35.5.
		diagonal.rotZ(Math.PI / 4);
		univ.getContent("Plane1").setTransform(new Transform3D(diagonal, new Vector3d(20.5, 15, 0), 1));

		Point3d seed = Scene.clickLiver(univ, new Scene.Pick() {
			public boolean ok(Point3d p) {
				// The click must land inside the liver and on the kept side of both planes, so the
				// seed lies in the region the cut should keep.
				return Scene.inLiver(liver, p) && p.z > 5.5 && p.x + p.y > 35.5;
			}
		});
		Scene.assertCut(WindowManager.getImage("CutSec"), liver, seed, new Scene.Voxels() {
			public boolean at(int x, int y, int z) {
				// The expectation measures height as 11 - z over the 12 slices: z = 0 gives 11,
				// which passes 11 > 5.5, while z = 6 gives 5 and fails.
				return 11 - z > 5.5 && x + y > 35.5;
			}
		}, 127);
		// the green marker is on the seed's slice
		ImagePlus shown = WindowManager.getImage("LiverVolume");
		// The + 1 turns the index sliceIndex gives into ImageJ's 1-based slice number.
		assertEquals(Scene.sliceIndex(seed, 12) + 1, shown.getCurrentSlice());
		// The marker's bounds start one pixel left of the truncated seed x.
		assertEquals((int) seed.x - 1, shown.getOverlay().get(0).getBounds().x);
	}

	@Test
	public void aLiverThatIsNot8BitIsRefused() {
		ImagePlus liver = Scene.volume("liver", 20, 20, 6, new int[] {2, 17, 2, 17, 1, 4});
		// Converting the image to 16-bit makes the saved volume fail the 8-bit check that the
		// message reports.
		IJ.run(liver, "16-bit", "");
		saveTiff(liver, LIVER);
		IJ.run("WelnoLia_CutPlane");
		final ImageStack stack = liver.getStack();
		// Only a click inside the liver reaches the type check, and no CutSec window may follow
		// it.
		Scene.clickLiver(Scene.universe(), new Scene.Pick() {
			public boolean ok(Point3d p) {
				return Scene.inLiver(stack, p);
			}
		});
		assertTrue(messages().toString(), messages().toString().contains("8-bit Gray image required!!"));
		assertNull(WindowManager.getImage("CutSec"));
	}

	@Test
	public void mainStartsTheCutPlaneJob() throws Exception {
		keepCommandsForMain();
		saveTiff(Scene.volume("liver", 20, 20, 6, new int[] {2, 17, 2, 17, 1, 4}), LIVER);
		WelnoLia_CutPlane.main(new String[0]);
		Image3DUniverse univ = Scene.universe();
		// names() lists contents in getContents order, so main() must add the liver and both
		// planes, in this order and nothing else.
		assertEquals("[Liver, Plane0, Plane1]", names(univ));
		assertTrue(messages().isEmpty());
	}

	/**
	 * Joins content names in getContents order and formats them as a List's toString, for example
	 * "[Liver, Plane0, Plane1]".
	 */
	static String names(Image3DUniverse univ) {
		List<String> names = new ArrayList<String>();
		for (Content c : univ.getContents()) names.add(c.getName());
		return names.toString();
	}
}
