/*
 * Shifts every slice of a 16-bit stack by a whole-pixel x and y offset and shows the result as a
 * new stack, leaving the source arrays untouched. setup stores the offsets in static fields, so
 * the last values prefill the next dialog. run applies the offsets to all slices in one pass.
 */
package weldeZa;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

//3次元画像を平行移動させるプログラム

public class Parallel_shift implements PlugInFilter{

	private ImageStack stack; //入力用
	
	private static int shiftx=0; //x方向の移動量（負もアリ）
	private static int shifty=0; //y方向の移動量（負もアリ)
	
	//GUI
	public int setup(String arg, ImagePlus imp){
		
		try{
			stack = imp.getStack();
		}catch (Exception e) {
			IJ.showMessage("A stack must be open.");
			return DONE;
		}
		
		GenericDialog d = new GenericDialog("Parallel_shift", IJ.getInstance());
		d.addNumericField("x:", shiftx, 0);
		d.addNumericField("y:", shifty, 0);
		d.showDialog();

		if (d.wasCanceled())
			return DONE;
		shiftx=(int)d.getNextNumber();
		shifty=(int)d.getNextNumber();
		
		// invalidNumber reports on the getNextNumber calls above, so it has to follow them.
		if (d.invalidNumber()){
			IJ.showMessage("Error","Invalid input Number");
			return DONE;
		}
			
		return DOES_16 + STACK_REQUIRED;
	}
	
	
	public void run(ImageProcessor ip){

		int SliceNum=stack.getSize();
		int Width=stack.getWidth();
		int Height=stack.getHeight();
		
		//原画像の画素データを取得
		short[][] originaldata=new short[SliceNum][Width*Height];
		for (int n=0; n<SliceNum; n++) {
			originaldata[n]=(short[])stack.getPixels(n+1);
		}
		
		//出力用（移動元のない画素は0のまま）
		short[][] dstdata=new short[SliceNum][Width*Height];
		
		//平行移動
		for(int z=0;z<SliceNum;z++){
			for(int y=0;y<Height;y++){
				for(int x=0;x<Width;x++){
					
					// Source pixels whose target falls outside the frame are dropped; with
					// shiftx=3 and width 10, x=7..9 are lost and target columns 0..2 stay 0.
					if(x+shiftx<Width&&x+shiftx>=0&&y+shifty<Height&&y+shifty>=0){
						dstdata[z][(y+shifty)*Width+x+shiftx]=originaldata[z][y*Width+x];
					}
				}
			}
		}
		
		ImageStack DstStack=new ImageStack(Width,Height);
		
	    for(int i=0; i<SliceNum; i++){
	    	ImageProcessor temp_ip = new ShortProcessor(Width, Height);
			temp_ip.setPixels(dstdata[i]);
			DstStack.addSlice("DstImage", temp_ip);
	    }
		
	    // 結果表示のためImagePlus変数を生成
		ImagePlus result = new ImagePlus("Shifted Image", DstStack);
		result.show();
	}	
	
}
