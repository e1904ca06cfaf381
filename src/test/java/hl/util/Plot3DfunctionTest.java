/*
 * Runs the Plot3Dfunction command, then inspects the "points" content it leaves in the 3D viewer.
 * It checks the look of that content, then every point of its mesh against the surface, then the
 * local rotation the content ends with.
 */
package hl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import customnode.CustomPointMesh;

import ij.IJ;

import ij3d.Content;
import ij3d.Image3DUniverse;

import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import org.junit.Test;

import testutil.ImageJTest;
import testutil.Viewer3D;

public class Plot3DfunctionTest extends ImageJTest {

	@Test
	public void plotsTheParabolaAndTurnsIt() throws Exception {
		IJ.run("Plot3Dfunction");
		Image3DUniverse univ = Viewer3D.universe();
		Content c = univ.getContent("points");
		assertEquals(Content.CUSTOM, c.getType());
		assertEquals(new Color3f(0, 1, 0), c.getColor());
		assertEquals(0.8f, c.getTransparency(), 1e-6);
		CustomPointMesh cm = (CustomPointMesh) c.getContent();
		assertEquals(2f, cm.getPointSize(), 0);
		// grid points of the surface z = 0.05x^2 + 0.02y^2: each within one step of it
		List<Point3f> points = cm.getMesh();
		assertTrue(points.contains(new Point3f(0, 0, 0)));
		assertTrue(points.contains(new Point3f(10, 0, 4)));
		// (0, 0, 50) is far off the surface at x = y = 0, so it must be absent.
		assertFalse(points.contains(new Point3f(0, 0, 50)));
		for (Point3f p : points) {
			double f = 0.05 * p.x * p.x + 0.02 * p.y * p.y - p.z;
			// The bound is how far the surface can move when x and y each shift by one grid step
			// of 2, plus 2 for z on its own step. (|x|+2)^2 - x^2 = 4|x| + 4. At (10, 0, 4): f = 5
			// - 4 = 1, bound = 2.2 + 0.08 + 2 = 4.28.
			assertTrue(p.toString(), Math.abs(f) <= 0.05 * (4 * Math.abs(p.x) + 4) + 0.02 * (4 * Math.abs(p.y) + 4) + 2);
			// Every coordinate must be even, and z must lie in [-100, 100).
			assertTrue(p.toString(), p.x % 2 == 0 && p.y % 2 == 0 && p.z % 2 == 0 && p.z >= -100 && p.z < 100);
		}
		// the last of ten turns by roll = 9 * 30 degrees
		Transform3D t = new Transform3D();
		c.getLocalRotate(t);
		Transform3D expected = new Transform3D();
		// PI / 6 is 30 degrees. rotZ sets a pure turn about Z, so epsilonEquals also demands no
		// translation or scale in the local rotation.
		expected.rotZ(Math.PI / 6 * 9);
		assertTrue(t.toString(), t.epsilonEquals(expected, 1e-6));
	}
}
