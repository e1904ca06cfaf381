/*
 * Writes a vein tree, runs WelnoLia0001D, ticks Cut Volume in the Sync Windows frame, then scans
 * the 3-D canvas every third pixel for a point that picks the PV content. At the first usable pick
 * it shows a small hepatic-vein distance and skeleton image, Ctrl-clicks there, and checks that
 * Cut Volume moves to the picked slice and that Concerned HepaticVein holds the branch beyond the
 * pick. The scene's windows are closed after each test.
 */
package velriTec;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.awt.Component;

import javax.vecmath.Point3d;

import org.junit.After;
import org.junit.Test;

import ij3d.Content;
import ij3d.Image3DUniverse;
import WelnoLia.Scene;
import testutil.ImageJTest;
import testutil.Viewer3D;
import zalmeLio.VeinTree;

public class WelnoLia0001DTest extends ImageJTest {
	static final String DIR = "/Users/user/Dropbox/LAB/SharedData/Data/20140908_DICOM3_15exps_sample/0001D/work_mod/";
	static final int W = 30, H = 26, S = 10;

	@After
	public void removeInput() throws Exception {
		Scene.closeWindows();
		Scene.cleanUp();
	}

	@Test
	public void ctrlClickOnTheVeinSyncsTheTickedWindowAndShowsTheHepaticVeinBeyondThePick() {
		// the portal vein of Volume_Estimation_0001D: from (22,20,5) along -x, a branch along -y at x = 16
		new VeinTree(W, H, S, 22, 20, 5).write(DIR);
		IJ.run("WelnoLia0001D", "region_growing=22 region_growing_0=20 region_growing_1=5 mesh=4 cancer=0");
		Scene.box(Scene.frame("Sync Windows").getContentPane(), "Cut Volume").setSelected(true);
		Image3DUniverse univ = Scene.universe();
		Component canvas = univ.getCanvas();
		for (int cy = 0; cy < canvas.getHeight(); cy += 3)
			for (int cx = 0; cx < canvas.getWidth(); cx += 3) {
				Content c = univ.getPicker().getPickedContent_HSS(cx, cy);
				if (c == null || !c.getName().equals("PV")) continue;
				Point3d p = univ.getPicker().getPickPointGeometry(c, cx, cy);
				// Pick z counts against slice order: p.z = 4.3 gives slice 10 - 4 = 6, stack index
				// 5.
				int px = (int) p.x, py = (int) p.y, slice = S - (int) Math.floor(p.z);
				// Bounds keep the skeleton's x range px-3..px+3 inside 0..29 and a radius-2 ball
				// around py inside 0..25.
				if (px < 5 || px > W - 4 || py < 2 || py > H - 3 || slice < 1 || slice > S) continue;
				// the user opens the hepatic vein: a skeleton from (px-3,py) to (px+3,py) in the
				// picked slice, radius 2 and 3 at its root end (px+3)
				ImagePlus dist = IJ.createImage("DistTransform", "16-bit black", W, H, S);
				ImagePlus skeleton = IJ.createImage("Hepatic_Vein(Modify)", "16-bit black", W, H, S);
				for (int x = px - 3; x <= px + 3; x++) {
					dist.getStack().setVoxel(x, py, slice - 1, x == px + 3 ? 3 : 2);
					skeleton.getStack().setVoxel(x, py, slice - 1, 1);
				}
				dist.show();
				skeleton.show();
				Viewer3D.ctrlClick(canvas, cx, cy);
				assertEquals(slice, WindowManager.getImage("Cut Volume").getCurrentSlice());
				// the branch beyond the pick (px-1 to px-3) with balls of radius 2, every slice
				ImageStack concerned = WindowManager.getImage("Concerned HepaticVein").getStack();
				for (int z = 0; z < S; z++)
					for (int y = 0; y < H; y++)
						for (int x = 0; x < W; x++) {
							// dx is the x distance to the segment px-3..px-1; at x = px it is 1,
							// so (px, py±1) gives 1 + 1 ≤ 4 and is expected as 1.
							int dx = x < px - 3 ? px - 3 - x : x > px - 1 ? x - (px - 1) : 0;
							assertEquals(x + "," + y + "," + z, dx * dx + (y - py) * (y - py) <= 4 ? 1 : 0, (int) concerned.getVoxel(x, y, z));
						}
				return;
			}
		// Reached only when no sampled point picks PV within the bounds.
		throw new AssertionError("no canvas point picks the portal vein");
	}
}
