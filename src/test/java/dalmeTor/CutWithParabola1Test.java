/*
 * Runs CutWithParabola1 in two ways on generated image sequences. Through main(), it reads a liver
 * and a cut volume from one folder and must add a hull content, "Cut100CH", and a "points" content
 * at a fixed pose. Through the menu command, it reads only the cut volume from another folder and
 * leaves the points at the origin, unrotated. The @After step closes windows and calls Scene's
 * cleanup so the next test starts empty.
 */
package dalmeTor;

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

public class CutWithParabola1Test extends ImageJTest {
	/**
	 * main() and the menu command open different folders, so each test writes its sequences under
	 * the folder its entry point reads.
	 */
	static final String MAIN_DIR = "/Users/labuser/LAB/WORK_Sync/ResearchSync/MedicalSync/20140704_project/parabola/SampleSet/36/";
	static final String RUN_DIR = "/Network/Servers/fileserver.example/Users/student/data/SampleSet/36/";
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
		saveSequence(Scene.volume("liver", 16, 14, 6, new int[] {1, 14, 1, 12, 0, 5}), MAIN_DIR + "Liver");
		saveSequence(Scene.volume("cut", 16, 14, 6, CUT), MAIN_DIR + "Cut_Volume");
		CutWithParabola1.main(new String[0]);
		Image3DUniverse univ = Scene.universe();
		Content hull = univ.getContent("Cut100CH");
		// The hull's image must be the CUT box dilated, and the hull content itself must stay
		// untranslated.
		Scene.assertDilatedCorners(hull.getImage(), CUT);
		assertEquals(new Vector3d(), Scene.translation(hull));
		Content points = univ.getContent("points");
		// The pose is compared as a translation plus the rotation that poseRotation builds from
		// three angles.
		Scene.assertPose(points, new Vector3d(110, 180, 196), Scene.poseRotation(1.0995574287564276, 5.026548245743669, -0.7504915783575616));
	}

	@Test
	public void runShowsTheParabolaAtTheOrigin() {
		saveSequence(Scene.volume("cut", 16, 14, 6, CUT), RUN_DIR + "Cut_Volume");
		// Only the cut volume is written here; the menu command needs no liver sequence.
		IJ.run("CutWithParabola1");
		Content points = Scene.universe().getContent("points");
		Scene.assertPose(points, new Vector3d(), new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1));
		// Standard output is captured, and the command must have printed "i=9" by the time it
		// returns.
		assertTrue(out().contains("i=9"));
	}
}
