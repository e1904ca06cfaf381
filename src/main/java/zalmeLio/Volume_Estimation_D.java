/*
 * Runs the same volume-estimation pipeline as an ImageJ filter plugin, but the sample is fixed by
 * Sample_id instead of being chosen in a dialog. setup looks up that sample's region-growing start
 * voxel in three switch tables, builds a zero-padded folder id, asks only for the mesh and cancer
 * margins, and opens the thinned vein, liver, tumor and distance-transform stacks from that
 * folder. run checks that all stacks share the vein stack's dimensions, collects their per-slice
 * pixel arrays and passes them to the Region_Estimation_D constructor with the start point, the
 * margins, size and branch_flag. The Start_Point methods both set and return the start fields, and
 * setup must run before run.
 */
package zalmeLio;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Volume_Estimation_D implements PlugInFilter
{
    /**
     * Selects the sample for both the start-point tables and the folder name; it is never asked
     * for in a dialog.
     */
    int Sample_id = 1;
    /**
     * size and branch_flag are never changed here and are passed unchanged as the last two
     * constructor arguments.
     */
    int size = 3;
    int branch_flag=1;

    /**
     * These fields have no initializer, so they start at 0. A Sample_id outside 1..15 leaves them
     * at 0 because the default branches of the tables change nothing.
     */
    private int REGION_X;
    private int REGION_Y;
    private int REGION_Z;
    /**
     * Four-character folder prefix built in setup, for example "0001".
     */
    private String id ;

    private int MESH_MARGIN    = 10;
    private int CANCER_MARGIN  = 0;

    private ImageStack stack_ThinningVein;
    private ImageStack stack_Liver;
    private ImageStack stack_Cancer;
    private ImageStack stack_Size;


    public static void main(String[] args)
    {
        new ImageJ();

        IJ.runPlugIn("zalmeLio.Volume_Estimation_D","");
    }


    public int setup(String arg, ImagePlus imp)
    {

        // Each lookup sets its field inside the method and also returns it, so assigning the
        // result back only repeats the same value. Sample 1 gives (137, 150, 101), the same values
        // as the dialog defaults in Volume_Estimation_0001D.
        REGION_X = Start_Point_X(Sample_id);
        REGION_Y = Start_Point_Y(Sample_id);
        REGION_Z = Start_Point_Z(Sample_id);

        // Pads one- and two-digit ids to four characters: 7 gives "0007" and 12 gives "0012". A
        // three-digit id such as 100 would give "00100". Zero and negative ids take the first
        // branch, so -1 gives "000-1".
        if(Sample_id<=9){
            id = "000" + String.valueOf(Sample_id);
        }else{
            id = "00" + String.valueOf(Sample_id);
        }

        // Only the margins are asked for here. Each number is read before invalidNumber is
        // checked, so the check covers that value; cancelling or entering an invalid number ends
        // the plugin with DONE, and NaN casts to 0 first.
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



        // The folder is the sample id followed by D. After each IJ.open, the newly active image is
        // the one converted and fetched, so open, convert and fetch must stay in this order.
        IJ.open("/Users/user/Dropbox/LAB/SharedData/Data/20140908_DICOM3_15exps_sample/"+ id + "D/work_mod/pv_thin_Modified.tif");
        IJ.run("16-bit");

        ImagePlus Vein = IJ.getImage();

        IJ.open("/Users/user/Dropbox/LAB/SharedData/Data/20140908_DICOM3_15exps_sample/"+ id + "D/work_mod/liver.tif");
        IJ.run("16-bit");
        ImagePlus Liver = IJ.getImage();

        IJ.open("/Users/user/Dropbox/LAB/SharedData/Data/20140908_DICOM3_15exps_sample/"+ id + "D/work_mod/tumor.tif");
        IJ.run("16-bit");
        ImagePlus Cancer = IJ.getImage();

        // Unlike the other three stacks, the distance-transform stack is not converted to 16-bit,
        // so it must already be 16-bit for run's short[] cast to succeed.
        IJ.open("/Users/user/Dropbox/LAB/SharedData/Data/20140908_DICOM3_15exps_sample/"+ id + "D/work_mod/pv_DistTransform.tif");
        ImagePlus Size = IJ.getImage();

        stack_ThinningVein 	= Vein.getStack();
        stack_Liver 			= Liver.getStack();
        stack_Cancer 			= Cancer.getStack();
        stack_Size 				= Size.getStack();


        // run is then called without an open image, since the stacks are already stored in fields.
        return NO_IMAGE_REQUIRED;
    }


    public void run(ImageProcessor ip)
    {


        IJ.log("Volume_Estimate");
        IJ.log("start");


        long start = System.currentTimeMillis();

        // Every stack must match the vein stack in slices, width and height. The liver message
        // also prints both sets of dimensions so the differing value can be seen.
        int SLICE  = stack_ThinningVein.getSize();
        int WIDTH  = stack_ThinningVein.getWidth();
        int HEIGHT = stack_ThinningVein.getHeight();

        if(SLICE != stack_Liver.getSize() || WIDTH != stack_Liver.getWidth() || HEIGHT != stack_Liver.getHeight()){
            IJ.showMessage("Error", "The size of two Images are different (Liver). " +
                    "    ThinningVein : SLICE = " + SLICE + ", WIDTH= " +WIDTH + ", HEIGHT= " + HEIGHT  +"     " +
                    "Liver : SLICE = "  + stack_Liver.getSize() +
                    ", WIDTH= " +
                    stack_Liver.getWidth() + ", HEIGHT= " +
                    stack_Liver.getHeight() +
                    "");
            return;
        }
        if(SLICE != stack_Cancer.getSize() || WIDTH != stack_Cancer.getWidth() || HEIGHT != stack_Cancer.getHeight()){
            IJ.showMessage("Error", "The size of two Images are different (Cancer).");
            return;
        }
        if(SLICE != stack_Size.getSize() || WIDTH != stack_Size.getWidth() || HEIGHT != stack_Size.getHeight()){
            IJ.showMessage("Error", "The size of two Images are different (Size).");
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


        // The vein, liver and tumor casts rely on the 16-bit conversion done in setup. The arrays
        // then go to the Region_Estimation_D constructor, which does all the estimation; the
        // created object is not kept.
        for(int i=0; i<SLICE; i++){
            // ImageStack slice numbers start at 1.
            ThinningVein[i]	= (short[])stack_ThinningVein.getPixels(i + 1);
            Liver[i]				= (short[])stack_Liver.getPixels(i + 1);
            Cancer[i]			= (short[])stack_Cancer.getPixels(i + 1);
            Size[i]				= (short[])stack_Size.getPixels(i + 1);
        }

        /*
          コンストラクタ
         */
        new Region_Estimation_D(
                SLICE, WIDTH, HEIGHT,
                REGION_X, REGION_Y, REGION_Z,
                MESH_MARGIN, CANCER_MARGIN,
                ThinningVein, Liver, Cancer, Size,
                size, branch_flag
        );


        long stop = System.currentTimeMillis();
        // The timing covers only the size checks, array collection and the constructor, not the
        // file loading done in setup.
        long erapsed = stop - start;



        IJ.log("Run Time = "+(erapsed/1000.0) +"(s)");
        IJ.log("Make 3D");

    }



    // Region-growing start point of each sample
    public int Start_Point_X(int sample_number){
        // x start coordinates for samples 1 to 15. Any other number falls to default, which leaves
        // REGION_X as it was (0 on the first call from setup) and returns that value.
        switch(sample_number){
            case 1  : REGION_X = 137;
                break;
            case 2  : REGION_X = 129;
                break;
            case 3  : REGION_X = 132;
                break;
            case 4  : REGION_X = 137;
                break;
            case 5  : REGION_X = 204;
                break;
            case 6  : REGION_X = 190;
                break;
            case 7  : REGION_X = 182;
                break;
            case 8  : REGION_X = 184;
                break;
            case 9  : REGION_X = 183;
                break;
            case 10  : REGION_X = 200;
                break;
            case 11  : REGION_X = 137;
                break;
            case 12  : REGION_X = 137;
                break;
            case 13  : REGION_X = 152;
                break;
            case 14  : REGION_X = 222;
                break;
            case 15  : REGION_X = 160;
                break;
            default : break;
        }

        return REGION_X;

    }


    public int Start_Point_Y(int sample_number){
        // Same pattern for y; for example, sample 5 maps to 224 and sample 14 to 228, and an
        // unlisted number returns the field unchanged.
        switch(sample_number){
            case 1  : REGION_Y = 150;
                break;
            case 2  : REGION_Y = 156;
                break;
            case 3  : REGION_Y = 156;
                break;
            case 4  : REGION_Y = 158;
                break;
            case 5  : REGION_Y = 224;
                break;
            case 6  : REGION_Y = 166;
                break;
            case 7  : REGION_Y = 192;
                break;
            case 8  : REGION_Y = 194;
                break;
            case 9  : REGION_Y = 161;
                break;
            case 10  : REGION_Y = 161;
                break;
            case 11  : REGION_Y = 165;
                break;
            case 12  : REGION_Y = 155;
                break;
            case 13  : REGION_Y = 167;
                break;
            case 14  : REGION_Y = 228;
                break;
            case 15  : REGION_Y = 170;
                break;
            default : break;
        }

        return REGION_Y;

    }

    public int Start_Point_Z(int sample_number){
        // z table, in which samples 14 and 15 share 107; an unlisted number returns the current
        // REGION_Z.
        switch(sample_number){
            case 1  : REGION_Z = 101;
                break;
            case 2  : REGION_Z = 90;
                break;
            case 3  : REGION_Z = 121;
                break;
            case 4  : REGION_Z = 92;
                break;
            case 5  : REGION_Z = 97;
                break;
            case 6  : REGION_Z = 89;
                break;
            case 7  : REGION_Z = 98;
                break;
            case 8  : REGION_Z = 95;
                break;
            case 9  : REGION_Z = 113;
                break;
            case 10 : REGION_Z = 97;
                break;
            case 11 : REGION_Z = 83;
                break;
            case 12 : REGION_Z = 95;
                break;
            case 13 : REGION_Z = 96;
                break;
            case 14 : REGION_Z = 107;
                break;
            case 15 : REGION_Z = 107;
                break;
            default : break;
        }

        return REGION_Z;

    }

}
