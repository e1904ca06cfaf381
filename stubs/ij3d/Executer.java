// Stand-in for ij3d.Executer of Fiji's 3D Viewer library: the menu actions of a universe.
package ij3d;

import isosurface.SmoothControl;

public class Executer {
	private final Image3DUniverse univ;

	public Executer(Image3DUniverse univ) {
		this.univ = univ;
	}

	/** Opens the "Smooth meshes" dialog. */
	public void smoothControl() {
		new SmoothControl(univ);
	}

	/** Clears the view rotation; the canvas always fits the box of all contents. */
	public void fitViewToUniverse() {
		univ.resetView();
	}
}
