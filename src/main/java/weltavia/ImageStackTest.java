/*
 * An ImageJ filter for 8-bit stacks that copies every slice pixel by pixel into new byte arrays.
 * It wraps each copied array in a ByteProcessor, collects them in a new stack of the same size,
 * and shows that stack as Output. main starts ImageJ, opens the MRI sample stack and runs the
 * filter on it.
 */
package weltavia;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

public class ImageStackTest implements PlugInFilter {
    protected ImagePlus image;

    @Override
    public int setup(String arg, ImagePlus imp) {
        image = imp;
        // Accepts 8-bit grayscale and 8-bit indexed-colour images.
        return DOES_8G | DOES_8C;
    }

    /**
     * Copies every slice into a new stack. The byte[] cast means only 8-bit stacks work, so
     * setup accepts only 8-bit types.
     */
    @Override
    public void run(ImageProcessor ip){
        int x, y, z;
        int i, offset, pixel;

        ImageStack stack = image.getStack();

        // image size.
        int width      = stack.getWidth();   // X direction dimension
        int height     = stack.getHeight();  // Y direction dimension
        int stacksize  = stack.getSize();    // Z direction dimension
        // Number of pixels in one slice, stored row-major.
        int dimension  = width*height;
        
        ImageStack out_stack = new ImageStack(width,height);

        for(z=0;z<stacksize;z++){   // stacksize: number of slices
//            byte[]输入フレームデータの配列領域の確保
            byte[] i_slice = (byte[])stack.getPixels(z+1);

//            byte[]出力フレームデータの配列領域の確保
            byte[] p_slice = new byte[dimension];

            for (y = 0; y < height; y++) {
                // Start of row y in the flat array; pixel (x,y) is at y*width + x.
                offset = y*width;
                for (x = 0; x < width; x++) {
                    i = i_slice[offset+x];
                    // Masking with 0xff turns the signed byte into 0..255; for example, byte -1
                    // becomes 255, and casting back gives -1 again, so the stored value is
                    // unchanged.
                    pixel = (int)(i & 0xff);
                    p_slice[offset+x] = (byte)(pixel & 0xff);
                }
            }            
            // The processor is built on the copied array p_slice, and one new array is made per
            // slice.
            ByteProcessor bp = new ByteProcessor(width,height,p_slice);
            out_stack.addSlice(bp);            
        }
        
        ImagePlus out_imgs = new ImagePlus("Output", out_stack);
        out_imgs.show();      
        // Redraws the window after show so the displayed pixels match the stack data.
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
        
        IJ.runPlugIn("weltavia.ImageStackTest","");
    }
    
}
