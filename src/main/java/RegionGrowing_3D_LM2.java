/*
 * Grows a 3D region from a seed voxel and marks it in a new 8-bit stack of the same size, which is
 * shown at the end. A voxel joins the region when it is 26-connected to the seed and its intensity
 * lies within two user thresholds. setup stores the image and its ROI. run takes the seed from a
 * point ROI, or from the stack centre when there is none, lets the user confirm the seed and
 * thresholds in a dialog, and then does a breadth-first search with a queue. The result stack also
 * serves as the visited set.
 */
import base.point3Di;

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
import java.util.LinkedList;

/**
 * 3D Voxel-Based region growing ( 3D Region growing : Piece of Laboratory Manual)
 */
public class RegionGrowing_3D_LM2 implements PlugInFilter {
	
	/** The image on which to operate. */
	protected ImagePlus image;
	
	/**
	 * Both values are written into the result stack: 0x80 (128) marks voxels tested and rejected,
	 * 0xff (255) marks accepted ones. A voxel holding either value is never tested again, so
	 * rejected neighbours appear grey in the output.
	 */
	static final int DONE=0x80;
	static final int EXTRACTED=0xff;
	Roi roi;
	int z;

	public RegionGrowing_3D_LM2() {
	}

	public int setup(String arg, ImagePlus imp) {
		this.image=imp;
		if (imp!=null) roi=imp.getRoi();
		return DOES_8G+DOES_16;
	}

	public void run(ImageProcessor ip) {
		int Th_Low;
		int Th_High;
		int Seed_X;
		int Seed_Y;
		int Seed_Z;
		int Seed_val;
		int min_X, min_Y, min_Z;
		int max_X, max_Y, max_Z;
		int Width, Height, Depth;
		int[] dimensions=new int[5];
		// getDimensions returns width, height, channels, slices, frames, so index 3 is the slice
		// count used as depth.
		dimensions=image.getDimensions();
		Width=dimensions[0];
		Height=dimensions[1];
		Depth=dimensions[3];

		if (roi instanceof PointRoi) {
			PointRoi ptRoi=(PointRoi)roi;
			Rectangle r= ptRoi.getBounds();
			Seed_X=r.x;
			Seed_Y=r.y;
			// getCurrentSlice is 1-based, like the Seed_Z field in the dialog; run turns it into a
			// 0-based index after the dialog closes.
			Seed_Z=this.image.getCurrentSlice();
			Seed_val=ip.getPixel(Seed_X,Seed_Y);
		} else {
			Seed_X=Width/2;
			Seed_Y=Height/2;
			Seed_Z=1;
			Seed_val=(int)image.getStack().getVoxel(Seed_X,Seed_Y,0);
		}
		GenericDialog gd=new GenericDialog("Parameters");
		gd.addNumericField("Seed_X",Seed_X,0);
		gd.addNumericField("Seed_Y",Seed_Y,0);
		gd.addNumericField("Seed_Z",Seed_Z,0);
		// Both thresholds default to the seed intensity. With a seed of 120 the range is
		// [120,120], so only neighbours of exactly 120 are grown.
		gd.addNumericField("Lower_threshold",Seed_val,0);
		gd.addNumericField("Upper_threshold",Seed_val,0);
		gd.addCheckbox("Only Result", true);

		gd.showDialog();
		if (gd.wasCanceled()) {
			IJ.error("PlugIn canceled!");
			return ;
		}
		Seed_X=(int)gd.getNextNumber();
		Seed_Y=(int)gd.getNextNumber();
		// The dialog's Seed_Z is a slice number, so slice 1 becomes z index 0 here.
		Seed_Z=(int)gd.getNextNumber()-1; // slice number (1 origin) to z index
		Th_Low=(int)gd.getNextNumber();
		Th_High=(int)gd.getNextNumber();
		gd.getNextBoolean();

		ImageStack inputStack=this.image.getStack();
		ImagePlus PointArray_imp= IJ.createImage("RegionGrawing3D_LM", "8-bit black", Width, Height, Depth);
		ImageStack PointArray=PointArray_imp.getStack();
		LinkedList<point3Di> queue = new LinkedList<point3Di>();
		queue.offer(new point3Di(Seed_X,Seed_Y,Seed_Z));
		// The seed is marked before the loop so it is never queued again; it is marked whether or
		// not its own value lies in the range.
		PointArray.setVoxel(Seed_X, Seed_Y, Seed_Z, EXTRACTED);
		while(!queue.isEmpty()) {
			point3Di p=queue.poll();
			// The 3×3×3 neighbourhood is clamped to the stack. At corner (0,0,0) only a 2×2×2 box
			// of 8 voxels is scanned, and that box includes p itself, which is already marked.
			min_X=Math.max(p.getX()-1,0);
			min_Y=Math.max(p.getY()-1,0);
			min_Z=Math.max(p.getZ()-1,0);
			max_X=Math.min(p.getX()+1, Width-1);
			max_Y=Math.min(p.getY()+1, Height-1);
			max_Z=Math.min(p.getZ()+1, Depth-1);
			for(int nz=min_Z;nz<=max_Z;nz++) {
				for(int ny=min_Y;ny<=max_Y;ny++) {
					for(int nx=min_X;nx<=max_X;nx++) {
						int flag=(int)PointArray.getVoxel(nx, ny, nz);
						// On its first visit each voxel becomes EXTRACTED and queued, or DONE.
						// Each voxel therefore enters the queue at most once, and the loop ends
						// after at most Width*Height*Depth polls.
						if (!((flag==DONE)||(flag==EXTRACTED))) {
							int value=(int)inputStack.getVoxel(nx, ny, nz);
							// The range is inclusive. If Th_Low > Th_High no voxel passes, and
							// only the seed is marked.
							if ((Th_Low<=value)&&(value<=Th_High)){
								queue.offer(new point3Di(nx, ny, nz));
								PointArray.setVoxel(nx, ny, nz, EXTRACTED);
							}else{
								PointArray.setVoxel(nx, ny, nz, DONE);
							}
						}							
					}
				}
			}
		}
		PointArray_imp.show();

	}

	/**
	 * Starts ImageJ with fixed plugin and macro directories, opens a 431-image sequence from a
	 * fixed folder and runs the filter on the active image.
	 */
	public static void main(String[] args){
		String pluginsDir = "/Users/labuser/Dropbox/Program/Fiji/fiji/";
		System.setProperty("plugins.dir", pluginsDir);
		String macrosDir = "/Users/labuser/Dropbox/Program/Fiji/fiji/";
		System.setProperty("macros.dir", macrosDir);

		new ImageJ();

		IJ.run("Image Sequence...", "open=/Users/labuser/LAB/WORK_Sync/Research_Medical/DICOM/0001/Portal number=431 starting=1 increment=1 scale=100 file=[] or=[] sort");
		IJ.getImage();
		IJ.runPlugIn("RegionGrowing_3D_LM2", "");
	}

}
