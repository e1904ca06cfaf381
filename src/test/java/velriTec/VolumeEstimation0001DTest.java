package velriTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageStack;
import ij.WindowManager;

import org.junit.Test;

import testutil.ImageJTest;
import zalmeLio.VeinTree;

public class VolumeEstimation0001DTest extends ImageJTest {
	private static final String FOLDER = "/Users/user/Dropbox/LAB/SharedData/Data/20140908_DICOM3_15exps_sample/0001D/work_mod";
	private static final String OPTIONS = "region_growing=22 region_growing_0=20 region_growing_1=5 mesh=4 cancer=0";

	@Test
	public void cutsTheTumourBranchFromItsNearestVeinVoxelOutward() {
		// grown from (22,20,5); branch A runs along x = 16 from y = 19 (A1) to 12 (A8)
		VeinTree tree = new VeinTree(30, 26, 10, 22, 20, 5);
		tree.write(FOLDER);
		IJ.run("Volume_Estimation_0001D", OPTIONS);
		// the tumour's nearest vein voxels are A4 and A5; the cut starts at A4 and takes A4 to A8
		assertTrue(log().contains("Number of Cut Point = 1\nNumber of Cut Vein = 5"));
		int expected = tree.cutVolume(tree.branchA(4));
		assertTrue(log().contains("Cut Volume = " + expected + "\n"));
		ImageStack cut = WindowManager.getImage("Cut Volume").getStack();
		assertEquals(expected, 30 * 26 * 10 - count(cut, 0));
		assertEquals(1, (int) cut.getVoxel(16, 16, 5));
		assertEquals(0, (int) cut.getVoxel(16, 17, 5));
	}

	@Test
	public void imagesOfDifferentSizesAreRefused() {
		int[] small = {6, 5, 2}, tall = {6, 6, 2};
		VeinTree.writeSizes(FOLDER, small, tall, small, small);
		IJ.run("Volume_Estimation_0001D", OPTIONS);
		VeinTree.writeSizes(FOLDER, small, small, tall, small);
		IJ.run("Volume_Estimation_0001D", OPTIONS);
		VeinTree.writeSizes(FOLDER, small, small, small, tall);
		IJ.run("Volume_Estimation_0001D", OPTIONS);
		assertEquals(messages().toString(), 3, messages().size());
		for (String shown : messages()) assertTrue(shown, shown.contains("The size of two Images are different."));
		assertTrue(log(), !log().contains("Region growing point"));
	}
}
