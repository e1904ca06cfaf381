// Stand-in for customnode.CustomPointMesh of Fiji's 3D Viewer library: a cloud of points with a
// point size.
package customnode;

import java.util.List;

import javax.vecmath.Point3f;

public class CustomPointMesh extends CustomMesh {
	private float pointSize = 1;

	public CustomPointMesh(List<Point3f> mesh) {
		super(mesh);
	}

	public void setPointSize(float pointSize) {
		this.pointSize = pointSize;
	}

	public float getPointSize() {
		return pointSize;
	}
}
