/*
 * Runs the 3-D display commands through ImageJ's command runner and checks what each leaves in the
 * viewer: content and image type, view direction, colours, threshold, landmarks, rotation and
 * playback. Each test first writes the input the command reads, then either runs the command to
 * its end with IJ.run or starts it on a daemon thread and polls with await when the job keeps
 * changing the scene. A job's awaited states must be listed in the order the job reaches them,
 * because each await returns at its first match.
 */
package dorroTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.OvalRoi;
import ij.io.FileSaver;

import ij3d.Content;
import ij3d.Image3DUniverse;
import ij3d.ImageCanvas3D;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import orthoslice.OrthoGroup;

import org.junit.Test;

import testutil.Viewer3D;

import vib.PointList;

/** The 3-D Viewer examples of dorroTec, each through its menu command. */
public class ViewerJobsTest extends Viewer3DTest {

	@Test
	public void display4DPlaysTheSampleFromTheImagesLocation() throws Exception {
		// A hyperstack of 8x8 pixels with 1 channel, 3 slices and 4 frames; the frame and slice
		// counts checked below come from this sample.
		ImagePlus sample = IJ.createImage("Spindly-GFP", "8-bit ramp", 8, 8, 1, 3, 4);
		File zip = new File(temporaryFolder("Spindly-GFP"), "Spindly-GFP.zip");
		assertTrue(new FileSaver(sample).saveAsZip(zip.getPath()));
		final byte[] bytes = Files.readAllBytes(zip.toPath());
		// Port 0 on the loopback address lets the system pick a free port, which getAddress
		// reports when the images URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/images/Spindly-GFP.zip", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The header gives the exact body length and must be sent before the body is
				// written.
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		// The previous images URL is restored in the finally block, so later tests don't fetch
		// from this server after it stops.
		String imagesURL = Prefs.getImagesURL();
		Prefs.setImagesURL("http://127.0.0.1:" + server.getAddress().getPort() + "/images/");
		try {
			Thread job = start("Display_4D");
			final Image3DUniverse univ = awaitUniverse(null, 20000);
			Content c = univ.getContents().iterator().next();
			assertEquals(Content.VOLUME, c.getType());
			assertEquals(4, c.getImage().getNFrames());
			assertEquals(3, c.getImage().getNSlices());
			// the timeline steps through the frames while it plays, and stops when paused
			final int first = timepoint(univ);
			// The timepoint must move away from the first one seen, showing that the timeline
			// plays.
			await("the timeline does not play", 3000, () -> timepoint(univ) != first);
			// The job must end within 10 s; after that, a timepoint unchanged over 600 ms shows
			// that playback is paused.
			job.join(10000);
			assertFalse(job.isAlive());
			int paused = timepoint(univ);
			IJ.wait(600);
			assertEquals(paused, timepoint(univ));
		} finally {
			Prefs.setImagesURL(imagesURL);
			server.stop(0);
		}
	}

	private static int timepoint(Image3DUniverse univ) throws Exception {
		// Reads the universe's private currentTimepoint by reflection; if no field has that name,
		// getDeclaredField throws and the test fails.
		Field f = Image3DUniverse.class.getDeclaredField("currentTimepoint");
		f.setAccessible(true);
		return f.getInt(univ);
	}

	@Test
	public void twoCanvassesShowTheVolumeInASecondFrame() throws Exception {
		writeSequence(CASE_A + "/PV", 16, 16, 4, 200, 4, 4, 1, 12, 12, 3);
		IJ.run("Two_Canvasses");
		Image3DUniverse univ = universe();
		Content c = univ.getContent("PV");
		assertEquals(Content.VOLUME, c.getType());
		assertEquals(ImagePlus.COLOR_RGB, c.getImage().getType());
		// Looks for a showing frame, other than the universe's own window, that holds a 3-D
		// canvas; if several match, the last one found is kept.
		ImageCanvas3D second = null;
		for (Window w : Window.getWindows())
			if (w instanceof Frame && w != univ.getWindow() && w.isShowing() && Viewer3D.canvas((Frame) w) != null)
				second = Viewer3D.canvas((Frame) w);
		assertNotNull("no second canvas", second);
		assertSame(univ, Viewer3D.universeOf(second));
		assertEquals(univ.getCanvas().getSize(), second.getSize());
	}

	@Test
	public void displayContentTurnsTheViewOfTheLiver() throws Exception {
		writeSequence(SAMPLE_DATA + "/LiverVolume", 16, 16, 4, 200, 4, 4, 1, 12, 12, 3);
		IJ.run("Display_Content");
		Image3DUniverse univ = universe();
		Content c = univ.getContent("LiverVolume");
		assertEquals(Content.VOLUME, c.getType());
		assertEquals(ImagePlus.COLOR_RGB, c.getImage().getType());
		// ten turns about X of 0, 0.1, ..., 0.9 rad: 4.5 rad in all
		assertDirection(univ, rotX(-4.5));
	}

	/** Asserts the view direction of univ is that of a view turned by the inverse of back. */
	private static void assertDirection(Image3DUniverse univ, Transform3D back) {
		Vector3d expected = new Vector3d(0, 0, 1);
		back.transform(expected);
		// Element 1 of the pick ray through canvas point (0, 0) is taken as the direction; it is
		// normalised so that only the direction is compared, within 1e-6 per component.
		Vector3d dir = new Vector3d(univ.pickRay(0, 0)[1]);
		dir.normalize();
		assertTrue("view direction " + dir + ", expected " + expected, dir.epsilonEquals(expected, 1e-6));
	}

	private static Transform3D rotX(double angle) {
		Transform3D t = new Transform3D();
		t.rotX(angle);
		return t;
	}

	private static Transform3D rotY(double angle) {
		Transform3D t = new Transform3D();
		t.rotY(angle);
		return t;
	}

	@Test
	public void volumeRenderingFillsBothOvals() throws Exception {
		// Value 200 fills x 150..199 and y 20..59 on both slices: 50 * 40 * 2 = 4000 voxels, which
		// the last check expects still set, so the drawn ovals must not cover this box.
		writeSequence(CASE_A + "/PV", 320, 280, 2, 200, 150, 20, 0, 200, 60, 2);
		IJ.run("Volume_Rendering");
		// The open image named PV must be the very image the viewer shows, so the counts below
		// read the rendered data.
		ImagePlus imp = WindowManager.getImage("PV");
		assertSame(imp, universe().getContent("PV").getImage());
		// Each oval holds as many pixels as a 70x50 OvalRoi and is drawn on both slices, hence
		// twice that count for value 100 and for value 50.
		int oval = new OvalRoi(240, 220, 70, 50).getContainedPoints().length;
		assertEquals(2 * oval, count(imp.getStack(), 100));
		assertEquals(2 * oval, count(imp.getStack(), 50));
		// (275, 245) is the centre of the 70x50 oval bounds placed at (240, 220).
		assertEquals(100, (int) imp.getStack().getVoxel(275, 245, 1));
		assertEquals(50, (int) imp.getStack().getVoxel(85, 225, 0));
		assertEquals(2 * 50 * 40, count(imp.getStack(), 200));
	}

	@Test
	public void orthoslicesStepAndHideTheSlices() throws Exception {
		// Writes a 64-slice 16-bit ramp to the path the job opens; the content then holds it as
		// GRAY8.
		saveTiff(IJ.createImage("mri-stack", "16-bit ramp", 8, 8, 64), "/Users/labuser/Dropbox/Program/Fiji/SampleImages/mri-stack.tif");
		Thread job = start("Orthoslices_");
		Image3DUniverse univ = awaitUniverse("mri-stack.tif", 10000);
		Content c = univ.getContent("mri-stack.tif");
		assertEquals(Content.ORTHO, c.getType());
		assertEquals(ImagePlus.GRAY8, c.getImage().getType());
		// the view turned by 40 degrees about Y, then by -40 degrees about X
		Transform3D back = rotY(-40 * Math.PI / 180);
		back.mul(rotX(40 * Math.PI / 180));
		assertDirection(univ, back);
		final OrthoGroup ortho = (OrthoGroup) c.getContent();
		// 32 + 27: the z slice must reach 59 after 27 steps from slice 32, half of the 64 slices.
		await("z slice not stepped 27 times", 45000, () -> ortho.getSlice(2) == 32 + 27);
		// First slice 0 is hidden while slice 2 shows, then the other way round; the two waits
		// must keep this order.
		await("first slice not hidden", 5000, () -> !ortho.isVisible(0) && ortho.isVisible(2));
		await("third slice not hidden", 8000, () -> ortho.isVisible(0) && !ortho.isVisible(2));
		job.join(10000);
		assertTrue(ortho.isVisible(0) && ortho.isVisible(1) && ortho.isVisible(2));
	}

	@Test
	public void changeAttributesRecoloursAndThresholdsTheSurface() throws Exception {
		writeSequence(SAMPLE + "/PV", 16, 16, 4, 200, 4, 4, 1, 12, 12, 3);
		Thread job = start("Change_Attributes");
		Image3DUniverse univ = awaitUniverse("PV", 10000);
		final Content c = univ.getContent("PV");
		assertEquals(Content.SURFACE, c.getType());
		assertEquals(ImagePlus.GRAY8, c.getImage().getType());
		// Color3f.equals compares floats exactly, so the job must set exactly (0.5, 0, 0.5) and
		// then (0, 1, 1); threshold 50 is awaited only after both colours.
		await("not purple", 8000, () -> new Color3f(0.5f, 0, 0.5f).equals(c.getColor()));
		await("not cyan", 8000, () -> new Color3f(0, 1, 1).equals(c.getColor()));
		await("threshold not 50", 8000, () -> c.getThreshold() == 50);
		assertNotNull("no smoothing dialog", dialog("Smooth meshes"));
		job.join(10000);
		// Once the job has ended, the contents are gone and the universe has no window.
		assertTrue(univ.getContents().isEmpty());
		assertNull(univ.getWindow());
	}

	private static Dialog dialog(String title) {
		// Unlike frame, this also matches a showing dialog that was already open before the test.
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) return (Dialog) w;
		return null;
	}

	@Test
	public void executerTest01SmoothsTheLiverFromTheDialog() throws Exception {
		writeSequence(CASE_A + "/LiverVolume", 16, 16, 4, 200, 4, 4, 1, 12, 12, 3);
		IJ.run("ExecuterTest01");
		Image3DUniverse univ = universe();
		Content c = univ.getContent("Liver");
		assertEquals(Content.SURFACE, c.getType());
		assertEquals(ImagePlus.COLOR_RGB, c.getImage().getType());
		assertEquals(new Color3f(1, 1, 0), c.getColor());
		assertTrue(c.isLocked());
		// A delta of 0 means the transparency must be exactly 0.75.
		assertEquals(0.75f, c.getTransparency(), 0);
		assertNotNull("no smoothing dialog", dialog("Smooth meshes"));
	}

	@Test
	public void highlightPointsEditsTheLandmarks() throws Exception {
		writeSequence(CASE_A + "/PV", 16, 16, 4, 200, 4, 4, 0, 12, 12, 4);
		IJ.run("Highlight_Points");
		Image3DUniverse univ = universe();
		Content c = univ.getContent("PV");
		assertEquals(Content.VOLUME, c.getType());
		PointList pl = c.getPointList();
		assertEquals(3, pl.size());
		// the second point, renamed and moved where the removed first one was
		assertPoint("newName", 190, 450, 170, pl.get(0));
		// For the second point only the coordinates are checked; its name is read from the point
		// itself.
		assertPoint(pl.get(1).name, 430, 90, 150, pl.get(1));
		// the point picked at the middle of the canvas
		Point3d picked = univ.getPicker().getPickPointGeometry(c, 256, 256);
		assertNotNull(picked);
		assertPoint(pl.get(2).name, picked.x, picked.y, picked.z, pl.get(2));
		assertEquals(6f, c.getLandmarkPointSize(), 0);
	}

	private static void assertPoint(String name, double x, double y, double z, PointList.NamedPoint p) {
		assertEquals(name, p.name);
		assertEquals(x, p.x, 1e-9);
		assertEquals(y, p.y, 1e-9);
		assertEquals(z, p.z, 1e-9);
	}

	@Test
	public void applyTransformationTurnsAndResetsTheVolume() throws Exception {
		writeSequence(SAMPLE + "/PV", 16, 16, 4, 200, 4, 4, 1, 12, 12, 3);
		Thread job = start("Apply_Transformation");
		Image3DUniverse univ = awaitUniverse("PV", 10000);
		final Content c = univ.getContent("PV");
		assertEquals(Content.VOLUME, c.getType());
		final Transform3D y45 = rotY(Math.PI / 4), y90 = rotY(Math.PI / 2), identity = new Transform3D();
		// Four rotations about Y are awaited in order (45, 90, back to 45, then identity), each
		// matched within 1e-6 per element.
		await("not turned by 45 degrees", 8000, () -> rotation(c).epsilonEquals(y45, 1e-6));
		await("not turned by 90 degrees", 8000, () -> rotation(c).epsilonEquals(y90, 1e-6));
		await("not set back to 45 degrees", 8000, () -> rotation(c).epsilonEquals(y45, 1e-6));
		await("not reset", 8000, () -> rotation(c).epsilonEquals(identity, 1e-6));
		job.join(10000);
		assertTrue(univ.getContents().isEmpty());
		assertNull(univ.getWindow());
		// out returns the captured output, where the job must have printed this line.
		assertTrue(out().contains("After RotY with 45deg"));
	}

	private static Transform3D rotation(Content c) {
		Transform3D t = new Transform3D();
		c.getLocalRotate(t);
		return t;
	}
}
