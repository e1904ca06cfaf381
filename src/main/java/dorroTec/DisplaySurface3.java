/*
 * Opens the same three stacks and arranges their windows relative to the screen width before
 * converting them to RGB. The stacks are turned into meshes, and all meshes in the universe are
 * smoothed together. The universe window is shown only after every mesh is built, then moved and
 * resized.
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

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.vecmath.Color3f;

public class DisplaySurface3 implements PlugIn {
	
	private Executer executer;

    public static void main(String[] args) {
        new ImageJ();
        IJ.runPlugIn("dorroTec.DisplaySurface3", "");

    }
    
	public void run(String arg) {

		//01- pick up PV
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp_PV = IJ.getImage();
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030/HV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp_HV = IJ.getImage();
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp_Liver = IJ.getImage();

		// The window layout is derived from the screen width, stepping 200 pixels right and down.
		// For a width of 1920, PV goes to (960, 0), HV to (1160, 200) and the liver to (1360,
		// 400).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		imp_PV.getWindow().getWidth();
		imp_PV.getWindow().getHeight();
		imp_PV.getWindow().setLocation(screenSize.width/2, 0);
		imp_HV.getWindow().setLocation(screenSize.width/2+200, 200);
		imp_Liver.getWindow().setLocation(screenSize.width/2+400, 400);
		imp_Liver.getWindow().setSize(500,300);
	     sleep(2);
		// After the two-second pause, the liver window moves back to x = 960 (for a 1920 screen)
		// and becomes 500 by 500.
		imp_Liver.getWindow().setBounds(screenSize.width/2, 400, 500, 500);
		// Zooms the active image, which is the liver stack, since it was opened last.
		IJ.run("In [+]");
		
	    new StackConverter(imp_PV).convertToRGB();
	    new StackConverter(imp_HV).convertToRGB();
	    new StackConverter(imp_Liver).convertToRGB();
	    
	    Image3DUniverse univ = new Image3DUniverse();

		// These are surface meshes with the same colour, threshold, channel and resampling
		// arguments as the volume version; this content is named "name".
		Content c_PV = univ.addMesh(imp_PV, new Color3f(1.0f, 0.0f, 0.0f), "name", 0, new boolean[] {true, true, true}, 2);
	     c_PV.setLocked(true);
		Content c_HV = univ.addMesh(imp_HV, new Color3f(0.0f, 1.0f, 1.0f), "HV", 0, new boolean[] {true, true, true}, 2);
	     c_HV.setLocked(true);
		Content c_Liver = univ.addMesh(imp_Liver, new Color3f(1.0f, 1.0f, 0.0f), "Liver", 0, new boolean[] {true, true, true}, 2);
	     c_Liver.setLocked(true);
	     
	     // smooth all meshes in the universe
	     new SmoothControl(univ, 8);
	     // The liver's transparency is set after the smoothing step.
	     c_Liver.setTransparency(0.75f);
	     
	     // The universe is shown only after all contents are added, and getWindow is used only
	     // after show.
	     univ.show();
	     sleep(2);

		univ.getWindow().setLocation(0, 200);
		univ.getWindow().setSize(800, 800);

	}

	/**
	 * Waits sec × 1000 ms; on interruption it prints the message and returns early.
	 */
	private static void sleep(int sec) {
        try {
                 Thread.sleep(sec*1000);
        } catch(InterruptedException e) {
            System.out.println(e.getMessage());
        }
     }

}
