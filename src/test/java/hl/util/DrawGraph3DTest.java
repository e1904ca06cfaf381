package hl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImageStack;
import ij.WindowManager;

import org.junit.Test;

import testutil.ImageJTest;

public class DrawGraph3DTest extends ImageJTest {

	@Test
	public void mainDrawsTheParabolaTurnedTenTimes() {
		DrawGraph3D.main(new String[0]);
		ImageStack s = WindowManager.getImage("DrawTest 3D").getStack();
		// z = 0.02x^2 + 0.1y^2 about (100, 100, 0), turned about z by i * 22.5 degrees
		assertEquals(255, (int) s.getVoxel(100, 100, 0));
		// 50 along x: z = 50 unturned (and turned by 180 degrees)
		assertTrue(s.getVoxel(150, 100, 49) == 255 || s.getVoxel(150, 100, 50) == 255);
		assertTrue(s.getVoxel(50, 100, 49) == 255 || s.getVoxel(50, 100, 50) == 255);
		// 50 along y: z = 50 only when turned by 90 degrees (unturned it is 250, out of the stack)
		assertTrue(s.getVoxel(100, 150, 49) == 255 || s.getVoxel(100, 150, 50) == 255);
		// inside every paraboloid, far from them all
		assertEquals(0, (int) s.getVoxel(100, 100, 100));
	}
}
