// Stand-in for the outside ImageJ command "Make Convex Hull Vertices Stack..." (a 3-D convex hull
// plugin that no registry serves), called by weltavia.ConvexHull3D_Test, dalmeTor.CutWithParabola1/2
// and evteRa.CutWithParabola_0004D. From the current binary stack it makes a new 8-bit stack of the
// same size with 255 at each vertex of the 3-D convex hull of the non-zero voxels (hull built by
// com.github.quickhull3d), and makes it the current image.
package external;

import com.github.quickhull3d.QuickHull3D;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.PlugIn;

import java.util.ArrayList;
import java.util.List;

public class Make_Convex_Hull_Vertices_Stack implements PlugIn {

	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		ImageStack stack = imp.getStack();
		int w = stack.getWidth(), h = stack.getHeight(), d = stack.getSize();
		// Only the two ends of each row's non-zero run can be hull vertices: the voxels between
		// them lie on a segment inside the hull.
		List<double[]> points = new ArrayList<double[]>();
		for (int z = 0; z < d; z++)
			for (int y = 0; y < h; y++) {
				int first = -1, last = -1;
				for (int x = 0; x < w; x++)
					if (stack.getVoxel(x, y, z) != 0) {
						if (first < 0) first = x;
						last = x;
					}
				if (first < 0) continue;
				points.add(new double[] {first, y, z});
				if (last != first) points.add(new double[] {last, y, z});
			}
		double[] coords = new double[points.size() * 3];
		for (int i = 0; i < points.size(); i++)
			System.arraycopy(points.get(i), 0, coords, i * 3, 3);
		QuickHull3D hull = new QuickHull3D();
		try {
			hull.build(coords);
		} catch (IllegalArgumentException e) {
			IJ.error("Convex Hull", "The non-zero voxels do not span a 3-D hull: " + e.getMessage());
			return;
		}
		ImagePlus out = IJ.createImage("Convex Hull Vertices of " + imp.getTitle(), "8-bit black", w, h, d);
		out.setCalibration(imp.getCalibration());
		ImageStack vertices = out.getStack();
		for (int i : hull.getVertexPointIndices()) {
			double[] p = points.get(i);
			vertices.setVoxel((int) p[0], (int) p[1], (int) p[2], 255);
		}
		out.show();
	}
}
