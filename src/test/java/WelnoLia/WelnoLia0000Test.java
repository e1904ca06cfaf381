/*
 * Writes portal-vein, hepatic-vein and liver volumes as image sequences where WelnoLia0000 reads
 * them, then runs it. A Ctrl+click on the portal vein in the 3-D window must move the PV window,
 * ticked in Sync Windows, to the picked slice and mark the vessel with a 3x3 overlay, while the
 * unticked HV window keeps its slice.
 */
package WelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Component;
import java.awt.Rectangle;

import javax.vecmath.Point3d;

import org.junit.After;
import org.junit.Test;

import ij3d.Content;
import ij3d.Image3DUniverse;
import testutil.ImageJTest;
import testutil.Viewer3D;

public class WelnoLia0000Test extends ImageJTest {
	/**
	 * The command reads its input from this absolute folder, and saveSequence writes the volumes
	 * under it.
	 */
	static final String DIR = "/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u7368\u5354\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Patient/";

	@After
	public void removeInput() throws Exception {
		Scene.closeWindows();
		Scene.cleanUp();
	}

	@Test
	public void ctrlClickOnAVesselMovesTheTickedWindowToThePickedSlice() {
		// the portal vein is a bar through slices 2 to 9 of 12 (the same from either end)
		saveSequence(Scene.volume("pv", 30, 20, 12, new int[] {8, 12, 8, 11, 2, 9}), DIR + "PV");
		saveSequence(Scene.volume("hv", 30, 20, 12, new int[] {20, 23, 8, 11, 4, 7}), DIR + "HV");
		saveSequence(Scene.volume("liver", 30, 20, 12, new int[] {2, 27, 2, 17, 1, 10}), DIR + "LiverVolume");
		IJ.run("WelnoLia0000");
		ImagePlus pv = WindowManager.getImage("PV"), hv = WindowManager.getImage("HV");
		// HV's slice is stored now to prove later that an unticked window does not follow the
		// click.
		int hvSlice = hv.getCurrentSlice();
		Scene.box(Scene.frame("Sync Windows").getContentPane(), "PV").setSelected(true);

		Image3DUniverse univ = Scene.universe();
		Component canvas = univ.getCanvas();
		// Scans the canvas in steps of 3 pixels for the first point whose picked content is PV.
		for (int y = 0; y < canvas.getHeight(); y += 3)
			for (int x = 0; x < canvas.getWidth(); x += 3) {
				Content c = univ.getPicker().getPickedContent_HSS(x, y);
				if (c == null || !c.getName().equals("PV")) continue;
				Point3d p = univ.getPicker().getPickPointGeometry(c, x, y);
				// Mirrors the pick depth into a 1-based slice, for example p.z 4.3 gives 12 - 4 =
				// 8.
				int slice = 12 - (int) Math.floor(p.z);
				// Slices 3 to 10 are the 1-based slices of the bar's indices 2 to 9; picks outside
				// them are skipped.
				if (slice < 3 || slice > 10) continue;
				Viewer3D.ctrlClick(canvas, x, y);
				assertEquals(slice, pv.getCurrentSlice());
				// the vessel is under the 3x3 green marker, in the shown slice
				Rectangle marker = pv.getOverlay().get(0).getBounds();
				// The marker is 3x3, centred on the truncated pick x and y.
				assertEquals(new Rectangle((int) p.x - 1, (int) p.y - 1, 3, 3), marker);
				pv.getStack().getProcessor(slice).setRoi(marker);
				// The marked area on that slice must hold a non-zero vessel voxel.
				assertNotEquals(0, pv.getStack().getProcessor(slice).crop().getStatistics().max, 0);
				assertEquals(hvSlice, hv.getCurrentSlice());
				return;
			}
		throw new AssertionError("no canvas point picks the portal vein");
	}
}
