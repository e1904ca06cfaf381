package velriTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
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
	public void veinIdsStayUniqueBeyond32767Voxels() {
		// a serpentine vein in slice 0: rows y = 0, 2, ..., 328 joined at alternate ends, 33164
		// voxels from the seed (0,0,0); the tumour lies in slice 1 above the last row's x = 190, 191
		int w = 200, h = 330;
		ImagePlus vein = IJ.createImage("vein", "8-bit black", w, h, 2);
		ImagePlus liver = IJ.createImage("liver", "8-bit black", w, h, 2);
		ImagePlus tumour = IJ.createImage("tumor", "8-bit black", w, h, 2);
		ImagePlus size = IJ.createImage("size", "16-bit black", w, h, 2);
		for (int y = 0; y < h - 1; y++)
			for (int x = 0; x < w; x++)
				if (y % 2 == 0 || x == (y % 4 == 1 ? w - 1 : 0)) vein.getStack().setVoxel(x, y, 0, 255);
		for (int y = 324; y < h; y++)
			for (int x = 180; x < w; x++) liver.getStack().setVoxel(x, y, 1, 255);
		for (int x = 190; x <= 191; x++) tumour.getStack().setVoxel(x, 328, 1, 255);
		ImagePlus[] images = {vein, liver, tumour, size};
		for (int i = 0; i < 4; i++) saveTiff(images[i], FOLDER + "/" + VeinTree.FILES[i]);
		IJ.run("Volume_Estimation_0001D", "region_growing=0 region_growing_0=0 region_growing_1=0 mesh=4 cancer=0");
		// the cut starts at the tumour's nearest vein voxel (190,328) and runs to the end of the row
		assertTrue(log(), log().contains("Number of Cut Point = 1\nNumber of Cut Vein = 10"));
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
