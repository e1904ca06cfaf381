package process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import org.junit.Test;

import testutil.ImageJTest;

/**
 * The main() harnesses each start their own class on the stack they open from a fixed folder.
 * Their dialogs are closed unanswered (as OK), so the plugins run with their default values.
 */
public class MainHarnessTest extends ImageJTest {

	/** Writes three 10x10 slices of 50 into the folder. */
	private static void sequence(String folder) {
		ImagePlus imp = IJ.createImage("s", "8-bit black", 10, 10, 3);
		for (int z = 1; z <= 3; z++) imp.getStack().getProcessor(z).set(50);
		saveSequence(imp, folder);
	}

	private static void main(String className) throws Exception {
		Class.forName(className).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
	}

	private static void assertNoError() {
		for (String m : messages()) assertTrue(m, m.startsWith("Parameters: "));
	}

	@Test
	public void regionGrowingHarnessesStartTheirOwnDirection() throws Exception {
		String[][] cases = {
			{"process.RegionGrowing_3D_X_Plus", "/Users/researcher/LAB/WORK_Sync/Research_Medical/DICOM/0001/Portal", "RegionGrawing3D_X+"},
			{"process.RegionGrowing_3D_Y_Plus", "/Users/someone/LAB/WORK_Sync/Research_Medical/DICOM/0001/Portal", "RegionGrawing3D_Y+"},
			{"RegionGrowing_3D_LM2", "/Users/labuser/LAB/WORK_Sync/Research_Medical/DICOM/0001/Portal", "RegionGrawing3D_LM"},
		};
		for (String[] c : cases) {
			sequence(c[1]);
			main(c[0]);
			ImagePlus result = WindowManager.getImage(c[2]);
			assertNotNull(c[0], result);
			// the seed is the centre (5, 5) of slice 1; the one-way growers keep to x >= 5 or y >= 5
			assertEquals(c[0], c[0].endsWith("LM2") ? 300 : 150, count(result.getStack(), 255));
			assertEquals(c[0], c[0].endsWith("Y_Plus") ? 0 : 255, (int) result.getStack().getVoxel(9, 0, 2));
			assertNoError();
			closeImagesAndCheck();
			removeFixedFiles();
		}
	}

	@Test
	public void fillSphereHarnessFillsTheOpenedStack() throws Exception {
		sequence("/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130401_SampleData_0035/OP_Data/Liver/Liver03");
		main("process.FillSphere");
		// radius 30 about the centre covers the whole stack, in place: no new window
		assertEquals(1, WindowManager.getImageCount());
		assertEquals(300, count(IJ.getImage().getStack(), 255));
		assertNoError();
	}

	@Test
	public void pluginFilterTemplateHarnessRunsTheTemplate() throws Exception {
		String path = "/Applications/ImageJ/SampleImages/mri-stack.zip";
		IJ.saveAs(IJ.createImage("mri-stack", "8-bit ramp", 8, 8, 2), "zip", fixedFile(path).getPath());
		main("weltavia.Plugin_Filter_Template");
		assertNotNull(WindowManager.getImage("mri-stack.tif"));
		assertNull(WindowManager.getImage("Output"));
		assertNoError();
	}
}
