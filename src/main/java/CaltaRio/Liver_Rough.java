/*
 * Runs a fixed chain of ImageJ commands on the active image. It converts to 8-bit, applies a
 * multi-level Otsu threshold, and switches to the output window titled "Regin 1". It then masks
 * values 2–255, keeps the largest 3D connected object, and applies a morphological opening across
 * the whole stack. main starts ImageJ, opens an image sequence and runs this plugin on it.
 */
package CaltaRio;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Liver_Rough implements PlugInFilter {
	ImagePlus imp;

	@Override
	public int setup(String arg, ImagePlus imp) {
		this.imp=imp;
		// Any image type is accepted because run converts the image to 8-bit before thresholding.
		return DOES_ALL;	

	}

	@Override
	public void run(ImageProcessor ip) {
		IJ.run("8-bit");
		IJ.run("Multi_Otsu_Threshold_Stack");
		// The window title must match the output of the threshold command exactly, or selectWindow
		// fails and later steps act on the wrong image.
		IJ.selectWindow("Regin 1");
		IJ.setThreshold(2, 255);
		IJ.run("Convert to Mask", "method=Default background=Dark black");
		IJ.run("Labeling(3D)", "from=0 upto=infinity output_objects=MAX output=[Binary Image]");
		IJ.run("Open", "stack");
	}

	public static void main(String[] args){
		String pluginsDir = "/Users/labuser/Dropbox/Program/Fiji/fiji/";
		System.setProperty("plugins.dir", pluginsDir);
		String macrosDir = "/Users/labuser/Dropbox/Program/Fiji/fiji/";
		System.setProperty("macros.dir", macrosDir);

		new ImageJ();

		IJ.run("Image Sequence...", "open=/Users/labuser/LAB/WORK_Sync/Research_Medical/DICOM/0001/Portal number=431 starting=1 increment=1 scale=100 file=[] or=[] sort");
		IJ.getImage();
		IJ.runPlugIn("CaltaRio.Liver_Rough", "");
	}
}
