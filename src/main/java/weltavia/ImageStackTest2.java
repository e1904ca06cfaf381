/*
 * Copies an 8-bit stack into a new stack, like ImageStackTest, but in a different order of steps.
 * It first collects the input's pixel arrays and creates a zero-filled output image with the same
 * number of slices. It then writes directly into the output's pixel arrays and shows the result.
 * main starts ImageJ, opens the MRI sample stack and runs the filter.
 */
package weltavia;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class ImageStackTest2 implements PlugInFilter {
    protected ImagePlus image;

    @Override
    public int setup(String arg, ImagePlus imp) {
        image = imp;
        return DOES_8G | DOES_8C;
    }

    @Override
    public void run(ImageProcessor ip){
        int x, y, z;
        int i, offset;
		int pixel;

        ImageStack stack = image.getStack();

        // image size.
        int width      = stack.getWidth();   // X direction dimension
        int height     = stack.getHeight();  // Y direction dimension
        int stacksize  = stack.getSize();    // Z direction dimension
        int dimension  = width*height;
        
        // init. byte arrays for input and output image data
        byte[][] input_data = new byte[stacksize][];
        for (int k=0;k<stacksize;k++) {
            // Slice numbers are 1-based, so index k holds slice k+1.
            input_data[k] = (byte[])stack.getPixels(k+1);
        }
        
        // create new output image and stack
        ImagePlus out_imgs = IJ.createImage("Output Stack","8-bit black",width,height,stacksize);

        // getting pixel arrays for each Z-index (an image on the stack):
        byte[][] output_data = new byte[stacksize][];
        for(int k=0;k<stacksize;k++){
            // getPixels returns each slice's backing array, so writes through output_data change
            // the output image itself and no slices need to be added afterwards.
            output_data[k] = (byte[])out_imgs.getStack().getPixels(k+1);
        }
            
        for(z=0;z<stacksize;z++){   // stacksize: number of slices
            for(y=0;y<height;y++){
                offset = y*width;
                for(x=0;x<width;x++){
                    i = input_data[z][offset+x];
                    // The 0xff mask turns the signed byte into 0..255, and the cast back restores
                    // the same byte, so each pixel is copied unchanged.
                    pixel = (int)(i & 0xff);
                    output_data[z][offset+x] = (byte)(pixel & 0xff);
                }
            }            
        }
        
        // The image is shown only after all slices are filled, so its first display already holds
        // the copy.
        out_imgs.show();      
        out_imgs.updateAndDraw();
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
        
        IJ.runPlugIn("weltavia.ImageStackTest2","");
    }
    
}
