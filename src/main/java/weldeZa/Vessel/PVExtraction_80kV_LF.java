/*
 * ImageJ filter that takes a seed point from the current ROI and slice, asks for an end threshold,
 * and writes a portal-vein mask of 16-bit CT data into an image titled "PortalVein". setup reads
 * the seed and threshold, then binds PortalVeindata either to the pixel arrays of an open
 * PortalVein stack of matching size or to those of a new stack it creates and shows. run passes
 * the input pixels, that buffer, the seed and the fixed limits to PVExtractioninputLF, which sets
 * mask voxels to 255 in place, and then redraws the window. setup must run before run, because run
 * reads the seed, endth and PortalVeindata that setup fills.
 */
package weldeZa.Vessel;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.util.Vector;

public class PVExtraction_80kV_LF implements PlugInFilter{

	ImagePlus PortalVein= null;
	ImageStack PortalVeinStack = null;
	short [][] PortalVeindata;
	
	private ImagePlus imp;
	private ImageStack stack;
	
	private double VoxelSizeX;
	private double VoxelSizeY;
	private double VoxelSizeZ;

	
	/**
	 * Cap on the voxels counted in one threshold pass; growth for that threshold stops once the
	 * count reaches 8000, except in the first pass.
	 */
	final static int EndVxlNum=8000;
	/**
	 * Minimum size of a connected piece added in one pass for it to be dropped as leakage and
	 * turned into a blocking vein region.
	 */
	final static int ErrRemoveTh=1300;
	
	static double xseed=152.67,yseed=133.74;
	static int zseed=28;
	
	double maxw = 348, maxh = 348;



	
	/**
	 * Growth runs for thresholds down to endth+1, so a smaller value lets darker voxels join; the
	 * dialog limits it to 30..55.
	 */
	short endth = 45;
    Roi roi;
    int xs, ys, zs;
	@Override
	public int setup(String arg0, ImagePlus arg1) {
		
		IJ.log("80kV");
		imp=arg1;
		try {
			stack=imp.getStack();
		} catch (Exception e) {
			IJ.showMessage("A stack must be open.");
			return DONE;
		}
		
		roi = imp.getRoi();
		if (roi==null) {
			IJ.error("Select ROI");
			return DONE;
		}
		// ImageJ slices are numbered from 1; the seed z is stored from 0 to index the pixel arrays
		// directly.
		zs = imp.getCurrentSlice() - 1;
		// the first vertex of a polygon ROI is used as the root (seed) coordinate
		if (roi instanceof PolygonRoi) {
		     PolygonRoi polygon = (PolygonRoi)roi;
		     Rectangle bounds = roi.getBounds();
		     polygon.getNCoordinates();
		     int[] x = polygon.getXCoordinates();
		     int[] y = polygon.getYCoordinates();
		     // Polygon coordinates are relative to the bounding box, so the box origin is added.
		     // Other ROI types use the centre of their bounding box.
		     xs = bounds.x + x[0];
		     ys = bounds.y + y[0];
		     IJ.log("root coordinate("+xs+","+ys+","+zs+")");
		 } else {
		     Rectangle bounds = roi.getBounds();
		     xs = bounds.x + bounds.width / 2;
		     ys = bounds.y + bounds.height / 2;
		     IJ.log("root coordinate("+xs+","+ys+","+zs+")");
		 }
		
		
		

		
		GenericDialog d=new GenericDialog("PVExtraction",IJ.getInstance());
		d.addSlider("EndTh", 30, 55, endth);
		d.addMessage("EndTh\u304c\u5c0f\u3055\u3044\u307b\u3069\u62bd\u51fa\u91cf\u304c\u5897\u3048\u307e\u3059\u304c\uff0c\u8aa4\u62bd\u51fa\u3082\u5897\u3048\u307e\u3059");
		d.showDialog();
		if (d.wasCanceled()) return DONE;
		Vector vec=d.getSliders();
		// The value is read from the dialog's Scrollbar and narrowed to short; the 30..55 range
		// fits.
		endth = (short)((Scrollbar)vec.elementAt(0)).getValue();
		IJ.log("endth = "+endth);
		
		int[] imageIDs = WindowManager.getIDList();
		String[] ImagesName=new String[imageIDs.length];
			
		for(int i = 0; i < imageIDs.length; i+=1 ){	 
			ImagesName[i]=WindowManager.getImage(imageIDs[i]).getTitle();
			int width,height,depth;
			if(ImagesName[i].equals("PortalVein")){
				IJ.log("found Image:PortalVein");
				// The buffer takes its size from the input image, so a PortalVein window of
				// another width, height or slice count is skipped.
				width=imp.getWidth();
				height=imp.getHeight();
				depth=imp.getStackSize();
				
				PortalVeindata=new short[depth][height*width];
				PortalVein = WindowManager.getImage(i+1);
				if(PortalVein.getWidth() != width || PortalVein.getHeight() != height || PortalVein.getStackSize() != depth) {
					PortalVein = null;
					continue;
				}
				PortalVeinStack=PortalVein.getStack();
				for(int z=0;z<depth;z++){
					// These are the stack's own pixel buffers, so writes made during run show up
					// in the PortalVein window after the redraw.
					PortalVeindata[z] = (short[])PortalVeinStack.getPixels(z+1);
				}
				break;
				
			}
		}
		
		if(PortalVein == null){
			IJ.log("Not found Image:PortalVein");
			
			int width,height,depth;
			width=imp.getWidth();
			height=imp.getHeight();
			depth=imp.getStackSize();
					
					
					
			PortalVeindata=new short[depth][height*width];
					
			PortalVein =new ImagePlus();
			PortalVeinStack=new ImageStack(width,height);
			for(int z=0;z<depth;z++){
				ImageProcessor temp_ip = new ShortProcessor(width,height);
				// The new processor's pixel array, all zero at first, becomes the output buffer,
				// so run writes straight into the shown stack.
				PortalVeindata[z]=(short[])temp_ip.getPixels();
				
				PortalVeinStack.addSlice("",temp_ip);
			}
			PortalVein = new ImagePlus("PortalVein",PortalVeinStack);
			PortalVein.show();
			return DOES_16;
		}
		
		
		
		return  DOES_16;
	}

	public void  run(ImageProcessor ip){
		
		short [][]data;
		int width,height,depth;

		depth = imp.getStackSize();
		width=imp.getWidth();
		height=imp.getHeight();
		
		
		
		data=new short[depth][height*width];	
		for (int i = 0; i < depth; i++) {
			// data holds the input stack's own slice arrays indexed from z 0, as the extraction
			// expects.
			data[i] = (short[]) stack.getPixels(i + 1);
		}
		PVExtractioninputLF VE=new PVExtractioninputLF(width, height, depth,endth);
		IJ.log("Extraction");
		long start=System.currentTimeMillis();
	    	
		// Seed from setup, a per-pass cap of 8000 and a leakage size of 1300; grown voxels become
		// 255 in PortalVeindata.
		VE.PortalVesselExtract(data ,PortalVeindata ,xs , ys , zs ,EndVxlNum,ErrRemoveTh, true);
		long stop=System.currentTimeMillis();
		// Integer division truncates to whole seconds; for example, 2500 ms logs as 2.
		long diff=(stop-start)/1000;
	    	
	    IJ.log("ExtractionTime "+diff+" sec");
	    // Needed because the pixels were changed through the raw arrays, not through a processor
	    // call.
	    PortalVein.updateAndDraw();
	}

}
