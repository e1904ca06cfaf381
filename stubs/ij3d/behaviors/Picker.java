// Stand-in for ij3d.behaviors.Picker of Fiji's 3D Viewer library: finds what lies under a canvas
// point, along the universe's pick ray (see Image3DUniverse.pickRay).
package ij3d.behaviors;

import ij3d.Content;
import ij3d.Image3DUniverse;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Picker {
	private final Image3DUniverse univ;

	public Picker(Image3DUniverse univ) {
		this.univ = univ;
	}

	/** The first visible content met along the ray through canvas point (x, y), or null. */
	public Content getPickedContent(int x, int y) {
		return picked(x, y, false);
	}

	/** As getPickedContent, skipping contents set not pickable. */
	public Content getPickedContent_HSS(int x, int y) {
		return picked(x, y, true);
	}

	private Content picked(int x, int y, boolean onlyPickable) {
		Point3d[] ray = univ.pickRay(x, y);
		if (ray == null) return null;
		Content best = null;
		double bestT = Double.MAX_VALUE;
		for (Content c : univ.getContents()) {
			if (!c.isVisible() || onlyPickable && !c.HSS_isPickable()) continue;
			double t = c.pick(ray[0], new Vector3d(ray[1]));
			if (t < bestT) {
				bestT = t;
				best = c;
			}
		}
		return best;
	}

	/** Where the ray through canvas point (x, y) first meets c (world coordinates), or null. */
	public Point3d getPickPointGeometry(Content c, int x, int y) {
		Point3d[] ray = univ.pickRay(x, y);
		if (ray == null || c == null) return null;
		Vector3d dir = new Vector3d(ray[1]);
		double t = c.pick(ray[0], dir);
		if (Double.isNaN(t)) return null;
		Point3d p = new Point3d(dir);
		p.scaleAdd(t, ray[0]);
		return p;
	}

	/** Adds the point under canvas point (x, y) on c to c's point list, if there is one. */
	public void addPoint(Content c, int x, int y) {
		Point3d p = getPickPointGeometry(c, x, y);
		if (p != null) c.getPointList().add(p.x, p.y, p.z);
	}
}
