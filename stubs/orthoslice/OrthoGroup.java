// Stand-in for orthoslice.OrthoGroup of Fiji's 3D Viewer library: the orthoslice view of a
// content, one slice index and one visibility per axis (0 x, 1 y, 2 z).
package orthoslice;

import ij.ImagePlus;
import ij3d.Content;

public class OrthoGroup {
	private final int[] dims;
	private final int[] slices;
	private final boolean[] visible = {true, true, true};

	/** Starts at the middle slice of each axis. */
	public OrthoGroup(Content content) {
		ImagePlus imp = content.getImage();
		dims = new int[] {imp.getWidth(), imp.getHeight(), imp.getNSlices()};
		slices = new int[] {dims[0] / 2, dims[1] / 2, dims[2] / 2};
	}

	/** Moves the slice of that axis one further, up to the last. */
	public synchronized void increase(int axis) {
		if (slices[axis] < dims[axis] - 1) slices[axis]++;
	}

	public synchronized int getSlice(int axis) {
		return slices[axis];
	}

	public synchronized void setVisible(int axis, boolean b) {
		visible[axis] = b;
	}

	public synchronized boolean isVisible(int axis) {
		return visible[axis];
	}
}
