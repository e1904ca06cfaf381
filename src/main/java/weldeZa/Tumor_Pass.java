/*
 * Takes a skeleton, a distance and a tumor stack chosen from open windows, checks that all three
 * share the skeleton's size, and takes the root voxel from the first vertex of the point or
 * polygon ROI on the skeleton image. A Graph built from the skeleton and distance voxels and that
 * root runs Dijkstra(false). GetTumorPass then receives the tumor ImagePlus itself, not its pixel
 * arrays, and the elapsed whole seconds of both steps are logged.
 */
package weldeZa;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.awt.Rectangle;

import weldeZa.Graph.Graph;

public class Tumor_Pass implements PlugIn {
	Roi roi;
	int rx,ry,rz;
	Graph graph;

	public void run(String arg) {
		
		String title="Tumor_Pass";
		
		
		//読み込まれている画像の数を取得
		int[] wList = WindowManager.getIDList();
		
		// Three windows are needed because the three choices default to the first three titles;
		// one image may still be picked for several roles.
		if (wList==null || wList.length<3) {
			IJ.error(title,"You need at least three images.");
			return;
		}
		
		String[] ImagesName=new String[wList.length];
		for (int i=0; i<wList.length; i++) {
			ImagePlus imp = WindowManager.getImage(wList[i]);
			ImagesName[i]=imp.getTitle();
		}
		
		GenericDialog gd = new GenericDialog("Parameter ("+title+")");
		gd.addChoice("SkeletonImage", ImagesName,ImagesName[0]);
		gd.addChoice("DistImage", ImagesName,ImagesName[1]);
		gd.addChoice("TumorImage", ImagesName,ImagesName[2]);
		
		gd.showDialog();
		if(gd.wasCanceled()) return;
		
		//スケルトン画像の取得
		ImagePlus SkeletonImg=WindowManager.getImage(gd.getNextChoice());
		
		//距離画像の取得
		ImagePlus DistImg=WindowManager.getImage(gd.getNextChoice());

		//腫瘍画像の取得
		ImagePlus TumorImg=WindowManager.getImage(gd.getNextChoice());
		
		ImageStack SkeletonStack = SkeletonImg.getStack();
		ImageStack DistStack = DistImg.getStack();
		
		int width=SkeletonImg.getWidth();
		int height=SkeletonImg.getHeight();
		int depth=SkeletonImg.getStackSize();
		
		if(width!=DistImg.getWidth()||height!=DistImg.getHeight()||depth!=DistImg.getStackSize()){
			IJ.error(title,"The sizes of two Images are different.");
			return;
		}

		// The tumor stack must match as well; both checks share one message, so the message does
		// not say which image differs.
		if(width!=TumorImg.getWidth()||height!=TumorImg.getHeight()||depth!=TumorImg.getStackSize()){
			IJ.error(title,"The sizes of two Images are different.");
			return;
		}

		//原画像の画素データを取得
		short[][] SkeletonData=new short[depth][height*width];
		short[][] DistData=new short[depth][height*width];

		for (int i=0; i<depth; i++) {
			//short型のデータを取得
			SkeletonData[i]=(short[])SkeletonStack.getPixels(i+1);
			DistData[i]=(short[])DistStack.getPixels(i+1);
		}
		
		
		// The root comes only from the skeleton image's ROI, with z taken from its current slice
		// (1-based, made 0-based).
		roi=SkeletonImg.getRoi();
		if(roi==null){
			IJ.error("Select ROI:Root Point");
			return;
		}else{
			rz=SkeletonImg.getCurrentSlice()-1;
			if(roi instanceof PolygonRoi){
				PolygonRoi polygon =(PolygonRoi)roi ;
				Rectangle bounds= roi.getBounds();
				polygon.getNCoordinates();
				int[] x=polygon.getXCoordinates();
				int[] y=polygon.getYCoordinates();
				// Adding the bounds origin turns the ROI-relative vertex position into image
				// coordinates; a point ROI's single vertex sits at that origin.
				rx=bounds.x+x[0];
				ry=bounds.y+y[0];
				IJ.log("root coordinate("+rx+","+ry+","+rz+")");
			}else{
				IJ.error(title,"Select the root with a point or polygon ROI");
				return;
			}
		}
		
		long start = System.currentTimeMillis();
		graph=new Graph(SkeletonData,DistData,width,height,depth,rx,ry,rz);
		
		//最短経路クラスタリング
		graph.Dijkstra(false);
		graph.GetTumorPass(TumorImg);
		
		long stop = System.currentTimeMillis();		
		
		// Integer division truncates, for example 1999 ms is logged as 1 sec.
		long diff=(stop-start)/1000;
		IJ.log("ExtractionTime " +diff+ " sec");
	}
}
