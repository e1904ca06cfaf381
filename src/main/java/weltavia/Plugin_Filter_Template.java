/*
 * A starting skeleton for ImageJ filter plugins. setup stores the image and accepts every image
 * type, and run does nothing yet. main sets the plugin and macro directories, starts ImageJ, opens
 * the MRI sample stack so a current image exists, and runs the filter by class name.
 */
package weltavia;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.io.Opener;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Plugin_Filter_Template implements PlugInFilter {
    protected ImagePlus image;

    @Override
    public int setup(String arg, ImagePlus imp) {
        image = imp;
        // The returned flags tell ImageJ which image types run may be called with; DOES_ALL allows
        // every type.
        return DOES_ALL;
    }

    @Override
    public void run(ImageProcessor ip){
    }

    public static void main(String[] args) {
        // Directory path here
        String pluginsDir = "/Users/example/Dropbox/Program/Fiji/fiji/";
        System.setProperty("plugins.dir", pluginsDir);
        String macrosDir = "/Users/example/Dropbox/Program/Fiji/fiji/";
        System.setProperty("macros.dir", macrosDir);
        // ImageJ is started before the sample is opened so that the opened stack has a window and
        // becomes the current image.
        new ImageJ();

        Opener op = new Opener();
        op.open("/Applications/ImageJ/SampleImages/mri-stack.zip");
        
        // runPlugIn looks up the class by its full name, calls setup with the current image and
        // then run with its processor.
        IJ.runPlugIn("weltavia.Plugin_Filter_Template","");
    }    
}
