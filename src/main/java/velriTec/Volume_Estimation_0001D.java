/*
 * Runs a volume-estimation step on four same-sized 3D stacks of one sample as an ImageJ filter
 * plugin. setup asks in three dialogs for a region-growing start voxel, a mesh margin and a cancer
 * margin. It then opens the thinned vein, liver, tumor and distance-transform stacks, converts
 * each to 16-bit and keeps their stacks in fields. run checks that all four stacks match the vein
 * stack in slice count, width and height, collects their pixel arrays slice by slice and hands
 * everything to the Region_Estimation_0001 constructor, logging the inputs and the elapsed time.
 * setup must therefore finish before run, and any DONE return ends the plugin before run is
 * reached.
 */
package velriTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Volume_Estimation_0001D implements PlugInFilter
{
    /**
     * Defaults shown in the start-point dialog; setup overwrites them with the entered values.
     */
    private int REGION_X   = 137;
    private int REGION_Y   = 150;
    private int REGION_Z   = 101;
    /**
     * Both margins are passed unchanged to Region_Estimation_0001 and are entered as whole
     * numbers.
     */
    private int MESH_MARGIN    = 10;
    private int CANCER_MARGIN  = 0;

    /**
     * Set only in setup and read in run, so run depends on setup having returned
     * NO_IMAGE_REQUIRED.
     */
    private ImageStack stack_ThinningVein;
    private ImageStack stack_Liver;
    private ImageStack stack_Cancer;
    private ImageStack stack_Size;


    public static void main(String[] args)
    {
        new ImageJ();

        // ImageJ is started first so that runPlugIn can load this class by its full name, which
        // calls setup and then run.
        IJ.runPlugIn("velriTec.Volume_Estimation_0001D","");
    }


    public int setup(String arg, ImagePlus imp)
    {
        GenericDialog d1 = new GenericDialog("Region_Growing StartPoint",IJ.getInstance());
        d1.addNumericField("Region_Growing StartPoint x = ", REGION_X, 0);
        d1.addNumericField("Region_Growing StartPoint y = ", REGION_Y, 0);
        d1.addNumericField("Region_Growing StartPoint z = ", REGION_Z, 0);
        d1.showDialog();
        if(d1.wasCanceled()) return DONE;
        // Each value is cast to short, so decimals are truncated and entries outside -32768..32767
        // wrap; for example, 40000 becomes -25536. getNextNumber must be read before
        // invalidNumber, which reports on numbers already read. An invalid entry yields NaN, which
        // casts to 0 before DONE is returned.
        REGION_X = (short)d1.getNextNumber();
        REGION_Y = (short)d1.getNextNumber();
        REGION_Z = (short)d1.getNextNumber();
        if(d1.invalidNumber()) {
            IJ.showMessage("Error", "Invalid input Number");
            return DONE;
        }
        GenericDialog d2 = new GenericDialog("Mesh Margin",IJ.getInstance());
        d2.addNumericField("Mesh Margin = ", MESH_MARGIN, 0);
        d2.showDialog();
        if(d2.wasCanceled()) return DONE;
        MESH_MARGIN = (int)d2.getNextNumber();
        if(d2.invalidNumber()) {
            IJ.showMessage("Error", "Invalid input Number");
            return  DONE;
        }
        GenericDialog d3 = new GenericDialog("Cancer Margin",IJ.getInstance());
        d3.addNumericField("Cancer Margin = ", CANCER_MARGIN, 0);
        d3.showDialog();
        if(d3.wasCanceled()) return DONE;
        CANCER_MARGIN = (int)d3.getNextNumber();
        if(d3.invalidNumber()) {
            IJ.showMessage("Error", "Invalid input Number");
            return  DONE;
        }


        IJ.open("/Users/user/Dropbox/LAB/SharedData/Data/20140908_DICOM3_15exps_sample/0001D/work_mod/pv_thin_Modified.tif");
        // Converting the active image to 16-bit is what lets run cast each slice's pixels to
        // short[]; an image of another type would make that cast fail.
        IJ.run("16-bit");
        ImagePlus Vein = IJ.getImage();

        IJ.open("/Users/user/Dropbox/LAB/SharedData/Data/20140908_DICOM3_15exps_sample/0001D/work_mod/liver.tif");
        IJ.run("16-bit");
        ImagePlus Liver = IJ.getImage();

        IJ.open("/Users/user/Dropbox/LAB/SharedData/Data/20140908_DICOM3_15exps_sample/0001D/work_mod/tumor.tif");
        IJ.run("16-bit");
        ImagePlus Cancer = IJ.getImage();

        IJ.open("/Users/user/Dropbox/LAB/SharedData/Data/20140908_DICOM3_15exps_sample/0001D/work_mod/pv_DistTransform.tif");
        IJ.run("16-bit");
        ImagePlus Size = IJ.getImage();



        stack_ThinningVein = Vein.getStack();
        stack_Liver = Liver.getStack();
        stack_Cancer = Cancer.getStack();
        stack_Size = Size.getStack();


        // Tells ImageJ to call run without needing an open image, since the stacks are already
        // held in fields.
        return NO_IMAGE_REQUIRED;
    }


    public void run(ImageProcessor ip)
    {


        IJ.log("Volume_Estimate");
        IJ.log("start");


        long start = System.currentTimeMillis();

        // The vein stack sets the reference size. Each of the other three is compared against it,
        // and any mismatch shows an error and stops before arrays are built.
        int SLICE  = stack_ThinningVein.getSize();
        int WIDTH  = stack_ThinningVein.getWidth();
        int HEIGHT = stack_ThinningVein.getHeight();

        if(SLICE != stack_Liver.getSize() || WIDTH != stack_Liver.getWidth() || HEIGHT != stack_Liver.getHeight()){
            IJ.showMessage("Error", "The size of two Images are different.");
            return;
        }
        if(SLICE != stack_Cancer.getSize() || WIDTH != stack_Cancer.getWidth() || HEIGHT != stack_Cancer.getHeight()){
            IJ.showMessage("Error", "The size of two Images are different.");
            return;
        }
        if(SLICE != stack_Size.getSize() || WIDTH != stack_Size.getWidth() || HEIGHT != stack_Size.getHeight()){
            IJ.showMessage("Error", "The size of two Images are different.");
            return;
        }


        IJ.log("Region growing point :  "+REGION_X+"  "+REGION_Y+"  "+REGION_Z );
        IJ.log("Mesh Margin ="+MESH_MARGIN);
        IJ.log("Cancer Margin = "+CANCER_MARGIN);
        IJ.log("Slice = "+SLICE);
        IJ.log("Width = "+WIDTH);
        IJ.log("Height = "+HEIGHT);


        short[][] ThinningVein 		= new short[SLICE][WIDTH*HEIGHT];
        short[][] Liver 				= new short[SLICE][WIDTH*HEIGHT];
        short[][] Cancer 				= new short[SLICE][WIDTH*HEIGHT];
        short[][] Size 					= new short[SLICE][WIDTH*HEIGHT];


        for(int i=0; i<SLICE; i++){
            // ImageStack numbers slices from 1, hence i + 1.
            ThinningVein[i]	= (short[])stack_ThinningVein.getPixels(i + 1);
            Liver[i]				= (short[])stack_Liver.getPixels(i + 1);
            Cancer[i]			= (short[])stack_Cancer.getPixels(i + 1);
            Size[i]				= (short[])stack_Size.getPixels(i + 1);
        }

        // The constructor does all the estimation work; the created object is not stored.
        new Region_Estimation_0001(
                SLICE, WIDTH, HEIGHT,
                REGION_X, REGION_Y, REGION_Z,
                MESH_MARGIN, CANCER_MARGIN,
                ThinningVein, Liver, Cancer, Size
        );


        long stop = System.currentTimeMillis();
        // Elapsed milliseconds are logged as seconds; for example, 12345 ms is logged as 12.345
        // (s).
        long erapsed = stop - start;



        IJ.log("Run Time = "+(erapsed/1000.0) +"(s)");
        IJ.log("Make 3D");

    }
}
