package weldeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.PointRoi;
import ij.gui.Roi;

import org.junit.Test;

import testutil.ImageJTest;

/**
 * Graph jobs on a skeleton in slice 0 of a 24x24x3 volume: a trunk from the root end (12,0) to
 * junction J1 (12,6), which splits into a left arc to J2 (12,18) and a right arc to J3 (16,14);
 * J3 joins J2 through a thin segment and ends in a stub at (20,18); the trunk below J2 ends on the
 * last row at (12,23). The distance image gives radius 3 everywhere except 1 on J3-J2.
 */
public class GraphJobsTest extends ImageJTest {

	private static final int[][] SKELETON = {
		{12, 0}, {12, 1}, {12, 2}, {12, 3}, {12, 4}, {12, 5}, {12, 6},
		{11, 7}, {10, 8}, {9, 9}, {8, 10}, {8, 11}, {8, 12}, {8, 13}, {8, 14}, {9, 15}, {10, 16}, {11, 17},
		{13, 7}, {14, 8}, {15, 9}, {16, 10}, {16, 11}, {16, 12}, {16, 13}, {16, 14},
		{17, 15}, {18, 16}, {19, 17}, {20, 18},
		{12, 18}, {12, 19}, {12, 20}, {12, 21}, {12, 22}, {12, 23}};
	private static final int[][] THIN = {{15, 15}, {14, 16}, {13, 17}};

	private static ImagePlus show16bit(String title) {
		ImagePlus imp = IJ.createImage(title, "16-bit black", 24, 24, 3);
		imp.show();
		return imp;
	}

	/** Shows Skeleton and Dist (and a tumour by the stub if asked), the root marked on Skeleton. */
	private static ImagePlus showTree(boolean tumor) {
		ImagePlus skeleton = show16bit("Skeleton"), dist = show16bit("Dist");
		for (int[] p : SKELETON) {
			skeleton.getStack().setVoxel(p[0], p[1], 0, 255);
			dist.getStack().setVoxel(p[0], p[1], 0, 3);
		}
		for (int[] p : THIN) {
			skeleton.getStack().setVoxel(p[0], p[1], 0, 255);
			dist.getStack().setVoxel(p[0], p[1], 0, 1);
		}
		if (tumor) {
			ImagePlus t = show16bit("Tumor");
			for (int y = 14; y <= 15; y++)
				for (int x = 22; x <= 23; x++) t.getStack().setVoxel(x, y, 0, 255);
		}
		WindowManager.setCurrentWindow(skeleton.getWindow());
		skeleton.setSlice(1);
		skeleton.setRoi(new PointRoi(12, 1));
		return skeleton;
	}

	private static boolean painted(String title, int x, int y) {
		return WindowManager.getImage(title).getStack().getVoxel(x, y, 0) == 255;
	}

	@Test
	public void cutEdgeKeepsTheCheapestTreeAndRemovesTheThinLoopSide() {
		showTree(false);
		IJ.run("Graph_CutEdge1_", "skeletonimage=Skeleton distimage=Dist");
		assertTrue(log(), log().contains("root coordinate(12,1,0)"));
		// J2 is reached through the thick left arc and J3 through the right one: the thin J3-J2
		// segment closes a loop and is left out of the tree
		assertTrue(painted("Tree", 8, 12) && painted("Tree", 16, 12) && painted("Tree", 12, 23));
		assertTrue(painted("RemovedTree", 14, 16));
		assertEquals(0, (int) WindowManager.getImage("Tree").getStack().getVoxel(14, 16, 0));
		assertEquals(0, (int) WindowManager.getImage("RemovedTree").getStack().getVoxel(8, 12, 0));
		// the tree is dilated by one voxel, also into the next slice
		assertEquals(255, (int) WindowManager.getImage("Tree").getStack().getVoxel(9, 12, 1));
	}

	/** Whether the 255 voxels of slice 0 join (x0,y0) to (x1,y1), neighbours by side or corner. */
	private static boolean joined(ImageStack s, int x0, int y0, int x1, int y1) {
		boolean[] seen = new boolean[24 * 24];
		java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<int[]>();
		queue.add(new int[] {x0, y0});
		while (!queue.isEmpty()) {
			int[] p = queue.poll();
			if (p[0] < 0 || p[1] < 0 || p[0] >= 24 || p[1] >= 24 || seen[p[1] * 24 + p[0]] || s.getVoxel(p[0], p[1], 0) != 255) continue;
			if (p[0] == x1 && p[1] == y1) return true;
			seen[p[1] * 24 + p[0]] = true;
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++) queue.add(new int[] {p[0] + dx, p[1] + dy});
		}
		return false;
	}

	@Test
	public void tumorPassPaintsThePathToTheEndNearestTheTumour() {
		showTree(true);
		IJ.run("Tumor_Pass", "skeletonimage=Skeleton distimage=Dist tumorimage=Tumor");
		ImageStack pass = WindowManager.getImage("Tumor_Pass").getStack();
		assertTrue(painted("Tumor_Pass", 12, 3) && painted("Tumor_Pass", 16, 12) && painted("Tumor_Pass", 18, 16));
		// unbroken through the junctions J1 and J3, from the root to the end voxel
		assertTrue(joined(pass, 12, 1, 20, 18));
		assertEquals(0, (int) pass.getVoxel(8, 12, 0));
		assertEquals(0, (int) pass.getVoxel(12, 21, 0));
	}

	@Test
	public void tumorPass2PaintsThePathsOfEndsWithinTheMargin() {
		showTree(true);
		IJ.run("Tumor_Pass2", "skeletonimage=Skeleton distimage=Dist tumorimage=Tumor margin[mm]=10");
		assertTrue(log(), log().contains("Num Of Tumor= 1"));
		ImageStack pass = WindowManager.getImage("Tumor_Pass").getStack();
		assertTrue(painted("Tumor_Pass", 12, 3) && painted("Tumor_Pass", 16, 12) && painted("Tumor_Pass", 18, 16));
		// the end (12,23) is farther than 10 from the tumour
		assertEquals(0, (int) pass.getVoxel(12, 21, 0));
	}

	@Test
	public void graphJobsReportMissingInput() {
		show16bit("Skeleton");
		runToError("Graph_CutEdge1_", "");
		assertTrue(messages().toString(), messages().toString().contains("You need at least two images."));
		show16bit("Dist");
		show16bit("Tumor");
		runToError("Tumor_Pass", "skeletonimage=Skeleton distimage=Dist tumorimage=Tumor");
		assertTrue(messages().toString(), messages().toString().contains("Select ROI:Root Point"));
		closeImagesAndCheck();
		// an empty tumour image
		showTree(false);
		show16bit("Tumor");
		runToError("Tumor_Pass", "skeletonimage=Skeleton distimage=Dist tumorimage=Tumor");
		assertTrue(messages().toString(), messages().toString().contains("Not found Tumor."));
		assertEquals(null, WindowManager.getImage("Tumor_Pass"));
	}

	@Test
	public void cutEdgeRefusesARectangleAsRoot() {
		// a rectangle round the root end gives no root voxel
		showTree(false).setRoi(new Roi(10, 0, 5, 4));
		runToError("Graph_CutEdge1_", "skeletonimage=Skeleton distimage=Dist");
		assertTrue(messages().toString(), messages().toString().contains("Select the root with a point or polygon ROI"));
		assertEquals(null, WindowManager.getImage("Tree"));
	}
}
