/*
 * Grows a labelled 3D region from one seed voxel through a stack. It accepts neighbours whose
 * intensity lies within an inclusive threshold range, and growth in Y never goes below the seed's
 * row. setup sizes the per-voxel flag array, init creates the black output stack and binds the
 * input stack, and process then writes Label into the output breadth-first; these must run in that
 * order. run drives them from a dialog seeded by a point selection, and the getters expose the
 * count, bounding box and result image afterwards.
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

public class RegionGrowing_3D_Y_Plus implements PlugInFilter
{
	protected ImagePlus image;
	ImagePlus PointArray_imp;

	/**
	 * Flag values: the array's default 0 means unvisited, DONE marks a voxel tested and rejected
	 * (or any visited voxel in process_wo_ExtFlagChk), and EXTRACTED marks a voxel accepted into
	 * the region.
	 */
	final static byte DONE 		= -1;
	final static byte EXTRACTED 	= 127;
	/**
	 * Static, so a value set through setLabel or resetLabel is shared by every instance of this
	 * class until it is changed again.
	 */
	static int Label		= 255;
	public void resetLabel(){Label=255;}

	/**
	 * When false, process leaves the bounds at their inverted start values, so getBound then
	 * reports start coordinates greater than end ones.
	 */
	boolean	findBoundingBox = false;

	int Width;
	int Height;
	int Depth;
	ImageStack inputStack;
	ImageStack PointArray;

	/**
	 * Count of voxels accepted by the last process call, seed included; process_wo_ExtFlagChk does
	 * not update it.
	 */
	int VoxelNumber;
	/**
	 * Inclusive bounding box of accepted voxels: the B_?s fields hold the minimum corner and the
	 * B_?e fields the maximum corner.
	 */
	int B_Xs;
	int B_Ys;
	int B_Zs;
	int B_Xe;
	int B_Ye;
	int B_Ze;

	Roi roi;

	int z;
	/**
	 * Indexed [x][y][z] and allocated only in setup, so it is never cleared between process calls
	 * and a later call skips voxels flagged earlier.
	 */
	byte[][][]	flag;

	public int setup(String arg, ImagePlus imp)
	{
		image = imp;
		// When there is no image, ImageJ is only querying capabilities: 8-bit gray or 16-bit
		// input, and a stack is required.
		if(imp==null)	return DOES_8G + DOES_16 + STACK_REQUIRED;
		roi = imp.getRoi();

		int[] dimensions = new int[5];
		dimensions = image.getDimensions();
		Width 	= dimensions[0];
		Height 	= dimensions[1];
		// Index 3 of ImagePlus.getDimensions is the slice count; channels and frames are ignored.
		Depth	= dimensions[3];

		flag = new byte[Width][Height][Depth];

		return DOES_8G + DOES_16 + STACK_REQUIRED;
	}


	public void run(ImageProcessor ip)
	{
		int Seed_X;
		int Seed_Y;
		int Seed_Z;
		int Seed_val;
		//	----------------------------------------	パラメータ設定
		if(roi instanceof PointRoi)
		{
			PointRoi ptRoi = (PointRoi)roi;
			Rectangle bounds = ptRoi.getBounds();

			Seed_X = bounds.x;
			Seed_Y = bounds.y;
			// getCurrentSlice is 1-origin, matching the Seed_Z dialog field, which is converted to
			// a 0-based index after the dialog.
			Seed_Z = image.getCurrentSlice();

			Seed_val = ip.getPixel(Seed_X, Seed_Y);
		}
		else
		{
			Seed_X = Width/2;
			Seed_Y = Height/2;
			Seed_Z = 1;

			// Without a point selection the seed defaults to the centre of the first slice;
			// getVoxel takes a 0-based z, so 0 here matches Seed_Z = 1.
			Seed_val = (int)image.getStack().getVoxel(Seed_X, Seed_Y, 0);
		}
		GenericDialog gd = new GenericDialog("Parameters");
		gd.addNumericField("Seed_X", 		Seed_X,		0);
		gd.addNumericField("Seed_Y", 		Seed_Y,		0);
		gd.addNumericField("Seed_Z", 		Seed_Z, 	0);
		// Both thresholds default to the seed intensity, so unless they are edited only voxels
		// equal to it join the region, e.g. exactly 120 when the seed reads 120.
		gd.addNumericField("Lower_threshold", 	Seed_val, 	0);
		gd.addNumericField("Upper_threshold", 	Seed_val, 	0);
		gd.showDialog();
		if (gd.wasCanceled())
		{
			IJ.error("PlugIn canceled!");
			return;
		}
		Seed_X 	= (int)gd.getNextNumber();
		Seed_Y 	= (int)gd.getNextNumber();
		Seed_Z	= (int)gd.getNextNumber()-1; // slice number (1 origin) to z index

		int Th_Low	= (int)gd.getNextNumber();
		int Th_High	= (int)gd.getNextNumber();

		// ---------------------------------------- Region Growing
		init("RegionGrawing3D_Y+", "8-bit");
		process(Seed_X, Seed_Y, Seed_Z, Th_Low, Th_High);
		show();
	}

	/**
	 * パラメータの設定
	 */
	public void init(String title, String bit_Depth)
	{
		// Only 8-bit and 16-bit outputs are accepted; anything else ends the whole JVM through
		// System.exit.
		if(!"8-bit".equals(bit_Depth) && !"16-bit".equals(bit_Depth))
		{
			IJ.showMessage("bit_Depth must be 8-bit or 16-bit");
			System.exit(0);
			return;
		}
		// The black fill leaves every voxel outside the region at 0, so the output holds Label
		// only where the region grew.
		bit_Depth = bit_Depth + " " + "black";

		PointArray_imp 	= IJ.createImage(title, bit_Depth, Width, Height, Depth);
		inputStack 	= image.getStack();
		PointArray	= PointArray_imp.getStack();
	}
	/**
	 * 着目領域にユニークなラベル値を登録
	 */
	public void setLabel(int label)
	{
		Label = label;
	}

	/**
	 * ROIの外接矩形を探索するかどうかをセット
	 */
	public void setFindBoundingBox(boolean flag)
	{
		findBoundingBox = flag;
	}

	/**
	 * Region Growing
	 */
	public void process(int Seed_X, int Seed_Y, int Seed_Z, int Th_Low, int Th_High)
	{
		VoxelNumber   	= 0;
		// The box starts inverted so that the first min/max against the seed collapses it onto
		// that voxel; e.g. Width 512 gives B_Xs 511 and B_Xe 0 until then.
		B_Xs 	= Width - 1;
		B_Ys 	= Height - 1;
		B_Zs 	= Depth - 1;
		B_Xe 	= 0;
		B_Ye 	= 0;
		B_Ze 	= 0;

		int min_X, min_Y, min_Z;
		int max_X, max_Y, max_Z;
		int value;

		LinkedList<point3Di> queue = new LinkedList<point3Di>();

		// A LinkedList used with offer and poll is a FIFO, so growth is breadth-first. The seed is
		// labelled without a threshold test and counted in VoxelNumber and the bounding box.
		queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));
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

		while(!queue.isEmpty())
		{
			point3Di p = queue.poll();

			// Clamped to the stack, the neighbourhood spans at most 3 x 2 x 3 voxels; because
			// min_Y is the current row, a seed at y 10 can never label row 9.
			min_X = Math.max(p.getX() - 1, 0);
			// Y方向は+側にのみ成長
			min_Y = p.getY();
			min_Z = Math.max(p.getZ() - 1, 0);

			max_X = Math.min(p.getX() + 1, (Width - 1));
			max_Y = Math.min(p.getY() + 1, (Height - 1));
			max_Z = Math.min(p.getZ() + 1, (Depth - 1));

			for(int nz = min_Z; nz <= max_Z; nz++)
			{
				for(int ny = min_Y; ny <= max_Y; ny++)
				{
					for(int nx = min_X; nx <= max_X; nx++)
					{
						byte flag_tmp = flag[nx][ny][nz];
						// Skipping both flag states means each voxel is tested against the
						// thresholds at most once; the polled voxel itself is skipped because it
						// is already EXTRACTED.
						if(flag_tmp == DONE || flag_tmp == EXTRACTED)
							continue;

						value = (int)inputStack.getVoxel(nx, ny, nz);

						if((Th_Low <= value) && (value <= Th_High))
						{
							// The voxel is flagged when it is enqueued rather than when it is
							// polled, so two neighbours cannot queue it twice.
							queue.offer(new point3Di(nx, ny, nz));
							PointArray.setVoxel(nx, ny, nz, Label);
							flag[nx][ny][nz] = EXTRACTED;

							VoxelNumber ++;
							if(findBoundingBox)
							{
								B_Xs = Math.min(B_Xs, nx);
								B_Ys = Math.min(B_Ys, ny);
								B_Zs = Math.min(B_Zs, nz);
								B_Xe = Math.max(B_Xe, nx);
								B_Ye = Math.max(B_Ye, ny);
								B_Ze = Math.max(B_Ze, nz);
							}
						}
						else
						{
							// A rejected voxel also stays rejected for later calls, since the
							// flags are never reset.
							flag[nx][ny][nz] = DONE;
						}
					}
				}
			}
		}
	}

	/**
	 * Region Growing
	 *
	 *	抽出済みフラグは確認せず、DONE以外のボクセルを対象とする
	 */
	public void process_wo_ExtFlagChk(int Seed_X, int Seed_Y, int Seed_Z, int Th_Low, int Th_High)
	{
		// Unlike process, voxels flagged EXTRACTED by an earlier call are tested again, and every
		// voxel this call touches becomes DONE whether it is accepted or not. VoxelNumber and the
		// bounding box are left untouched, and the neighbourhood is the full clamped 3 x 3 x 3
		// block, with no restriction in Y.
		int min_X, min_Y, min_Z;
		int max_X, max_Y, max_Z;
		int value;

		LinkedList<point3Di> queue = new LinkedList<point3Di>();

		queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));
		PointArray.setVoxel(Seed_X, Seed_Y, Seed_Z, Label);
		flag[Seed_X][Seed_Y][Seed_Z] = DONE;

		while(!queue.isEmpty())
		{
			point3Di p = queue.poll();

			min_X = Math.max(p.getX() - 1, 0);
			min_Y = Math.max(p.getY() - 1, 0);
			min_Z = Math.max(p.getZ() - 1, 0);

			max_X = Math.min(p.getX() + 1, (Width - 1));
			max_Y = Math.min(p.getY() + 1, (Height - 1));
			max_Z = Math.min(p.getZ() + 1, (Depth - 1));

			for(int nz = min_Z; nz <= max_Z; nz++)
			{
				for(int ny = min_Y; ny <= max_Y; ny++)
				{
					for(int nx = min_X; nx <= max_X; nx++)
					{
						byte flag_tmp = flag[nx][ny][nz];

						if(flag_tmp == DONE)	continue;

						value = (int)inputStack.getVoxel(nx, ny, nz);

						if((Th_Low <= value) && (value <= Th_High))
						{
							queue.offer(new point3Di(nx, ny, nz));
							PointArray.setVoxel(nx, ny, nz, Label);
							flag[nx][ny][nz] = DONE;
						}
						else
						{
							flag[nx][ny][nz] = DONE;
						}
					}
				}
			}
		}
	}

	/**
	 * 任意の座標のフラグを返す
	 */
	public byte getFlag(int x, int y, int z)
	{
		// An index outside the stack throws ArrayIndexOutOfBoundsException.
		return flag[x][y][z];
	}

	public int getVoxelNumber(){return VoxelNumber;}
	public Bound3D getBound()
	{
		// Reflects only the last process call, and only if findBoundingBox was set before that
		// call.
		Bound3D bound = new Bound3D(B_Xs, B_Ys, B_Zs, B_Xe, B_Ye, B_Ze);
		return bound;
	}
	public ImagePlus getResultImage(){return PointArray_imp;}

	public void show()
	{
		PointArray_imp.show();
	}

	public void show_binary_image(int level)
	{
		int bitdepth = PointArray_imp.getBitDepth();

		for(int z=0; z<Depth; z++)
		{
			for(int y=0; y<Height; y++)
			{
				for(int x=0; x<Width; x++)
				{
					// Voxels at or above level receive the foreground value for the bit depth and
					// all others get 0, overwriting the labels in place.
					if(level <= PointArray.getVoxel(x,y,z))
					{
						if(bitdepth==16)
							PointArray.setVoxel(x,y,z, 2147483647);
						else
							PointArray.setVoxel(x,y,z, 255);
					}
					else
						PointArray.setVoxel(x,y,z, 0);
				}
			}
		}
		PointArray_imp.show();
		// The conversion goes through IJ.run, so it applies to whichever image is current at that
		// moment.
		IJ.run("8-bit");
	}

	/**
	 * Starts ImageJ standalone, opens an image sequence of 100 files as a stack and runs this
	 * plugin on it, with ImageJ calling setup and then run.
	 */
	public static void main(String[] args)
	{
		String pluginsDir = "/Users/someone/Dropbox/Program/Fiji/fiji/";
		System.setProperty("plugins.dir", pluginsDir);

		String macrosDir = "/Users/someone/Dropbox/Program/Fiji/fiji/";
		System.setProperty("macros.dir", macrosDir);
		new ImageJ();
		IJ.run("Image Sequence...", "open=/Users/someone/LAB/WORK_Sync/Research_Medical/DICOM/0001/Portal number=100 starting=1 increment=1 scale=100 file=[] or=[] sort");
		IJ.getImage();

		IJ.runPlugIn("process.RegionGrowing_3D_Y_Plus", "");
	}
}
