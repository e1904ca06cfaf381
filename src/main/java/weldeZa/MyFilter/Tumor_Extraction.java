/*
 * ImageJ filter plugin that reads pixel spacing from a DICOM header in the image's source folder
 * and resamples the open 16-bit stack to that spacing with Interpolation2. It then passes each
 * resampled slice and a threshold to Tumor.Extraction and shows the results as a new stack. setup
 * parses the header and asks for the threshold; returning DONE stops before run. run reads the
 * sizes back from the resampled stack, since they differ from the original ones.
 */
package weldeZa.MyFilter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.DICOM;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.io.File;

import weldeZa.MyFilter.Interpolation.Interpolation;

//ボクセルサイズを正規化した後，閾値で腫瘍領域を抽出する
public class Tumor_Extraction implements PlugInFilter{
	private ImagePlus imp;
	private ImageStack stack;
	private DICOM dicom;
	
	//パラメータ
	private static int Th = 1370;
	private double VoxelSizeX;
	private double VoxelSizeY;
	private double VoxelSizeZ;
	
	/**
	*	1枚目のスライスのDICOM情報からボクセルサイズを取得する
	*	imp.getOriginalFileInfo()から元DICOMへアクセス
	*/
	public int setup(String string, ImagePlus imp) {
		this.imp = imp;
		try {
			stack = imp.getStack();
		} catch (Exception e) {
			IJ.showMessage("A stack must be open.");
			return DONE;
		}
		
		//DICOM情報を取得する
		dicom = new DICOM();
		// The voxel size comes only from the first file that File.listFiles returns for the
		// directory of the original file whose DICOM header has Rows, Columns and Reconstruction
		// Diameter entries. Every slice is taken to share it.
		FileInfo Info = imp.getOriginalFileInfo();
		if (Info == null || Info.directory == null) {
			IJ.showMessage("The stack must be opened from a DICOM folder.");
			return DONE;
		}
		String path = Info.directory;
		File dir = new File(path);
		File[] files = dir.listFiles();
		if(files == null) return DONE;
		String DICOMInfo = null;
		for(File f : files){
			if(!f.isFile()) continue;
			String s = dicom.getInfo(f.toString());
			if(s != null && s.indexOf("Rows: ") >= 0 && s.indexOf("Columns: ") >= 0
					&& s.indexOf("Reconstruction Diameter: ") >= 0){ DICOMInfo = s; break; }
		}
		if(DICOMInfo == null) return DONE;
		
		//スライス厚を取得する（値は使用しない）
		int BeginIndex = DICOMInfo.indexOf("Slice Thickness: ") + 17;
		int EndIndex = DICOMInfo.indexOf("\n", BeginIndex);
		// indexOf returns −1 for a missing key, so BeginIndex becomes 16 and this check skips
		// parsing. The parsed thickness is discarded.
		if(BeginIndex >= 17 && EndIndex >= 0)
			Double.valueOf(DICOMInfo.substring(BeginIndex,EndIndex)).doubleValue();
		
		//Reconstruction Diameterを取得する
		BeginIndex = DICOMInfo.indexOf("Reconstruction Diameter: ") + 25;
		EndIndex = DICOMInfo.indexOf("\n", BeginIndex);		
		// Each offset added to indexOf is the length of its key, including the colon and space, so
		// the substring holds just the value up to the line end.
		double Diameter=Double.valueOf(DICOMInfo.substring(BeginIndex,EndIndex));	
		
		//ROWSを取得する
		BeginIndex = DICOMInfo.indexOf("Rows: ") + 6;
		EndIndex = DICOMInfo.indexOf("\n", BeginIndex);		
		double Rows=Double.valueOf(DICOMInfo.substring(BeginIndex,EndIndex));	
				
		//Columnsを取得する
		BeginIndex = DICOMInfo.indexOf("Columns: ") + 9;
		EndIndex = DICOMInfo.indexOf("\n", BeginIndex);		
		double Columns=Double.valueOf(DICOMInfo.substring(BeginIndex,EndIndex));			
		
		// Voxel size is the reconstruction diameter over the pixel count: 350 over 512 columns
		// gives 0.68359375 per pixel. VoxelSizeZ 1.0 makes the Z pass of Interpolation2 copy
		// slices unchanged.
		VoxelSizeX = Diameter/Columns;
		VoxelSizeY = Diameter/Rows;	
		VoxelSizeZ = 1.0;
		
		//Add dialog
		GenericDialog d = new GenericDialog("Gaussian", IJ.getInstance());
		d.addNumericField("Threshold", Th, 0);
		

		d.showDialog();
		if(d.wasCanceled()) 
			return DONE;

		// Th is static, so the entered value stays as the dialog default for later runs in the
		// same session.
		Th = (int)d.getNextNumber();
		if(d.invalidNumber()){
			IJ.showMessage("Error","Invalid input Number");
			return DONE;
		}
		if(Th<0)
			Th=0;
		
		return DOES_16;
	}
	
	public void run(ImageProcessor ip) {
		int depth=imp.getStackSize();
		int width=imp.getWidth();
		int height=imp.getHeight();
	
		Interpolation inter = new Interpolation();
		
		long start, stop;
		start = System.currentTimeMillis();	
		
		//ボクセルサイズの正規化を行う
		//Z軸方向は１（薄いスライス厚）を想定すること
		IJ.log("Normalize voxel size...");
		// The stack is sized with the same truncated products that Interpolation2 uses, so the
		// slices it appends fit.
		ImageStack Interpolated_Stack = new ImageStack((int)(width*VoxelSizeX), (int)(height*VoxelSizeY));
		inter.Interpolation2(stack, Interpolated_Stack, VoxelSizeX, VoxelSizeY, VoxelSizeZ, depth, height, width);
		width =Interpolated_Stack.getWidth();
		height=Interpolated_Stack.getHeight();
		depth =Interpolated_Stack.getSize();
		
		//腫瘍領域を抽出する
		ImageStack dst_stack = new ImageStack(width, height);	
		short[][] srcdata = new short[depth][width*height];
		short[][] dstdata = new short[depth][width*height];
		for(int n=0;n<depth;n++){
			srcdata[n] = (short[])Interpolated_Stack.getPixels(n+1);
		}				
		IJ.log("Extraction Tumor");
		for(int i=0;i<depth;i++){
			Tumor.Extraction(srcdata[i],dstdata[i],Th,height,width);
			dst_stack.addSlice(null, dstdata[i]);
		}
		new ImagePlus("Tumor",dst_stack).show();

		stop = System.currentTimeMillis();	
		// Integer division reports whole seconds only.
		long diff= (stop - start)/1000;
		IJ.log("Time= "+diff+"sec");	
	}
}
