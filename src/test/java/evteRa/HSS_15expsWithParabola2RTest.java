package evteRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

import ij3d.Content;
import ij3d.Image3DUniverse;
import WelnoLia.Scene;
import testutil.ImageJTest;

/**
 * Runs HSS_15expsWithParabola2R and checks the parabola pose and the ctrl-click cut for case 0010,
 * then the content panel of case 0001. After a content is removed and another is added in the
 * viewer, Update must rebuild the check boxes so that the new content's box controls it.
 */
public class HSS_15expsWithParabola2RTest extends ImageJTest {

	@After
	public void removeInput() throws Exception {
		Scene.closeWindows();
		Scene.cleanUp();
	}

	@Test
	public void case0010GetsItsParabolaAndCtrlClickCutsTheLiver() throws Exception {
		final ImageStack liver = Scene.volume("liver", 30, 20, 8, new int[] {3, 26, 3, 16, 1, 6}).getStack();
		Scene.hssCase("0010", new ImagePlus("liver", liver));
		IJ.run("HSS_15expsWithParabola2R", "output_objects=0010");
		Image3DUniverse univ = Scene.universe();
		Content parabola = univ.getContent("Parabola");
		double deg = Math.PI / 180;
		// Case 0010 puts the parabola at (125, 171, 58), turned by 194, 14 and 36 degrees.
		Scene.assertPose(parabola, new Vector3d(125, 171, 58), Scene.poseRotation(194 * deg, 14 * deg, 36 * deg));

		Point3d seed = Scene.clickLiver(univ, new Scene.Pick() {
			public boolean ok(Point3d p) {
				return Scene.inLiver(liver, p);
			}
		});
		// The liver is one box, so the whole of it is expected in the cut.
		Scene.assertCut(WindowManager.getImage("CutSec"), liver, seed, new Scene.Voxels() {
			public boolean at(int x, int y, int z) {
				return true;
			}
		}, 255);
		// the green marker is on the seed's slice
		assertEquals(Scene.sliceIndex(seed, 8) + 1, Scene.universe().getContent("Liver").getImage().getCurrentSlice());
	}

	@Test
	public void updateFollowsRemovedAndAddedContentsInBothColumns() throws Exception {
		ImagePlus liver = Scene.volume("liver", 20, 16, 6, new int[] {3, 16, 3, 12, 1, 4});
		Scene.hssCase("0001", liver);
		IJ.run("HSS_15expsWithParabola2R", "output_objects=0001");
		Image3DUniverse univ = Scene.universe();
		JFrame panel = Scene.frame("0001");
		int rows = Scene.boxes(panel.getContentPane()).size();
		// the user removes the tumour and adds a vessel mesh in the viewer, then presses Update
		univ.removeContent("Tumor");
		univ.addMesh(Scene.volume("Vessel", 20, 16, 6, new int[] {8, 9, 8, 9, 1, 4}), new Color3f(0, 0, 1), "Vessel", 0, new boolean[] {true, true, true}, 2);
		Scene.update(panel);
		List<JCheckBox> boxes = Scene.boxes(panel.getContentPane());
		// One content was removed and one added, so the row count is unchanged.
		assertEquals(rows, boxes.size());
		// Clearing the new Vessel box must hide the Vessel content, which shows that Update bound
		// the row to the added mesh.
		Scene.box(panel.getContentPane(), "Vessel").setSelected(false);
		assertFalse(univ.getContent("Vessel").isVisible());
	}
}
