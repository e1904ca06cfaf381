/*
 * An ImageJ filter plugin that times drawing a circle into a new image and prints the elapsed
 * milliseconds. The image passed in is not used for this. FillCircle, DrawCircle and DrawSphere
 * all step one octant with the same integer midpoint-circle recurrence and mirror each step by
 * symmetry. FillCircle draws vertical spans that fill a disc, and DrawCircle plots eight outline
 * points per step. DrawSphere writes into the middle slice of a cube-shaped stack. main starts
 * ImageJ, opens a sample image so the filter has a current image, and runs the plugin by class
 * name.
 */
package weltavia;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

public class BlitterTest implements PlugInFilter {
    protected ImagePlus image;

    @Override
    public int setup(String arg, ImagePlus imp) {
        image = imp;
        // DOES_ALL lets the filter run on any image type, because the drawing goes to a separate
        // new image.
        return DOES_ALL;
    }

    @Override
    public void run(ImageProcessor ip){
        long start = System.currentTimeMillis();

        // Draws a radius-20 circle centred at (25,25) in a new 50x50 image.
        DrawCircle(20,50,50);

        long stop = System.currentTimeMillis();

        // The message gives the wall-clock time of the drawing call in milliseconds.
        System.out.println("実行にかかった時間は " + (stop - start) + " ミリ秒です。");
    }

    /**
     * The centre is (imgWidth/2, imgHeight/2), and d is the midpoint decision value. With R=20, d
     * starts at -19 and the first step gives d=-16, x=1, y=20.
     */
    protected ImageProcessor FillCircle(int R, int imgWidth, int imgHeight){
        ByteProcessor output = new ByteProcessor(imgWidth,imgHeight);
        int xc, yc, x, y, d;
        xc = (int)imgWidth/2;
        yc = (int)imgHeight/2;
        x = 0;
        y = R;
        y = R;
        d = 1 - R;
        // Fills the centre column from -R to +R before the loop starts.
        for(int yp=y;yp>=-y;yp--){
            output.set(x+xc, yp+yc, 255);
        }
        // Plots the two single points at (±R, 0) on the horizontal axis.
        output.set(y+xc, x+yc, 255);
        output.set(-y+xc, x+yc, 255);
        // The loop stops once y <= x, which ends one octant; the four spans per step mirror it
        // into the rest of the disc.
        while (y > x){
            // A negative d means the midpoint lies inside the circle, so only x advances.
            // Otherwise the step is diagonal and y also drops.
            if (d < 0) {
                d = d + 2*x + 3;
                x++;
            }else{
                d = d + 2*(x-y) + 5;
                x++;
                y--;
            }

            // Fills the columns at ±x with height ±y and the columns at ±y with height ±x, so
            // every step adds four vertical spans.
            for(int yp=y;yp>=-y;yp--){
                output.set(x+xc, yp+yc, 255);
            }
            for(int yp=x;yp>=-x;yp--){
                output.set(y+xc, yp+yc, 255);
            }
            for(int yp=y;yp>=-y;yp--){
                output.set(-x+xc, yp+yc, 255);
            }
            for(int yp=x;yp>=-x;yp--){
                output.set(-y+xc, yp+yc, 255);
            }
        }

        ImagePlus image = new ImagePlus("Output", output);
        image.show();

        return(output);
    }

    /**
     * Uses the same stepping as FillCircle but plots only outline points, eight mirrored positions
     * per step.
     */
    protected ImageProcessor DrawCircle(int R, int imgWidth, int imgHeight){
        ByteProcessor output = new ByteProcessor(imgWidth,imgHeight);
        int xc, yc, x, y, d;
        xc = (int)imgWidth/2;
        yc = (int)imgHeight/2;
        x = 0;
        y = R;
        y = R;
        d = 1 - R;
        
        // Plots the four axis points (0,±R) and (±R,0), which the loop never produces because it
        // advances x before plotting.
        output.set(x+xc, y+yc, 255);
        output.set(x+xc, -y+yc, 255);
        
        output.set(y+xc, x+yc, 255);
        output.set(-y+xc, x+yc, 255);
        
        while (y > x){
            if (d < 0) {
                d = d + 2*x + 3;
                x++;
            }else{
                d = d + 2*(x-y) + 5;
                x++;
                y--;
            }
            output.set(x+xc, y+yc, 255);
            output.set(y+xc, x+yc, 255);
            output.set(-x+xc, y+yc, 255);
            output.set(-y+xc, x+yc, 255);
            output.set(-x+xc, -y+yc, 255);
            output.set(-y+xc, -x+yc, 255);
            output.set(x+xc, -y+yc, 255);
            output.set(y+xc, -x+yc, 255);
        }        
        ImagePlus image = new ImagePlus("Output", output);
        image.show();
        
        return(output);
    }
    
    protected ImageStack DrawSphere(int R){
        // The side length is 2R+1, so for R=20 the stack is 41x41x41 and offsets -20..20 map to
        // indices 0..40 around the centre (R,R,R).
        int Diamiter = 2*R+1;
        ImageStack output = new ImageStack(Diamiter,Diamiter);
        int Xc, Yc, Zc, i;
        Xc = (int)R;
        Yc = (int)R;
        Zc = (int)R;

        int max_val=255;
        int x, y, z, d;

        // 配列領域をフレームの枚数分確保
        for(i=0;i<Diamiter;i++){
            // Each slice must exist before setVoxel can write into it.
            output.addSlice(new ByteProcessor(Diamiter,Diamiter));
        }

        x = 0;
        y = R;
        z = 0;
        d = 1 - R;

        output.setVoxel(x+Xc, y+Yc, z+Zc, max_val);
        output.setVoxel(x+Xc, -y+Yc, z+Zc, max_val);

        output.setVoxel(y+Xc, x+Yc, z+Zc, max_val);
        output.setVoxel(-y+Xc, x+Yc, z+Zc, max_val);
        
        // Every point plotted here lies in slice Zc, with z fixed at 0 relative to the centre.
        while (y > x){
            if (d < 0) {
                d = d + 2*x + 3;
                x++;
            }else{
                d = d + 2*(x-y) + 5;
                x++;
                y--;
            }
            output.setVoxel(x+Xc, y+Yc, z+Zc, max_val);
            output.setVoxel(y+Xc, x+Xc, z+Zc, max_val);
        }        
        
        ImagePlus img = new ImagePlus("output",output);
        img.show();

        return(output);
    }
    
    public static void main(String[] args) {
        // Directory path here
        String pluginsDir = "/Users/example/Dropbox/Program/Fiji/fiji/";
        // Both properties are set before new ImageJ() so that ImageJ looks for plugins and macros
        // in that directory.
        System.setProperty("plugins.dir", pluginsDir);
        String macrosDir = "/Users/example/Dropbox/Program/Fiji/fiji/";
        System.setProperty("macros.dir", macrosDir);
        new ImageJ();

        ImagePlus img = IJ.openImage("/Users/example/Dropbox/Program/Fiji/SampleImages/blobs.gif");        
        img.show();
        	
        // runPlugIn instantiates the class by name, calls setup with the current image and then
        // calls run.
        IJ.runPlugIn("weltavia.BlitterTest","");
    }    
}
