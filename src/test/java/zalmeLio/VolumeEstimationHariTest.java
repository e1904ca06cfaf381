package zalmeLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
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
	public void veinIdsStayUniqueBeyond32767Voxels() {
		// a serpentine vein through the whole of slices 90, 88, 86 and 84 (about 42000 voxels from
		// the seed (129,156,90)), ending at (0,0,84); the tumour lies in slice 83 under x = 2, 3
		int w = 132, h = 159, s = 92, x = 0, y = 0, z = 90;
		ImagePlus vein = IJ.createImage("vein", "8-bit black", w, h, s);
		for (int row = 0; row < 320; row++) {
			if (row > 0) {
				if (row % 80 == 0) z -= 2;
				else y += row / 80 % 2 == 0 ? 2 : -2;
				vein.getStack().setVoxel(x, row % 80 == 0 ? y : (y + (row / 80 % 2 == 0 ? -1 : 1)), row % 80 == 0 ? z + 1 : z, 255);
			}
			for (int i = 0; i < w; i++) vein.getStack().setVoxel(i, y, z, 255);
			x = row % 2 == 0 ? w - 1 : 0;
		}
		ImagePlus liver = IJ.createImage("liver", "8-bit black", w, h, s);
		for (int j = 0; j <= 5; j++)
			for (int i = 0; i <= 10; i++) liver.getStack().setVoxel(i, j, 83, 255);
		ImagePlus tumour = IJ.createImage("tumor", "8-bit black", w, h, s);
		for (int i = 2; i <= 3; i++) tumour.getStack().setVoxel(i, 0, 83, 255);
		ImagePlus[] images = {vein, liver, tumour, IJ.createImage("size", "16-bit black", w, h, s)};
		for (int i = 0; i < 4; i++) saveTiff(images[i], FOLDER + "/" + VeinTree.FILES[i]);
		IJ.run("Volume_Estimation_Hari", "mesh_margin=4 cancer_margin=0 radius=0 sample=0002");
		// the cut starts at (3,0,84), the tumour's nearest vein voxel reached first, and takes x = 3 to 0
		assertTrue(log(), log().contains("Number of Cut Point = 1\nNumber of Cut Vein = 4"));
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
