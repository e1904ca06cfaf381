// Stand-in for ij3d.Content of Fiji's 3D Viewer library (no drawing): one named thing shown in an
// Image3DUniverse (an image shown as volume, orthoslices or surface, or a custom mesh), with its
// display attributes and its local transform.
package ij3d;

import customnode.CustomLineMesh;
import customnode.CustomMesh;
import customnode.CustomPointMesh;
import customnode.CustomQuadMesh;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import orthoslice.OrthoGroup;
import vib.PointList;
import voltex.VoltexGroup;

public class Content {
	public static final int VOLUME = 0;
	public static final int ORTHO = 1;
	public static final int SURFACE = 2;
	public static final int CUSTOM = 5;

	private final String name;
	private final ImagePlus image;
	private final CustomMesh mesh;
	private Color3f color;
	private float transparency;
	private int threshold;
	private final boolean[] channels;
	private final int resamplingF;
	private final boolean flag;
	private int type;
	private boolean visible = true;
	private boolean locked;
	private boolean pickable = true;
	private float landmarkPointSize = 3;
	private int smoothIterations;
	private final PointList points = new PointList();
	private final Transform3D localRotate = new Transform3D();
	private final Transform3D localTranslate = new Transform3D();
	private VoltexGroup voltex;
	private OrthoGroup ortho;
	Image3DUniverse universe;

	Content(String name, int type, ImagePlus image, CustomMesh mesh, Color3f color, int threshold,
			boolean[] channels, int resamplingF, boolean flag) {
		this.name = name;
		this.type = type;
		this.image = image;
		this.mesh = mesh;
		this.threshold = threshold;
		this.channels = channels == null ? new boolean[] {true, true, true} : channels.clone();
		this.resamplingF = resamplingF;
		this.flag = flag;
		setColor(color);
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	/** Shows the content as another type (VOLUME, ORTHO or SURFACE). */
	public void displayAs(int type) {
		this.type = type;
		changed();
	}

	/**
	 * What the content shows as: a VoltexGroup for a volume, an OrthoGroup for orthoslices, the
	 * custom mesh for a custom content, null for a surface.
	 */
	public synchronized Object getContent() {
		switch (type) {
		case VOLUME:
			if (voltex == null) voltex = new VoltexGroup(this);
			return voltex;
		case ORTHO:
			if (ortho == null) ortho = new OrthoGroup(this);
			return ortho;
		case CUSTOM:
			return mesh;
		default:
			return null;
		}
	}

	public ImagePlus getImage() {
		return image;
	}

	public ImagePlus HSS_getOriginalImagePlus() {
		return image;
	}

	/** The colour; for a custom mesh it is the mesh's colour. */
	public void setColor(Color3f color) {
		if (mesh != null) mesh.setColor(color);
		else this.color = color == null ? null : new Color3f(color);
		changed();
	}

	public Color3f getColor() {
		return mesh != null ? mesh.getColor() : color;
	}

	/** 0 is opaque, 1 invisible. */
	public void setTransparency(float transparency) {
		this.transparency = transparency;
		changed();
	}

	public float getTransparency() {
		return transparency;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
		changed();
	}

	public int getThreshold() {
		return threshold;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		changed();
	}

	public boolean isVisible() {
		return visible;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

	public void HSS_setPickable(boolean pickable) {
		this.pickable = pickable;
	}

	public boolean HSS_isPickable() {
		return pickable;
	}

	public PointList getPointList() {
		return points;
	}

	public float getLandmarkPointSize() {
		return landmarkPointSize;
	}

	public void setLandmarkPointSize(float size) {
		landmarkPointSize = size;
		changed();
	}

	/** Records n smoothing iterations of the surface (the stand-in has no triangles to move). */
	public synchronized void smoothMesh(int n) {
		smoothIterations += n;
		changed();
	}

	public synchronized int getSmoothIterations() {
		return smoothIterations;
	}

	public synchronized void getLocalRotate(Transform3D t) {
		t.set(localRotate);
	}

	public synchronized void getLocalTranslate(Transform3D t) {
		t.set(localTranslate);
	}

	/** Replaces the local transform by t (its rotation part and its translation part). */
	public void setTransform(Transform3D t) {
		synchronized (this) {
			Matrix3d m = new Matrix3d();
			t.getRotationScale(m);
			Vector3d v = new Vector3d();
			t.get(v);
			localRotate.set(m);
			localTranslate.set(v);
		}
		changed();
	}

	/** Composes t onto the local transform (t applied after it). */
	public void applyTransform(Transform3D t) {
		Transform3D all = new Transform3D(t);
		all.mul(getTransform());
		setTransform(all);
	}

	/**
	 * Sets the local transform from three angles (radians) and a translation, with the
	 * convention of hl.util.DrawGraph3D.setTransformation: a point p of the content goes to
	 * Hrot^T p + (tx, ty, tz).
	 */
	public void setTransform(double roll, double pitch, double yaw, double tx, double ty, double tz) {
		Matrix3d h = new Matrix3d(
				Math.cos(roll) * Math.cos(pitch), Math.cos(pitch) * Math.sin(roll), -Math.sin(pitch),
				Math.cos(roll) * Math.sin(pitch) * Math.sin(yaw) - Math.cos(yaw) * Math.sin(roll),
				Math.cos(roll) * Math.cos(yaw) + Math.sin(roll) * Math.sin(pitch) * Math.sin(yaw),
				Math.cos(pitch) * Math.sin(yaw),
				Math.sin(roll) * Math.sin(yaw) + Math.cos(roll) * Math.cos(yaw) * Math.sin(pitch),
				Math.cos(yaw) * Math.sin(roll) * Math.sin(pitch) - Math.cos(roll) * Math.sin(yaw),
				Math.cos(pitch) * Math.cos(yaw));
		h.transpose();
		synchronized (this) {
			localRotate.set(h);
			localTranslate.set(new Vector3d(tx, ty, tz));
		}
		changed();
	}

	/** The whole local transform, translation after rotation. */
	synchronized Transform3D getTransform() {
		Transform3D t = new Transform3D(localTranslate);
		t.mul(localRotate);
		return t;
	}

	void changed() {
		if (universe != null) universe.contentChanged();
	}

	/** The time frame shown (0 unless the image has frames and the timeline moved). */
	int frame() {
		if (image == null || universe == null) return 0;
		return Math.min(universe.currentTimepoint, image.getNFrames() - 1);
	}

	/** The corners of the content's box in its own coordinates, or null for an empty mesh. */
	Point3d[] localBounds() {
		Point3d min, max;
		if (image != null) {
			min = new Point3d();
			max = new Point3d(image.getWidth() * image.getCalibration().pixelWidth,
					image.getHeight() * image.getCalibration().pixelHeight,
					image.getNSlices() * image.getCalibration().pixelDepth);
		} else {
			List<Point3f> v = mesh.getMesh();
			if (v.isEmpty()) return null;
			min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
			max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
			for (Point3f p : v) {
				min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
				max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
			}
		}
		return new Point3d[] {min, max};
	}

	/**
	 * Where the line origin + t * dir (world coordinates, t &gt; 0) first meets the content: the
	 * smallest such t, or NaN. Used by the stand-in's picker.
	 */
	public double pick(Point3d origin, Vector3d dir) {
		if (mesh instanceof CustomPointMesh || mesh instanceof CustomLineMesh)
			return pickVertex(origin, dir);
		Transform3D inv = getTransform();
		inv.invert();
		Point3d o = new Point3d(origin);
		inv.transform(o);
		Vector3d d = new Vector3d(dir);
		inv.transform(d);
		if (image != null) return pickVoxel(o, d);
		List<Point3f> v = mesh.getMesh();
		double best = Double.NaN;
		if (mesh instanceof CustomQuadMesh) {
			for (int i = 0; i + 3 < v.size(); i += 4) {
				best = nearer(best, triangle(o, d, v.get(i), v.get(i + 1), v.get(i + 2)));
				best = nearer(best, triangle(o, d, v.get(i), v.get(i + 2), v.get(i + 3)));
			}
		} else {
			for (int i = 0; i + 2 < v.size(); i += 3)
				best = nearer(best, triangle(o, d, v.get(i), v.get(i + 1), v.get(i + 2)));
		}
		return best;
	}

	private static double nearer(double a, double b) {
		return Double.isNaN(a) || b < a ? b : a;
	}

	/** Moeller-Trumbore: the ray parameter where it crosses triangle abc, or NaN. */
	private static double triangle(Point3d o, Vector3d d, Point3f a, Point3f b, Point3f c) {
		Vector3d e1 = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
		Vector3d e2 = new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z);
		Vector3d p = new Vector3d();
		p.cross(d, e2);
		double det = e1.dot(p);
		if (Math.abs(det) < 1e-12) return Double.NaN;
		Vector3d s = new Vector3d(o.x - a.x, o.y - a.y, o.z - a.z);
		double u = s.dot(p) / det;
		if (u < -1e-9 || u > 1 + 1e-9) return Double.NaN;
		Vector3d q = new Vector3d();
		q.cross(s, e1);
		double w = d.dot(q) / det;
		if (w < -1e-9 || u + w > 1 + 1e-9) return Double.NaN;
		double t = e2.dot(q) / det;
		return t > 0 ? t : Double.NaN;
	}

	/** The nearest vertex (world coordinates) within half a unit of the line. */
	private double pickVertex(Point3d origin, Vector3d dir) {
		Transform3D m = getTransform();
		double dd = dir.lengthSquared();
		double best = Double.NaN;
		for (Point3f v : mesh.getMesh()) {
			Point3d p = new Point3d(v);
			m.transform(p);
			Vector3d op = new Vector3d();
			op.sub(p, origin);
			double t = op.dot(dir) / dd;
			Vector3d off = new Vector3d(dir);
			off.scaleAdd(-t, op);
			if (t > 0 && off.length() <= 0.5) best = nearer(best, t);
		}
		return best;
	}

	/**
	 * Walks the voxels along the line (content coordinates) and returns the parameter where it
	 * enters the first voxel at or above the threshold (RGB: its brightest chosen channel), or NaN.
	 */
	private double pickVoxel(Point3d o, Vector3d d) {
		int[] n = {image.getWidth(), image.getHeight(), image.getNSlices()};
		double[] size = {image.getCalibration().pixelWidth, image.getCalibration().pixelHeight,
				image.getCalibration().pixelDepth};
		double[] po = {o.x, o.y, o.z}, pd = {d.x, d.y, d.z};
		double t0 = 0, t1 = Double.MAX_VALUE;
		for (int a = 0; a < 3; a++) {
			double hi = n[a] * size[a];
			if (pd[a] == 0) {
				if (po[a] < 0 || po[a] >= hi) return Double.NaN;
				continue;
			}
			double ta = -po[a] / pd[a], tb = (hi - po[a]) / pd[a];
			t0 = Math.max(t0, Math.min(ta, tb));
			t1 = Math.min(t1, Math.max(ta, tb));
		}
		if (t0 > t1) return Double.NaN;
		int[] v = new int[3], step = new int[3];
		double[] tMax = new double[3], tDelta = new double[3];
		for (int a = 0; a < 3; a++) {
			double p = po[a] + pd[a] * t0;
			v[a] = Math.max(0, Math.min(n[a] - 1, (int) Math.floor(p / size[a])));
			if (pd[a] > 0) {
				step[a] = 1;
				tMax[a] = ((v[a] + 1) * size[a] - po[a]) / pd[a];
				tDelta[a] = size[a] / pd[a];
			} else if (pd[a] < 0) {
				step[a] = -1;
				tMax[a] = (v[a] * size[a] - po[a]) / pd[a];
				tDelta[a] = -size[a] / pd[a];
			} else {
				tMax[a] = Double.MAX_VALUE;
				tDelta[a] = Double.MAX_VALUE;
			}
		}
		ImageStack stack = image.getStack();
		int frame = frame();
		double t = t0;
		while (true) {
			Object pixels = stack.getPixels(image.getStackIndex(1, v[2] + 1, frame + 1));
			if (value(pixels, v[1] * n[0] + v[0]) >= threshold) return t;
			int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
			t = tMax[a];
			v[a] += step[a];
			if (v[a] < 0 || v[a] >= n[a] || t > t1) return Double.NaN;
			tMax[a] += tDelta[a];
		}
	}

	private double value(Object pixels, int i) {
		if (pixels instanceof byte[]) return ((byte[]) pixels)[i] & 0xff;
		if (pixels instanceof short[]) return ((short[]) pixels)[i] & 0xffff;
		if (pixels instanceof float[]) return ((float[]) pixels)[i];
		int rgb = ((int[]) pixels)[i], max = 0;
		for (int c = 0; c < 3; c++)
			if (channels.length <= c || channels[c]) max = Math.max(max, (rgb >> (16 - 8 * c)) & 0xff);
		return max;
	}
}
