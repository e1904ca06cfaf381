/*
 * Runs each surface display job of dorroTec through its menu command on sequences that
 * writeSections writes. It then checks the universe's contents, the check box panels and, for the
 * picking jobs, the slice windows. Surface contents are checked by assertSurface, and panel tests
 * click a named box in the "Contents" or "Sync Windows" frame, then read visibility or the log.
 * For the picking jobs, pickable finds a pixel whose ray meets the needed contents, and
 * assertMovedTo or the overlay checks compare each window with the picked point.
 */
package dorroTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.PointRoi;
import ij.gui.Roi;

import ij3d.Content;
import ij3d.Image3DUniverse;
import ij3d.ImageCanvas3D;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import org.junit.Test;

import testutil.Viewer3D;

/** The surface display jobs of dorroTec and their check box panels, each through its menu command. */
public class SurfacePanelsTest extends Viewer3DTest {
	/**
	 * These are the colours the jobs give their contents; PINK is the liver colour in jobs 6 and
	 * 7.
	 */
	static final Color3f RED = new Color3f(1, 0, 0), CYAN = new Color3f(0, 1, 1), YELLOW = new Color3f(1, 1, 0),
			PINK = new Color3f(1, 0.4f, 0.4f);

	/** Asserts a surface made from an RGB copy of a sequence, with its colour and transparency. */
	private static void assertSurface(Content c, Color3f color, float transparency, boolean locked) {
		// The surface must come from an RGB copy of the sequence, have 8 smoothing passes, be
		// visible, and be locked exactly as the locked argument says.
		assertEquals(Content.SURFACE, c.getType());
		assertEquals(ImagePlus.COLOR_RGB, c.getImage().getType());
		assertEquals(color, c.getColor());
		assertEquals(transparency, c.getTransparency(), 1e-6);
		assertEquals(locked, c.isLocked());
		assertEquals(8, c.getSmoothIterations());
		assertTrue(c.isVisible());
	}

	/**
	 * Trimming first keeps a trailing newline from leaving an empty last element.
	 */
	private static String lastLine(String log) {
		String[] lines = log.trim().split("\n");
		return lines[lines.length - 1];
	}

	@Test
	public void displaySurface2TurnsTheVolumesIntoSmoothedSurfaces() throws Exception {
		writeSections(LABUSER);
		IJ.run("DisplaySurface2");
		Image3DUniverse univ = universe();
		assertNames(univ, "PV", "HV", "Liver");
		assertSurface(univ.getContent("PV"), RED, 0, true);
		assertSurface(univ.getContent("HV"), CYAN, 0, true);
		assertSurface(univ.getContent("Liver"), YELLOW, 0.7f, true);
	}

	@Test
	public void displaySurface3ShowsTheSmoothedMeshesInItsWindow() throws Exception {
		writeSections(LABUSER);
		IJ.run("DisplaySurface3");
		Image3DUniverse univ = universe();
		// DisplaySurface3 adds its first volume under the name "name" rather than "PV".
		assertNames(univ, "name", "HV", "Liver");
		assertSurface(univ.getContent("name"), RED, 0, true);
		assertSurface(univ.getContent("HV"), CYAN, 0, true);
		assertSurface(univ.getContent("Liver"), YELLOW, 0.75f, true);
		// The viewer window must sit at (0, 200) with an 800x800 size.
		assertEquals(new Rectangle(0, 200, 800, 800), univ.getWindow().getBounds());
	}

	@Test
	public void displaySurface3withPanelLogsItsBoxes() throws Exception {
		writeSections(LABUSER);
		IJ.run("DisplaySurface3withPanel");
		Image3DUniverse univ = universe();
		assertNames(univ, "name", "HV", "Liver");
		assertSurface(univ.getContent("Liver"), YELLOW, 0.75f, true);
		// The panel logs each box's name as it builds it, for example getname:HV.
		assertTrue(log().contains("getname:HV"));
		click(frame("Contents"), "Tumor");
		// Ticking Tumor logs one flag per box, and no content is hidden afterwards.
		assertEquals("true-true-false-false", lastLine(log()));
		for (Content c : univ.getContents()) assertTrue(c.isVisible());
	}

	@Test
	public void displaySurface4withPanelHidesTheUntickedContent() throws Exception {
		writeSections(LABUSER);
		IJ.run("DisplaySurface4withPanel");
		Image3DUniverse univ = universe();
		assertNames(univ, "PV", "HV", "Liver");
		assertSurface(univ.getContent("PV"), RED, 0, true);
		assertSurface(univ.getContent("Liver"), YELLOW, 0.75f, true);
		Frame panel = frame("Contents");
		click(panel, "Portal Vein");
		// Unticking Portal Vein hides PV and leaves the other two contents shown.
		assertFalse(univ.getContent("PV").isVisible());
		assertTrue(univ.getContent("HV").isVisible() && univ.getContent("Liver").isVisible());
		click(panel, "Liver");
		// Each click toggles its own box, so Liver is hidden and the second Portal Vein click
		// shows PV again.
		click(panel, "Portal Vein");
		assertFalse(univ.getContent("Liver").isVisible());
		assertTrue(univ.getContent("PV").isVisible());
	}

	@Test
	public void displaySurface5withPanelHidesTheUntickedContent() throws Exception {
		writeSections(LABUSER);
		IJ.run("DisplaySurface5withPanel");
		Image3DUniverse univ = universe();
		assertNames(univ, "PV", "HV", "Liver");
		assertSurface(univ.getContent("HV"), CYAN, 0, true);
		assertSurface(univ.getContent("Liver"), new Color3f(1, 0.8f, 0.8f), 0.75f, true);
		final Frame panel = frame("Contents");
		click(panel, "Hepatic Vein");
		assertFalse(univ.getContent("HV").isVisible());
		assertTrue(univ.getContent("PV").isVisible() && univ.getContent("Liver").isVisible());
		// closing the panel as a user does disposes the panel only
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				panel.dispatchEvent(new WindowEvent(panel, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertFalse(panel.isDisplayable());
		assertTrue(univ.getWindow().isDisplayable());
	}

	/**
	 * A canvas point where the picker (skipping unpickable contents) meets c inside its image, and
	 * whose ray meets every image content, off the faces z = 2 and 4 of HV's block.
	 */
	private static Point pickable(Image3DUniverse univ, Content c) {
		ImageCanvas3D canvas = univ.getCanvas();
		// Scans every second pixel in each direction, row by row, and returns the first match; a
		// scan that finds none fails.
		for (int y = 0; y < canvas.getHeight(); y += 2)
			for (int x = 0; x < canvas.getWidth(); x += 2) {
				// getPickedContent_HSS skips contents set unpickable, so only pixels where c is
				// the front pickable content are kept.
				if (univ.getPicker().getPickedContent_HSS(x, y) != c) continue;
				Point3d p = univ.getPicker().getPickPointGeometry(c, x, y);
				boolean all = true;
				for (Content other : univ.getContents())
					all &= other.getImage() == null || univ.getPicker().getPickPointGeometry(other, x, y) != null;
				// p.x in (1, 19) keeps the point inside the image, and p.z in (2.2, 3.8) keeps it
				// off HV's faces at z = 2 and 4, where the floor used for the slice could go
				// either way.
				if (all && p.x > 1 && p.x < 19 && p.z > 2.2 && p.z < 3.8) return new Point(x, y);
			}
		fail("nowhere to pick " + c.getName());
		// Not reached, since fail throws an AssertionError.
		return null;
	}

	private static void fail(String message) {
		org.junit.Assert.fail(message);
	}

	/** Asserts the window of imp shows the slice and point the job derives from the picked point p. */
	private static void assertMovedTo(ImagePlus imp, Point3d p) {
		// Slices count from the far end: with 5 slices and p.z = 3.4, floor gives 3 and the
		// expected slice is 5 - 3 = 2.
		assertEquals(imp.getStackSize() - (int) Math.floor(p.z), imp.getCurrentSlice());
		Roi roi = imp.getRoi();
		assertTrue(String.valueOf(roi), roi instanceof PointRoi);
		// The point ROI must sit at the truncated x and y of the picked point.
		assertEquals(new Point((int) p.x, (int) p.y), roi.getPolygon().getBounds().getLocation());
	}

	@Test
	public void displaySurface6withPanelMovesTheSlicesToTheClickedPoint() throws Exception {
		writeSections(LABUSER);
		IJ.run("DisplaySurface6withPanel");
		Image3DUniverse univ = universe();
		assertNames(univ, "PV", "HV", "Liver");
		assertSurface(univ.getContent("PV"), RED, 0, true);
		assertSurface(univ.getContent("Liver"), PINK, 0.75f, true);
		Color3f bg = new Color3f();
		univ.getCanvas().getBG().getColor(bg);
		// Job 6 uses a light grey background of 0.95 in each channel.
		assertEquals(new Color3f(0.95f, 0.95f, 0.95f), bg);
		Point at = pickable(univ, univ.getContent("PV"));
		Viewer3D.ctrlPress(univ.getCanvas(), at.x, at.y);
		assertTrue(log().contains("PV is picked"));
		for (Content c : univ.getContents())
			assertMovedTo(c.getImage(), univ.getPicker().getPickPointGeometry(c, at.x, at.y));
		click(frame("Contents"), "HV");
		assertFalse(univ.getContent("HV").isVisible());
		assertTrue(univ.getContent("PV").isVisible() && univ.getContent("Liver").isVisible());
	}

	@Test
	public void displaySurface7withPanelMovesTheTickedWindowOnly() throws Exception {
		writeSections(SAMPLE);
		IJ.run("DisplaySurface7withPanel");
		Image3DUniverse univ = universe();
		assertNames(univ, "PV", "HV", "Liver");
		assertSurface(univ.getContent("HV"), CYAN, 0, true);
		assertSurface(univ.getContent("Liver"), PINK, 0.75f, true);
		// Ticking HV in Sync Windows makes it the only window the pick moves.
		click(frame("Sync Windows"), "HV");
		Point at = pickable(univ, univ.getContent("PV"));
		Viewer3D.ctrlPress(univ.getCanvas(), at.x, at.y);
		// The job moves the ticked windows to each content's point in turn: Liver's comes last.
		assertMovedTo(WindowManager.getImage("HV"), univ.getPicker().getPickPointGeometry(univ.getContent("Liver"), at.x, at.y));
		for (String title : new String[] {"PV", "LiverVolume"}) {
			// The unticked windows must stay on slice 1 with no ROI.
			assertEquals(1, WindowManager.getImage(title).getCurrentSlice());
			assertNull(WindowManager.getImage(title).getRoi());
		}
		click(frame("Contents"), "Liver");
		assertFalse(univ.getContent("Liver").isVisible());
	}

	/** DisplaySurface8 and 8_0: a Ctrl+click marks the point picked on PV in the ticked windows. */
	private void assertSurface8(String command, String root, boolean quadBox) throws Exception {
		writeSections(root);
		IJ.run(command);
		Image3DUniverse univ = universe();
		assertNames(univ, "PV", "HV", "Liver", "quad");
		assertEquals(0.75f, univ.getContent("Liver").getTransparency(), 1e-6);
		// Liver is unpickable, so getPickedContent_HSS passes over it and pickable can find pixels
		// where PV is picked.
		assertFalse(univ.getContent("Liver").HSS_isPickable());
		Content quad = univ.getContent("quad");
		assertEquals(Content.CUSTOM, quad.getType());
		assertEquals(0.5f, quad.getTransparency(), 1e-6);
		Frame panel = frame("Contents");
		// quadBox says whether the Contents panel must hold a box for the quad, which only one of
		// the two jobs adds.
		assertEquals(quadBox, button(panel, "quad") != null);
		click(frame("Sync Windows"), "HV");
		Point at = pickable(univ, univ.getContent("PV"));
		Viewer3D.ctrlPress(univ.getCanvas(), at.x, at.y);
		// These jobs report the pick on standard output, not in the ImageJ log.
		assertTrue(out().contains("PV is picked"));
		Point3d p = univ.getPicker().getPickPointGeometry(univ.getContent("PV"), at.x, at.y);
		ImagePlus hv = WindowManager.getImage("HV");
		assertEquals(hv.getStackSize() - (int) Math.floor(p.z), hv.getCurrentSlice());
		assertNotNull(hv.getOverlay());
		// The mark is a 3x3 rectangle around the truncated point; for example, p = (7.6, 4.2)
		// gives bounds (6, 3, 3, 3).
		assertEquals(new Rectangle((int) p.x - 1, (int) p.y - 1, 3, 3), hv.getOverlay().get(0).getBounds());
		// PV and LiverVolume are unticked, so neither window gets an overlay.
		assertNull(WindowManager.getImage("PV").getOverlay());
		assertNull(WindowManager.getImage("LiverVolume").getOverlay());
		click(panel, "PV");
		assertFalse(univ.getContent("PV").isVisible());
		assertTrue(univ.getContent("HV").isVisible());
	}

	@Test
	public void displaySurface8_0withPanelMarksThePickInTheTickedWindow() throws Exception {
		assertSurface8("DisplaySurface8_0withPanel", EXAMPLE, true);
	}

	@Test
	public void displaySurface8withPanelMarksThePickInTheTickedWindow() throws Exception {
		assertSurface8("DisplaySurface8withPanel", SAMPLE_DATA, false);
	}

	@Test
	public void contentsPanelLogsItsBoxesLiverTumorHVPV() throws Exception {
		// main() opens only the Contents panel, whose boxes log their states as flags joined by
		// '-'.
		ContentsPanel.main(new String[0]);
		Frame panel = frame("Contents");
		assertNotNull(panel);
		click(panel, "Portal Vein");
		// The flags run in Liver, Tumor, HV, PV order, so ticking Portal Vein sets the last one
		// and ticking Liver then sets the first.
		assertEquals("false-false-false-true", lastLine(log()));
		click(panel, "Liver");
		assertEquals("true-false-false-true", lastLine(log()));
	}
}
