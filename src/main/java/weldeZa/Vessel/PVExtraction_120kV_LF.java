/*
 * ImageJ plugin filter that takes a 16-bit stack with an ROI and runs PVExtractionLF120kV from a
 * seed derived from the ROI and the current slice. setup picks the seed, asks for the end
 * threshold, and finds or creates a "PortalVein" stack whose pixel arrays become the output. run
 * passes the input slices and those arrays to the extractor, using fixed caps, and redraws the
 * output. run depends on the stack, the seed and PortalVeindata that setup prepares.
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

public class PVExtraction_120kV_LF implements PlugInFilter
{
	ImagePlus PortalVein=null;
	ImageStack PortalVeinStack=null;
	short[][] PortalVeindata;
	private ImagePlus imp;
	private ImageStack stack;
	private double VoxelSizeX;
	private double VoxelSizeY;
	private double VoxelSizeZ;
	/**
	 * Per-pass voxel cap, passed as EndExtVoxelNumTh.
	 */
	final static int EndVxlNum=9000;
	/**
	 * Both the per-pass count that triggers the error check and the group size at which a new
	 * connected group is rejected as vein.
	 */
	static int ErrRemoveTh = 1300;
	static double xseed = 152.67,yseed= 133.74;
	static int zseed = 28;
	double maxw = 348,maxh = 348;
	/**
	 * Default for the slider. The chosen value becomes the exclusive lower bound of the threshold
	 * sweep.
	 */
	short endth =45;
	
	Roi roi;
	int xs, ys, zs;

	public int setup(String arg, ImagePlus imp)
	{
		IJ.log("80kV");
		this.imp = imp;

		try
		{
			stack = imp.getStack();
		}
		catch (Exception e)
		{
			IJ.showMessage("A stack must be open.");
			return DONE;
		}
		
		roi = imp.getRoi();
		if (roi == null)
		{
			IJ.error("Select ROI");
			return DONE;
		}
		// The seed slice is 0-based and taken from the slice shown when the plugin starts.
		zs = imp.getCurrentSlice() - 1;
		if ((roi instanceof PolygonRoi))
		{
			PolygonRoi pr = (PolygonRoi) roi;
			Rectangle bounds = roi.getBounds();
			pr.getNCoordinates();
			// Only the first polygon vertex is used as the seed.
			int[] sx = pr.getXCoordinates();
			int[] sy = pr.getYCoordinates();
			// getXCoordinates returns points relative to the ROI bounds, so the bounds origin is
			// added back. Other ROI types use the centre of their bounding box.
			this.xs = (bounds.x + sx[0]);
			this.ys = (bounds.y + sy[0]);

			IJ.log("root coordinate(" + this.xs + "," + this.ys + "," + this.zs + ")");
		}
		else
		{
			Rectangle bounds = roi.getBounds();
			// For example, a 20×10 rectangle at (100, 50) gives the seed (110, 55).
			this.xs = (bounds.x + bounds.width / 2);
			this.ys = (bounds.y + bounds.height / 2);
			IJ.log("root coordinate(" + this.xs + "," + this.ys + "," + this.zs + ")");
		}
		
		GenericDialog d = new GenericDialog("PVExtraction", IJ.getInstance());
		
		// The slider range is 40 to 50. The integer read back below is cast to short.
		d.addSlider("EndTh", 40, 50, endth);
		
		d.addMessage("EndThが小さいほど抽出量が増えますが，誤抽出も増えます");
		
		d.showDialog();
		if (d.wasCanceled()) {
			return DONE;
		}
		// This is the dialog's only slider, so element 0 holds the chosen threshold.
		Vector<Scrollbar> vec = d.getSliders();
		endth = (short) vec.elementAt(0).getValue();
		
		IJ.log("endth = "+endth);
		// 既存のPortalVein画像があれば出力先に使い，なければ新規作成する
		int[] imageIDs = WindowManager.getIDList();
		// An existing "PortalVein" image of the input's size is reused; it must be 16-bit, or the
		// short[] cast fails. Its own pixel arrays are written in place.
		String[] ImagesName = new String[imageIDs.length];
		// getImage(i + 1) fetches by position in the window list, matching imageIDs[i]. A
		// same-titled image with other dimensions is skipped, and the search continues.
		for (int i = 0; i < imageIDs.length; i++) {
			ImagesName[i] = WindowManager.getImage(imageIDs[i]).getTitle();
			if (ImagesName[i].equals("PortalVein")) {
				IJ.log("found Image:PortalVein");
				int width = imp.getWidth();
				int height = imp.getHeight();
				int nSlices = imp.getStackSize();
				PortalVeindata = new short[nSlices][height * width];
				PortalVein = WindowManager.getImage(i + 1);
				if (PortalVein.getWidth() != width || PortalVein.getHeight() != height || PortalVein.getStackSize() != nSlices) {
					PortalVein = null;
					continue;
				}
				PortalVeinStack = PortalVein.getStack();
				for (int z = 0; z < nSlices; z++) {

					// These are the displayed image's own arrays, so the extraction writes
					// straight into it, and updateAndDraw in run shows the result.
					PortalVeindata[z] = (short[]) PortalVeinStack.getPixels(z + 1);
				}
				break;
			}
		}
		// Otherwise, a new zero-filled 16-bit stack of the input's size is created and shown, and
		// PortalVeindata holds its pixel arrays.
		if (PortalVein == null) {
			IJ.log("Not found Image:PortalVein");
			int width = imp.getWidth();
			int height = imp.getHeight();
			int nSlices = imp.getStackSize();
			PortalVeindata = new short[nSlices][height * width];
			PortalVein = new ImagePlus();
			PortalVeinStack = new ImageStack(width, height);
			for (int z = 0; z < nSlices; z++) {
				// create Strage area for i-th image
				ImageProcessor temp_ip = new ShortProcessor(width, height);
				PortalVeindata[z] = (short[]) temp_ip.getPixels();
				PortalVeinStack.addSlice("", temp_ip);
			}
			PortalVein = new ImagePlus("PortalVein", PortalVeinStack);
			PortalVein.show();
			// DOES_16 accepts only 16-bit images. Without DOES_STACKS, run
			// is called once for the whole stack.
			return DOES_16;
		}

		return DOES_16;
	}

	
	
	public void run(ImageProcessor ip)
	{
		int nSlices = imp.getStackSize();
		int width = imp.getWidth();
		int height = imp.getHeight();
		short[][] pixels = new short[nSlices][width * height];

		for (int i = 0; i < nSlices; i++)
		{
			// The input slices are passed by reference, not copied. PVExtractionLF120kV only reads
			// CTData.
			pixels[i] = (short[]) stack.getPixels(i + 1);
		}

		PVExtractionLF120kV VE = new PVExtractionLF120kV(width, height, nSlices,endth);

		IJ.log("Extraction");
		long start = System.currentTimeMillis();
		VE.PortalVesselExtract(pixels,PortalVeindata,this.xs,this.ys,this.zs,EndVxlNum,ErrRemoveTh,true);
		long stop = System.currentTimeMillis();
		// Integer division truncates, so runs shorter than one second log 0.
		long diff = (stop - start) / 1000;
		IJ.log("ExtractionTime " + diff + " sec");
		PortalVein.updateAndDraw();
	}

}
