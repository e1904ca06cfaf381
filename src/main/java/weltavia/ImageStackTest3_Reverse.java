/*
 * An ImageJ filter that shows the input stack in reverse slice order in a new window. After a
 * five-second pause it runs edge detection on every slice of the input stack in place. main starts
 * ImageJ, opens the MRI sample stack and runs the filter on it.
 */
package weltavia;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class ImageStackTest3_Reverse implements PlugInFilter {
    protected ImagePlus image;

    @Override
    public int setup(String arg, ImagePlus imp) {
        image = imp;
        // Any image type is accepted, since slices are only reordered and findEdges is run on
        // each.
        return DOES_ALL;
    }

    @Override
    public void run(ImageProcessor ip){
        ImageStack stack = image.getStack();

        int width   = stack.getWidth();   
        int height  = stack.getHeight(); 
        int stacksize = stack.getSize();    // Z direction dimension
        
        ImageStack out_stack = new ImageStack(width,height);

        // slices in reverse order; the processors are shared with the input stack
        for(int z=0;z<stacksize;z++){   // stacksize: number of slices
            // For z=0 this takes the last slice, stacksize, and for z=stacksize-1 it takes slice
            // 1.
            out_stack.addSlice(stack.getProcessor(stacksize-z));
        }

        ImagePlus out_imgs = new ImagePlus("Output", out_stack);
        out_imgs.show();      
        out_imgs.updateAndDraw();

        // Blocks the plugin thread for 5 seconds so the reversed stack can be seen before the edge
        // filter changes the pixels.
        sleep(5);
                
        for(int z=0;z<stacksize;z++){   // stacksize: number of slices
            // findEdges rewrites each slice's pixels in place; since the pixel data is shared, the
            // reversed stack's data changes as well.
            stack.getProcessor(z+1).findEdges();
        }
        
    }
    
    private static void sleep(int sec) {
        try {
            // Converts seconds to milliseconds. If interrupted, it prints the exception message
            // and returns early.
            Thread.sleep(sec*1000);
        } catch(InterruptedException e) {
            System.out.println(e.getMessage());
        }
    }
    
    public static void main(String[] args) {
        // Directory path here
        String pluginsDir = "/Users/example/Dropbox/Program/Fiji/fiji/";
        System.setProperty("plugins.dir", pluginsDir);
        String macrosDir = "/Users/example/Dropbox/Program/Fiji/fiji/";
        System.setProperty("macros.dir", macrosDir);
        new ImageJ();

        Opener op = new Opener();
        op.open("/Applications/ImageJ/SampleImages/mri-stack.zip");
        
        IJ.runPlugIn("weltavia.ImageStackTest3_Reverse","");
    }
}
