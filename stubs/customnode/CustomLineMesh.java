// Stand-in for customnode.CustomLineMesh of Fiji's 3D Viewer library: vertices joined by lines,
// with the joining mode, line width and pattern kept.
package customnode;

import java.util.List;

import javax.vecmath.Point3f;

public class CustomLineMesh extends CustomMesh {
	private final int mode;
	private float lineWidth = 1;
	private int pattern;

	public CustomLineMesh(List<Point3f> mesh, int mode) {
		super(mesh);
		this.mode = mode;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setPattern(int pattern) {
		this.pattern = pattern;
	}
}
