/*
 * Drives Liver_Volume17 and then Cut_Volume11 through IJ.run on small 16-bit stacks found by
 * window title. It checks the text files they leave in the working folder and the images they
 * show. runLiverVolume must run first in each cut test, since Cut_Volume11 reads volume.txt and
 * the "Vessel Region Image" window from that run. nearest recomputes by brute force over VESSEL
 * which labels each liver voxel should get, giving an expectation independent of the plugin.
 * removeFiles deletes the files after every test so one test's output never feeds the next.
 */
package ixreRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

import testutil.ImageJTest;

/**
 * Liver_Volume17 then Cut_Volume11 on a thinned portal vein in slice 1 of a 14x12x3 volume: a
 * trunk from the seed (5,9) up to (5,6) and a bar along y = 5 from x = 2 to 10, a T-junction at
 * (5,5), inside a liver box x 1-12, y 1-10; the tumour touches the bar's right end.
 */
public class LiverCutVolumeTest extends ImageJTest {
	/**
	 * Width, height and slices of every stack made by stack(). The liver box x 1-12, y 1-10 leaves
	 * a one-voxel border of zeros in x and y.
	 */
	private static final int W = 14, H = 12, S = 3;
	/**
	 * Files Liver_Volume17 writes in the working folder.
	 */
	private static final String[] FILES = {"volume.txt", "arealist.txt", "vessel.txt"};
	/**
	 * The thinned vessel as {x, y, z}: 4 trunk voxels then 9 bar voxels, 13 in all. It is used to
	 * paint the vessel stack, to find nearest voxels and to fill the size image.
	 */
	private static final List<int[]> VESSEL = new ArrayList<int[]>();
	static {
		// The trunk runs downward from the seed (5,9) to (5,6), so the seed comes first.
		for (int y = 9; y >= 6; y--) VESSEL.add(new int[] {5, y, 1});
		for (int x = 2; x <= 10; x++) VESSEL.add(new int[] {x, 5, 1});
	}

	@After
	public void removeFiles() {
		for (String f : FILES) new File(f).delete();
	}

	@Test
	public void liverVolumeLabelsTheVesselAndGivesEachLiverVoxelItsNearestLabels() throws Exception {
		runLiverVolume();
		// 12 x 10 voxels on each of 3 slices gives 360 liver voxels.
		assertEquals("360", read("volume.txt").get(0));
		assertTrue(log().contains("Vessel (Voxel) = 13"));
		List<String> vessel = read("vessel.txt");
		assertEquals(13, vessel.size());
		// Fields are x, y, z (followed by a space), then the label. The seed gets label 11.
		assertEquals("5\t9\t1 \t11", vessel.get(0));
		// breadth-first from the seed in z, y, x scan order: (5,6) gets 14, then (4,5), (5,5), (6,5)
		Map<String, Integer> label = labels(vessel);
		assertEquals(16, (int) label.get("5,5,1"));
		assertEquals(17, (int) label.get("6,5,1"));
		// After (6,5) the two arms of the bar alternate in the queue: (3,5) 18, (7,5) 19, (2,5)
		// 20, (8,5) 21, (9,5) 22, (10,5) 23.
		assertEquals(23, (int) label.get("10,5,1"));
		// The region image carries the same label at the voxel, which Cut_Volume11 later reads.
		assertEquals(23, (int) WindowManager.getImage("Vessel Region Image").getStack().getVoxel(10, 5, 1));
		// every liver voxel off the vessel is listed with the labels of all its nearest vessel voxels
		Map<String, Set<Integer>> area = new HashMap<String, Set<Integer>>();
		for (String line : read("arealist.txt")) {
			String[] t = line.split("\t");
			// z is trimmed because the files put a space after it; labels() builds keys the same
			// way so the two maps match.
			String key = t[0] + "," + t[1] + "," + t[2].trim();
			if (!area.containsKey(key)) area.put(key, new TreeSet<Integer>());
			// A voxel tied between several vessel voxels appears on several lines, one label each,
			// gathered here into one set.
			area.get(key).add(Integer.valueOf(t[3]));
		}
		// 347 distinct voxels: the liver minus its 13 vessel voxels, so nothing outside the box is
		// listed.
		assertEquals(360 - 13, area.size());
		for (int z = 0; z < S; z++)
			for (int y = 1; y <= 10; y++)
				for (int x = 1; x <= 12; x++)
					if (!label.containsKey(x + "," + y + "," + z))
						assertEquals(x + "," + y + "," + z, nearest(x, y, z, label), area.get(x + "," + y + "," + z));
	}

	@Test
	public void liverVolumeCountsAVesselOfMoreThan32767Voxels() {
		// Every voxel of slice 1 is vessel: 200 x 170 = 34000, above 32767. The liver stack stays
		// all zero.
		ImagePlus vessel = IJ.createImage("vessel", "16-bit black", 200, 170, 3);
		for (int y = 0; y < 170; y++)
			for (int x = 0; x < 200; x++) vessel.getStack().setVoxel(x, y, 1, 200);
		vessel.show();
		IJ.createImage("liver", "16-bit black", 200, 170, 3).show();
		IJ.run(vessel, "Liver_Volume17", "region_growing=5 region_growing_0=9 region_growing_1=1 mesh=4 image=vessel image_0=liver");
		// The trailing newline keeps a longer number starting with 34000 from passing.
		assertTrue(log(), log().contains("Vessel (Voxel) = 34000\n"));
	}

	@Test
	public void cutVolumeTakesTheTumourBranchAndTheLiverItFeeds() throws Exception {
		runLiverVolume();
		Map<String, Integer> label = labels(read("vessel.txt"));
		ImagePlus tumour = stack("tumor");
		// A 2 x 3 tumour at x 11-12, y 4-6 on slice 1, touching the bar's right end (10,5).
		for (int y = 4; y <= 6; y++)
			for (int x = 11; x <= 12; x++)
				tumour.getStack().setVoxel(x, y, 1, 1);
		// thick trunk and left bar, thin right bar: walking down from the tumour stops at (6,5),
		// where the junction voxels (5,5) and (5,6) are both unvisited
		ImagePlus size = stack("size");
		// Bar voxels from x = 6 get size 1, all others size 3. The option size=2 lies between the
		// two values.
		for (int[] v : VESSEL) size.getStack().setVoxel(v[0], v[1], v[2], v[1] == 5 && v[0] >= 6 ? 1 : 3);
		ImagePlus region = WindowManager.getImage("Vessel Region Image");
		IJ.run(region, "Cut_Volume11", "margin=0 size=2 image=[Vessel Region Image] image_0=tumor image_1=size");
		// The 360 liver voxels are reported as 360mm^3.
		assertTrue(log().contains("Volume = 360mm^3"));
		ImageStack fix = WindowManager.getImage("Fix Cut Point Image").getStack();
		assertEquals(1, count(fix, 1));
		assertEquals(1, (int) fix.getVoxel(6, 5, 1));
		ImageStack cutVessel = WindowManager.getImage("Cut Vessel Image").getStack();
		// The cut branch is the bar from the cut point (6,5) to (10,5): 5 voxels.
		assertEquals(5, count(cutVessel, 1));
		for (int x = 6; x <= 10; x++) assertEquals(1, (int) cutVessel.getVoxel(x, 5, 1));
		// the tumour holds only label 23, so the whole cut branch carries its full share
		assertEquals(100, (int) WindowManager.getImage("Cut Vessel Image(占有度を持つ血管)").getStack().getVoxel(6, 5, 1));
		Set<Integer> cut = new TreeSet<Integer>();
		// The labels of the cut branch are 17, 19, 21, 22 and 23.
		for (int x = 6; x <= 10; x++) cut.add(label.get(x + "," + 5 + ",1"));
		int expected = 0;
		for (int z = 0; z < S; z++)
			for (int y = 1; y <= 10; y++)
				for (int x = 1; x <= 12; x++) {
					Integer own = label.get(x + "," + y + "," + z);
					// A vessel voxel counts by its own label, any other liver voxel by its nearest
					// labels. The voxel belongs to the cut region when one of these is a cut
					// label, or when it is tumour.
					Set<Integer> near = own != null ? new TreeSet<Integer>() : nearest(x, y, z, label);
					if (own != null) near.add(own);
					near.retainAll(cut);
					if (!near.isEmpty() || tumour.getStack().getVoxel(x, y, z) != 0) expected++;
				}
		ImageStack cutLiver = WindowManager.getImage("Cut Liver Image").getStack();
		// Every voxel the cut liver image does not hold at 0 counts as cut.
		assertEquals(expected, W * H * S - count(cutLiver, 0));
		assertTrue(log().contains("Cut Volume (include Vessel) = " + expected + "mm^3"));
	}

	@Test
	public void cutVolumeSkipsTumourVoxelsOutsideTheLiver() throws Exception {
		runLiverVolume();
		// the tumour reaches x = 13, beyond the liver box, where voxels have no region list
		ImagePlus tumour = stack("tumor");
		for (int y = 4; y <= 6; y++)
			for (int x = 11; x <= 13; x++)
				tumour.getStack().setVoxel(x, y, 1, 1);
		// An all-zero size image, needed only as the third image the options name.
		stack("size");
		IJ.run(WindowManager.getImage("Vessel Region Image"), "Cut_Volume11", "margin=0 size=2 image=[Vessel Region Image] image_0=tumor image_1=size");
		// All 9 tumour voxels are counted, the 3 outside the liver included.
		assertTrue(log().contains("Cancer Volume = 9mm^3"));
		assertNotNull(WindowManager.getImage("Cut Liver Image"));
		assertNotNull(WindowManager.getImage("Cut Vessel Image"));
	}

	@Test
	public void cutVolumeWithoutVolumeTxtStops() throws Exception {
		runLiverVolume();
		// Removing volume.txt after Liver_Volume17 wrote it leaves Cut_Volume11 without its input.
		new File("volume.txt").delete();
		stack("tumor");
		stack("size");
		cancelled("Cut_Volume11", "margin=0 size=2 image=[Vessel Region Image] image_0=tumor image_1=size");
		assertEquals("[ReadPicture: volume.txt could not be read.\n]", messages().toString());
		assertNull(WindowManager.getImage("Cut Liver Image"));
	}

	@Test
	public void invalidNumbersAndTooFewImagesAreRefused() {
		stack("vessel");
		// "five" is not a number.
		cancelled("Liver_Volume17", "region_growing=five region_growing_0=9 region_growing_1=1 mesh=4");
		assertTrue(messages().toString().contains("Error: Invalid input Number"));
		// Only the vessel stack is open, so the images option names nothing else.
		cancelled("Liver_Volume17", "region_growing=5 region_growing_0=9 region_growing_1=1 mesh=4");
		assertTrue(messages().toString().contains("You need at least two images."));
		stack("liver");
		// With the vessel and liver stacks open, the command is refused with the message checked
		// below.
		cancelled("Cut_Volume11", "margin=0 size=2");
		assertTrue(messages().toString().contains("You need a image."));
	}

	@Test
	public void meshDistanceZeroIsRefused() {
		ImagePlus vessel = stack("vessel");
		stack("liver");
		IJ.run(vessel, "Liver_Volume17", "region_growing=5 region_growing_0=9 region_growing_1=1 mesh=0 image=vessel image_0=liver");
		assertEquals("[Error: Mesh Distance must be at least 1\n]", messages().toString());
		// The refusal comes before volume.txt is written.
		assertFalse(new File("volume.txt").exists());
	}

	/**
	 * Unlike PluginRuns.canceled, this does not fail when the command returns normally; the checks
	 * on messages() carry the test.
	 */
	private static void cancelled(String command, String options) {
		try {
			IJ.run(command, options);
		} catch (RuntimeException e) {
			assertEquals(Macro.MACRO_CANCELED, e.getMessage());
		}
	}

	private static void runLiverVolume() {
		ImagePlus vessel = stack("vessel");
		// The vessel voxels are set to 200, and the options seed the growth at (5, 9, 1) with mesh
		// distance 4.
		for (int[] v : VESSEL) vessel.getStack().setVoxel(v[0], v[1], v[2], 200);
		ImagePlus liver = stack("liver");
		for (int z = 0; z < S; z++)
			for (int y = 1; y <= 10; y++)
				for (int x = 1; x <= 12; x++)
					liver.getStack().setVoxel(x, y, z, 1);
		vessel.show();
		liver.show();
		IJ.run(vessel, "Liver_Volume17", "region_growing=5 region_growing_0=9 region_growing_1=1 mesh=4 image=vessel image_0=liver");
	}

	private static ImagePlus stack(String title) {
		// Each stack is shown so that the option strings can name it by its title.
		ImagePlus imp = IJ.createImage(title, "16-bit black", W, H, S);
		imp.show();
		return imp;
	}

	private static List<String> read(String file) throws Exception {
		return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
	}

	private static Map<String, Integer> labels(List<String> vesselLines) {
		Map<String, Integer> label = new HashMap<String, Integer>();
		for (String line : vesselLines) {
			String[] t = line.split("\t");
			label.put(t[0] + "," + t[1] + "," + t[2].trim(), Integer.valueOf(t[3]));
		}
		return label;
	}

	/** Labels of the vessel voxels at the least distance from (x, y, z), by brute force. */
	private static Set<Integer> nearest(int x, int y, int z, Map<String, Integer> label) {
		Set<Integer> near = new TreeSet<Integer>();
		int best = Integer.MAX_VALUE;
		for (int[] v : VESSEL) {
			// Squared Euclidean distance is enough, since it orders voxels the same way as the
			// distance itself.
			int d = (v[0] - x) * (v[0] - x) + (v[1] - y) * (v[1] - y) + (v[2] - z) * (v[2] - z);
			// A strictly closer voxel drops the labels found so far, and a tie adds its label. For
			// (4,6,1), (5,6) and (4,5) are both at d = 1, giving {14, 15}.
			if (d < best) near.clear();
			if (d <= best) {
				best = d;
				near.add(label.get(v[0] + "," + v[1] + "," + v[2]));
			}
		}
		return near;
	}
}
