/*
 * Runs CutWithParabola_0004D in two ways and checks the scene it builds. main, given liver, cut,
 * sv and tumor volumes saved under DIR, must show a hull whose image is the CUT box dilated and
 * left untranslated, and must place the parabola's points at a fixed pose. The menu command, given
 * only the cut volume, leaves the points at the origin. removeInput closes the windows and clears
 * the input after each test.
 */
package evteRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

import ij3d.Content;
import ij3d.Image3DUniverse;
import WelnoLia.Scene;
import testutil.ImageJTest;

public class CutWithParabola_0004DTest extends ImageJTest {
	static final String DIR = "/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20140908_DICOM3_15exps_sample/0004D/work_mod/";
	// the cut volume, a box the same from either end of the stack (the code reverses it)
	static final int[] CUT = {4, 11, 3, 9, 1, 4};

	@After
	public void removeInput() throws Exception {
		Scene.closeWindows();
		Scene.cleanUp();
	}

	@Test
	public void mainBuildsTheDilatedHullAndPlacesTheParabola() throws Exception {
		keepCommandsForMain();
		saveTiff(Scene.volume("liver", 16, 14, 6, new int[] {1, 14, 1, 12, 0, 5}), DIR + "liver.tif");
		saveTiff(Scene.volume("cut", 16, 14, 6, CUT), DIR + "Cut_Volume.tif");
		saveTiff(Scene.volume("sv", 16, 14, 6, new int[] {2, 3, 2, 3, 2, 3}), DIR + "cut_sv.tif");
		saveTiff(Scene.volume("tumor", 16, 14, 6, new int[] {6, 8, 6, 8, 2, 3}), DIR + "tumor.tif");
		CutWithParabola_0004D.main(new String[0]);
		Image3DUniverse univ = Scene.universe();
		Content hull = univ.getContent("Cut100CH");
		// The hull image's corners must be those of CUT grown by dilation.
		Scene.assertDilatedCorners(hull.getImage(), CUT);
		assertEquals(new Vector3d(), Scene.translation(hull));
		Content points = univ.getContent("points");
		double deg = Math.PI / 180;
		// This is the same pose the parabola gets for case 0004 in HSS_15expsWithParabolaTest.
		Scene.assertPose(points, new Vector3d(98, 148, 204), Scene.poseRotation(-5 * deg, -10 * deg, 15 * deg));
	}

	@Test
	public void runShowsTheParabolaAtTheOrigin() {
		saveTiff(Scene.volume("cut", 16, 14, 6, CUT), DIR + "Cut_Volume.tif");
		IJ.run("CutWithParabola_0004D");
		Content points = Scene.universe().getContent("points");
		Scene.assertPose(points, new Vector3d(), new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1));
		// The run must have printed i=9 to the captured output.
		assertTrue(out().contains("i=9"));
	}
}
