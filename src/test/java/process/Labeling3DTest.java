/*
 * Checks the Labeling3D command on a binary 8-bit stack holding three separate objects. It covers
 * labelling with per-label voxel counts in the Log, keeping objects by size range or only the
 * largest as a binary image, and refusal of a bad number or a non-binary stack.
 */
package process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static process.PluginRuns.active;
import static process.PluginRuns.canceled;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import org.junit.Test;

import testutil.ImageJTest;

public class Labeling3DTest extends ImageJTest {

	/** Three objects of 1, 4 and 8 voxels, met in that order by a z, y, x scan. */
	private static ImagePlus objects() {
		// active waits for the window to activate, so a late activation cannot later steal the
		// current-image slot from the plugin's result.
		ImagePlus imp = active(show8bit("mask", 6, 6, 3));
		ImageStack s = imp.getStack();
		// Object 1 is one voxel at the origin.
		s.setVoxel(0, 0, 0, 255);
		// Object 2 is a 2 x 2 square at x 3-4, y 0-1 on slice 0. It is at least two voxels from
		// both other objects, so no connectivity joins them.
		for (int y = 0; y < 2; y++)
			for (int x = 3; x < 5; x++) s.setVoxel(x, y, 0, 255);
		// Object 3 is a 2 x 2 x 2 cube at x 1-2, y 3-4, z 1-2.
		for (int z = 1; z < 3; z++)
			for (int y = 3; y < 5; y++)
				for (int x = 1; x < 3; x++) s.setVoxel(x, y, z, 255);
		return imp;
	}

	@Test
	public void labelsEachObjectAndCountsItsVoxels() {
		// from=0 upto=infinity keeps every size, and log_window writes each label's voxel count
		// (VC).
		IJ.run(objects(), "Labeling3D", "from=0 upto=infinity output_objects=ALL output=[Label Image] log_window");
		ImageStack labels = IJ.getImage().getStack();
		assertEquals("Label3D_mask", IJ.getImage().getTitle());
		assertEquals(1, (int) labels.getVoxel(0, 0, 0));
		assertEquals(4, count(labels, 2));
		assertEquals(8, count(labels, 3));
		assertTrue(log(), log().contains("Label of the largest Object:3"));
		assertTrue(log(), log().contains("VC_MAX:8"));
		assertTrue(log(), log().contains("Label 1: \n  VC: 1\nLabel 2: \n  VC: 4\nLabel 3: \n  VC: 8"));
	}

	@Test
	public void keepsObjectsBySizeOrTheLargest() {
		// The range 4 to 4 keeps only object 2; (4,1,0) is one of its voxels.
		IJ.run(objects(), "Labeling3D", "from=4 upto=4 output_objects=ALL output=[Binary Image]");
		ImageStack kept = IJ.getImage().getStack();
		assertEquals(4, count(kept, 255));
		assertEquals(255, (int) kept.getVoxel(4, 1, 0));
		// The same run under the command name Labeling(3D) keeps only the 8-voxel object; (2,4,2)
		// is its far corner.
		IJ.run(objects(), "Labeling(3D)", "from=0 upto=infinity output_objects=MAX output=[Binary Image]");
		kept = IJ.getImage().getStack();
		assertEquals(8, count(kept, 255));
		assertEquals(255, (int) kept.getVoxel(2, 4, 2));
	}

	@Test
	public void refusesNonBinaryInputAndBadSizes() {
		ImagePlus imp = objects();
		// "abc" is refused as the from value.
		canceled(imp, "Labeling3D", "from=abc upto=infinity output_objects=ALL output=NONE");
		// A value of 7 makes the stack non-binary.
		imp.getStack().setVoxel(5, 5, 0, 7);
		canceled(imp, "Labeling3D", "from=0 upto=infinity output_objects=ALL output=NONE");
		// Both refusals are recorded in order, one message each.
		assertEquals("[ImageJ: Wrong format at [from]\n, ImageJ: This plugin requires 8-bit binary Stack\n]", messages().toString());
	}
}
