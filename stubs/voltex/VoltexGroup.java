// Stand-in for voltex.VoltexGroup of Fiji's 3D Viewer library: the volume view of a content,
// which can paint a ROI into the content's image.
package voltex;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ImageProcessor;
import ij3d.Content;
import ij3d.ImageCanvas3D;

import java.awt.Color;

public class VoltexGroup {
	private final Content content;

	public VoltexGroup(Content content) {
		this.content = content;
	}

	/** Writes value (0 to 255) into the content's image inside roi, on every slice. */
	public void fillRoi(ImageCanvas3D canvas, Roi roi, byte value) {
		ImagePlus imp = content.getImage();
		ImageStack stack = imp.getStack();
		int v = value & 0xff;
		for (int n = 1; n <= stack.getSize(); n++) {
			ImageProcessor ip = stack.getProcessor(n);
			if (imp.getType() == ImagePlus.COLOR_RGB) ip.setColor(new Color(v, v, v));
			else ip.setValue(v);
			ip.fill(roi);
		}
		imp.updateAndDraw();
		canvas.repaint();
	}
}
