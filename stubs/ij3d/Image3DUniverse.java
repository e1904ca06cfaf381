// Stand-in for ij3d.Image3DUniverse of Fiji's 3D Viewer library (no 3-D drawing): keeps the
// contents by name in the order added, a view rotation, and the window with its canvas, which
// paints the background and the visible contents' names and maps canvas points to rays for
// picking (orthographic projection of the box bounding all contents).
package ij3d;

import customnode.CustomMesh;
import customnode.CustomTriangleMesh;

import ij.IJ;
import ij.ImagePlus;
import ij3d.behaviors.InteractiveBehavior;
import ij3d.behaviors.Picker;
import ij3d.behaviors.ViewPlatformTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import view4d.Timeline;

public class Image3DUniverse {
	/** Stands in for the Java 3D viewer: the canvases that show this universe. */
	public class Viewer {
		private final View view = new View();

		public View getView() {
			return view;
		}
	}

	/** Stands in for the Java 3D view: adding a canvas makes it paint this universe too. */
	public class View {
		public void addCanvas3D(ImageCanvas3D canvas) {
			canvas.universe = Image3DUniverse.this;
			synchronized (canvases) {
				canvases.add(canvas);
			}
			canvas.repaint();
		}
	}

	private final Map<String, Content> contents = new LinkedHashMap<String, Content>();
	private final Transform3D viewRotation = new Transform3D();
	private final ImageCanvas3D canvas = new ImageCanvas3D(512, 512, null);
	private final List<ImageCanvas3D> canvases = new ArrayList<ImageCanvas3D>();
	final List<InteractiveBehavior> behaviors = new ArrayList<InteractiveBehavior>();
	private final Map<Integer, Boolean> attributes = new HashMap<Integer, Boolean>();
	private final Picker picker = new Picker(this);
	private final Executer executer = new Executer(this);
	private final Timeline timeline = new Timeline(this);
	private final ViewPlatformTransformer transformer = new ViewPlatformTransformer(this);
	private final Viewer viewer = new Viewer();
	private ImageWindow3D window;
	int currentTimepoint;

	public Image3DUniverse() {
		viewer.getView().addCanvas3D(canvas);
	}

	public void show() {
		show("ImageJ 3D Viewer");
	}

	public void show(String title) {
		if (window == null) window = new ImageWindow3D(title, canvas);
		window.setVisible(true);
	}

	public void close() {
		timeline.pause();
		if (window != null) window.dispose();
		window = null;
	}

	public ImageWindow3D getWindow() {
		return window;
	}

	public ImageCanvas3D getCanvas() {
		return canvas;
	}

	public Viewer getViewer() {
		return viewer;
	}

	public Picker getPicker() {
		return picker;
	}

	public Executer getExecuter() {
		return executer;
	}

	public Timeline getTimeline() {
		return timeline;
	}

	public ViewPlatformTransformer getViewPlatformTransformer() {
		return transformer;
	}

	/** Keeps whether the attribute (a number of the library) is shown. */
	public void showAttribute(int attribute, boolean flag) {
		synchronized (attributes) {
			attributes.put(attribute, flag);
		}
	}

	public void addInteractiveBehavior(InteractiveBehavior b) {
		synchronized (behaviors) {
			behaviors.add(b);
		}
	}

	public Content addVoltex(ImagePlus imp) {
		return addVoltex(imp, null, imp.getTitle(), 0, new boolean[] {true, true, true}, 1);
	}

	public Content addVoltex(ImagePlus imp, Color3f color, String name, int threshold, boolean[] channels, int resamplingF) {
		return addContent(new Content(name, Content.VOLUME, imp, null, color, threshold, channels, resamplingF, false));
	}

	public Content addOrthoslice(ImagePlus imp) {
		return addContent(new Content(imp.getTitle(), Content.ORTHO, imp, null, null, 0, new boolean[] {true, true, true}, 1, false));
	}

	public Content addMesh(ImagePlus imp) {
		return addMesh(imp, null, imp.getTitle(), 0, new boolean[] {true, true, true}, 1);
	}

	public Content addMesh(ImagePlus imp, Color3f color, String name, int threshold, boolean[] channels, int resamplingF) {
		return addMesh(imp, color, name, threshold, channels, resamplingF, false);
	}

	public Content addMesh(ImagePlus imp, Color3f color, String name, int threshold, boolean[] channels, int resamplingF, boolean flag) {
		return addContent(new Content(name, Content.SURFACE, imp, null, color, threshold, channels, resamplingF, flag));
	}

	public Content addCustomMesh(CustomMesh mesh, String name) {
		return addContent(new Content(name, Content.CUSTOM, null, mesh, mesh.getColor(), 0, null, 1, false));
	}

	public Content addTriangleMesh(List<Point3f> mesh, Color3f color, String name) {
		CustomTriangleMesh tm = new CustomTriangleMesh(mesh);
		tm.setColor(color);
		return addCustomMesh(tm, name);
	}

	/** Adds c under its name; a name already in use is refused with an error and null. */
	private Content addContent(Content c) {
		synchronized (contents) {
			if (contents.containsKey(c.getName())) {
				IJ.error("Could not add new content. A content with name \"" + c.getName() + "\" exists already.");
				return null;
			}
			contents.put(c.getName(), c);
			c.universe = this;
		}
		contentChanged();
		return c;
	}

	public void removeContent(String name) {
		synchronized (contents) {
			Content c = contents.remove(name);
			if (c != null) c.universe = null;
		}
		contentChanged();
	}

	public void removeAllContents() {
		synchronized (contents) {
			for (Content c : contents.values())
				c.universe = null;
			contents.clear();
		}
		contentChanged();
	}

	public Content getContent(String name) {
		synchronized (contents) {
			return contents.get(name);
		}
	}

	public ImagePlus HSS_getOriginalImage(String name) {
		Content c = getContent(name);
		return c == null ? null : c.getImage();
	}

	/** The contents in the order added (a copy). */
	public Collection<Content> getContents() {
		synchronized (contents) {
			return Collections.unmodifiableList(new ArrayList<Content>(contents.values()));
		}
	}

	public Iterator<Content> contents() {
		return getContents().iterator();
	}

	public void rotateX(double angle) {
		Transform3D r = new Transform3D();
		r.rotX(angle);
		rotateView(r);
	}

	public void rotateY(double angle) {
		Transform3D r = new Transform3D();
		r.rotY(angle);
		rotateView(r);
	}

	public void rotateZ(double angle) {
		Transform3D r = new Transform3D();
		r.rotZ(angle);
		rotateView(r);
	}

	private void rotateView(Transform3D r) {
		synchronized (viewRotation) {
			viewRotation.mul(r, viewRotation);
		}
		contentChanged();
	}

	public void resetView() {
		synchronized (viewRotation) {
			viewRotation.setIdentity();
		}
		contentChanged();
	}

	/** Shows time frame t of the contents with frames. Used by the stand-in's Timeline. */
	public void showTimepoint(int t) {
		currentTimepoint = t;
		contentChanged();
	}

	void contentChanged() {
		synchronized (canvases) {
			for (ImageCanvas3D c : canvases)
				c.repaint();
		}
	}

	/**
	 * The line through canvas point (x, y) into the scene, as {origin, direction} in world
	 * coordinates, the origin lying in front of every content; null when there is no content.
	 * The canvas shows the box bounding all contents, turned by the view rotation, projected
	 * straight along the view direction (canvas x right, y down, depth away from the viewer) and
	 * scaled to fit the canvas. Used by the stand-in's picker.
	 */
	public Point3d[] pickRay(int x, int y) {
		Point3d min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		Point3d max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		Transform3D view;
		synchronized (viewRotation) {
			view = new Transform3D(viewRotation);
		}
		boolean any = false;
		for (Content c : getContents()) {
			Point3d[] b = c.localBounds();
			if (b == null) continue;
			Transform3D m = new Transform3D(view);
			m.mul(c.getTransform());
			for (int i = 0; i < 8; i++) {
				Point3d p = new Point3d((i & 1) == 0 ? b[0].x : b[1].x, (i & 2) == 0 ? b[0].y : b[1].y, (i & 4) == 0 ? b[0].z : b[1].z);
				m.transform(p);
				min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
				max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
				any = true;
			}
		}
		if (!any) return null;
		int w = canvas.getWidth() > 0 ? canvas.getWidth() : canvas.getPreferredSize().width;
		int h = canvas.getHeight() > 0 ? canvas.getHeight() : canvas.getPreferredSize().height;
		double ex = max.x - min.x, ey = max.y - min.y;
		double scale = ex > 0 && ey > 0 ? Math.min(w / ex, h / ey) : ex > 0 ? w / ex : ey > 0 ? h / ey : 1;
		Point3d origin = new Point3d((min.x + max.x) / 2 + (x - w / 2.0) / scale,
				(min.y + max.y) / 2 + (y - h / 2.0) / scale, min.z - 1);
		Vector3d dir = new Vector3d(0, 0, 1);
		view.invert();
		view.transform(origin);
		view.transform(dir);
		return new Point3d[] {origin, new Point3d(dir)};
	}
}
