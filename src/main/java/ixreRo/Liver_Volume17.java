/*
 * Reads a chosen vessel stack and liver stack, runs each through a Filters method, and adds the
 * two results voxel by voxel into one combined map. It counts the map's nonzero voxels and writes
 * that count to volume.txt. setup must run first, because its dialogs store the seed voxel and
 * mesh spacing in static fields that run reads. run sizes a mesh grid from the vessel dimensions
 * and that spacing, then passes the combined map and a copy of the filtered vessel data to
 * Region_AreaDefinition13.R_A13, which writes labels into both arrays in place. The labelled
 * vessel array is then shown as a new stack.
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

import java.io.FileWriter;
import java.io.IOException;

public class Liver_Volume17 implements PlugInFilter {
	private ImageStack stackVessel;
	private ImageStack stackLiver;
	/**
	 * These are static, so the seed and spacing persist across invocations and pre-fill the
	 * dialogs next time; R_A13 indexes with the seed directly, so it must lie inside the vessel
	 * stack, with z counted from 0.
	 */
	static private short regionx;
	static private short regiony;
	static private short regionz;
	static private int meshDistance;
	
	/**
	 * Returns DONE on cancel or bad input, so run is never called; otherwise ImageJ is told to
	 * accept only 16-bit stacks.
	 */
	public int setup(String arg,ImagePlus imp){
		GenericDialog d1 = new GenericDialog("Region_Growing StartPoint",IJ.getInstance());
		d1.addNumericField("Region_Growing StartPoint x = ",regionx,0);
		d1.addNumericField("Region_Growing StartPoint y = ",regiony,0);
		d1.addNumericField("Region_Growing StartPoint z = ",regionz,0);
		d1.showDialog();
		if(d1.wasCanceled()) return DONE;
		// Numbers come back in the order the fields were added, and the cast to short drops any
		// fraction.
		regionx = (short)d1.getNextNumber();
		regiony = (short)d1.getNextNumber();
		regionz = (short)d1.getNextNumber();
		if(d1.invalidNumber()){
			IJ.showMessage("Error","Invalid input Number");
			return DONE;
		}

		GenericDialog d2 = new GenericDialog("Mesh Distance",IJ.getInstance());
		d2.addNumericField("Mesh Distance = ",meshDistance,0);
		d2.showDialog();
		if(d2.wasCanceled()) return DONE;
		meshDistance = (int)d2.getNextNumber();
		if(d2.invalidNumber()){
			IJ.showMessage("Error","Invalid input Number");
			return DONE;
		}
		// A spacing of zero would make the mesh sizing in run divide by zero.
		if(meshDistance<=0){
			IJ.showMessage("Error","Mesh Distance must be at least 1");
			return DONE;
		}
		
		return DOES_16 + STACK_REQUIRED;
	}
	
	/**
	 * The ip argument is not used; both images come from the open-window list.
	 */
	public void run(ImageProcessor ip){
		String title = "ReadPicture";
		int countID=0;
		int[] ImageIDs = WindowManager.getIDList();
		// At least two windows are required because the vessel and liver choices default to the
		// first and second window titles.
		if (ImageIDs == null || ImageIDs.length < 2) {
			IJ.error(title, "You need at least two images.");
			return;
		}

		String[] ImagesName = new String[ImageIDs.length];
		for (int i = 0; i < ImageIDs.length; i++)
			ImagesName[i] = WindowManager.getImage(ImageIDs[i]).getTitle();
		
		GenericDialog gd = new GenericDialog("Parameter" + " (" + title + ")");
		gd.addChoice("Image 1(Vessel)", ImagesName, ImagesName[0]);
		gd.addChoice("Image 2(Liver)", ImagesName, ImagesName[1]);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		
		IJ.log("Liver_Volume17");
		
		long start=0,stop=0,erapsed=0;
		start = System.currentTimeMillis();

		ImagePlus Vessel = WindowManager.getImage(gd.getNextChoice());
		ImagePlus Liver = WindowManager.getImage(gd.getNextChoice());
		if(Vessel.getBitDepth()!=16 || Liver.getBitDepth()!=16){
			IJ.error(title, "Both images must be 16-bit.");
			return;
		}
		stackVessel = Vessel.getStack();
		stackLiver = Liver.getStack();
		
		//Filtering
		int SliceNumLiver = stackLiver.getSize();
		int WidthLiver = stackLiver.getWidth();
		int HeightLiver = stackLiver.getHeight();
		// Each row is replaced by the array getPixels returns for that slice, indexed y*Width+x.
		short[][] originalLiver = new short[SliceNumLiver][WidthLiver*HeightLiver];
		for(int n=0;n<SliceNumLiver;n++){
			originalLiver[n] = (short[])stackLiver.getPixels(n+1);
		}
		// The destination arrays start at zero, and each filter call receives the slice, row and
		// column counts along with both arrays.
		short[][] dstdataLiver= new short[SliceNumLiver][WidthLiver*HeightLiver];
		Filters liverFilter = new Filters();
		liverFilter.LiverBinaryFilter(SliceNumLiver, HeightLiver, 
				WidthLiver, dstdataLiver, originalLiver);

		int SliceNumVessel = stackVessel.getSize();
		int WidthVessel = stackVessel.getWidth();
		int HeightVessel = stackVessel.getHeight();
		short[][] originalVessel = new short[SliceNumVessel][WidthVessel*HeightVessel];
		for(int n=0;n<SliceNumVessel;n++){
			originalVessel[n] = (short[])stackVessel.getPixels(n+1);
		}
		short[][] dstdataVessel= new short[SliceNumVessel][WidthVessel*HeightVessel];
		Filters vesselFilter = new Filters();
		vesselFilter.VesselBinaryFilter(SliceNumVessel, HeightVessel, 
				WidthVessel, dstdataVessel, originalVessel);
		
		// Every later loop uses the vessel stack's size, so the liver stack must be at least that
		// large.
		int SliceNum = SliceNumVessel;
		int Width = WidthVessel;
		int Height = HeightVessel;
		
		int LiverCount=0;
		// The combined map is what R_A13 later scans to choose voxels for the nearest-vessel
		// search, and it overwrites grown vessel voxels with labels.
		short[][] regionareadef=new short[SliceNum][Width*Height];
		for(int z=0;z<SliceNum;z++){
			for(int y=0;y<Height;y++){
				for(int x=0;x<Width;x++){
					//regionareadef上に血管と肝臓を描写
					regionareadef[z][y*Width+x]=(short)(
							dstdataVessel[z][y*Width+x]
							+dstdataLiver[z][y*Width+x]);
				}
			}
		}
		// regionvessel is a separate array so that R_A13 can overwrite it with labels while
		// dstdataVessel stays as the filter produced it.
		short[][] regionvessel=new short[SliceNum][Width*Height];
		for(int z=0;z<SliceNum;z++){
			for(int y=0;y<Height;y++){
				for(int x=0;x<Width;x++){
					//regionvessel上に参考画像を作成
					regionvessel[z][y*Width+x]=dstdataVessel[z][y*Width+x];
				}
			}
		}

		// LiverCount is taken before R_A13 runs, so the labels it writes later do not change this
		// count.
		for(int z=0;z<SliceNum;z++){
			for(int y=0;y<Height;y++){
				for(int x=0;x<Width;x++){
					if(regionareadef[z][y*Width+x]!=0){
						//volume.txt上に肝臓+血管の設定区域内の点数を記入
						
						LiverCount++;
					}
				}
			}
		}
		
		FileWriter fw = null;
		try {
			// volume.txt is created in the working directory and overwritten on each run; a write
			// error is only printed, and the run continues.
			fw = new FileWriter("volume.txt");
			fw.write(LiverCount+"");
			fw.close();
		} catch(IOException e){
			System.out.println(e);
		}
		

		// Ceiling division, so partial cells at the edge still get a cell: 512 slices at distance
		// 10 give 51 plus 1 = 52. setup rejects a mesh distance below 1.
		int MeshSliceNum = SliceNum/meshDistance;
		if(SliceNum%meshDistance!=0){
			MeshSliceNum++;
		}
		int MeshWidth = Width/meshDistance;
		if(Width%meshDistance!=0){
			MeshWidth++;
		}
		int MeshHeight = Height/meshDistance;
		if(Height%meshDistance!=0){
			MeshHeight++;
		}

		IJ.log("Mesh Distance = "+meshDistance);
		IJ.log("MeshSliceNum = "+MeshSliceNum);
		IJ.log("MeshWidth = "+MeshWidth);
		IJ.log("MeshHeight = "+MeshHeight);
		IJ.log("Mesh = "+MeshSliceNum*MeshWidth*MeshHeight);

		// countID enters as 0 and comes back raised by one for each voxel the growth adds beyond
		// the seed.
		Region_AreaDefinition13 areaDefiner = new Region_AreaDefinition13();
		countID = areaDefiner.R_A13(regionx, regiony, regionz,
				regionareadef, regionvessel,
				Width, Height, SliceNum,
				MeshSliceNum, MeshHeight, MeshWidth,
				meshDistance, countID);
		
		// The +1 counts the seed voxel, which R_A13 labels without incrementing countID.
		IJ.log("Vessel (Voxel) = "+(countID+1));
		// The figure is the raw voxel count with the unit appended.
		IJ.log("Volume (include Vessel) ="+LiverCount+"mm^3");
		
		//regionvessel[][]→VESSEL
		//image処理
		ImageStack VESSEL = new ImageStack(Width,Height);
		for(int i=0;i<SliceNum;i++){
			ImageProcessor temp_ipVESSEL = new ShortProcessor(Width,Height);
			temp_ipVESSEL.setPixels(regionvessel[i]);
			VESSEL.addSlice("Vessel Region Image",temp_ipVESSEL);
		}
		ImagePlus imp_VESSEL = new ImagePlus("Vessel Region Image",VESSEL);
		imp_VESSEL.show();

        
		// The time measured covers filtering, counting, growth, the nearest-vessel search and the
		// file writes inside R_A13.
		stop = System.currentTimeMillis();
		erapsed = (stop - start);
		IJ.log("Run Time = "+(erapsed/1000.0)+"(s)");
		IJ.log("continue CutPoint");
	}
}
