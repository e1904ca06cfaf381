// Stand-in for ij3d.behaviors.InteractiveBehavior of Fiji's 3D Viewer library: receives every
// mouse and key event of the universe's canvas; the base does nothing with them.
package ij3d.behaviors;

import ij3d.Image3DUniverse;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class InteractiveBehavior {
	protected final Image3DUniverse univ;

	public InteractiveBehavior(Image3DUniverse univ) {
		this.univ = univ;
	}

	public void doProcess(MouseEvent e) {
	}

	public void doProcess(KeyEvent e) {
	}
}
