/*
 * ImageJ plugin that runs a 3D distance transform on a 16-bit stack and shows the result in a new
 * window. setup records the image and its dimensions and returns DOES_16. run passes every slice's
 * pixel array to DistTransform.Transform3D and then builds a new stack from the output arrays.
 */
package weldeZa.MyFilter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class DistTransformTest_16 implements PlugInFilter {

	ImagePlus imp;
	ImageStack stack;
	int width, height, depth;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		// With no image open, returning DONE keeps ImageJ from calling run.
		if(imp==null) {IJ.noImage(); return DONE;}
		if(imp.getBitDepth()!=16) IJ.error("required 16bit image");
		width = imp.getWidth();
		height = imp.getHeight();
	    depth = imp.getStackSize();	
		return DOES_16;
	}

	public void run(ImageProcessor ip) {
		stack = imp.getStack();
		short[][] InputData = new short[depth][width*height],
				OutputData = new short[depth][width*height];
		
		for(int i=0; i<depth; i++){
			// ImageStack slice indices start at 1, hence i+1.
			InputData[i] = (short[])(stack.getPixels(i+1));
		}
		
		DistTransform.Transform3D(InputData, OutputData, height, width, depth);
		
		ImageStack OutputStack = new ImageStack(width, height);
		for(int i=0; i<depth; i++){
			// Each output slice gets the same label, "images".
			OutputStack.addSlice("images", OutputData[i]);
		}
		new ImagePlus("DistTransform",OutputStack).show();
	}
}
