// Stand-in for customnode.CustomMesh of Fiji's 3D Viewer library (no drawing): the common part of
// the custom meshes, a vertex list and a colour.
package customnode;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

public abstract class CustomMesh {
	protected final List<Point3f> mesh;
	protected Color3f color;

	protected CustomMesh(List<Point3f> mesh) {
		this.mesh = new ArrayList<Point3f>(mesh);
	}

	/** The vertices (used by the stand-in's picker). */
	public List<Point3f> getMesh() {
		return mesh;
	}

	public void setColor(Color3f color) {
		this.color = color == null ? null : new Color3f(color);
	}

	public Color3f getColor() {
		return color;
	}
}
