/*
 * Runs a vessel extraction on a 16-bit stack from one seed voxel and writes into a "HepaticVein"
 * image. setup must run first: it takes the seed from the active ROI and the current slice, then
 * reuses an open "HepaticVein" stack of matching size or creates a blank one. In both cases
 * HepaticVeindata holds that stack's own slice arrays. run hands the input slices, these arrays,
 * the seed and the two constants to VeinExtractioninputLF.PortalVesselExtract, then redraws
 * HepaticVein so changes to its arrays appear on screen.
 */
package weldeZa.Vessel;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

public class VeinExtraction_80kV_LF implements PlugInFilter{

	ImagePlus HepaticVein=null;
	ImageStack HepaticVeinStack = null;
	/**
	 * One row per slice; each row is the pixel array of the HepaticVein stack itself, not a copy.
	 */
	short[][] HepaticVeindata;

	private ImagePlus imp;
	private ImageStack stack;
	private double VoxelSizeX;
	private double VoxelSizeY;
	private double VoxelSizeZ;

	final static  int EndVxlNum = 8000;
	final static int ErrRemoveTh= 1500;

	static double xseed = 152.67;
	static double yseed = 133.74;
	static int zseed = 28;

	double maxw = 348;
	double maxh = 348;

	Roi roi;
	/**
	 * Seed voxel; zs is the 0-based index of the slice shown when setup ran.
	 */
	int xs,ys,zs;

	public int setup(String arg, ImagePlus imp) {
		IJ.log("80kV");
		this.imp=imp;
		try {
			// If no stack can be obtained, DONE stops the plugin before run is called.
			stack=imp.getStack();
		} catch(Exception e) {
			IJ.showMessage("A stack must be open.");
			return DONE;
		}

		roi = imp.getRoi();

		// Without a ROI there is no seed, so the plugin stops.
		if (roi == null) {
				IJ.error("Select ROI");
				return DONE;
		}

		zs = imp.getCurrentSlice() - 1;

		// A polygon ROI's first vertex is the seed; other ROI types use the centre of their bounds.
		if(roi instanceof ij.gui.PolygonRoi) {
			ij.gui.PolygonRoi polygon = (ij.gui.PolygonRoi) roi;
			java.awt.Rectangle bounds = roi.getBounds();

			int points = polygon.getNCoordinates();
			int[] xpoints = polygon.getXCoordinates();
			int[] ypoints = polygon.getYCoordinates();

			// Polygon coordinates are relative to the bounds origin, e.g. bounds.x=100 and
			// xpoints[0]=5 give xs=105.
			xs = bounds.x + xpoints[0];
			ys = bounds.y + ypoints[0];

			IJ.log("root coordinate(" + xs + "," + ys + "," + zs + ")");

		} else {
			java.awt.Rectangle bounds = roi.getBounds();
			// Integer centre of the bounds, e.g. x=40 and width=21 give xs=40+10=50.
			xs = bounds.x + bounds.width / 2;
			ys = bounds.y + bounds.height / 2;
			IJ.log("root coordinate(" + xs + "," + ys + "," + zs + ")");
		}

		int[] imageIDs = WindowManager.getIDList();
		String[] ImagesName = new String[imageIDs.length];

		for (int i = 0; i < imageIDs.length; i++) {
			ImagesName[i] = WindowManager.getImage(imageIDs[i]).getTitle();
			// Exact title match; the first such image of the input's size is reused.
			if(ImagesName[i].equals("HepaticVein")) {
				IJ.log("found Image:HepaticVein");

				int width = imp.getWidth();
				int height = imp.getHeight();
				int nSlices = imp.getStackSize();

				// Allocated before the size check; on a mismatch this image is dropped and the
				// search goes on with the next window.
				HepaticVeindata = new short[nSlices][height*width];
				HepaticVein = WindowManager.getImage(imageIDs[i]);
				if(HepaticVein.getWidth() != width || HepaticVein.getHeight() != height || HepaticVein.getStackSize() != nSlices) {
					HepaticVein = null;
					continue;
				}
				HepaticVeinStack = HepaticVein.getStack();
				for(int z = 0;z < nSlices;z++) {
					// The stack's own arrays are stored, so writes to HepaticVeindata change the
					// displayed image.
					HepaticVeindata[z] = (short[])HepaticVeinStack.getPixels(z+1);
				}

				break;
			}
		}

		// Reached when no open image is titled "HepaticVein" or none has the input's size.
		if(HepaticVein == null) {
			IJ.log("Not found Image:HepaticVein");

			int width = imp.getWidth();
			int height = imp.getHeight();
			int nSlices = imp.getStackSize();
			HepaticVeindata = new short[nSlices][height*width];

			HepaticVein = new ImagePlus();
			HepaticVeinStack = new ImageStack(width, height);
			for(int z = 0;z < nSlices;z++) {
				ImageProcessor temp_ip = new ShortProcessor(width,height);
				// Each row shares its array with the new ShortProcessor, so writes land in the
				// stack that is shown.
				HepaticVeindata[z] = (short[]) temp_ip.getPixels();
				HepaticVeinStack.addSlice("", temp_ip);
			}
			HepaticVein = new ImagePlus("HepaticVein", HepaticVeinStack);
			HepaticVein.show();

			// Both paths accept only 16-bit input.
			return DOES_16;

		}

		return DOES_16;

	}

	public void run(ImageProcessor ip) {

		int nSlices = imp.getStackSize();
		int width = imp.getWidth();
		int height = imp.getHeight();

		short[][] pixels = new short[nSlices][width*height];
		for(int i = 0;i<nSlices;i++){
			// Each row is replaced by the input stack's own slice array, so the extraction reads
			// the image pixels directly.
			pixels[i] = (short[]) stack.getPixels(i+1);
		}

		// Sized to the input stack, whose dimensions match HepaticVeindata.
		VeinExtractioninputLF VE = new VeinExtractioninputLF(width, height, nSlices);
		IJ.log("Extraction");

		long start = System.currentTimeMillis();
		// ROIの始点をシードとして抽出を実行
		VE.PortalVesselExtract(pixels,HepaticVeindata,xs,ys,zs,EndVxlNum,ErrRemoveTh, true);
		long stop = System.currentTimeMillis();
		// Whole seconds by integer division, e.g. 4999 ms logs 4.
		long diff = ( stop - start )/1000;

		IJ.log("ExtractionTime " + diff + " sec");
		// Redrawing shows any changes made to HepaticVein's pixel arrays during extraction.
		HepaticVein.updateAndDraw();

	}
}
