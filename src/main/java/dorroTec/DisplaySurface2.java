/*
 * Loads three 200-slice image stacks in a fixed order (PV, HV, liver) and converts each to RGB. It
 * then shows them in a 3D universe as volumes, turns each into a smoothed surface, and leaves the
 * liver surface partly transparent. Everything runs in sequence on the thread that calls run.
 */
package dorroTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Executer;
import ij3d.Image3DUniverse;

import isosurface.SmoothControl;

import javax.vecmath.Color3f;

public class DisplaySurface2 implements PlugIn {
	
	private Executer executer;

    /**
     * Starts an ImageJ instance, then launches this class as a plugin by its fully qualified name,
     * so the string must match the package and class.
     */
    public static void main(String[] args) {
        new ImageJ();
        IJ.runPlugIn("dorroTec.DisplaySurface2", "");

    }
    
	public void run(String arg) {
		
		//01- pick up PV
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		// IJ.getImage returns the active image, which is the stack just opened, so each open must
		// be followed directly by its getImage.
		ImagePlus imp_PV = IJ.getImage();
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030/HV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp_HV = IJ.getImage();
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp_Liver = IJ.getImage();
		
	    // The stacks are converted to RGB in place before they are handed to the universe.
	    new StackConverter(imp_PV).convertToRGB();
	    new StackConverter(imp_HV).convertToRGB();
	    new StackConverter(imp_Liver).convertToRGB();
	    
	    Image3DUniverse univ = new Image3DUniverse();
	    univ.show();

		// Passes colour, content name, threshold 0, all three channels and a resampling factor of
		// 2.
		Content c_PV = univ.addVoltex(imp_PV, new Color3f(1.0f, 0.0f, 0.0f), "PV", 0, new boolean[] {true, true, true}, 2);
	     c_PV.setLocked(true);
		Content c_HV = univ.addVoltex(imp_HV, new Color3f(0.0f, 1.0f, 1.0f), "HV", 0, new boolean[] {true, true, true}, 2);
	     c_HV.setLocked(true);
		Content c_Liver = univ.addVoltex(imp_Liver, new Color3f(1.0f, 1.0f, 0.0f), "Liver", 0, new boolean[] {true, true, true}, 2);
	     c_Liver.setLocked(true);

	     // switch each volume to a smoothed surface
	     c_PV.setTransparency(0.1f);
	     // The content is switched from volume to surface rendering, and SmoothControl is then
	     // given the universe, this content and the value 8.
	     c_PV.displayAs(Content.SURFACE);
	     new SmoothControl(univ, c_PV, 8);
	     c_PV.setTransparency(0.0f);
	     
	     c_HV.setTransparency(0.1f);
	     c_HV.displayAs(Content.SURFACE);
	     new SmoothControl(univ, c_HV, 8);
	     c_HV.setTransparency(0.0f);
	     
	     // The liver is fully transparent while its surface is built, then set to 0.75.
	     c_Liver.setTransparency(1.0f);
	     c_Liver.displayAs(Content.SURFACE);
	     new SmoothControl(univ, c_Liver, 8);
	     c_Liver.setTransparency(0.75f);
	     // It is hidden for two seconds and then shown again at 0.7, which blocks the calling
	     // thread for that time.
	     c_Liver.setVisible(false);
	     sleep(2);
	     c_Liver.setVisible(true);
	     c_Liver.setTransparency(0.7f);

	}

	/**
	 * Converts seconds to milliseconds, so sleep(2) waits 2000 ms; if interrupted, it prints the
	 * message and returns early.
	 */
	private static void sleep(int sec) {
        try {
                 Thread.sleep(sec*1000);
        } catch(InterruptedException e) {
            System.out.println(e.getMessage());
        }
     }

}
