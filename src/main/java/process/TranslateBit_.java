/*
 * Shifts every voxel of the current 16-bit stack in place by a fixed offset, sets a fixed display
 * range and shows the image; main starts ImageJ, opens an image sequence and runs this filter on
 * it.
 */
package process;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class TranslateBit_ implements PlugInFilter{
	
	protected ImagePlus inputImage;
	public int setup(String arg, ImagePlus imp){
		inputImage = imp;
		return DOES_16;
	}
	
	public void run(ImageProcessor ip){
		ImagePlus inputIp = this.inputImage;
		ImageStack inputStack = inputIp.getStack();
		int width = inputStack.getWidth();
		int height = inputStack.getHeight();
		int depth = inputStack.getSize();
		
		for(int x = 0; x < width; x++){
			IJ.showProgress((double)x/(double)width);
			for(int y = 0; y < height; y++){
				for(int z = 0; z < depth; z++){
					int val = (int)inputStack.getVoxel(x, y, z);
					// The net change is minus 31744, so a stored 32768 becomes 1024 and 33000
					// becomes 1256.
					int bitTrance = val - 32768 + 1024;
					inputStack.setVoxel(x,y,z,bitTrance);
				}
			}
		}
		inputIp.getProcessor().setMinAndMax(889,1259);
		inputIp.show();
	}
	
    //デバグ用のメインメソッド
	public static void main(String[] args) {
		//ウィンドウの生成
		new ImageJ();
		//画像の読み込み
		IJ.run("Image Sequence...", "");
		IJ.runPlugIn("process.TranslateBit_", "");
    }
}
