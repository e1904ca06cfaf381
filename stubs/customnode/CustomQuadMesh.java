// Stand-in for customnode.CustomQuadMesh of Fiji's 3D Viewer library: every four vertices make
// one quadrilateral.
package customnode;

import java.util.List;

import javax.vecmath.Point3f;

public class CustomQuadMesh extends CustomMesh {
	public CustomQuadMesh(List<Point3f> mesh) {
		super(mesh);
	}
}
