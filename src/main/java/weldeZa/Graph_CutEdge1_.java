/*
 * Lets the user pick a skeleton stack and a distance stack of equal size, then takes the root
 * voxel from the first vertex of the point or polygon ROI on the skeleton image. A Graph is built
 * from both 16-bit voxel arrays and that root, runs Dijkstra(true) and displays its result, and
 * the elapsed whole seconds are logged.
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

public class Graph_CutEdge1_ implements PlugIn {
	Roi roi;
	int rx,ry,rz;
	Graph graph;

	public void run(String arg) {
		
		String title="GraphTest1";
		
		
		//読み込まれている画像の数を取得
		int[] wList = WindowManager.getIDList();
		// At least two open images are required because the dialog defaults to the first and
		// second window titles.
		if (wList==null || wList.length<2) {
			IJ.error(title,"You need at least two images.");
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
		gd.showDialog();
		if(gd.wasCanceled()) return;
		
		//スケルトン画像の取得
		ImagePlus SkeletonImg=WindowManager.getImage(gd.getNextChoice());
		
		//距離画像の取得
		ImagePlus DistImg=WindowManager.getImage(gd.getNextChoice());

		ImageStack SkeletonStack = SkeletonImg.getStack();
		ImageStack DistStack = DistImg.getStack();
		
		int width=SkeletonImg.getWidth();
		int height=SkeletonImg.getHeight();
		int depth=SkeletonImg.getStackSize();
		
		if(width!=DistImg.getWidth()||height!=DistImg.getHeight()||depth!=DistImg.getStackSize()){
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
		
		
		roi=SkeletonImg.getRoi();
		if(roi==null){
			IJ.error("Select ROI");
			return;
		}else{
			rz=SkeletonImg.getCurrentSlice()-1;
			// PointRoi extends PolygonRoi, so this single check accepts both point and polygon
			// selections.
			if(roi instanceof PolygonRoi){
				PolygonRoi polygon =(PolygonRoi)roi ;
				Rectangle bounds= roi.getBounds();
				polygon.getNCoordinates();
				// Vertex coordinates are relative to the ROI bounds, so the bounds origin is
				// added; a point ROI at (40,25) has bounds origin (40,25) and vertex (0,0), giving
				// rx=40, ry=25.
				int[] x=polygon.getXCoordinates();
				int[] y=polygon.getYCoordinates();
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
		graph.Dijkstra(true);
		
		// The stop time is taken before Display, so only graph building and Dijkstra are timed.
		long stop = System.currentTimeMillis();		
		//クラスタリング結果の表示
		graph.Display();
		
		// Integer division truncates, for example 2999 ms is logged as 2 sec.
		long diff=(stop-start)/1000;
		IJ.log("ExtractionTime " +diff+ " sec");
		
	}
	
}
