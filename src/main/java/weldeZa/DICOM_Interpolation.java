/*
 * Reads voxel spacing from the DICOM headers in the folder the active stack was opened from, then
 * gives the stack and spacing to Interpolation and shows the stack it fills. setup must run first,
 * because it stores the image, its stack and the voxel sizes in fields that run reads. setup
 * returns DONE, so run is skipped, when there is no stack, no source folder or no file carrying
 * all four header fields.
 */
package weldeZa;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.plugin.DICOM;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.io.File;

import weldeZa.MyFilter.Interpolation.Interpolation;

public class DICOM_Interpolation implements PlugInFilter{
	private ImagePlus imp;				//元画像のイメージプラス
	private ImageStack stack;			//元画像のイメージスタック
	
	DICOM dicom;
	private double VoxelSizeX;
	private double VoxelSizeY;
	private double VoxelSizeZ;
	
	public int setup(String string, ImagePlus imp) {
		
		this.imp = imp;		//現在の画像を指定
		//スタックがない場合にはエラーを出し，処理を終了
		try{
			stack = imp.getStack();
		}catch (Exception e) {
			IJ.showMessage("A stack must be open.");
			return DONE;
		}
		
		dicom = new DICOM();			//DICOMインスタンス
		// Original file info supplies the source folder; an image built in memory has none, so it
		// is rejected here.
		FileInfo Info=imp.getOriginalFileInfo();
		if (Info==null || Info.directory==null) {
			IJ.showMessage("The stack must be opened from a DICOM folder.");
			return DONE;
		}
		String path=Info.directory;		//画像を保存しているフォルダのパスを返す
		
		File dir = new File(path);		//ファイルインスタンスdir作成
		File[] files = dir.listFiles();	//フォルダ内のファイル一覧を取得
		
		if (files==null) return DONE;
		// Only the first listed file with these header fields is read, so every file in the folder
		// is taken to share these header values.
		String DICOMInfo=null;	//DICOM情報を持つ最初の画像からDICOMInfoを抽出
		for (File f : files) {
			String s = f.isFile() ? dicom.getInfo(f.toString()) : null;
			if (hasVoxelFields(s)) { DICOMInfo=s; break; }
		}
		if (DICOMInfo==null) {
			IJ.showMessage("No DICOM file with voxel size information was found.");
			return DONE;
		}
		int BeginIndex,EndIndex;
		
		//Thicknessを切りとる
		BeginIndex=DICOMInfo.indexOf("Slice Thickness: ")+17;
		EndIndex=DICOMInfo.indexOf("\n", BeginIndex);
		double Thickness=Double.valueOf(DICOMInfo.substring(BeginIndex, EndIndex));
		
		//Diameterを切り取る
		BeginIndex=DICOMInfo.indexOf("Reconstruction Diameter: ")+25;
		EndIndex=DICOMInfo.indexOf("\n", BeginIndex);
		double Diameter=Double.valueOf(DICOMInfo.substring(BeginIndex, EndIndex));
		
		//Rowsを切りとる
		BeginIndex=DICOMInfo.indexOf("Rows: ")+6;
		EndIndex=DICOMInfo.indexOf("\n", BeginIndex);
		double Rows=Double.valueOf(DICOMInfo.substring(BeginIndex, EndIndex));
		
		//Columnsを切り取る
		BeginIndex=DICOMInfo.indexOf("Columns: ")+9;
		EndIndex=DICOMInfo.indexOf("\n", BeginIndex);
		double Columns=Double.valueOf(DICOMInfo.substring(BeginIndex, EndIndex));
		
		// In-plane size is diameter over pixel count, for example 350 mm over 512 columns gives
		// 0.68359375 mm per pixel in x.
		VoxelSizeX=Diameter/Columns;
		VoxelSizeY=Diameter/Rows;
		VoxelSizeZ=Thickness;
		
		IJ.log("VoxelSizeX"+VoxelSizeX);
		IJ.log("VoxelSizeY"+VoxelSizeY);
		IJ.log("VoxelSizeZ"+VoxelSizeZ);
		
		return DOES_ALL;
	}

	/**
	 * True only when header text exists and contains all four labels that setup later looks up, so
	 * those lookups find them.
	 */
	private static boolean hasVoxelFields(String s) {
		return s!=null && s.contains("Slice Thickness: ") && s.contains("Reconstruction Diameter: ")
				&& s.contains("Rows: ") && s.contains("Columns: ");
	}

	public void run(ImageProcessor ip) {
		
		int nSlices=imp.getStackSize();
		int width=imp.getWidth();
		int height=imp.getHeight();
		
		Interpolation inter=new Interpolation();
		ImageStack Interpolated_Stack=new ImageStack(width,height);
		// The result window shows the stack passed here, so its slices and size come entirely from
		// this call.
		inter.Interpolation(stack, Interpolated_Stack,VoxelSizeX, VoxelSizeZ,nSlices,height,width);
		
		// 結果表示のためImagePlus変数を生成
		ImagePlus result = new ImagePlus("Processed Images", Interpolated_Stack);
		result.show();
		
	}
}
