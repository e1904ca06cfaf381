// Stand-in for ij3d.behaviors.ViewPlatformTransformer of Fiji's 3D Viewer library: turns the
// universe's view.
package ij3d.behaviors;

import ij3d.Image3DUniverse;

public class ViewPlatformTransformer {
	private final Image3DUniverse univ;

	public ViewPlatformTransformer(Image3DUniverse univ) {
		this.univ = univ;
	}

	public void rotateX(double angle) {
		univ.rotateX(angle);
	}

	public void rotateY(double angle) {
		univ.rotateY(angle);
	}
}
