/*
 * Checks Morphology3D, FillSphere and filter3D_Density on small 8-bit stacks. Each test runs a
 * command through IJ.run and reads the result shown as the current image. FillSphere alone draws
 * into the stack it is given. The radius-3 ball from dilating a dot is compared voxel by voxel
 * with the ball FillSphere draws. Each command is also checked to refuse a non-numeric option or a
 * missing or non-binary stack.
 */
package process;

import static org.junit.Assert.assertEquals;
import static process.PluginRuns.active;
import static process.PluginRuns.canceled;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import org.junit.Test;

import testutil.ImageJTest;

/** Morphology3D, FillSphere and filter3D_Density: the three build the same digital ball. */
public class Morphology3DTest extends ImageJTest {

	/**
	 * A 3 x 3 x 3 block of 255 at 1-3 on each axis, with a one-voxel zero border.
	 */
	private static ImagePlus cube(String title) {
		ImagePlus imp = active(show8bit(title, 5, 5, 5));
		for (int z = 1; z < 4; z++)
			for (int y = 1; y < 4; y++)
				for (int x = 1; x < 4; x++) imp.getStack().setVoxel(x, y, z, 255);
		return imp;
	}

	@Test
	public void dilatesErodesOpensAndCloses() {
		ImagePlus dot = active(show8bit("dot", 5, 5, 5));
		dot.getStack().setVoxel(2, 2, 2, 255);
		// The ball of radius 1 is the centre and its six face neighbours, so the dot grows to 7
		// voxels. (2,2,1) is a face neighbour; (1,1,2) is an edge neighbour and stays 0.
		IJ.run(dot, "Morphology3D", "operation=Dilate radius(in=1 iterations=1");
		ImagePlus plus = IJ.getImage();
		assertEquals("Dilate(R=1, Iter.=1) dot", plus.getTitle());
		assertEquals(7, count(plus.getStack(), 255));
		assertEquals(255, (int) plus.getStack().getVoxel(2, 2, 1));
		assertEquals(0, (int) plus.getStack().getVoxel(1, 1, 2));
		// Eroding the 7-voxel cross leaves only its centre.
		IJ.run(plus, "Morphology3D", "operation=Erode radius(in=1 iterations=1");
		assertEquals(1, count(IJ.getImage().getStack(), 255));
		// Closing with two iterations returns the single dot.
		IJ.run(dot, "Morphology3D", "operation=Close radius(in=1 iterations=2");
		assertEquals(1, count(IJ.getImage().getStack(), 255));
		// Erosion keeps only (2,2,2), the one cube voxel with all six face neighbours inside.
		// Dilation then grows it back to 7.
		IJ.run(cube("cube"), "Morphology3D", "operation=Open radius(in=1 iterations=1");
		assertEquals(7, count(IJ.getImage().getStack(), 255));
		// "one" is not a number; the message names the field Radius.
		canceled(dot, "Morphology3D", "operation=Dilate radius(in=one iterations=1");
		assertEquals("[ImageJ: Wrong format at [Radius]\n]", messages().toString());
	}

	@Test
	public void fillSphereDrawsTheBallThatMorphologyDilatesWith() {
		ImagePlus dot = active(show8bit("dot", 9, 9, 9));
		dot.getStack().setVoxel(4, 4, 4, 255);
		IJ.run(dot, "Morphology3D", "operation=Dilate radius(in=3 iterations=1");
		ImageStack ball = IJ.getImage().getStack();
		ImagePlus imp = active(show8bit("ct", 9, 9, 9));
		// Centre (4,4,4), radius 3, drawn into ct's own stack, which sphere reads below.
		IJ.run(imp, "FillSphere", "radius(in=3 center=4 center_0=4 center_1=4");
		ImageStack sphere = imp.getStack();
		for (int z = 0; z < 9; z++)
			for (int y = 0; y < 9; y++)
				for (int x = 0; x < 9; x++) {
					double r = Math.sqrt((x - 4) * (x - 4) + (y - 4) * (y - 4) + (z - 4) * (z - 4));
					int v = (int) sphere.getVoxel(x, y, z);
					assertEquals(x + "," + y + "," + z, (int) ball.getVoxel(x, y, z), v);
					// Between distances 2.5 and 3.5 only equality with the dilated ball is
					// required.
					if (r <= 2.5) assertEquals(255, v);
					if (r > 3.5) assertEquals(0, v);
				}
		// the centre may sit near the edge: voxels beyond the stack are left out
		IJ.run(imp, "FillSphere", "radius(in=1 center=0 center_0=0 center_1=8");
		assertEquals(255, (int) sphere.getVoxel(0, 1, 8));
		// "x" is not a number; the message names the field Xc.
		canceled(imp, "FillSphere", "radius(in=1 center=x center_0=0 center_1=0");
		assertEquals("[ImageJ: Wrong format at [Xc]\n]", messages().toString());
	}

	@Test
	public void fillSphereNeedsAnImage() {
		// With no image open, the command is refused.
		canceled(null, "FillSphere", "radius(in=1");
		assertEquals("[ImageJ: First, Create ImageStack(8-bit gray)\n]", messages().toString());
	}

	@Test
	public void densityCountsForegroundInTheBallThenSumsCounts() {
		IJ.run(cube("cube"), "filter3D_Density", "radius(in=1 iterations=2");
		ImagePlus out = IJ.getImage();
		assertEquals("3D Density(R=1, Iter.=2) cube", out.getTitle());
		// The output is a 16-bit stack.
		assertEquals(16, out.getBitDepth());
		// pass 1: 7 at the centre, 6 at face centres; pass 2 at the centre: 7 + 6 * 6
		assertEquals(43, (int) out.getStack().getVoxel(2, 2, 2));
		// The corner's ball holds no cube voxel, and neither do the balls of its neighbours, so
		// both passes give 0.
		assertEquals(0, (int) out.getStack().getVoxel(0, 0, 0));
		IJ.run(cube("cube2"), "filter3D_Density", "radius(in=1 iterations=1");
		// At the cube corner (1,1,1), the voxel and its three face neighbours inside the cube
		// count: 4.
		assertEquals(4, (int) IJ.getImage().getStack().getVoxel(1, 1, 1));
		ImagePlus grey = cube("grey");
		// A value of 3 makes the stack non-binary.
		grey.getStack().setVoxel(0, 0, 0, 3);
		canceled(grey, "filter3D_Density", "radius(in=1 iterations=1");
		assertEquals("[ImageJ: This plugin requires 8-bit binary Stack\n]", messages().toString());
	}
}
