/*
 * Resamples a 16-bit CT stack to about one pixel per millimetre in-plane, filters each slice in
 * place, changes the contrast and applies a line filter, showing the resampled and the final
 * stacks in new windows. setup derives pixel spacing from the header of one DICOM file in the
 * stack's source folder, collects parameters from a dialog and keeps both in fields. Every failure
 * in setup returns DONE, so run is only reached with those fields set. run processes all slices
 * itself and does not use its processor argument. main starts ImageJ, loads an image sequence and
 * runs the plugin on it.
 */
package weldeZa.MyFilter;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.DICOM;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.io.File;

import weldeZa.MyFilter.Contrast.Contrast;
import weldeZa.MyFilter.Interpolation.Interpolation;

public class Line_Filter80kV implements PlugInFilter {

	private ImagePlus imp;
	private ImageStack stack;
	private DICOM dicom;
	
	/**
	 * Static, so the dialog's values for average and sigma persist across runs of this class in
	 * one JVM and are offered again as defaults; gamma12, gamma23 and alpha reset to their
	 * initializers with each new instance.
	 */
	private static int average = 1290;
	private static double sigma = 70;
	
	/**
	 * Millimetres per pixel set by setup and used by run to size the resampled stack; Z is always
	 * 1.0 here.
	 */
	private double VoxelSizeX, VoxelSizeY, VoxelSizeZ;
	private double gamma12 = 0.5;
	private double gamma23 = 0.5;
	private double alpha = 0.25;

	@Override
	public int setup(String string, ImagePlus imp) {
		this.imp = imp;
		try {
			// getStack on a null image throws, and this catch reports that no stack is open.
			stack = imp.getStack();
		} catch (Exception e) {
			IJ.showMessage("A stack must be open.");
			return DONE;
		}

		// Get Informations of DICOMs from the head DICOM of one
		// series (.dcm)
		dicom = new DICOM();

		// Only images loaded from files carry a source directory; without one the spacing cannot
		// be read.
		FileInfo Info = imp.getOriginalFileInfo();
		if (Info == null || Info.directory == null) {
			IJ.showMessage("The stack must be opened from a DICOM folder.");
			return DONE;
		}
		String path = Info.directory;

		File dir = new File(path);
		// listFiles returns null when the path is not a readable directory. Hidden and non-DICOM
		// entries are skipped, and the first visible file with the needed tags is used.
		File[] files = dir.listFiles();
		if (files == null)
			return DONE;
		
		String DICOMInfo = null;
		// get DICOMInfo
		for (File f : files) {
			if (f.isHidden() || !f.isFile())
				continue;
			// A file whose header text is null or lacks any of the four tags does not stop the
			// loop.
			DICOMInfo = dicom.getInfo(f.toString());
			if (DICOMInfo != null && DICOMInfo.indexOf("Slice Thickness: ") >= 0
					&& DICOMInfo.indexOf("Reconstruction Diameter: ") >= 0
					&& DICOMInfo.indexOf("Rows: ") >= 0 && DICOMInfo.indexOf("Columns: ") >= 0)
				break;
			// Clearing the text after a file that fails the test means the loop ends with null
			// when no file qualifies, and the check below stops setup.
			DICOMInfo = null;
		}
		if (DICOMInfo == null)
			return DONE;

		int BeginIndex;
		int EndIndex;

		double Diameter;
		double Rows, Columns;

		// get Slice Thickness (parsed but not used for the voxel size)
		// Slice Thickness: 1.0
		BeginIndex = DICOMInfo.indexOf("Slice Thickness: ") + 17;
		// The value spans from just past the tag text, 17 characters with its trailing space, up
		// to the line's newline; without a newline EndIndex is -1 and substring throws, and a
		// non-numeric value makes Double.valueOf throw, neither of which is caught here.
		EndIndex = DICOMInfo.indexOf("\n", BeginIndex);
		Double.valueOf(
				DICOMInfo.substring(BeginIndex, EndIndex)).doubleValue();

		// get Reconstruction Diameter in mm (Field of View) = Diameter
		BeginIndex = DICOMInfo.indexOf("Reconstruction Diameter: ") + 25;
		// The offsets 25, 6 and 9 used below are the lengths of their tag texts including the
		// space.
		EndIndex = DICOMInfo.indexOf("\n", BeginIndex);
		Diameter = Double.valueOf(DICOMInfo.substring(BeginIndex, EndIndex));

		// get number of Rows
		// Rows: 512
		BeginIndex = DICOMInfo.indexOf("Rows: ") + 6;
		EndIndex = DICOMInfo.indexOf("\n", BeginIndex);
		Rows = Double.valueOf(DICOMInfo.substring(BeginIndex, EndIndex));

		// get number of Columns
		// Columns: 512
		BeginIndex = DICOMInfo.indexOf("Columns: ") + 9;
		EndIndex = DICOMInfo.indexOf("\n", BeginIndex);
		Columns = Double.valueOf(DICOMInfo.substring(BeginIndex, EndIndex));

		// Field of view divided by pixel count, e.g. 350 mm over 512 rows gives about 0.684 mm per
		// pixel.
		VoxelSizeX = Diameter / Columns;
		VoxelSizeY = Diameter / Rows;
		VoxelSizeZ = 1.0;

		IJ.log(new StringBuilder("VoxelSizeX").append(VoxelSizeX).toString());
		IJ.log(new StringBuilder("VoxelSizeY").append(VoxelSizeY).toString());
		IJ.log(new StringBuilder("VoxelSizeZ").append(VoxelSizeZ).toString());

		// Set parameters
		GenericDialog d = new GenericDialog("Gaussian", IJ.getInstance());
		// getNextNumber reads fields in the order they were added here, so both sequences must
		// match.
		d.addNumericField("gamma12 0.0-", gamma12, 2);
		d.addNumericField("gamma23 0.0-", gamma23, 2);
		d.addNumericField("alpha 0.0-1.0", alpha, 2);
		d.addNumericField("average", average, 0);
		d.addNumericField("sigma", sigma, 1);

		d.showDialog();
		if (d.wasCanceled())
			return DONE;

		// A non-numeric entry ends setup with DONE; numbers out of range are clamped instead,
		// gamma values and sigma to at least 0 and alpha to 0..1, while average is taken as
		// entered.
		gamma12 = d.getNextNumber();
		if (d.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		if (gamma12 < 0.0)
			gamma12 = 0.;

		gamma23 = d.getNextNumber();
		if (d.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		if (gamma23 < 0.0)
			gamma23 = 0.;
		
		alpha = d.getNextNumber();
		if (d.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		if (alpha < 0.0)
			alpha = 0.0;
		if (alpha > 1.0)
			alpha = 1.0;
		
		// The fraction is dropped here, e.g. 1290.9 becomes 1290, and run casts it to short, so
		// values above 32767 wrap.
		average = (int) d.getNextNumber();
		if (d.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}

		sigma = d.getNextNumber();
		if (d.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		if (sigma < 0.0)
			sigma = 0.0;

		IJ.log(new StringBuilder("gamma12").append(gamma12).toString());
		IJ.log(new StringBuilder("gamma23").append(gamma23).toString());
		IJ.log(new StringBuilder("alpha").append(alpha).toString());
		IJ.log(new StringBuilder("average").append(average).toString());
		IJ.log(new StringBuilder("sigma").append(sigma).toString());

		// Restricts the plugin to 16-bit images; since DOES_STACKS is absent, run is called once
		// and loops over the slices itself.
		return DOES_16;
	}

	@Override
	public void run(ImageProcessor ip) {
		int depth = imp.getStackSize();
		int width = imp.getWidth();
		int height = imp.getHeight();

		Interpolation inter = new Interpolation();
		Filter filter = new Filter();

		long start, stop;
		long diff;

		start = System.currentTimeMillis();

		IJ.log("Normalize voxel size...");

		// Normalize voxel size
		ImageStack Interpolated_Stack = new ImageStack(
				(int) (width * VoxelSizeX), (int) (height * VoxelSizeY));

		// The new stack's size is pixel count times spacing, truncated, e.g. 512 × 0.684 gives
		// 350; width, height and depth are taken again from the stack after Interpolation2 has
		// filled it.
		inter.Interpolation2(stack, Interpolated_Stack, VoxelSizeX, VoxelSizeY, VoxelSizeZ,
				depth, height , width	);

		width = Interpolated_Stack.getWidth();
		height = Interpolated_Stack.getHeight();
		
		// Show Interpolated Images
		new ImagePlus("Interpolated Images", Interpolated_Stack).show();

		depth = Interpolated_Stack.getSize();	// Width, Height, Depth after Interpolation
		
		ImageStack dst_stack = new ImageStack(width, height);

		// These rows are placeholders that the loop below replaces with the resampled stack's
		// pixel arrays.
		short[][] srcdata = new short[depth][width * height];
		short[][] dstdata = new short[depth][width * height];

		// 各画素値を代入
		
		IJ.log("Noise Reduction...");

		for (int i = 0; i < depth; i++) {

			// getPixels hands back the slice's own array, so the in-place filtering and contrast
			// change modify the data behind the Interpolated Images window too; the cast requires
			// 16-bit slices.
			srcdata[i] = (short[]) Interpolated_Stack.getPixels(i + 1);

			// Noise Reduction(LowPassFilter)
			for (int j = 0; j < 1; j++) {
				filter.MedianFilter(srcdata[i], srcdata[i], height, width);
			}

		}

		//  Adjust contrast
		IJ.log("adjust cotrast...");
		Contrast cont = new Contrast();
		// Passing the same arrays as source and destination makes the contrast change act in place
		// on all slices.
		cont.ChangeGaussContrast(srcdata, srcdata, depth, height, width, (short)average, sigma);
		
		
		// resultに値を設定
		for (int i = 0; i < depth; i++) {
			// A fresh copy of each slice goes into dst_stack, and dstdata holds that same array,
			// so LineFilter writes straight into the stack shown below while reading srcdata.
			short[] temp = new short[width * height];
			for (int j = 0; j < width * height; j++) {
				temp[j] = srcdata[i][j];
			}
			dst_stack.addSlice(null, temp);
			dstdata[i] = (short[]) dst_stack.getPixels(i + 1);
		}

		filter.LineFilter(srcdata, dstdata, height, width, depth, 1.5, 1.5, 5, gamma23, gamma12, alpha);

		// Displayed after LineFilter, because dst_stack holds the arrays LineFilter wrote through
		// dstdata.
		new ImagePlus("Line Filter", dst_stack).show();
		
		IJ.log("End");
		stop = System.currentTimeMillis();
		// Truncated to whole seconds, so 2999 ms shows as 2sec.
		diff = (stop - start) / 1000;
		IJ.log(new StringBuilder("Time= ").append(diff).append("sec")
				.toString());

	}

	/**
	 * Starts ImageJ, opens a fixed folder as a sorted image sequence of 285 files at full scale,
	 * and runs this plugin on it by class name.
	 */
	public static void main(String[] args) {
		
		// Starts ImageJ
		new ImageJ();

		// Opens the DICOM image sequence
		IJ.run("Image Sequence...",
				"open=/Users/researcher/LAB/WORK_Sync/ResearchSync/MedicalSync/DICOM/20131022180334_01_0036/Portal number=285 starting=1 increment=1 scale=100 file=[] sort");

		// Runs your plugin
		IJ.runPlugIn("weldeZa.MyFilter.Line_Filter80kV", "");
	}

}
