// Stand-in for customnode.Mesh_Maker of Fiji's 3D Viewer library: builds triangle lists of simple
// shapes.
package customnode;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3f;

public class Mesh_Maker {
	/**
	 * The triangles (three vertices each) of a sphere of radius r around (x, y, z), cut into
	 * meridians slices around the z axis and parallels bands from pole to pole.
	 */
	public static List<Point3f> createSphere(double x, double y, double z, double r, int meridians, int parallels) {
		List<Point3f> tri = new ArrayList<Point3f>();
		for (int i = 0; i < parallels; i++) {
			for (int j = 0; j < meridians; j++) {
				Point3f p00 = spherePoint(x, y, z, r, i, j, meridians, parallels);
				Point3f p10 = spherePoint(x, y, z, r, i + 1, j, meridians, parallels);
				Point3f p11 = spherePoint(x, y, z, r, i + 1, j + 1, meridians, parallels);
				Point3f p01 = spherePoint(x, y, z, r, i, j + 1, meridians, parallels);
				if (i > 0) {
					tri.add(p00); tri.add(p10); tri.add(p01);
				}
				if (i < parallels - 1) {
					tri.add(p01); tri.add(p10); tri.add(p11);
				}
			}
		}
		return tri;
	}

	private static Point3f spherePoint(double x, double y, double z, double r, int i, int j, int meridians, int parallels) {
		double theta = Math.PI * i / parallels;
		double phi = 2 * Math.PI * j / meridians;
		return new Point3f((float) (x + r * Math.sin(theta) * Math.cos(phi)),
				(float) (y + r * Math.sin(theta) * Math.sin(phi)),
				(float) (z + r * Math.cos(theta)));
	}
}
