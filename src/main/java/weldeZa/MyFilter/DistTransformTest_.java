/*
 * An ImageJ filter that runs DistTransform.Transform3D on an 8-bit stack and shows the labels as a
 * new 8-bit stack titled DistTransform. setup records the image size, and run hands the source
 * slice arrays straight to the transform, which only reads them.
 */
package weldeZa.MyFilter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class DistTransformTest_ implements PlugInFilter {
    ImagePlus imp;
    ImageStack stack;
    int width,height,depth;

    public int setup(String string,ImagePlus ip){
        imp = ip;
        // With no image open, it returns before reading any dimensions.
        if(imp == null) return PlugInFilter.DOES_8G;
        // A non-8-bit image only triggers a message here; the DOES_8G flag returned below is what
        // keeps ImageJ from running the filter on it.
        if(imp.getBitDepth() != 8) IJ.error("required 8bit image");
        
        width = imp.getWidth();
        height = imp.getHeight();
        depth = imp.getStackSize();
        
        return PlugInFilter.DOES_8G;
    }
    
    public void run(ImageProcessor ip){
        stack = imp.getStack();
        
        byte[][] InputData,OutputData;
        
        InputData = new byte[depth][width*height];
        OutputData = new byte[depth][width*height];
        
        // The slice arrays are used without copying; since Transform3D only reads srcimg, the
        // source image is unchanged.
        for(int i = 0;i < depth;i++) 
            InputData[i] = (byte[])stack.getPixels(i+1);
        
        // Any nonzero voxel counts as foreground, not only the value 255.
        DistTransform.Transform3D(InputData,OutputData,height,width,depth);
        
        ImageStack OutputStack = new ImageStack(width,height);
        for(int i = 0;i < depth;i++){
            OutputStack.addSlice("images", OutputData[i]);
        }
        ImagePlus Output = new ImagePlus("DistTransform",OutputStack);
        Output.show();
        
    }

}
