/*
 * Grows a 3D region through a stack from one seed voxel, accepting 26-connected voxels whose
 * values lie in an inclusive threshold range, and shows the result as a new 8-bit stack of the
 * same size. The seed comes from a point selection on the current slice, or else defaults to the
 * centre of the first slice. A dialog takes the seed with a 1-based slice number plus both
 * thresholds. A breadth-first flood then marks the output stack with 255 for grown voxels, 128 for
 * tested and rejected ones and 0 for untouched ones.
 */
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.ArrayList;

public class RegionGrowing_3D implements PlugInFilter{

  protected ImagePlus image;

  static final int DONE = 128;
  static final int EXTRACTED = 255;
  Roi roi;
  int z;

  public int setup(String arg, ImagePlus imp){
    image = imp;
    if (imp != null) {
			roi = imp.getRoi();
		}
    return DOES_8G+DOES_16;
  }

  public void run(ImageProcessor ip){
    int[] dimensions = new int[5];
    dimensions = image.getDimensions();
    int Width = dimensions[0];
    int Height = dimensions[1];
    // getDimensions lists width, height, channels, slices and frames, so index 3 is the slice
    // count used as depth.
    int Depth = dimensions[3];

    int Seed_X;
    int Seed_Y;
    int Seed_Z;
    int Seed_val;

    if (roi instanceof PointRoi) {
      PointRoi ptRoi = (PointRoi) roi;
      Rectangle bounds = ptRoi.getBounds();
      Seed_X = bounds.x;
      Seed_Y = bounds.y;
      // getCurrentSlice is 1-based, which matches the dialog field that is converted to an index
      // below.
      Seed_Z = image.getCurrentSlice();
      Seed_val = ip.getPixel(Seed_X, Seed_Y);
    } else {
       Seed_X = Width/2;
       Seed_Y = Height/2;
       Seed_Z = 1;
       // getVoxel takes a 0-based z, so 0 here is slice 1, the same slice that Seed_Z = 1 names.
       Seed_val = (int) image.getStack().getVoxel(Seed_X, Seed_Y, 0);
    }

    GenericDialog gd = new GenericDialog("Parameters");
    gd.addNumericField("Seed_X", Seed_X, 0);
    gd.addNumericField("Seed_Y", Seed_Y, 0);
    gd.addNumericField("Seed_Z", Seed_Z, 0);
    gd.addNumericField("Lower_threshold", Seed_val, 0);
    gd.addNumericField("Upper_threshold", Seed_val, 0);
    gd.showDialog();
    if(gd.wasCanceled()){
      IJ.error("PlugIn canceled!");
      return;
    }

    Seed_X = (int)gd.getNextNumber();
    Seed_Y = (int)gd.getNextNumber();
    Seed_Z = (int)gd.getNextNumber()-1; // slice number (1 origin) to z index
    int Th_Low = (int)gd.getNextNumber();
    int Th_High = (int)gd.getNextNumber();

    //新規3Dスタック画像の作成
    ImageStack inputStack = image.getStack();
    // The new stack starts all 0, so every voxel reads as neither DONE nor EXTRACTED until it is
    // visited; the stack also serves as the visited map during growth.
    ImagePlus PointArray_imp = IJ.createImage("RegionGrawing3D", "8-bit black", Width, Height,Depth);
    ImageStack PointArray = PointArray_imp.getStack();

    ArrayList<Integer> Array_X = new ArrayList<Integer>();
    ArrayList<Integer> Array_Y = new ArrayList<Integer>();
    ArrayList<Integer> Array_Z = new ArrayList<Integer>();
    int Array_Pointer = 0;

    Array_X.add(Seed_X);
    Array_Y.add(Seed_Y);
    Array_Z.add(Seed_Z);
    PointArray.setVoxel(Seed_X, Seed_Y, Seed_Z, EXTRACTED);

    while(Array_Pointer<Array_X.size()){
      int x = (int)Array_X.get(Array_Pointer);
      int y = (int)Array_Y.get(Array_Pointer);
      int z = (int)Array_Z.get(Array_Pointer);
      Array_Pointer++;
      int min_X = Math.max(x-1, 0);
      int min_Y = Math.max(y-1, 0);
      int min_Z = Math.max(z-1, 0);
      int max_X = Math.min(x+1, Width-1);
      int max_Y = Math.min(y+1, Height-1);
      // The 3x3x3 window is clipped on each axis, e.g. z = 0 in a 10-slice stack scans slices 0 to
      // 1.
      int max_Z = Math.min(z+1, Depth-1);

      for(int nz=min_Z; nz<=max_Z; nz++){
        for(int ny=min_Y; ny<=max_Y; ny++){
          for(int nx=min_X; nx<=max_X; nx++){
            int flag = (int)PointArray.getVoxel(nx, ny, nz);
            if(flag!=DONE && flag!=EXTRACTED){
              int value = (int)inputStack.getVoxel(nx, ny, nz);
              if(Th_Low<=value && value<=Th_High){
                Array_X.add(nx);
                Array_Y.add(ny);
                Array_Z.add(nz);
                PointArray.setVoxel(nx, ny, nz, EXTRACTED);
              }
              else {
                // Rejected voxels are marked too, so no later neighbour tests them again.
                PointArray.setVoxel(nx, ny, nz, DONE);
              }
            }
          }
        }
      }

    }
    PointArray_imp.show();
  }



    //単体実行時の入り口
    public static void main(String[] args){

            String pluginsDir = "/Users/someuser/Dropbox/Program/Fiji/fiji/";
            System.setProperty("plugins.dir", pluginsDir);
            String macrosDir = "/Users/someuser/Dropbox/Program/Fiji/fiji/";
            System.setProperty("macros.dir", macrosDir);

            String cmd0 = "open=/Users/someuser/LAB/WORK_Sync/Research_Medical/DICOM/0001/Portal number=431 starting=1 increment=1 scale=100 file=[] or=[] sort";
            new ij.ImageJ();
            IJ.run("Image Sequence...", cmd0);
            IJ.getImage();
            IJ.runPlugIn("RegionGrowing_3D", "");

      }

}
