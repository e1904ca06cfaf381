/*
 * Calls several weltavia main methods and checks what they print or show. It checks sorted
 * eigenvalues, a name list sorted by number, a Swing frame of icon buttons, and a 3D convex hull
 * image. Files the programs read are written beforehand at the fixed paths they open, and printed
 * text is read back through out(). collect walks a container tree so the frame's buttons can be
 * checked in order.
 */
package weltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.Test;

import testutil.ImageJTest;

/** The weltavia jobs that start from main(). */
public class WeltaviaMainTest extends ImageJTest {

	@Test
	public void arrayListSortPrintsTheEigenvaluesInOrder() {
		ArrayListSort.main(new String[0]);
		// The split accepts both Windows and Unix line ends.
		String[] lines = out().trim().split("\\r?\\n");
		assertTrue(out(), out().startsWith("Matrix D"));
		double previous = Double.NEGATIVE_INFINITY;
		double[] expected = {3, 3, 6};
		for (int i = 0; i < 3; i++) {
			// Each of the last three lines has the form value:(i,i).
			String line = lines[lines.length - 3 + i];
			double value = Double.parseDouble(line.substring(0, line.indexOf(':')));
			assertEquals(line, expected[i], value, 1e-9);
			// The back-reference needs both indices to match and lie in 1..3, and the comparison
			// with previous keeps the values in rising order.
			assertTrue(line, value >= previous && line.matches(".*:\\(([123]),\\1\\)"));
			previous = value;
		}
	}

	@Test
	public void comparatorSortSamplePrintsByNumber() {
		ComparatorSortSample.main(new String[0]);
		assertEquals("1:太郎\n3:三郎\n5:次郎\n7:五郎\n9:四郎\n", out().replace("\r", ""));
	}

	@Test
	public void buttonWithImageShowsTheIconsFromItsFolder() throws Exception {
		String icons = "/Users/example/Dropbox/Program/HSS/icons/";
		// The two icon sizes, 20 and 64 wide, show which file each button loaded.
		IJ.save(IJ.createImage("t", "RGB white", 20, 10, 1), fixedFile(icons + "test2.png").getPath());
		IJ.save(IJ.createImage("l", "RGB white", 64, 32, 1), fixedFile(icons + "liver_H64.png").getPath());
		ButtionWithImage.main(new String[0]);
		Frame frame = null;
		// If several showing frames are titled Liver, the last one found is kept.
		for (Frame f : Frame.getFrames())
			if ("Liver".equals(f.getTitle()) && f.isShowing()) frame = f;
		assertNotNull(frame);
		try {
			List<JButton> buttons = new ArrayList<JButton>();
			collect(frame, buttons);
			// collect visits depth first in container order, so index 0 is the first button laid
			// out.
			assertEquals(4, buttons.size());
			String[] texts = {"", "hasami", "dentaku", "BAG"};
			int[] iconWidths = {20, 64, 64, 64};
			for (int i = 0; i < 4; i++) {
				assertEquals(texts[i], buttons.get(i).getText());
				assertEquals(iconWidths[i], buttons.get(i).getIcon().getIconWidth());
			}
			assertEquals(115, buttons.get(0).getPreferredSize().width);
		} finally {
			// Disposing in finally keeps a failed assertion from leaving the frame open for later
			// tests.
			frame.dispose();
		}
	}

	@Test
	public void convexHull3DTestMarksTheHullVerticesOfTheDarkRegion() throws Exception {
		keepCommandsForMain();
		// five slices: a 5x3x3 box of 200 (x 2..6, y 3..5, slices 2..4) and an apex above it at (4, 1) on slice 3, on 0;
		// main's Convert to Mask and Invert leave these as the 255 foreground
		ImagePlus input = IJ.createImage("s", "8-bit black", 10, 8, 5);
		// z is a zero-based index, so 1..3 are slices 2..4.
		for (int z = 1; z <= 3; z++)
			for (int y = 3; y <= 5; y++)
				for (int x = 2; x <= 6; x++) input.getStack().setVoxel(x, y, z, 200);
		input.getStack().setVoxel(4, 1, 2, 200);
		saveSequence(input, "/Users/example/Dropbox/LAB/WORK_DB/Research/Medical/20131018静脈を考慮した切除領域/Cut_Liver100");
		try {
			ConvexHull3D_Test.main(new String[0]);
		} finally {
			// The ImageJ window is disposed even if main throws.
			IJ.getInstance().dispose();
		}
		ImagePlus hull = IJ.getImage();
		ImageStack s = hull.getStack();
		assertEquals(5, s.getSize());
		// Nine voxels: the apex and the eight corners of the box, which the checks below cover.
		assertEquals(9, count(s, 255));
		assertEquals(255, (int) s.getVoxel(4, 1, 2));
		// The steps of 2, 2 and 4 visit only z 1 and 3, y 3 and 5, and x 2 and 6, which are the
		// box corners.
		for (int z = 1; z <= 3; z += 2)
			for (int y = 3; y <= 5; y += 2)
				for (int x = 2; x <= 6; x += 4) assertEquals(x + "," + y + "," + z, 255, (int) s.getVoxel(x, y, z));
	}

	private static void collect(Container c, List<JButton> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton) found.add((JButton) child);
			// Nested panels are searched too, so buttons inside sub-containers are found.
			if (child instanceof Container) collect((Container) child, found);
		}
	}
}
