/*
 * Runs WelnoLia_CutPlane2 on case folders written by Scene.hssCase. For case 0002, the parabola
 * must take a fixed pose, and a Ctrl+click cuts the liver short of x 100. A Liver window converted
 * to 16-bit makes the click fail with a message and no CutSec. Update on the case panel must add
 * the planes and drop removed contents. After each test the windows are closed and ~/.HSS_15exps
 * is restored.
 */
package WelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.awt.Container;

import javax.swing.JFrame;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

import ij3d.Content;
import ij3d.Image3DUniverse;
import testutil.ImageJTest;

public class WelnoLia_CutPlane2Test extends ImageJTest {

	@After
	public void removeInput() throws Exception {
		Scene.closeWindows();
		Scene.cleanUp();
	}

	@Test
	public void case0002GetsItsParabolaAndCtrlClickCutsTheLiverShortOfX100() throws Exception {
		final ImageStack liver = Scene.volume("liver", 120, 16, 8, new int[] {5, 114, 3, 12, 1, 6}).getStack();
		Scene.hssCase("0002", new ImagePlus("liver", liver));
		// output_objects names the case, matching the sample folder hssCase wrote.
		IJ.run("WelnoLia_CutPlane2", "output_objects=0002");
		Image3DUniverse univ = Scene.universe();
		Content parabola = univ.getContent("Parabola");
		double deg = Math.PI / 180;
		// Case 0002 expects this translation and roll 10, pitch 30, yaw -75 degrees, passed in
		// radians to poseRotation.
		Scene.assertPose(parabola, new Vector3d(64, 184, 144), Scene.poseRotation(10 * deg, 30 * deg, -75 * deg));

		Point3d seed = Scene.clickLiver(univ, new Scene.Pick() {
			public boolean ok(Point3d p) {
				// Only liver points below x 100 are on the kept side.
				return Scene.inLiver(liver, p) && p.x < 100;
			}
		});
		Scene.assertCut(WindowManager.getImage("CutSec"), liver, seed, new Scene.Voxels() {
			public boolean at(int x, int y, int z) {
				return x < 100;
			}
		}, 255);
		assertEquals(Scene.sliceIndex(seed, 8) + 1, WindowManager.getImage("Liver").getCurrentSlice());
	}

	@Test
	public void aLiverWindowThatIsNot8BitIsRefused() throws Exception {
		final ImageStack liver = Scene.volume("liver", 20, 16, 8, new int[] {3, 16, 3, 12, 1, 6}).getStack();
		Scene.hssCase("0001", new ImagePlus("liver", liver));
		IJ.run("WelnoLia_CutPlane2", "output_objects=0001");
		// The Liver window is converted after the job starts, so the check must happen at click
		// time.
		IJ.run(WindowManager.getImage("Liver"), "16-bit", "");
		Scene.clickLiver(Scene.universe(), new Scene.Pick() {
			public boolean ok(Point3d p) {
				return Scene.inLiver(liver, p);
			}
		});
		assertTrue(messages().toString(), messages().toString().contains("8-bit Gray image required!!"));
		assertNull(WindowManager.getImage("CutSec"));
	}

	@Test
	public void updateListsThePlanesInBothColumnsAndDropsRemovedContents() throws Exception {
		Scene.hssCase("0001", Scene.volume("liver", 20, 16, 6, new int[] {3, 16, 3, 12, 1, 4}));
		IJ.run("WelnoLia_CutPlane2", "output_objects=0001");
		Image3DUniverse univ = Scene.universe();
		JFrame frame = Scene.frame("0001");
		Container panel = frame.getContentPane();
		// The box count before any change is the baseline for the count after Update.
		int rows = Scene.boxes(panel).size();
		univ.removeContent("Tumor");
		univ.removeContent("Cut SV");
		Scene.update(frame);
		// two rows (name and opacity) per content: 2 gone, 3 planes come
		assertEquals(rows + 2, Scene.boxes(panel).size());
		// Unticking a plane's name box must hide that content in the universe.
		Scene.box(panel, "Plane0").setSelected(false);
		assertFalse(univ.getContent("Plane0").isVisible());
	}
}
