/*
 * Grows a region from one seed pixel over 8-connected pixels whose values lie in an inclusive
 * threshold range, and shows the result as a new 8-bit image. run takes the seed from a point
 * selection or the image centre and lets the user edit the seed and thresholds. It then floods
 * breadth-first through a flag image in which grown pixels become 255, rejected neighbours 128 and
 * the rest stay 0.
 */
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.ArrayList;

public class RegionGrowing_2D implements PlugInFilter{

  protected ImagePlus image;

  /**
   * Marks a pixel that was tested and rejected so it is never tested again; because it differs
   * from EXTRACTED, the output also shows the region's border.
   */
  static final int DONE = 128;
  static final int EXTRACTED = 255;
  Roi roi;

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

    int Seed_X;
    int Seed_Y;
    int Seed_val;

    if (roi instanceof PointRoi) {
      PointRoi ptRoi = (PointRoi) roi;
      Rectangle bounds = ptRoi.getBounds();
      Seed_X = bounds.x;
      Seed_Y = bounds.y;
      Seed_val = ip.getPixel(Seed_X, Seed_Y);
    } else {
       Seed_X = Width/2;
       Seed_Y = Height/2;
       Seed_val = ip.getPixel(Seed_X, Seed_Y);
    }

    GenericDialog gd = new GenericDialog("Parameters");
    gd.addNumericField("Seed_X", Seed_X, 0);
    gd.addNumericField("Seed_Y", Seed_Y, 0);
    // Both thresholds default to the seed value, so unless they are widened only pixels equal to
    // it grow; e.g. a seed of 100 with thresholds 90 and 110 also takes 95 but rejects 120.
    gd.addNumericField("Lower_threshold", Seed_val, 0);
    gd.addNumericField("Upper_threshold", Seed_val, 0);
    gd.showDialog();
    if(gd.wasCanceled()){
      IJ.error("PlugIn canceled!");
      return;
    }

    Seed_X = (int)gd.getNextNumber();
    Seed_Y = (int)gd.getNextNumber();
    int Th_Low = (int)gd.getNextNumber();
    int Th_High = (int)gd.getNextNumber();

    ByteProcessor PointArray =  new ByteProcessor(Width, Height);
    ArrayList<Integer> Array_X = new ArrayList<Integer>();
    ArrayList<Integer> Array_Y = new ArrayList<Integer>();
    // Array_X and Array_Y act as a FIFO queue read at Array_Pointer; entries are never removed, so
    // the lists end up holding every grown pixel.
    int Array_Pointer = 0;

    Array_X.add(Seed_X);
    Array_Y.add(Seed_Y);
    // Marking on enqueue rather than on dequeue keeps a pixel from being queued twice by two
    // neighbours.
    PointArray.putPixel(Seed_X, Seed_Y, EXTRACTED);

    while(Array_Pointer<Array_X.size()){
      int x = (int)Array_X.get(Array_Pointer);
      int y = (int)Array_Y.get(Array_Pointer);
      Array_Pointer++;
      int min_X = Math.max(x-1, 0);
      int min_Y = Math.max(y-1, 0);
      int max_X = Math.min(x+1, Width-1);
      int max_Y = Math.min(y+1, Height-1);
      for(int ny=min_Y; ny<=max_Y; ny++){
        for(int nx=min_X; nx<=max_X; nx++){
          int flag = PointArray.get(nx, ny);
          if(flag!=DONE && flag!=EXTRACTED){
            int value = ip.get(nx, ny);
            if(Th_Low<=value && value<=Th_High){
              Array_X.add(nx);
              Array_Y.add(ny);
              PointArray.putPixel(nx, ny, EXTRACTED);
            }
            else {
              PointArray.putPixel(nx, ny, DONE);
            }
          }
        }
      }
    }

    ImagePlus impAR = new ImagePlus("RegionGrowing2D", PointArray);
    impAR.show();
  }



    //単体実行時の入り口
    public static void main(String[] args){

            String cmd0 = "open=/Users/someuser/LAB/WORK_Sync/Research_Medical/DICOM/0010/Portal number=100 starting=1 increment=1 scale=100 file=[] or=[] sort";
            new ij.ImageJ();
            IJ.run("Image Sequence...", cmd0);
            IJ.getImage();
            IJ.setSlice(75);
            IJ.runPlugIn("RegionGrowing_2D", "");

      }

}
