package weldeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.PointRoi;
import ij.gui.Roi;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testutil.ImageJTest;

/** Portal and hepatic vein extraction from a seed on the shown slice. */
public class VesselJobsTest extends ImageJTest {
	/** Titles of the images redrawn (in the order ImageJ reports them). */
	private final List<String> updated = Collections.synchronizedList(new ArrayList<String>());
	private final ImageListener listener = new ImageListener() {
		public void imageOpened(ImagePlus imp) {
		}

		public void imageClosed(ImagePlus imp) {
		}

		public void imageUpdated(ImagePlus imp) {
			updated.add(imp.getTitle());
		}
	};

	@Before
	public void listen() {
		ImagePlus.addImageListener(listener);
	}

	@After
	public void stopListening() {
		ImagePlus.removeImageListener(listener);
	}

	/** A shown 16-bit stack of value background with a bright tube along x (y0..y0+2, x x0..x1). */
	private static ImagePlus ct(int size, int depth, int background, int y0, int x0, int x1, int value) {
		ImagePlus imp = IJ.createImage("ct", "16-bit black", size, size, depth);
		ImageStack s = imp.getStack();
		for (int z = 0; z < depth; z++)
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++)
					s.setVoxel(x, y, z, y >= y0 && y <= y0 + 2 && x >= x0 && x <= x1 ? value : background);
		imp.show();
		WindowManager.setCurrentWindow(imp.getWindow());
		return imp;
	}

	private static void seed(ImagePlus imp, int x, int y, int slice) {
		imp.setSlice(slice);
		imp.setRoi(new PointRoi(x, y));
	}

	/** Waits until ImageJ's queued listener calls have run. */
	private static void flushEvents() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void portalVeinExtractorsGrowTheTubeFromTheLastSliceAndRedraw() throws Exception {
		String[][] jobs = { { "PVExtraction_80kV", "1000", "1500" }, { "PVExtraction_120kV_LF", "0", "200" },
				{ "PVExtraction_80kV_LF", "0", "200" } };
		for (String[] job : jobs) {
			// tube y 9..11, x 4..15 on all 4 slices, a lone bright voxel apart from it
			ImagePlus imp = ct(20, 4, Integer.parseInt(job[1]), 9, 4, 15, Integer.parseInt(job[2]));
			imp.getStack().setVoxel(2, 2, 0, Integer.parseInt(job[2]));
			seed(imp, 10, 10, 4);
			// the first job makes its PortalVein window, the others write into the open one
			boolean open = job != jobs[0];
			if (open) IJ.createImage("PortalVein", "16-bit black", 20, 20, 4).show();
			WindowManager.setCurrentWindow(imp.getWindow());
			flushEvents();
			updated.clear();
			IJ.run(imp, job[0], "endth=45");
			flushEvents();
			assertTrue(log(), log().contains("root coordinate(10,10,3)"));
			ImagePlus pv = WindowManager.getImage("PortalVein");
			assertEquals(job[0], 12 * 3 * 4, count(pv.getStack(), 255));
			assertEquals(job[0], 0, (int) pv.getStack().getVoxel(2, 2, 0));
			if (open) assertTrue(job[0] + " redraws PortalVein", updated.contains("PortalVein"));
			closeImagesAndCheck();
		}
	}

	@Test
	public void portalVeinExtractorSeedsARectangleAtItsCentre() {
		ImagePlus imp = ct(20, 4, 0, 9, 4, 15, 200);
		imp.setSlice(4);
		imp.setRoi(new Roi(8, 8, 5, 5)); // round the tube, centre (10,10)
		IJ.run(imp, "PVExtraction_80kV_LF", "endth=45");
		assertEquals(12 * 3 * 4, count(WindowManager.getImage("PortalVein").getStack(), 255));
	}

	@Test
	public void veinExtractionGrowsNoHigherThanTheSeedSliceAndRedraws() throws Exception {
		ImagePlus imp = ct(20, 4, 0, 9, 4, 15, 200);
		seed(imp, 10, 10, 4);
		IJ.createImage("HepaticVein", "16-bit black", 20, 20, 4).show();
		WindowManager.setCurrentWindow(imp.getWindow());
		flushEvents();
		updated.clear();
		IJ.run(imp, "VeinExtraction_80kV_LF", "");
		flushEvents();
		assertTrue(updated.contains("HepaticVein"));
		ImageStack hv = WindowManager.getImage("HepaticVein").getStack();
		// slice 3 spreads; slice 2 is reached from it but does not spread further
		assertEquals(12 * 3 * 2, count(hv, 255));
		assertEquals(255, (int) hv.getVoxel(4, 9, 2));
		assertEquals(0, (int) hv.getVoxel(10, 10, 1));
	}

	@Test
	public void veinExtractionDropsALargeLeakOnTheVolumeEdge() {
		// a tube y 19..21, x 5..34 of 200, and below it (y 22..39, to the edge) a 70 region that
		// joins only at threshold 69, 2160 voxels at once: more than 1500, so it is removed
		ImagePlus imp = ct(40, 3, 0, 19, 5, 34, 200);
		for (int z = 0; z < 3; z++)
			for (int y = 22; y < 40; y++)
				for (int x = 0; x < 40; x++) imp.getStack().setVoxel(x, y, z, 70);
		seed(imp, 20, 20, 1);
		IJ.run(imp, "VeinExtraction_80kV_LF", "");
		assertTrue(log(), log().contains("Error Detection"));
		ImageStack hv = WindowManager.getImage("HepaticVein").getStack();
		assertEquals(30 * 3 * 3, count(hv, 255));
		assertEquals(0, (int) hv.getVoxel(20, 39, 2));
	}

	/** A click on the image canvas at image position (x, y) of the given slice. */
	private static void click(ImagePlus imp, int x, int y, int slice, int modifiers) {
		imp.setSlice(slice);
		ImageCanvas canvas = imp.getCanvas();
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers,
				canvas.screenX(x), canvas.screenY(y), 1, false));
	}

	/** Two tubes of 200 on 4 slices of 30x30: portal at y 5..7, hepatic at y 20..22, x 4..25. */
	private static ImagePlus twoVessels() {
		ImagePlus imp = ct(30, 4, 0, 5, 4, 25, 200);
		for (int z = 0; z < 4; z++)
			for (int y = 20; y <= 22; y++)
				for (int x = 4; x <= 25; x++) imp.getStack().setVoxel(x, y, z, 200);
		return imp;
	}

	private static final int SHIFT = InputEvent.SHIFT_DOWN_MASK, CTRL = InputEvent.CTRL_DOWN_MASK,
			ALT = InputEvent.ALT_DOWN_MASK;

	@Test
	public void seedClicksGrowPortalAndHepaticVeins() {
		ImagePlus imp = twoVessels();
		IJ.run(imp, "Select_Seed_Voxels", "");
		IJ.run(imp, "Select_Seed_Voxels", "");
		assertTrue(log().contains("Already listening to this image"));
		click(imp, 10, 6, 4, CTRL);
		assertTrue(log().contains("Please Select PV Seed"));
		click(imp, 1, 1, 2, SHIFT);
		click(imp, 1, 1, 2, ALT);
		assertTrue(log(), log().contains("Remove PV Seeds:(1,1,1)"));
		click(imp, 10, 6, 4, SHIFT);
		assertTrue(log(), log().contains("Add PV Seeds:10,6,3"));
		click(imp, 10, 6, 4, CTRL);
		click(imp, 10, 21, 1, SHIFT);
		click(imp, 10, 21, 1, CTRL);
		// the growth table: one tab-separated column of voxel counts per seed
		assertTrue(log(), log().contains("ExtractionNum\nTh\tPV0\tHV0"));
		ImageStack pv = WindowManager.getImage("Portal_Vein").getStack();
		ImageStack hv = WindowManager.getImage("Hepatic_Vein").getStack();
		assertEquals(22 * 3 * 4, count(pv, 255));
		assertEquals(22 * 3 * 4, count(hv, 255));
		assertEquals(255, (int) pv.getVoxel(25, 7, 0));
		assertEquals(255, (int) hv.getVoxel(4, 20, 3));
	}

	@Test
	public void removeTumorKeepsBothVeinsOutOfTheTumour() {
		ImagePlus imp = twoVessels();
		// an 8-bit mask, the plain kind; the job reads it as 16-bit
		ImagePlus tumor = IJ.createImage("Tumor", "8-bit black", 30, 30, 4);
		for (int z = 0; z < 4; z++)
			for (int y = 3; y <= 9; y++)
				for (int x = 14; x <= 16; x++) tumor.getStack().setVoxel(x, y, z, 1);
		tumor.show();
		WindowManager.setCurrentWindow(imp.getWindow());
		IJ.run(imp, "Select_Seed_Voxels_RemoveTumor", "");
		click(imp, 10, 6, 4, SHIFT);
		click(imp, 10, 6, 4, CTRL);
		click(imp, 10, 21, 1, SHIFT);
		click(imp, 10, 21, 1, CTRL);
		assertTrue(log(), log().contains("Found TumorImg"));
		ImageStack pv = WindowManager.getImage("Portal_Vein").getStack();
		// the tumour cuts the portal tube at x 14..16: only x 4..13 is reached
		assertEquals(10 * 3 * 4, count(pv, 255));
		assertEquals(0, (int) pv.getVoxel(15, 6, 2));
		assertEquals(0, (int) pv.getVoxel(20, 6, 2));
		assertEquals(22 * 3 * 4, count(WindowManager.getImage("Hepatic_Vein").getStack(), 255));
		assertEquals(200, (int) imp.getStack().getVoxel(15, 6, 2));
	}
}
