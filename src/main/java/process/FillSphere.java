/*
 * Draws a solid sphere of value 255 into the open image stack, with radius and center read from a
 * dialog. run parses the four integers and hands them to FillSphere. FillSphere walks a midpoint
 * circle over X and Y offsets, and for each X offset it reaches, it asks FillCircleYZ to fill a
 * disc in that YZ plane whose radius is the circle's other coordinate. FillCircleYZ runs a second
 * midpoint circle in Y and Z and fills Z runs between mirrored boundary points, so the sphere is
 * built as a stack of filled discs.
 */
package process;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class FillSphere implements PlugInFilter {
	
	protected ImagePlus image_original;
		
	/**
	 * Keeps the image for run; the returned flags lack DOES_STACKS, so ImageJ calls run once and
	 * run reaches every slice through the stack itself.
	 */
	public int setup(String arg, ImagePlus imp) {
		if (imp == null) { 				//if no image is open..
			IJ.error("First, Create ImageStack(8-bit gray)");
			return DONE;
		}
		this.image_original = imp;
		return DOES_ALL;
	}

	public void run(ImageProcessor ip) {
		int width = image_original.getWidth();
		int height = image_original.getHeight();
		int depth = image_original.getNSlices();
	    int R; 	//Radius of the Sphere
	    int Xc;
	    int Yc;
	    int Zc;
	    
	    GenericDialog gd = new GenericDialog("Parameters");
		gd.addStringField("Radius(in Voxel):", "30");
		gd.addStringField("Center X:", Integer.toString(width / 2));
		gd.addStringField("Center Y:", Integer.toString(height / 2));
		// The default center uses integer division, so an odd size rounds down, e.g. 5 slices give
		// Z 2.
		gd.addStringField("Center Z:", Integer.toString(depth / 2));
		gd.showDialog();
		if (gd.wasCanceled()) {
			IJ.error("PlugIn canceled!");
			return;
		}
		String str;
	    
	    str = gd.getNextString();
		try {
			R = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			IJ.error("Wrong format at [Radius]");
			return;
		}
		
		str = gd.getNextString();
		try {
			Xc = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			IJ.error("Wrong format at [Xc]");
			return;
		}
		
		str = gd.getNextString();
		try {
			Yc = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			IJ.error("Wrong format at [Yc]");
			return;
		}
		
		str = gd.getNextString();
		try {
			Zc = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			IJ.error("Wrong format at [Zc]");
			return;
		}
		
		// Each parse failure above returns first, so the stack is only changed once all four
		// fields are valid integers; updateAndDraw then repaints it.
		FillSphere(image_original.getImageStack(), R, Xc, Yc, Zc);
		image_original.updateAndDraw();
	}
	
	
	public ImageStack FillSphere(ImageStack img, int R, int Xc, int Yc, int Zc) {
		int width = img.getWidth();
		int height = img.getHeight();
		int depth = img.getSize();
		
		int Diamiter = 2 * R + 1;
		
		int x, y, z;
		x = 0;
		y = R;
		z = 0;
		
		// Midpoint decision value: its sign chooses between stepping only x or stepping x and
		// lowering y.
		int d = 1 - R;
		
		// The full-radius disc at X offset 0 and the single voxels at X = ±R are drawn once here,
		// before the loop starts stepping.
		FillCircleYZ(R, img, 0, Xc, Yc, Zc);
		
		FillCircleYZ(0, img, R, Xc, Yc, Zc);
		FillCircleYZ(0, img, -R, Xc, Yc, Zc);
		
		
		// For R = 2: d = -1, so x becomes 1 and d becomes 2, giving radius 2 at X ±1 and radius 1
		// at X ±2; then d ≥ 0 gives x 2, y 1 and d 5, drawing the same discs again, and y > x
		// fails.
		while (y > x) {
			if (d < 0) {
				d += 2 * x + 3;
				x++;
			} else {
				d += 2 * (x - y) + 5;
				x++;
				y--;
			}
			
			// Swapping x and y covers both octants, and the negated calls mirror them, so every X
			// offset from -R to R gets a disc.
			FillCircleYZ(y, img, x, Xc, Yc, Zc);
			FillCircleYZ(x, img, y, Xc, Yc, Zc); 
			
			FillCircleYZ(y, img, -x, Xc, Yc, Zc); 
			FillCircleYZ(x, img, -y, Xc, Yc, Zc);
		}
				
		return img;
	}

	/**
	 * Fills a disc of radius R in the plane X+Xc around (Yc, Zc); R = 0 sets only the centre
	 * voxel.
	 */
	protected void FillCircleYZ(int R, ImageStack outStack, int X, int Xc, int Yc, int Zc) {
		//Slice 2D is on YZ-Plane
		int y, z;
		y = 0;
		z = R;
		
		int d = 1 - R;
		
		for (int zp = z; zp >= -z; zp--) {
			outStack.setVoxel(X+Xc, y+Yc, zp+Zc, (double)255);
		}
		
		// Marks the two ends of the Y diameter, at Y offsets ±R and Z offset 0.
		outStack.setVoxel(X+Xc, z+Yc, y+Zc, (double)255);
		outStack.setVoxel(X+Xc, -z+Yc, y+Zc, (double)255);
		
		while (z > y) {
			if (d < 0) {
				d += 2 * y + 3;
				y++;
			} else {
				d += 2 * (y - z) + 5;
				y++;
				z--;
			}
			
			// Columns at Y = ±y span Z ±z and columns at Y = ±z span Z ±y: the mirror images of
			// boundary point (y, z), which together fill all eight octants.
			for (int zp = z; zp >= -z; zp--) {
				outStack.setVoxel(X+Xc, y+Yc, zp+Zc, (double)255);
			}
			
			for (int zp = y; zp >= -y; zp--) {
				outStack.setVoxel(X+Xc, z+Yc, zp+Zc, (double)255);
			}
			
			for (int zp = z; zp >= -z; zp--) {
				outStack.setVoxel(X+Xc, -y+Yc, zp+Zc, (double)255);
			}
			
			for (int zp = y; zp >= -y; zp--) {
				outStack.setVoxel(X+Xc, -z+Yc, zp+Zc, (double)255);
			}
		}
	}
	
	/**
	 * Starts ImageJ, opens an image sequence as a stack and runs this plugin on it, for launching
	 * outside the Plugins menu.
	 */
	public static void main(String[] args) {
		// set the plugins.dir property to make the plugin appear in the Plugins menu
		String pluginsDir = "/Users/user/Dropbox/Program/Fiji/fiji/";
		System.setProperty("plugins.dir", pluginsDir);
		String macrosDir = "/Users/user/Dropbox/Program/Fiji/fiji/";
		System.setProperty("macros.dir", macrosDir);
		
		// start ImageJ
		new ImageJ();
		
		IJ.run(
				"Image Sequence...", 
				"open=/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130401_SampleData_0035/OP_Data/Liver/Liver03 number=200 starting=1 increment=1 scale=100 file=[] or=[] sort"
		);
		IJ.runPlugIn("process.FillSphere", "");
	}
	
}
