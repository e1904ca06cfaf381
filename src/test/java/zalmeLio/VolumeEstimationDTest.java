package zalmeLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageStack;
import ij.WindowManager;

import org.junit.Test;

import testutil.ImageJTest;

public class VolumeEstimationDTest extends ImageJTest {
	private static final String FOLDER = "/Users/user/Dropbox/LAB/SharedData/Data/20140908_DICOM3_15exps_sample/0001D/work_mod";

	@Test
	public void cutsTheTumourBranchFromTheVoxelBeforeTheJunction() {
		// sample 1 grows from (137,150,101); branch A runs along x = 131 from y = 149 (A1) to 142 (A8)
		VeinTree tree = new VeinTree(140, 153, 103, 137, 150, 101);
		tree.write(FOLDER);
		IJ.run("Volume_Estimation_D", "mesh=10 cancer=0");
		// the tumour's nearest vein voxels are A4 and A5; the cut starts at A4, whose radius 3 already
		// reaches size 3, then walks down branch A and stops at A2, before the junction
		assertTrue(log().contains("before_considerd_cutpoint y = 146"));
		assertTrue(log().contains("Branch_considerd_cutpoint x = 131\nBranch_considerd_cutpoint y = 148"));
		int expected = tree.cutVolume(tree.branchA(2));
		assertTrue(log().contains("Cut Volume = " + expected + "\n"));
		ImageStack cut = WindowManager.getImage("Cut_Volume").getStack();
		assertEquals(expected, 140 * 153 * 103 - count(cut, 0));
		assertEquals(1, (int) cut.getVoxel(131, 148, 101));
		assertEquals(0, (int) cut.getVoxel(131, 149, 101));
	}

	@Test
	public void imagesOfDifferentSizesAreRefused() {
		int[] small = {6, 5, 2}, wide = {7, 5, 2};
		VeinTree.writeSizes(FOLDER, small, wide, small, small);
		IJ.run("Volume_Estimation_D", "mesh=10 cancer=0");
		VeinTree.writeSizes(FOLDER, small, small, wide, small);
		IJ.run("Volume_Estimation_D", "mesh=10 cancer=0");
		VeinTree.writeSizes(FOLDER, small, small, small, wide);
		IJ.run("Volume_Estimation_D", "mesh=10 cancer=0");
		String shown = messages().toString();
		assertTrue(shown, shown.contains("The size of two Images are different (Liver).     ThinningVein : SLICE = 2, WIDTH= 6, HEIGHT= 5     Liver : SLICE = 2, WIDTH= 7, HEIGHT= 5"));
		assertTrue(shown, shown.contains("The size of two Images are different (Cancer)."));
		assertTrue(shown, shown.contains("The size of two Images are different (Size)."));
		assertTrue(log(), !log().contains("Region growing point"));
	}
}
