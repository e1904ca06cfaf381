/*
 * Combines run-length images into one 8-bit mask: a voxel becomes 255 when, for each direction
 * whose checkbox is set, its run length is non-zero and lies inside that direction's inclusive
 * range. The inputs are the open windows titled RUNLENGTH_X, RUNLENGTH_Y and RUNLENGTH_Z, the
 * titles RunLength3D gives its outputs, not the image the filter is called on. run parses the
 * ranges, process builds the mask, and show displays it only after an error-free process with at
 * least one direction enabled.
 */
package process;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class RunLength3DFilter implements PlugInFilter{

	protected ImagePlus image_X=null;
	protected ImagePlus image_Y=null;
	protected ImagePlus image_Z=null;
	ImagePlus OutImage;
	int Width;
	int Height;
	int Depth;                  // width, height, number of slices
	boolean CB_X;
	boolean CB_Y;
	boolean CB_Z;
	int			X_Low = 0;
	int			X_High = Integer.MAX_VALUE;
	int			Y_Low = 0;
	int			Y_High = Integer.MAX_VALUE;
	int			Z_Low = 0;
	int			Z_High = Integer.MAX_VALUE;
	int ERROR_Image_Not_Found = -1;
	int NO_ERROR = 0;

	/**
	 * The image passed in is not used, since inputs are looked up by window title.
	 */
	public int setup(String arg, ImagePlus imp) {
		return DOES_ALL;
	}

	public void run(ImageProcessor ip) {
		String str;
		
		GenericDialog gd = new GenericDialog("Parameters");
		gd.addCheckbox("X_range", false);
		gd.addStringField("X_from", "0");
		gd.addStringField("X_upto", "infinity");
		gd.addCheckbox("Y_range", false);
		gd.addStringField("Y_from", "0");
		gd.addStringField("Y_upto", "infinity");
		gd.addCheckbox("Z_range", false);
		gd.addStringField("Z_from", "0");
		gd.addStringField("Z_upto", "infinity");

		gd.showDialog();
		if (gd.wasCanceled()) {
			IJ.error("PlugIn canceled!");
			return;
		}

		// GenericDialog returns values by type in the order they were added, so the three booleans
		// can be read before the six strings.
		CB_X			= gd.getNextBoolean();
		CB_Y			= gd.getNextBoolean();
		CB_Z			= gd.getNextBoolean();
		str = gd.getNextString();
		// An empty lower bound means 0; an empty upper bound or "infinity" in any letter case
		// means no upper limit. Any other text that is not an integer aborts with an error before
		// process runs.
		if(str.equals("")){
			X_Low = 0;
		}else{
			try{
				X_Low = Integer.parseInt(str);
			}catch(NumberFormatException nex){
				IJ.error("Wrong format at [X_from]");
				return;
			}
		}
		str = gd.getNextString();
		if(str.equals("") || str.equalsIgnoreCase("infinity")){
			X_High = Integer.MAX_VALUE;
		}else{
			try{
				X_High = Integer.parseInt(str);
			}catch(NumberFormatException nex){
				IJ.error("Wrong format at [X_upto]");
				return;
			}
		}
		str = gd.getNextString();
		if(str.equals("")){
			Y_Low = 0;
		}else{
			try{
				Y_Low = Integer.parseInt(str);
			}catch(NumberFormatException nex){
				IJ.error("Wrong format at [Y_from]");
				return;
			}
		}
		str = gd.getNextString();
		if(str.equals("") || str.equalsIgnoreCase("infinity")){
			Y_High = Integer.MAX_VALUE;
		}else{
			try{
				Y_High = Integer.parseInt(str);
			}catch(NumberFormatException nex){
				IJ.error("Wrong format at [Y_upto]");
				return;
			}
		}
		str = gd.getNextString();
		if(str.equals("")){
			Z_Low = 0;
		}else{
			try{
				Z_Low = Integer.parseInt(str);
			}catch(NumberFormatException nex){
				IJ.error("Wrong format at [Z_from]");
				return;
			}
		}
		str = gd.getNextString();
		if(str.equals("") || str.equalsIgnoreCase("infinity")){
			Z_High = Integer.MAX_VALUE;
		}else{
			try{
				Z_High = Integer.parseInt(str);
			}catch(NumberFormatException nex){
				IJ.error("Wrong format at [Z_upto]");
				return;
			}
		}
		int error = process();
		if(error == NO_ERROR && (CB_X || CB_Y || CB_Z)){
			show();
		}
	}
	/**
	 * The output size comes from the last enabled input, so all enabled inputs must share width,
	 * height and depth. Returns ERROR_Image_Not_Found as soon as an enabled window is missing.
	 */
	public int process() {
		if(CB_X){
			image_X = WindowManager.getImage("RUNLENGTH_X");
			if(image_X == null){
				IJ.log("Window(RUNLENGTH_X) is not found!");
				return ERROR_Image_Not_Found;
			}
			Width = image_X.getStack().getWidth();
			Height = image_X.getStack().getHeight();
			Depth = image_X.getStackSize();
		}
		if(CB_Y){
			image_Y = WindowManager.getImage("RUNLENGTH_Y");
			if(image_Y == null){
				IJ.log("Window(RUNLENGTH_Y) is not found!");
				return ERROR_Image_Not_Found;
			}
			Width = image_Y.getStack().getWidth();
			Height = image_Y.getStack().getHeight();
			Depth = image_Y.getStackSize();
		}
		if(CB_Z){
			image_Z = WindowManager.getImage("RUNLENGTH_Z");
			if(image_Z == null){
				IJ.log("Window(RUNLENGTH_Z) is not found!");
				return ERROR_Image_Not_Found;
			}
			Width = image_Z.getStack().getWidth();
			Height = image_Z.getStack().getHeight();
			Depth = image_Z.getStackSize();
		}
		// The title records the ranges, for example RL:2-10,0-Inf,0-Inf for an x range of 2 to 10
		// with y and z left open.
		String title="RL:";
		title += X_Low + "-";
		if(X_High != Integer.MAX_VALUE){
			title += X_High;
		}else{
			title += "Inf";
		}
		title += "," + Y_Low + "-";
		if(Y_High != Integer.MAX_VALUE){
			title += Y_High;
		}else{
			title += "Inf";
		}
		title += "," + Z_Low + "-";
		if(Z_High != Integer.MAX_VALUE){
			title += Z_High;
		}else{
			title += "Inf";
		}
		// Create OutImage with the size of the run-length images
		OutImage = IJ.createImage(title,
								  Width,
								  Height,
								  Depth,
								  8);
		ImageStack OutStack = OutImage.getStack();

		for(int z=0; z<Depth; z++){
			for(int y=0; y<Height; y++){
				for(int x=0; x<Width; x++){
					// Directions left unchecked keep their flag true and so place no condition on
					// the voxel.
					boolean x_satisfied = true;
					boolean y_satisfied = true;
					boolean z_satisfied = true;
					if(CB_X){
						int val = (int)image_X.getStack().getVoxel(x, y, z);
						// A zero run length marks background, so it is excluded even when the
						// lower bound is 0; with X_Low 2 and X_High 10, a run of 3 passes and a
						// run of 12 fails.
						if(val < X_Low || X_High < val || val == 0){
							x_satisfied = false;
						}
					}
					if(CB_Y){
						int val = (int)image_Y.getStack().getVoxel(x, y, z);
						if(val < Y_Low || Y_High < val || val == 0){
							y_satisfied = false;
						}
					}
					if(CB_Z){
						int val = (int)image_Z.getStack().getVoxel(x, y, z);
						if(val < Z_Low || Z_High < val || val == 0){
							z_satisfied = false;
						}
					}
					if(x_satisfied && y_satisfied && z_satisfied){
						OutStack.setVoxel(x, y, z, (int) 255);
					}
				}
			}
		}
		return NO_ERROR;
	}
	public void show(){
		OutImage.show();
	}

	/**
	 * Development launcher: starts ImageJ, opens a binary image sequence, runs a menu command by
	 * name and then this plugin.
	 */
	public static void main(String[] args){
		String pluginsDir = "/Users/jdoe/Dropbox/Program/Fiji/fiji/";
		System.setProperty("plugins.dir", pluginsDir);
		String macrosDir = "/Users/jdoe/Dropbox/Program/Fiji/fiji/";
		System.setProperty("macros.dir", macrosDir);
		
		new ImageJ();
		IJ.run("Image Sequence...", "open=/Users/jdoe/Dropbox/Program/Fiji/SampleImageMed/0001_Liver_Binary number=431 starting=1 increment=1 scale=100 file=[] or=[] sort");
		IJ.run("LocalThickness(1D)", "x y z");
		IJ.getImage();
		IJ.runPlugIn("process.RunLength3DFilter","");
	}
}
