/*
 * Opens a stack from a file, shows it as orthoslices in a 3D universe, then animates them: the
 * view turns, one slice steps forward, and two slices are hidden and restored in turn, with pauses
 * to watch each change.
 */
package dorroTec;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;

import javax.vecmath.Point3d;

import orthoslice.OrthoGroup;

/** <p>This example demonstrates how orthoslices can be added to the universe.
*/
public class Orthoslices_ implements PlugIn
{
	public static void main(String[] args)
	{
		new ij.ImageJ();
        IJ.runPlugIn("dorroTec.Orthoslices_", "");
		
	}

	public void run(String arg)
	{
		String path = "/Users/labuser/Dropbox/Program/Fiji/SampleImages/mri-stack.tif";
		ImagePlus imp = IJ.openImage(path);
		new StackConverter(imp).convertToGray8();
		Image3DUniverse univ = new Image3DUniverse();
		univ.show();
		// -40 degrees in radians, about -0.698: the view turns +40 degrees about Y, then -40
		// degrees about X.
		double angle = -40./180*Math.PI;
		Point3d trans = new Point3d();
		univ.getViewPlatformTransformer().rotateY(-angle);
		univ.getViewPlatformTransformer().rotateX(angle);
		Content c = univ.addOrthoslice(imp);
		sleep(5);
		// The cast reaches the per-slice controls and holds because the content came from
		// addOrthoslice.
		OrthoGroup ortho = (OrthoGroup) c.getContent();
		// increase slice
		for(int i = 0; i < 27; i++) {
			// Called 27 times with index 2, one second apart.
			ortho.increase(2);
			sleep(1);
		}
		// hide the first orthoslice, then the third
		ortho.setVisible(0, false);
		sleep(5);
		ortho.setVisible(0, true);
		ortho.setVisible(2, false);
		sleep(5);
		ortho.setVisible(2, true);
	}

	private static void sleep(int sec) {
		try {
			Thread.sleep(sec * 1000);
		}
		catch(InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}

}
