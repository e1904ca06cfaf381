/*
 * Runs a region-growing volume estimation on one of fifteen samples as an ImageJ plugin. setup
 * shows a dialog for the margins, radius, branch option and sample. It turns the chosen sample
 * into a four-digit ID, looks up a fixed seed voxel for it through the three Start_Point methods,
 * and opens four volumes whose stacks are kept in fields. run checks that all four stacks share
 * the thinned vein stack's dimensions, gathers each slice's 16-bit pixels, and passes them with
 * the seed and parameters to Region_Estimation_D. setup must finish before run, which reads the
 * fields it sets.
 */
package zalmeLio;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.text.DecimalFormat;

/**
 * Volume Estimation using Region Growing Algorithm 
 * 
 * Inputs (per sample):
 * stack_ThinningVein *.tif Thinned vessel volume data
 * stack_Liver *.tif Liver volume data
 * stack_Cancer *.tif Tumor volume data
 * stack_Size *.tif Vessel thickness (distance transform) data
 */

public class Volume_Estimation_Hari implements PlugInFilter{

	// GUI, User Selection
	int Sample_id = 1;	
	/**
	 * Dialog default for Radius; setup replaces it with the entered value.
	 */
	int size = 3;
	/**
	 * Set in setup to 1 when the Branch_Point checkbox is ticked and 0 otherwise.
	 */
	int branch_flag = 1;

	/**
	 * The Start_Point methods fill in the seed voxel from the sample number; each coordinate stays
	 * 0 if the number is outside 1 to 15.
	 */
	private int REGION_X;
	private int REGION_Y;
	private int REGION_Z;

	private String id ;
	/**
	 * Both margins are dialog defaults that setup overwrites with the entered values.
	 */
	private int MESH_MARGIN = 10;
	private int CANCER_MARGIN = 0;

	// image
	private ImageStack stack_ThinningVein;
	private ImageStack stack_Liver;
	private ImageStack stack_Cancer;
	private ImageStack stack_Size;
	
	/**
	 * Starts ImageJ and runs this plugin by its class name, so it can be launched outside an
	 * existing ImageJ session.
	 */
	public static void main(String[] args) {
		new ImageJ();
		IJ.runPlugIn("zalmeLio.Volume_Estimation_Hari", "");
	}

	/**
	 Reads the parameters and the sample ID, sets the seed point and opens the image data of the sample.
	 */
	public int setup(String arg, ImagePlus imp) 
	{
		//Use GenericDialog to select the sample and the margin of the portal vein and cancer in mesh generation
		GenericDialog gd = new GenericDialog("Parameters");
		// The getNext calls below read values back in the order the fields are added here, so
		// adding or moving a field means reordering those reads.
		gd.addNumericField("Mesh_Margin", MESH_MARGIN, 0);
		gd.addNumericField("Cancer_Margin", CANCER_MARGIN, 0);
		gd.addNumericField("Radius", size, 0);
		
		boolean branch_frag_bool = false;
		gd.addCheckbox("Branch_Point", false);
		
		gd.addMessage("    ");
		String[] choices = { "0001", "0002", "0003", "0004", "0005", "0006", "0007", "0008", "0009",
				"0010", "0011", "0012","0013", "0014", "0015"};
		gd.addChoice("Sample ID:", choices, "");
		
		
		gd.showDialog();
		if (gd.wasCanceled()) {
			IJ.error("PlugIn canceled!");
			// Returning DONE tells ImageJ not to call run.
			return DONE;
		}
		MESH_MARGIN = (int) gd.getNextNumber();
		CANCER_MARGIN = (int) gd.getNextNumber();
		size = (int) gd.getNextNumber();
		// invalidNumber reports whether any of the three numbers read above failed to parse, so it
		// is checked after all of them.
		if (gd.invalidNumber()) {
			IJ.showMessage("Error", "Invalid input Number");
			return DONE;
		}
		
		
		branch_frag_bool = gd.getNextBoolean();
		
		if(branch_frag_bool)
		{
			IJ.log("Branch Considered");
			this.branch_flag = 1;
		}
		else
		{
			IJ.log("Branch Not Considered");
			this.branch_flag = 0;
		}
		
		
		// The index is zero-based: choosing 0003 gives index 2, plus one gives sample 3, which the
		// 0000 pattern formats back to 0003.
		int Sample_id = (int) gd.getNextChoiceIndex();
		
		// Sample-ID		
		DecimalFormat df1 = new DecimalFormat( "0000" );		
	

		Sample_id = Sample_id + 1;
		String id = df1.format(Sample_id);

		// These calls store the seed in REGION_X, REGION_Y and REGION_Z, so their return values
		// are not needed; sample 1 gives (137, 150, 101).
		Start_Point_X (Sample_id);
		Start_Point_Y (Sample_id);
		Start_Point_Z (Sample_id);
			
		// Read Image Data 
		IJ.open("/Users/user/Dropbox/LAB/ProjectData/Data/20140908_DICOM3_15exps/"+id+"D/work_mod/pv_thin_Modified.tif");		
		// The first three volumes are converted to 16-bit because run casts every slice to
		// short[]. The distance transform is not converted, so it must already be 16-bit for that
		// cast to succeed.
		IJ.run("16-bit");
		// getImage returns the active image, which is the one just opened, so each open must be
		// followed directly by its getImage.
		ImagePlus Vein = IJ.getImage(); 

		IJ.open("/Users/user/Dropbox/LAB/ProjectData/Data/20140908_DICOM3_15exps/"+id+"D/work_mod/liver.tif");
		IJ.run("16-bit");
		ImagePlus Liver = IJ.getImage();
			
		IJ.open("/Users/user/Dropbox/LAB/ProjectData/Data/20140908_DICOM3_15exps/"+id+"D/work_mod/tumor.tif");			// Cancer
		IJ.run("16-bit");
		ImagePlus Cancer = IJ.getImage();
			
		IJ.open("/Users/user/Dropbox/LAB/ProjectData/Data/20140908_DICOM3_15exps/"+id+"D/work_mod/pv_DistTransform.tif");
		ImagePlus Size = IJ.getImage();
		
		// Image stacks
		stack_ThinningVein = Vein.getStack();
		stack_Liver = Liver.getStack();
		stack_Cancer = Cancer.getStack();
		stack_Size = Size.getStack();
				
			
		// NO_IMAGE_REQUIRED lets run be called without an active image; the ip argument goes
		// unused.
		return NO_IMAGE_REQUIRED;
	}


	public void run(ImageProcessor ip) 
	{
		// Start time measurement
		IJ.log("Volume_Estimate");
		IJ.log("start");		
		long start = System.currentTimeMillis();


		// Image size
		int SLICE = stack_ThinningVein.getSize();
		int WIDTH = stack_ThinningVein.getWidth();
		int HEIGHT = stack_ThinningVein.getHeight();
		// Every stack must match the thinned vein stack in slice count, width and height, because
		// slices are indexed together as one volume. The first mismatch found stops the run.
		if ( SLICE != stack_Liver.getSize() || WIDTH != stack_Liver.getWidth() || HEIGHT != stack_Liver.getHeight() ) {
			IJ.showMessage("Error", 
					"The size of two Images are different (Liver).     "
							+ "ThinningVein : SLICE = " + SLICE + ", WIDTH= " + WIDTH + ", HEIGHT= " + HEIGHT + "     "
							+ "Liver : SLICE = " + stack_Liver.getSize() + ", WIDTH= " + stack_Liver.getWidth() + ", HEIGHT= " + stack_Liver.getHeight() );
			return;
		}
		else if ( SLICE != stack_Cancer.getSize() || WIDTH != stack_Cancer.getWidth() || HEIGHT != stack_Cancer.getHeight() ) 	{
			IJ.showMessage("Error", "The size of two Images are different (Cancer).");	
			return;
		}
		else if ( SLICE != stack_Size.getSize() || WIDTH != stack_Size.getWidth() || HEIGHT != stack_Size.getHeight() ) 	{
			IJ.showMessage("Error", "The size of two Images are different (Size).");	
			return;
		}

		IJ.log("Region growing point :  " + REGION_X + "  "+ REGION_Y + "  " + REGION_Z);
		IJ.log("Mesh Margin =" + MESH_MARGIN);
		IJ.log("Cancer Margin = " + CANCER_MARGIN);
		IJ.log("Slice = " + SLICE);
		IJ.log("Width = " + WIDTH);
		IJ.log("Height = " + HEIGHT);
		
		// Pixel data of each slice
		short[][] ThinningVein = new short[SLICE][WIDTH * HEIGHT];
		short[][] Liver = new short[SLICE][WIDTH * HEIGHT];
		short[][] Cancer = new short[SLICE][WIDTH * HEIGHT];
		short[][] Size = new short[SLICE][WIDTH * HEIGHT];
		
		
		// Read Image Data 		
		for (int i=0; i<SLICE; i++) {			
			// ImageStack slices are numbered from 1, hence i+1. Each assignment replaces the array
			// allocated above.
			ThinningVein[i] = (short[])stack_ThinningVein.getPixels(i+1);  //short rather than int
			Liver[i] = (short[])stack_Liver.getPixels(i+1);
			Cancer[i] = (short[])stack_Cancer.getPixels(i+1);
			Size[i] = (short[])stack_Size.getPixels(i+1);
		}
		// The elapsed time logged below covers the pixel gathering and this constructor call.
		Region_Estimation_D region_expand = new Region_Estimation_D
				(SLICE, WIDTH, HEIGHT, REGION_X, REGION_Y, REGION_Z , MESH_MARGIN, CANCER_MARGIN, ThinningVein, Liver, Cancer, Size, size, branch_flag);
		long stop = System.currentTimeMillis();
		long erapsed = stop - start;
		IJ.log("Run Time = " + (erapsed/1000.0) + "(s)");
		IJ.log("Make 3D");
		
		return;
		
	}
	
	

	// Seed point coordinates for each sample ID
	
	public int Start_Point_X (int sample_number) {
		
		// There is no default case, so a sample number outside 1 to 15 leaves REGION_X unchanged.
		switch(sample_number) {
		
		case 1: 	REGION_X=137;		
				break;
		case 2: 	REGION_X=129;	
				break;
		case 3: 	REGION_X=132;		
				break;
		case 4: 	REGION_X=137;		
				break;	
		case 5: 	REGION_X=204;		
				break;
		case 6: 	REGION_X=190;		
				break;
		case 7: 	REGION_X=182;		
				break;
		case 8: 	REGION_X=184;		
				break;
		case 9: 	REGION_X=183;		
				break;	
		case 10: 	REGION_X=200;		
				break;
		case 11: 	REGION_X=137;		
				break;
		case 12: 	REGION_X=137;		
				break;
		case 13: 	REGION_X=152;		
				break;
		case 14: 	REGION_X=222;		
				break;	
		case 15: 	REGION_X=160;		
				break;
		}
		return this.REGION_X;
		
	}
	
	/**
	 * Same lookup as Start_Point_X, for the Y coordinate. All three methods must use the same case
	 * numbering so that one sample maps to one seed.
	 */
	public int Start_Point_Y (int sample_number) {
		
		switch(sample_number) {
		
		case 1: 	REGION_Y=150;		
				break;
		case 2: 	REGION_Y=156;		
				break;
		case 3: 	REGION_Y=156;		
				break;
		case 4: 	REGION_Y=158;		
				break;
		case 5: 	REGION_Y=224;		
				break;	
		case 6: 	REGION_Y=166;		
				break;
		case 7: 	REGION_Y=192;		
				break;
		case 8: 	REGION_Y=194;		
				break;
		case 9: 	REGION_Y=161;		
				break;
		case 10: 	REGION_Y=161;		
				break;
		case 11: 	REGION_Y=165;		
				break;
		case 12: 	REGION_Y=155;		
				break;
		case 13: 	REGION_Y=167;		
				break;
		case 14: 	REGION_Y=228;		
				break;
		case 15: 	REGION_Y=170;		
				break;
		}
		return this.REGION_Y;
	}
	
	public int Start_Point_Z (int sample_number) {
		
		// Z coordinate lookup, with the same numbering and no default case.
		switch(sample_number) {
		
		case 1: 	REGION_Z=101;		
				break;
		case 2: 	REGION_Z=90;		
				break;
		case 3: 	REGION_Z=121;		
				break;			
		case 4: 	REGION_Z=92;		
				break;
		case 5: 	REGION_Z=97;		
				break;		
		case 6: 	REGION_Z=89;		
				break;
		case 7: 	REGION_Z=98;		
				break;
		case 8: 	REGION_Z=95;		
				break;			
		case 9: 	REGION_Z=113;		
				break;
		case 10: 	REGION_Z=97;		
				break;
		case 11: 	REGION_Z=83;		
				break;		
		case 12: 	REGION_Z=95;		
				break;
		case 13: 	REGION_Z=96;		
				break;
		case 14: 	REGION_Z=107;		
				break;			
		case 15: 	REGION_Z=107;		
				break;
		}
		return this.REGION_Z;
	}

}
