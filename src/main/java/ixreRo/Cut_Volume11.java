/*
 * ImageJ filter that computes a liver cut region from three open 16-bit stacks: a region-growing
 * mask, a cancer stack and a size stack. setup asks for the margin width d and the size scale and
 * keeps them in static fields, so each run reuses the previous values as dialog defaults. run
 * reads a volume limit from volume.txt, turns the stacks into per-slice short arrays, binarizes
 * the cancer stack through Filters, and hands everything to Cut_Point9.C_P9. Several of the arrays
 * passed to that call are then shown as new image stacks, and the run time is logged.
 */
package ixreRo;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Cut_Volume11 implements PlugInFilter{
	private ImageStack stackCancer;
	private ImageStack stackRegionGrowing;
	private ImageStack stackSize;
	//制限体積
	private static int Volumein;
	//マージンの幅
	private static int  d;
	//サイズのスケール
	private static int size;



	/**
	 * Returning DONE on cancel or on a bad margin stops ImageJ from calling run.
	 */
	public int setup(String arg, ImagePlus ip){
		GenericDialog gd2 = new GenericDialog("Margin",IJ.getInstance());
			gd2.addNumericField("Margin Scale = ",d,0);
			gd2.showDialog();
		if(gd2.wasCanceled()){
			return DONE;
		}

			// The dialog number is truncated toward zero, so an entry of 2.7 gives d = 2.
			d = (int)gd2.getNextNumber();

		if(gd2.invalidNumber()){
				IJ.showMessage("Error", "Invalid input Number");
				return DONE;
		}

			GenericDialog gd3 = new GenericDialog("Size",IJ.getInstance());
			gd3.addNumericField("Size Scale = ",size,0);
			gd3.showDialog();
		if(gd3.wasCanceled()){
			return DONE;
		}

			size = (int)gd3.getNextNumber();

		// The flags limit the filter to 16-bit stacks; the stack data itself is read from the
		// images chosen in run.
		return (DOES_16 + STACK_REQUIRED);
	}




	//画像の入力
	public void run(ImageProcessor ip) {

		String title = "ReadPicture";   //プログラムのタイトル
		int [] imageIDs = WindowManager.getIDList();

		// Three open images are needed because each of the three choices below is preset to a
		// different one of the first three titles.
		if (imageIDs==null || imageIDs.length<3) {
			IJ.error(title, "You need a image.");
			return;
		}

		//領域抽出画像の選択
		String[] ImagesName = new String[imageIDs.length];

		for (int i=0; i<imageIDs.length; i++) {
			ImagePlus temp_imp = WindowManager.getImage(imageIDs[i]);
			ImagesName[i] = temp_imp.getTitle();
		}

		//ダイアログボックスの作成
		GenericDialog gd = new GenericDialog("Parameter ("+title+")");
		gd.addChoice("Image 1(RegionGrowing)",ImagesName,ImagesName[0]);
		gd.addChoice("Image 2(Cancer)",ImagesName,ImagesName[1]);
		gd.addChoice("Image 3(Size)",ImagesName,ImagesName[2]);
		gd.showDialog();
		if (gd.wasCanceled()) return;

		//処理時間の計測開始
		IJ.log("Cut_Volume10");
		IJ.log("Marge scale ="+d);
		IJ.log("Size scale ="+size);
		long start = System.currentTimeMillis();


		//制限体積の読み込み
		// volume.txt is resolved against the working directory, and its first line must be an
		// integer in mm^3.
		try(FileReader fr = new FileReader("volume.txt");
    	    BufferedReader br = new BufferedReader(fr)){
    	    String str = br.readLine();
    		Volumein = Integer.parseInt(str);

    	    IJ.log("Volume = "+Volumein+"mm^3");

    	    }catch(IOException e){IJ.error(title, "volume.txt could not be read."); return;}
    	    catch(NumberFormatException e){IJ.error(title, "volume.txt must start with an integer."); return;}


		//読み込んだ画像の選択
		ImagePlus RegionGrowing = WindowManager.getImage(gd.getNextChoice());
		ImagePlus Cancer= WindowManager.getImage(gd.getNextChoice());
		ImagePlus Size= WindowManager.getImage(gd.getNextChoice());
		if(RegionGrowing.getBitDepth()!=16 || Cancer.getBitDepth()!=16 || Size.getBitDepth()!=16){
			IJ.error(title, "All three images must be 16-bit.");
			return;
		}

		//画像の変数にスタックを代入
		stackRegionGrowing = RegionGrowing.getStack();
		stackCancer = Cancer.getStack();
		stackSize=Size.getStack();

		//画像のスライス数,縦,横サイズの取得
		int SliceNum = stackRegionGrowing.getSize();
		int Width = stackRegionGrowing.getWidth();
		int Height = stackRegionGrowing.getHeight();

		//画像の二次元配列化
		//一次元データを二次元に
		short[][] regiongrowiong=new short[SliceNum][Width*Height];
		for(int n=0; n<SliceNum; n++) {
			regiongrowiong[n]=(short[])stackRegionGrowing.getPixels(n+1);}

		short[][] originalcancer=new short[SliceNum][Width*Height];
		for(int n=0; n<SliceNum; n++) {
			originalcancer[n]=(short[])stackCancer.getPixels(n+1);}

		//癌の中身を1にする
		short[][] cancer=new short[SliceNum][Width*Height];
		Filters fil = new Filters();
		// Any stored value >= 1 becomes 1 and the rest become 0; shorts are signed, so a 16-bit
		// value such as 40000 is read as -25536 and becomes 0.
		fil.VesselBinaryFilter(SliceNum,Height,Width,cancer,originalcancer);

		short[][] sizescale = new short[SliceNum][Width*Height];
		for(int n=0; n<SliceNum; n++) {
			sizescale[n]=(short[])stackSize.getPixels(n+1);}


		//切除領域の計算
		IJ.log("CutArea Calculate");

		short[][] cutVessel = new short [SliceNum][Width*Height];
		short[][] cutVessel0 = new short [SliceNum][Width*Height];
		short[][] cutVessel1 = new short [SliceNum][Width*Height];
		short[][] cutVessel1_10 = new short [SliceNum][Width*Height];
		short[][] cutVessel10 = new short [SliceNum][Width*Height];
		short[][] cutVesselall = new short [SliceNum][Width*Height];
		short[][] cutarea = new short [SliceNum][Width*Height];
		short[][] cutarea_cancer = new short [SliceNum][Width*Height];
		short[][] cancervessel = new short [SliceNum][Width*Height];
		short[][] cancervolume = new short [SliceNum][Width*Height];
		short[][] cutpoint = new short[SliceNum][Width*Height];
		short[][] fixcutpoint=new short[SliceNum][Width*Height];
		short[][] head = new short[SliceNum][Width*Height];
		short[][] thinningdistance =new short[SliceNum][Width*Height];
		//領域内の画素にだけサイズの値を写す
		for(int cz=0;cz<SliceNum;cz++){
			for(int cy=0;cy<Height;cy++){
				for(int cx=0;cx<Width;cx++){
					if(regiongrowiong[cz][cy*Width+cx]!=0) {
						thinningdistance[cz][cy*Width+cx]=sizescale[cz][cy*Width+cx];
					}
				}
			}
		}
		//切除領域計算プログラムの実行
		Cut_Point9 cp = new Cut_Point9();
		// thinningdistance is not passed to C_P9, so the stack shown for it keeps the masked size
		// values built above.
		cp.C_P9(Volumein,Height,Width,SliceNum,regiongrowiong,cancer,cutarea,cutVessel,cutVessel0,cutVessel1,cutVessel1_10,cutVessel10,cutVesselall,cancervessel,cancervolume,cutarea_cancer,cutpoint,fixcutpoint,d,head,size,sizescale);


		//画像の作成と表示
		ImageStack CV= new ImageStack(Width,Height);
		for(int i=0;i<SliceNum;i++){
			ImageProcessor temp_ipCV = new ShortProcessor(Width,Height);
			temp_ipCV.setPixels(cutVessel[i]);
			CV.addSlice("Cut Vessel Image", temp_ipCV);
		}
		ImagePlus ipCV = new ImagePlus("Cut Vessel Image",CV);
		ipCV.show();

		ImageStack CVall= new ImageStack(Width,Height);
		for(int i=0;i<SliceNum;i++){
			ImageProcessor temp_ipCVall = new ShortProcessor(Width,Height);
			temp_ipCVall.setPixels(cutVesselall[i]);
			CVall.addSlice("Cut Vessel Image(切除血管に占有度をつけた画像)", temp_ipCVall);
		}
		ImagePlus ipCVall = new ImagePlus("Cut Vessel Image(占有度を持つ血管)",CVall);
		ipCVall.show();

		ImageStack CP= new ImageStack(Width,Height);
		for(int i=0;i<SliceNum;i++){
			ImageProcessor temp_ipCP = new ShortProcessor(Width,Height);
			temp_ipCP.setPixels(cutarea[i]);
			CP.addSlice("Cut Liver Image", temp_ipCP);
		}
		ImagePlus ipCP = new ImagePlus("Cut Liver Image",CP);
		ipCP.show();

		ImageStack FixCutPoint= new ImageStack(Width,Height);
		for(int i=0;i<SliceNum;i++){
			ImageProcessor temp_ipFixCutPoint = new ShortProcessor(Width,Height);
			temp_ipFixCutPoint.setPixels(fixcutpoint[i]);
			FixCutPoint.addSlice("Fix Cut Point Image", temp_ipFixCutPoint);
		}
		ImagePlus ipFixCutPoint = new ImagePlus("Fix Cut Point Image",FixCutPoint);
		ipFixCutPoint.show();

		ImageStack FixCancer= new ImageStack(Width,Height);
		for(int i=0;i<SliceNum;i++){
			ImageProcessor temp_ipFixCancer = new ShortProcessor(Width,Height);
			// The "Margin Image" stack shows the cancer array after C_P9 has had it, not only the
			// 0/1 values from the filter.
			temp_ipFixCancer.setPixels(cancer[i]);
			FixCancer.addSlice("Margin Image", temp_ipFixCancer);
		}
		ImagePlus ipFixCancer = new ImagePlus("Margin Image",FixCancer);
		ipFixCancer.show();


		ImageStack T_distance=new ImageStack(Width,Height);
		for(int i=0;i<SliceNum;i++){
			ImageProcessor temp_ipT_distance=new ShortProcessor(Width,Height);
			temp_ipT_distance.setPixels(thinningdistance[i]);
			T_distance.addSlice("ThinningDistandce Image",temp_ipT_distance);
		}
		ImagePlus ipT_distance=new ImagePlus("ThinningDistandce Image",T_distance);

		ipT_distance.show();


		//実行時間計測終了
		long stop=System.currentTimeMillis();
		// The elapsed time covers everything after the dialog, including reading volume.txt; 12345
		// ms is logged as 12.345 s.
		long erapsed = stop-start;
		IJ.log("Run Time = "+(erapsed/1000.0)+"(s)");
		IJ.log("end");

	}

}
