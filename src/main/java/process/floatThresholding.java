/*
 * Turns a 32-bit stack into an 8-bit mask in a new window: voxels whose value lies between a lower
 * and an upper bound, both inclusive, become 255 and all others stay 0, while the source stack is
 * left unchanged. main starts ImageJ, opens an image sequence and runs the filter.
 */
package process;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class floatThresholding implements PlugInFilter {
    
    protected ImagePlus image_original;
	
    /**
     * Only stacks with a bit depth of 32 pass; no image or any other type returns DONE, so run is
     * skipped.
     */
    public int setup(String arg, ImagePlus imp){
        image_original = imp;
        if(imp == null){
            return DONE;
        }
        else{
            if(imp.getStack().getBitDepth() == 32){
                if (imp.getStack() != null){
                    image_original  = imp;
                    return DOES_ALL;
                }
                else {
                    IJ.error("This plugin requires float(32-bit) Stack");
                    return DONE;
                }
            }
            else{
                IJ.error("This plugin requires float(32-bit) Stack");
                return DONE;
            }
        }
    }
    
    public void run(ImageProcessor ip) {
        
        GenericDialog gd = new GenericDialog("Parameters");
        gd.addMessage("[Threshold:]");
        gd.addNumericField("     Lower", 1, 2);
        gd.addNumericField("     Upper", 1, 2);
        
        gd.showDialog();
        if(gd.wasCanceled()){
            IJ.error("PlugIn canceled!");
            return;
        }

        // Both bounds default to 1, so accepting the dialog unchanged keeps only voxels equal to
        // 1.0; if Lower exceeds Upper, no voxel is marked.
        double Th_Low = gd.getNextNumber();
        double Th_Up = gd.getNextNumber();
        ImageStack stack = this.image_original.getStack();
        int width = stack.getWidth();
        int height = stack.getHeight();
        int stacksize = stack.getSize();
        float [][] input_data = new float[stacksize][];
        for(int k = 0; k < stacksize; k++) input_data[k] = (float[])stack.getPixels(k + 1);
        
        // The output starts all black, so voxels outside the range need no write.
        ImagePlus out_imgs = IJ.createImage("Output Stack", "8-bit black", width, height, stacksize);
        byte [][] output_data = new byte[stacksize][];
        for(int k = 0; k < stacksize; k++) output_data[k] = (byte [])out_imgs.getStack().getPixels(k + 1);

        for (int z = 0; z < stacksize; z++){
            for (int y = 0; y < height; y++){
                int offset = y * width;
                for (int x = 0; x < width; x++){
                    float val = (input_data[z][offset + x]);
                    // With bounds 1 and 3, a value of 3.0 becomes 255 and 3.1 stays 0; NaN fails
                    // both comparisons and stays 0.
                    if(Th_Low <= val && val <= Th_Up){
                        output_data[z][offset + x] = (byte)255;
                    }
                }
            }
        }
        out_imgs.show();
    }
	
    /**
     * Debug entry point: sets the plugin and macro folders, opens a fixed 269-slice sequence and
     * runs this filter by class name.
     */
    public static void main(String[] args) {
        
        String pluginsDir = "/Users/someuser/Dropbox/Program/Fiji/fiji/";
        System.setProperty("plugins.dir", pluginsDir);
        String macrosDir = "/Users/someuser/Dropbox/Program/Fiji/fiji/";
        System.setProperty("macros.dir", macrosDir);
        
		//ウィンドウの生成
		new ImageJ();
		//画像の読み込み
        IJ.run("Image Sequence...", "open=/Users/someuser/Dropbox/Program/Fiji/SampleImageMed/0035_Medical_LocalThickness number=269 starting=1 increment=1 scale=100 file=[] or=[] sort");

		IJ.runPlugIn("process.floatThresholding", "");
	}
}
