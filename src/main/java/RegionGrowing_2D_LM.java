/*
 * Grows a region from one seed pixel over 8-connected pixels whose values lie in an inclusive
 * threshold range. The seed comes from a point selection or the image centre, and a dialog
 * confirms it along with both thresholds. A breadth-first flood driven by a LinkedList of point2Di
 * then builds an 8-bit image with grown pixels at 255, rejected neighbours at 128 and the rest at
 * 0.
 */
import base.point2Di;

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
import java.util.LinkedList;

public class RegionGrowing_2D_LM implements PlugInFilter{

  protected ImagePlus image;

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
      // The seed value only fills the dialog's threshold defaults; both default to it, so by
      // default only pixels equal to the seed grow.
      Seed_val = ip.getPixel(Seed_X, Seed_Y);
    } else {
       Seed_X = Width/2;
       Seed_Y = Height/2;
       Seed_val = ip.getPixel(Seed_X, Seed_Y);
    }

    GenericDialog gd = new GenericDialog("Parameters");
    gd.addNumericField("Seed_X", Seed_X, 0);
    gd.addNumericField("Seed_Y", Seed_Y, 0);
    gd.addNumericField("Lower_threshold", Seed_val, 0);
    gd.addNumericField("Upper_threshold", Seed_val, 0);
    gd.showDialog();
    if(gd.wasCanceled()){
      IJ.error("PlugIn canceled!");
      // Cancelling ends the run without creating an output image.
      return;
    }

    Seed_X = (int)gd.getNextNumber();
    Seed_Y = (int)gd.getNextNumber();
    int Th_Low = (int)gd.getNextNumber();
    int Th_High = (int)gd.getNextNumber();

    ByteProcessor PointArray =  new ByteProcessor(Width, Height);
    LinkedList<point2Di> queue = new LinkedList<point2Di>();

    queue.offer(new point2Di(Seed_X, Seed_Y));
    // Marking the seed as EXTRACTED before the loop keeps its neighbours from re-queueing it;
    // likewise each accepted pixel is marked when queued, so none enters twice.
    PointArray.putPixel(Seed_X, Seed_Y, EXTRACTED);

    while(!queue.isEmpty()) {
      point2Di p = queue.poll();
      int min_X = Math.max(p.getX()-1, 0);
      int min_Y = Math.max(p.getY()-1, 0);
      int max_X = Math.min(p.getX()+1, Width-1);
      // The 3x3 window is clipped to the image, e.g. a point at x = 0 in a 512-wide image scans
      // columns 0 to 1; the centre is skipped because it is already EXTRACTED.
      int max_Y = Math.min(p.getY()+1, Height-1);

      for(int ny=min_Y; ny<=max_Y; ny++){
        for(int nx=min_X; nx<=max_X; nx++){
          int flag = PointArray.get(nx, ny);
          if(flag!=DONE && flag!=EXTRACTED){
            int value = ip.get(nx, ny);
            if(Th_Low<=value && value<=Th_High){
              queue.offer(new point2Di(nx, ny));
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
            IJ.runPlugIn("RegionGrowing_2D_LM", "");

      }

}
