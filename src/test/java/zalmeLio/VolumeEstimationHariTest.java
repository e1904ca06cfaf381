package zalmeLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageStack;
import ij.WindowManager;

import org.junit.Test;

import testutil.ImageJTest;

public class VolumeEstimationHariTest extends ImageJTest {
	private static final String FOLDER = "/Users/user/Dropbox/LAB/ProjectData/Data/20140908_DICOM3_15exps/0002D/work_mod";

	@Test
	public void cutsTheTumourBranchFromItsNearestVeinVoxelOutward() {
		// sample 2 grows from (129,156,90); branch A runs along x = 123 from y = 155 (A1) to 148 (A8)
		VeinTree tree = new VeinTree(132, 159, 92, 129, 156, 90);
		tree.write(FOLDER);
		IJ.run("Volume_Estimation_Hari", "mesh_margin=4 cancer_margin=0 radius=0 sample=0002");
		// radius 0 and no branch point: the cut stays at A4, the tumour's nearest vein voxel
		// closest to the seed, and takes A4 to A8
		assertTrue(log().contains("Branch Not Considered"));
		assertTrue(log().contains("Region growing point :  129  156  90"));
		assertTrue(log().contains("Number of Cut Point = 1\nNumber of Cut Vein = 5"));
		int expected = tree.cutVolume(tree.branchA(4));
		assertTrue(log().contains("Cut Volume = " + expected + "\n"));
		ImageStack cut = WindowManager.getImage("Cut_Volume").getStack();
		assertEquals(expected, 132 * 159 * 92 - count(cut, 0));
		assertEquals(1, (int) cut.getVoxel(123, 152, 90));
		assertEquals(0, (int) cut.getVoxel(123, 153, 90));
	}

	@Test
	public void imagesOfDifferentSizesAreRefused() {
		int[] small = {6, 5, 2}, deep = {6, 5, 3};
		VeinTree.writeSizes(FOLDER, small, deep, small, small);
		IJ.run("Volume_Estimation_Hari", "mesh_margin=10 cancer_margin=0 radius=3 sample=0002");
		VeinTree.writeSizes(FOLDER, small, small, deep, small);
		IJ.run("Volume_Estimation_Hari", "mesh_margin=10 cancer_margin=0 radius=3 sample=0002");
		VeinTree.writeSizes(FOLDER, small, small, small, deep);
		IJ.run("Volume_Estimation_Hari", "mesh_margin=10 cancer_margin=0 radius=3 sample=0002");
		String shown = messages().toString();
		assertTrue(shown, shown.contains("The size of two Images are different (Liver).     ThinningVein : SLICE = 2, WIDTH= 6, HEIGHT= 5     Liver : SLICE = 3, WIDTH= 6, HEIGHT= 5"));
		assertTrue(shown, shown.contains("The size of two Images are different (Cancer)."));
		assertTrue(shown, shown.contains("The size of two Images are different (Size)."));
		assertTrue(log(), !log().contains("Region growing point"));
	}
}
