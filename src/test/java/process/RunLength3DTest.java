/*
 * Checks RunLength3D and RunLength3DFilter on a binary stack with one run along x and one along z.
 * RunLength3D shows a RUNLENGTH_X, _Y or _Z window per chosen axis, where each foreground voxel
 * holds the length of its run along that axis. RunLength3DFilter then looks those windows up by
 * title to keep voxels whose run lengths fall in the chosen ranges. This is why the filter must
 * run after the windows exist.
 */
package process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static process.PluginRuns.active;
import static process.PluginRuns.canceled;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import org.junit.Test;

import testutil.ImageJTest;

public class RunLength3DTest extends ImageJTest {

	/** A run of 3 along x (y=1, z=0) and a run of 3 along z (x=0, y=3). */
	private static ImagePlus runs() {
		// A 5 x 4 x 3 stack: the x run is (1..3, 1, 0) and the z run is (0, 3, 0..2).
		ImagePlus imp = active(show8bit("bin", 5, 4, 3));
		for (int x = 1; x < 4; x++) imp.getStack().setVoxel(x, 1, 0, 255);
		for (int z = 0; z < 3; z++) imp.getStack().setVoxel(0, 3, z, 255);
		return imp;
	}

	@Test
	public void measuresRunsAndFiltersByLength() {
		IJ.run(runs(), "RunLength3D", "x y z");
		ImageStack x = WindowManager.getImage("RUNLENGTH_X").getStack();
		ImageStack y = WindowManager.getImage("RUNLENGTH_Y").getStack();
		ImageStack z = WindowManager.getImage("RUNLENGTH_Z").getStack();
		// The 3 x-run voxels hold 3, and the 3 z-run voxels are runs of 1 along x.
		assertEquals(3, count(x, 3));
		assertEquals(3, count(x, 1));
		// Along y every foreground voxel is a run of 1.
		assertEquals(6, count(y, 1));
		assertEquals(3, count(z, 3));
		// (2,1,0) belongs to the x run and is alone along z.
		assertEquals(1, (int) z.getVoxel(2, 1, 0));
		assertEquals(0, (int) x.getVoxel(4, 1, 0));

		// Only the x range is checked: runs of 2 or more along x keep the 3 x-run voxels. The
		// title records unchecked ranges as 0-Inf.
		IJ.run("RunLength3DFilter", "x_range x_from=2 x_upto=infinity");
		ImagePlus mask = IJ.getImage();
		assertEquals("RL:2-Inf,0-Inf,0-Inf", mask.getTitle());
		assertEquals(3, count(mask.getStack(), 255));
		assertEquals(255, (int) mask.getStack().getVoxel(3, 1, 0));
		// x run 1, y run 0-1 and z run 3 together keep only the z-run voxels; the x-run voxels
		// fail the x range.
		IJ.run("RunLength3DFilter", "x_range y_range z_range x_from=1 x_upto=1 y_from=0 y_upto=1 z_from=3 z_upto=3");
		assertEquals(3, count(IJ.getImage().getStack(), 255));
		assertEquals(255, (int) IJ.getImage().getStack().getVoxel(0, 3, 2));
	}

	@Test
	public void refusesNonBinaryInputAndMissingRunLengthWindows() {
		ImagePlus imp = runs();
		// With only x chosen, no RUNLENGTH_Y window is shown.
		IJ.run(imp, "LocalThickness(1D)", "x");
		assertNull(WindowManager.getImage("RUNLENGTH_Y"));
		IJ.run("RunLength3DFilter", "y_range y_from=0 y_upto=infinity");
		// A missing window is reported in the Log, not in a dialog.
		assertTrue(log(), log().contains("Window(RUNLENGTH_Y) is not found!"));
		// A value of 9 makes the stack non-binary.
		imp.getStack().setVoxel(4, 0, 0, 9);
		canceled(imp, "RunLength3D", "x y z");
		assertEquals("[ImageJ: This plugin requires 8-bit binary Stack\n]", messages().toString());
	}
}
