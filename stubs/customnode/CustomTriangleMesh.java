// Stand-in for customnode.CustomTriangleMesh of Fiji's 3D Viewer library: every three vertices
// make one triangle.
package customnode;

import java.util.List;

import javax.vecmath.Point3f;

public class CustomTriangleMesh extends CustomMesh {
	public CustomTriangleMesh(List<Point3f> mesh) {
		super(mesh);
	}
}
