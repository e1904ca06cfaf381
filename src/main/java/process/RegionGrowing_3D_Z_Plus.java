/*
 * Grows a labelled 3D region from one seed voxel through an 8- or 16-bit stack, accepting
 * neighbours whose intensity lies inside an inclusive threshold range and writing a label value
 * into a separate output stack. setup reads the stack size and allocates the per-voxel flag array,
 * init creates the blank output stack, and only then can process or process_wo_ExtFlagChk run; run
 * chains these after a parameter dialog and shows the result. The flag array is shared by both
 * growth methods and is not cleared between calls, so a second call on the same instance skips
 * voxels already decided by the first. VoxelNumber and the bounding box are filled only by
 * process.
 */
package process;

import base.Bound3D;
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

public class RegionGrowing_3D_Z_Plus implements PlugInFilter{
	
	protected ImagePlus image;
	ImagePlus			PointArray_imp;
	
	static final byte DONE = -1;
	static final byte EXTRACTED = 127;
	/**
	 * Static, so the label is shared by every instance; setLabel changes it for all of them and
	 * resetLabel restores 255.
	 */
	static int Label = 255;
	public void resetLabel(){
		Label = 255;
	}
	
	boolean findBoundingBox = false;
	int Width;
	int Height;
	int Depth;                  // width, height, number of slices
	ImageStack inputStack;
	ImageStack PointArray;
	int VoxelNumber;
	/**
	 * Inclusive start and end corners of the bounding box of accepted voxels, as 0-based voxel
	 * indices.
	 */
	int B_Xs, B_Ys,B_Zs,B_Xe,B_Ye,B_Ze;
	Roi roi;
	int z;
	byte flag[][][]; //using for border judgement
	/**
	 * The returned flags restrict the plugin to 8-bit grey or 16-bit images that are stacks.
	 */
	public int setup(String arg, ImagePlus imp) {
		image = imp;
		if (imp == null) return DOES_8G+DOES_16+STACK_REQUIRED;
		roi = imp.getRoi();
		int[] dimensions = new int[5];
		dimensions = image.getDimensions();
		Width = dimensions[0];
		Height = dimensions[1];
		Depth = dimensions[3]; // This value depends on the alignment of stack. Take care!
		// One byte per voxel, all 0 meaning untested; a 512 x 512 x 100 stack takes 26,214,400
		// bytes.
		flag = new byte [Width][Height][Depth];
		return DOES_8G+DOES_16+STACK_REQUIRED;
	}

	public void run(ImageProcessor ip) {
		int Seed_X, Seed_Y, Seed_Z;
		int Th_Low, Th_High;
		int Seed_val;
		// A point selection supplies the seed: x and y come from the corner of its bounding
		// rectangle and z from the current slice, still 1-based at this point.
		if(((Object)roi) instanceof PointRoi){
			PointRoi ptRoi = (PointRoi)((Object)roi);
			Rectangle bound = ptRoi.getBounds();
			Seed_X = bound.x;
			Seed_Y = bound.y;
			Seed_Z = image.getCurrentSlice();
			Seed_val = ip.getPixel(Seed_X, Seed_Y);
		}else{
			// Without a point selection the seed defaults to the centre of the first slice, e.g.
			// (256, 256) in a 512 x 512 stack.
			Seed_X = Width/2;
			Seed_Y = Height/2;
			Seed_Z = 1;
			Seed_val = image.getStack().getProcessor(Seed_Z).getPixel(Seed_X, Seed_Y);
		}
		// Both thresholds default to the seed's own value, so accepting the dialog unchanged grows
		// only over voxels exactly equal to it.
		GenericDialog gd = new GenericDialog("Parameters");
		gd.addNumericField("Seed_X", Seed_X, 0);
		gd.addNumericField("Seed_Y", Seed_Y, 0);
		gd.addNumericField("Seed_Z", Seed_Z, 0);
		gd.addNumericField("Lower_threshold", Seed_val, 0);
		gd.addNumericField("Upper_threshold", Seed_val, 0);

		gd.showDialog();
		if (gd.wasCanceled()) {
			IJ.error("PlugIn canceled!");
			return;
		}
		Seed_X = (int) gd.getNextNumber();
		Seed_Y = (int) gd.getNextNumber();
		Seed_Z = (int) gd.getNextNumber()-1; // slice number (1 origin) to z index
		Th_Low = (int) gd.getNextNumber();
		Th_High = (int) gd.getNextNumber();
		// init must come before process, which writes into the stacks init sets up.
		init("RegionGrawing3D_Z+","8-bit");
		process(Seed_X, Seed_Y, Seed_Z, Th_Low, Th_High);
		show();
	}
	/**
	 * Creates an empty output stack the same size as the input, titled and typed from the
	 * arguments, and caches both stacks for the growth methods.
	 */
	public void init(String title, String bit_Depth){
		if(bit_Depth != "8-bit" && bit_Depth != "16-bit"){
			IJ.showMessage("bit_Depth must be 8-bit or 16-bit");
			System.exit(0);
		}
		// Appending black asks IJ.createImage for a zero background, so unlabelled voxels read 0.
		bit_Depth += " " + "black";
		PointArray_imp = IJ.createImage(title, bit_Depth, Width, Height, Depth);
		inputStack = image.getStack();
		PointArray = PointArray_imp.getStack();
	}
	public void setLabel(int label){
		this.Label = label;
	}
	public void setFindBoundingBox(boolean flag){
		findBoundingBox = flag;
	}
	/**
	 * Breadth-first growth: each accepted voxel is labelled, flagged EXTRACTED, counted and
	 * queued, and each rejected one is flagged DONE so it is not tested again. Preconditions:
	 * setup and init have run and the seed lies inside the stack.
	 */
	public void process(int Seed_X, int Seed_Y, int Seed_Z, int Th_Low, int Th_High) {
		VoxelNumber = 0;
		// The box starts inverted, with start at the far edge and end at 0, so the first accepted
		// voxel sets it. If findBoundingBox is false, getBound returns this inverted box.
		B_Xs = Width - 1;
		B_Ys = Height - 1;
		B_Zs = Depth - 1;
		B_Xe = 0;
		B_Ye = 0;
		B_Ze = 0;

		LinkedList<point3Di> queue = new LinkedList<point3Di>();
		queue.offer(new point3Di(Seed_X, Seed_Y,Seed_Z));
		// The seed is labelled without a threshold test and is counted in VoxelNumber and the box.
		PointArray.setVoxel(Seed_X, Seed_Y, Seed_Z, Label);
		flag[Seed_X][Seed_Y][Seed_Z] = EXTRACTED;
		VoxelNumber++;
		if(findBoundingBox) {
			B_Xs = Math.min(B_Xs, Seed_X);
			B_Ys = Math.min(B_Ys, Seed_Y);
			B_Zs = Math.min(B_Zs, Seed_Z);
			B_Xe = Math.max(B_Xe, Seed_X);
			B_Ye = Math.max(B_Ye, Seed_Y);
			B_Ze = Math.max(B_Ze, Seed_Z);
		}
		while (!queue.isEmpty()) {
			point3Di p = queue.poll();
			// The neighbourhood is the 3 x 3 block in x and y clamped to the image edges, but in z
			// only the current and next slice, so the region spreads only toward higher slice
			// indices; from a seed at z = 5, slices 0 to 4 are never reached.
			int min_X = Math.max(p.getX()-1, 0);
			int min_Y = Math.max(p.getY()-1, 0);
			int min_Z = p.getZ();
			int max_X = Math.min(p.getX()+1, Width-1);
			int max_Y = Math.min(p.getY()+1, Height-1);
			int max_Z = Math.min(p.getZ()+1, Depth-1);
			for (int nz = min_Z; nz <= max_Z; nz++) {
				for (int ny = min_Y; ny <= max_Y; ny++) {
					for (int nx = min_X; nx <= max_X; nx++) {
						byte flag_tmp = flag[nx][ny][nz];
						// A voxel already labelled or rejected is skipped, which keeps any voxel
						// from being queued twice.
						if(flag_tmp == DONE || flag_tmp == EXTRACTED)continue;
						int value = (int)inputStack.getVoxel(nx, ny, nz);
						// Both ends of the range are inclusive; with Th_Low 100 and Th_High 120,
						// values 100 and 120 are accepted and 99 is not.
						if ((Th_Low <= value)&&(value <= Th_High)) {
							queue.offer(new point3Di(nx, ny, nz));
							PointArray.setVoxel(nx, ny, nz, (int) Label);
							flag[nx][ny][nz] = EXTRACTED;
							VoxelNumber++;
							if (findBoundingBox) {
								B_Xs = Math.min(B_Xs, nx);
								B_Ys = Math.min(B_Ys, ny);
								B_Zs = Math.min(B_Zs,nz);
								B_Xe = Math.max(B_Xe, nx);
								B_Ye = Math.max(B_Ye, ny);
								B_Ze = Math.max(B_Ze, nz);
							}
						}else{
							flag[nx][ny][nz] = DONE;
						}
					}
				}
			}
		}
	}
	//  This function runs without checking whether each voxel is extracted/searched or not.
	public void process_wo_ExtFlagChk(int Seed_X, int Seed_Y, int Seed_Z, int Th_Low, int Th_High) {

		// Same breadth-first growth but over the full 26-neighbourhood, including the previous
		// slice. Every tested voxel is flagged DONE whether accepted or not, so only DONE blocks a
		// revisit and voxels left EXTRACTED by process are tested again. VoxelNumber and the
		// bounding box are not updated.
		LinkedList<point3Di> queue = new LinkedList<point3Di>();
		queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));
		PointArray.setVoxel(Seed_X, Seed_Y, Seed_Z, Label);
		flag[Seed_X][Seed_Y][Seed_Z] = DONE;

		while (!queue.isEmpty()) {
			point3Di p = queue.poll();
			int min_X = Math.max(p.getX()-1, 0);
			int min_Y = Math.max(p.getY()-1, 0);
			int min_Z = Math.max(p.getZ()-1, 0);
			int max_X = Math.min(p.getX()+1, Width-1);
			int max_Y = Math.min(p.getY()+1, Height-1);
			int max_Z = Math.min(p.getZ()+1, Depth-1);

			for (int nz = min_Z; nz <= max_Z; nz++) {
				for (int ny = min_Y; ny <= max_Y; ny++) {
					for (int nx = min_X; nx <= max_X; nx++) {
						byte flag_tmp = flag[nx][ny][nz];

						if(flag_tmp == DONE){continue;}

						int value = (int)inputStack.getVoxel(nx, ny, nz);
						if ((Th_Low <= value)&&(value <= Th_High)) {
							queue.offer(new point3Di(nx, ny, nz));
							PointArray.setVoxel(nx, ny, nz, Label);
							flag[nx][ny][nz] = DONE;
						}else{
							flag[nx][ny][nz] = DONE;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 for an untested voxel, EXTRACTED (127) for one accepted by process and DONE (-1)
	 * for one rejected, or visited by process_wo_ExtFlagChk.
	 */
	public byte getFlag(int x, int y, int z){
		return flag[x][y][z];
	}
	public int getVoxelNumber(){
		return VoxelNumber;
	}
	public Bound3D getBound(){
		Bound3D bound = new Bound3D(B_Xs, B_Ys, B_Zs, B_Xe, B_Ye, B_Ze);
		return bound;
	}
	public ImagePlus getResultImage(){
		return PointArray_imp;
	}
	public void show(){
		PointArray_imp.show();
	}
	/**
	 * Rewrites the label image in place as two levels: voxels whose value is at least level get
	 * the foreground value for its bit depth, all others 0; the image is then shown and the active
	 * image converted to 8-bit.
	 */
	public void show_binary_image(int level){
		int bitdepth = PointArray_imp.getBitDepth();
		for(int z=0; z<Depth; z++){
			for(int y=0; y<Height; y++){
				for(int x=0; x<Width; x++){
					if(level <= PointArray.getVoxel(x, y, z)){
						if(bitdepth == 16){
							PointArray.setVoxel(x, y, z, 2147483647.0);
						}else{
							PointArray.setVoxel(x, y, z, 255.0);
						}
					}else{
						PointArray.setVoxel(x, y, z, 0.0);
					}
				}
			}
		}
		PointArray_imp.show();
		IJ.run("8-bit");
	}
	/**
	 * Development launcher: sets the plugin and macro folders, starts ImageJ, opens an image
	 * sequence and runs this plugin on it.
	 */
	public static void main(String[] args){
		String pluginsDir = "/Users/jdoe/Dropbox/Program/Fiji/fiji/";
		System.setProperty("plugins.dir", pluginsDir);
		String macrosDir = "/Users/jdoe/Dropbox/Program/Fiji/fiji/";
		System.setProperty("macros.dir", macrosDir);

		new ImageJ();
		IJ.run("Image Sequence...", "open=/Users/jdoe/LAB/WORK_Sync/Research_Medical/DICOM/0001/Portal number=100 starting=1 increment=1 scale=100 file=[] or=[] sort");
		IJ.getImage();
		IJ.runPlugIn("process.RegionGrowing_3D_Z_Plus","");
	}
}
