/*
 * Measures, for each foreground voxel of a binary stack, the length of the straight run of
 * foreground voxels it belongs to along x, y and z, writing one 16-bit stack per direction chosen
 * in the dialog. setup checks the input and records its size, run reads the direction and colour
 * choices, process fills the stacks, and show scales each display from 0 to its largest run and
 * optionally applies the Fire lookup table.
 */
package process;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.StackStatistics;

public class RunLength3D implements PlugInFilter{

	protected ImagePlus image;
	ImagePlus OutImage_X;
	ImagePlus OutImage_Y;
	ImagePlus OutImage_Z;
	int Width;
	int Height;
	int Depth;                  // width, height, number of slices
	boolean CB_X;
	boolean CB_Y;
	boolean CB_Z;
	boolean CB_Color;
	ImageStack inputStack;

	/**
	 * The binary check is made on the processor of the current slice; returning DONE makes ImageJ
	 * skip run.
	 */
	public int setup(String arg, ImagePlus imp) {
		if(imp != null){
			if(imp.getProcessor().isBinary()){
				image = imp;
				if(imp.getStack() != null){
					Width = imp.getStack().getWidth();
					Height = imp.getStack().getHeight();
					Depth = imp.getStackSize();
					return DOES_ALL;
				}else{
					IJ.error("This plugin requires 8-bit-binary Stack");
					return DONE;
				}
			}else{
				IJ.error("This plugin requires 8-bit binary Stack");
				return DONE;
			}
		}else{
			return DONE;
		}
	}

	public void run(ImageProcessor ip) {
		GenericDialog gd = new GenericDialog("Parameters");
		gd.addMessage("Direction");
		gd.addCheckbox("X", true);
		gd.addCheckbox("Y", true);
		gd.addCheckbox("Z", true);
		gd.addMessage("         ");
		gd.addCheckbox("Display_Color", false);
		gd.showDialog();
		if (gd.wasCanceled()) {
			IJ.error("PlugIn canceled!");
			return;
		}
		CB_X = gd.getNextBoolean();
		CB_Y = gd.getNextBoolean();
		CB_Z = gd.getNextBoolean();
		CB_Color = gd.getNextBoolean();

		process();
		IJ.showStatus("RUNLength complete");
		show();
	}
	public void init(){

	}
	public void process() {

		ImageStack OutStack_X = null;
		ImageStack OutStack_Y = null;
		ImageStack OutStack_Z = null;

		inputStack = image.getStack();
		if(CB_X){
			OutImage_X = IJ.createImage("RUNLENGTH_X", Width, Height, Depth, 16);
			OutStack_X = OutImage_X.getStack();
		}
		if(CB_Y){
			OutImage_Y = IJ.createImage("RUNLENGTH_Y", Width, Height, Depth, 16);
			OutStack_Y = OutImage_Y.getStack();
		}
		if(CB_Z){
			OutImage_Z = IJ.createImage("RUNLENGTH_Z", Width, Height, Depth, 16);
			OutStack_Z = OutImage_Z.getStack();
		}

		// Runs are measured from their first voxel: a 0 in an output stack means not examined yet,
		// and every voxel of a measured run gets its length, at least 1, so later voxels of the
		// same run are skipped. Example along x with 0, 255, 255, 255, 0: at x = 1 the scan stops
		// at x = 4, giving length 3, written to x = 1 to 3.
		for(int z=0; z<Depth; z++){
			for(int y=0; y<Height; y++){
				for(int x=0; x<Width; x++){
					int value = (int)inputStack.getVoxel(x, y, z);
					// A run starts only at a 255 voxel but ends only at a 0, so any other value
					// inside it counts as part of the run.
					if(value == 255){
						if(CB_Z){
							if(OutStack_Z.getVoxel(x, y, z) == 0){ // if not examined yet
								int z_end;
								// When no 0 is met the run reaches the edge, and z_end equal to
								// Depth still gives the right length; the same holds for y and x
								// below.
								for(z_end = z+1; z_end<Depth; z_end++){
									int val_end = (int)inputStack.getVoxel(x, y, z_end);
									if(val_end == 0){
										break;
									}
								}
								int length = z_end - z;
								for(int z_end2 = z; z_end2<z_end; z_end2++){
									OutStack_Z.setVoxel(x, y, z_end2, length);
								}
							}
						}
						if(CB_Y){
							if(OutStack_Y.getVoxel(x, y, z) == 0){ // if not examined yet
								int y_end;
								for(y_end = y+1; y_end<Height; y_end++){
									int val_end = (int)inputStack.getVoxel(x, y_end, z);
									if(val_end == 0){
										break;
									}
								}
								int length = y_end - y;
								for(int y_end2 = y; y_end2<y_end; y_end2++){
									OutStack_Y.setVoxel(x, y_end2, z, (int) length);
								}
							}
						}
						if(CB_X){
							if(OutStack_X.getVoxel(x, y, z) == 0){ // if not examined yet
								int x_end;
								for(x_end = x+1; x_end<Width; x_end++){
									int val_end = (int)inputStack.getVoxel(x_end, y, z);
									if(val_end == 0){
										break;
									}
								}
								int length = x_end - x;
								for(int x_end2 = x; x_end2<x_end; x_end2++){
									OutStack_X.setVoxel(x_end2, y, z, (int) length);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Windows are picked by the titles set in process, so the Fire table goes to whichever open
	 * window carries that title.
	 */
	public void show(){
		if(CB_X){
			StackStatistics stats = new StackStatistics(OutImage_X);
			OutImage_X.getProcessor().setMinAndMax(0, stats.max);
			OutImage_X.show();
		}
		if(CB_Y){
			StackStatistics stats = new StackStatistics(OutImage_Y);
			OutImage_Y.getProcessor().setMinAndMax(0, stats.max);
			OutImage_Y.show();
		}
		if(CB_Z){
			StackStatistics stats = new StackStatistics(OutImage_Z);
			OutImage_Z.getProcessor().setMinAndMax(0, stats.max);
			OutImage_Z.show();
		}
		if(CB_Color){
			if(CB_X){
				IJ.selectWindow("RUNLENGTH_X");
				IJ.run("Fire");
			}
			if(CB_Y){
				IJ.selectWindow("RUNLENGTH_Y");
				IJ.run("Fire");
			}
			if(CB_Z){
				IJ.selectWindow("RUNLENGTH_Z");
				IJ.run("Fire");
			}
		}
	}
	/**
	 * Development launcher that starts ImageJ, opens a binary image sequence and runs this plugin
	 * on it.
	 */
	public static void main(String[] args){
		String pluginsDir = "/Users/jdoe/Dropbox/Program/Fiji/fiji/";
		System.setProperty("plugins.dir", pluginsDir);
		String macrosDir = "/Users/jdoe/Dropbox/Program/Fiji/fiji/";
		System.setProperty("macros.dir", macrosDir);

		new ImageJ();
		IJ.run("Image Sequence...", "open=/Users/jdoe/Dropbox/Program/Fiji/SampleImageMed/0001_Liver_Binary number=431 starting=1 increment=1 scale=100 file=[] or=[] sort");
		IJ.getImage();
		IJ.runPlugIn("process.RunLength3D","");
	}
}
