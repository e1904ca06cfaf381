/*
 * An ImageJ filter that asks for a level count, denoises every slice of a 16-bit stack with
 * DWT.NoiseReduction and shows the result in a new window. setup stores the image and its stack
 * and returns DOES_16. run builds a new stack whose slice arrays receive the filter output, and
 * the source pixels are only read.
 */
package weldeZa.MyFilter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class DWT_ implements PlugInFilter {
    private ImagePlus imp;
    private ImageStack stack;
    /**
     * Static, so the dialog default is the last value entered for as long as the class stays
     * loaded.
     */
    private static short Loop = 1;
    
    public int setup(String arg,ImagePlus imp){
        this.imp = imp;
        // With no image, imp is null and getStack throws; the filter then ends with a message.
        try{
            stack = imp.getStack();
        }catch(Exception e){
            IJ.showMessage("A stack must be open.");
            return DONE;
        }
        
        GenericDialog d = new GenericDialog("Loop",IJ.getInstance());
        d.addNumericField("Loop",Loop, 0);
        d.showDialog();
        if(d.wasCanceled()) return DONE;
        // The number is truncated to short before the validity check, and values below 1 are
        // raised to 1 afterwards.
        Loop = (short)d.getNextNumber();
        if(d.invalidNumber()){
            IJ.showMessage("Error","Invalid input Number");
            return DONE;
        }
        if(Loop < 1) Loop = 1;
        
        // Without DOES_STACKS, ImageJ calls run once, so run has to walk all slices itself.
        return DOES_16;
    }
    
    public void run(ImageProcessor ip){
        int width = imp.getWidth();
        int height = imp.getHeight();
        int depth = imp.getStackSize();
        
        ImageStack dst_stack = new ImageStack(width,height);
        short[][] srcdata = new short[depth][width*height];
        short[][] dstdata = new short[depth][width*height];
        
        for(int n = 0;n < depth;n++){
            // ImageStack slice indices start at 1. The cast holds because DOES_16 limits input to
            // 16-bit stacks.
            srcdata[n] = (short[])stack.getPixels(n+1);
        }

        for(int n = 0;n < depth;n++){
            short[] temp = new short[width*height];
            for(int i = 0;i < width*height;i++){
                temp[i] = (short)srcdata[n][i];
            }
            dst_stack.addSlice(null, temp);
            // dstdata[n] is the very array held by the new stack, so NoiseReduction writing into
            // it fills the displayed slices.
            dstdata[n] = (short[])dst_stack.getPixels(n+1);
        }
        
        Filter f = new Filter();
        DWT dwt = new DWT();
        dwt.SetLoopNum(Loop);
        dwt.SetMean((short)1024);
        for(int n = 0;n < depth;n++){
            dwt.NoiseReduction(srcdata[n], dstdata[n], height, width, Loop);
        }
        
        ImagePlus ok;
        ok = new ImagePlus("Output Image", dst_stack);
        ok.show();
    }

}
