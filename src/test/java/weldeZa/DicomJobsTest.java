package weldeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.io.File;

import org.junit.Test;

import testutil.ImageJTest;

/** The jobs that read the voxel size from the DICOM header of the open series' folder. */
public class DicomJobsTest extends ImageJTest {
	/** Writes the series and opens it from its folder as File > Import > Image Sequence does. */
	private ImagePlus open(short[][] slices, int size, String thickness, String diameter) throws Exception {
		File dir = DicomSeries.write(slices, size, size, thickness, diameter);
		IJ.run("Image Sequence...", "open=[" + dir.getPath() + "] sort");
		ImagePlus imp = WindowManager.getCurrentImage();
		assertEquals(slices.length, imp.getStackSize());
		return imp;
	}

	private static short[][] filled(int size, int depth, int value) {
		short[][] slices = new short[depth][size * size];
		for (short[] s : slices) java.util.Arrays.fill(s, (short) value);
		return slices;
	}

	@Test
	public void interpolationMakesTheSlicesCubicFromTheHeader() throws Exception {
		// slices 32000, 33000, 34000 (past the signed 16-bit range) of 2 mm thickness, pixels
		// 4 mm / 4 = 1 mm: z rate 2, the last slice once
		short[][] slices = new short[3][];
		for (int z = 0; z < 3; z++) slices[z] = filled(4, 1, 32000 + 1000 * z)[0];
		ImagePlus imp = open(slices, 4, "2", "4");
		IJ.run(imp, "DICOM_Interpolation", "");
		assertTrue(log().contains("VoxelSizeX1.0") && log().contains("VoxelSizeZ2.0"));
		ImageStack result = WindowManager.getImage("Processed Images").getStack();
		int[] expected = { 32000, 32500, 33000, 33500, 34000 };
		assertEquals(expected.length, result.getSize());
		for (int z = 0; z < expected.length; z++)
			assertEquals("slice " + z, expected[z], (int) result.getVoxel(1, 2, z));
	}

	@Test
	public void interpolationRefusesAStackNotOpenedFromAFolder() {
		show16bit("ct", 4, 4, 3);
		runToError("DICOM_Interpolation", "");
		assertTrue(messages().toString(), messages().toString().contains("The stack must be opened from a DICOM folder."));
		assertEquals(null, WindowManager.getImage("Processed Images"));
	}

	@Test
	public void lineFiltersEnhanceATubeAlongZ() throws Exception {
		for (String[] job : new String[][] { { "Line_Filter120kV", "1200" }, { "Line_Filter80kV", "1290" } }) {
			int size = 16, depth = 7, tube = Integer.parseInt(job[1]);
			short[][] slices = filled(size, depth, 1000);
			for (short[] s : slices)
				for (int y = 7; y <= 9; y++)
					for (int x = 7; x <= 9; x++) s[y * size + x] = (short) tube;
			ImagePlus imp = open(slices, size, "1", "16");
			IJ.run(imp, job[0], "gamma12=0.5 gamma23=0.5 alpha=0.25 average=" + tube + " sigma=60");
			assertEquals(size, WindowManager.getImage("Interpolated Images").getWidth());
			ImageStack lf = WindowManager.getImage("Line Filter").getStack();
			double centre = lf.getVoxel(8, 8, 3), off = lf.getVoxel(3, 3, 3);
			assertTrue(job[0] + ": tube " + centre + " background " + off, centre > 0 && centre > 10 * Math.max(off, 1));
			closeImagesAndCheck();
			removeFixedFiles();
		}
	}

	@Test
	public void tumorExtractionResamplesAndThresholds() throws Exception {
		// 8x8 pixels of 16 mm / 8 = 2 mm become 16x16 of 1 mm. The bright strip on row 0, x 2..4,
		// is above 1190 at x' 3..9 on y' 0 and x' 4..8 on y' 1; the opening leaves 2 x 5 on the
		// image edge.
		short[][] slices = filled(8, 3, 1000);
		for (short[] s : slices)
			for (int x = 2; x <= 4; x++) s[x] = 1400;
		ImagePlus imp = open(slices, 8, "1", "16");
		IJ.run(imp, "Tumor_Extraction", "threshold=1190");
		ImageStack tumor = WindowManager.getImage("Tumor").getStack();
		assertEquals(16, tumor.getWidth());
		assertEquals(3, tumor.getSize());
		assertEquals(3 * 10, count(tumor, 255));
		assertEquals(255, (int) tumor.getVoxel(4, 0, 1));
		assertEquals(0, (int) tumor.getVoxel(3, 0, 1));
		assertEquals(255, (int) tumor.getVoxel(8, 1, 2));
		assertEquals(0, (int) tumor.getVoxel(5, 2, 0));
	}
}
