/*
 * Opens a stack as an 8-bit volume rendering in a 3D universe, turns the view and paints two oval
 * regions into the volume with different values, pausing between steps so each change can be seen.
 */
package dorroTec;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;

import voltex.VoltexGroup;

/** <p>This example demonstrates how a three dimensional rendering can be painted upon.</p>
*/
public class Volume_Rendering implements PlugIn
{
	public static void main(String[] args)
	{
		new ij.ImageJ(); 
        IJ.runPlugIn("dorroTec.Volume_Rendering", "");
		
	}

	public void run(String arg)
	{

		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp = IJ.getImage();
		new StackConverter(imp).convertToGray8();
		Image3DUniverse univ = new Image3DUniverse();
		univ.show();
		sleep(2);
		// Turns the view by π/6, 30 degrees, about Y before the volume is added.
		univ.rotateY(Math.PI/6);
		Content c = univ.addVoltex(imp);
		sleep(5);
		VoltexGroup voltex = (VoltexGroup)c.getContent();
		// paint an ellipse
		Roi roi = new OvalRoi(240, 220, 70, 50);
		byte fillValue = 100;
		// Fills the 70 by 50 oval at (240, 220) on the canvas with the value 100.
		voltex.fillRoi(univ.getCanvas(), roi, fillValue);
		sleep(5);
		// with another value
		fillValue = 50;
		// The same oval, moved so its bounding box starts at (50, 200), is filled with 50.
		roi.setLocation(50, 200);
		voltex.fillRoi(univ.getCanvas(), roi, fillValue);
		sleep(5);
		// Finally shows the stack itself in an image window.
		imp.show();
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
