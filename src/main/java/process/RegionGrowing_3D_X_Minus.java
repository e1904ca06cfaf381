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

/***************************************************************
 * 3D Region Growing Method
 ***************************************************************
 */
//----------------------------------------------------------------------
public class RegionGrowing_3D_X_Minus implements PlugInFilter{
	protected ImagePlus image;
	ImagePlus PointArray_imp;

	static final byte DONE = -1; //判定済みで領域外の画素のフラグ
	static final byte EXTRACTED = 127; //既にスタックに積まれた画素のフラグ
	
	//---------------------------------
	static int Label = 255;
	//---------------------------------

	public void resetLabel(){
		Label = 255;
	}
	
	boolean findBoundingBox = false;

	int Width;
	int Height;
	int Depth;
	
	ImageStack inputStack;
	ImageStack PointArray;
	int VoxelNumber;
	int B_Xs;
	int B_Ys;
	int B_Zs;
	int B_Xe;
	int B_Ye;
	int B_Ze;
	
	
	Roi roi;
	int z;
	
	// flag for region growing
	// 0: untracked
	// -1: done (outside threshold or already processed)
	// 127: pushed to the queue
	byte[][][] flag;
	
	// ------------------------------------------
	public int setup(String arg, ImagePlus imp){	

		this.image = imp;

		// 領域の取得
		if (imp == null) return DOES_8G+DOES_16+STACK_REQUIRED;
		roi = imp.getRoi();
		
		// get image size
		int dimensions[] = new int [5];
		dimensions = imp.getDimensions();
		
		Width = dimensions[0];
		Height = dimensions[1];
		// getDimensions returns width, height, channels, slices and frames, so index 3 is the
		// slice count used as depth.
		Depth = dimensions[3];
		
		// Allocated once in setup and never cleared, so flags carry over between process calls on
		// the same instance.
		flag = new byte[Width][Height][Depth];

		return DOES_8G+DOES_16+STACK_REQUIRED;
	}
	
		
	//----------------------------------------------------------------------
	public void run(ImageProcessor ip){
		
		int Seed_X, Seed_Y, Seed_Z;
		int Seed_val, Th_Low, Th_High;

		// Get Seed point
		Rectangle r = null;
		if (roi instanceof PointRoi) {
			PointRoi ptRoi = (PointRoi) roi;
			r = ptRoi.getBounds();
			Seed_X = r.x;
			Seed_Y = r.y;
			Seed_Z = image.getCurrentSlice(); // Declaration slice index here is 1 origin
			Seed_val = (int) ip.getPixel(Seed_X, Seed_Y);
		} //if it does not have seed point
		else {
			Seed_X = Width / 2;
			Seed_Y = Height / 2;
			Seed_Z = 1; // Declaration slice index here is 1 origin
			Seed_val = (int) image.getStack().getVoxel(Seed_X, Seed_Y, Seed_Z - 1);
		}

		// ダイアログの表示
		GenericDialog gd = new GenericDialog("Parameters");
		gd.addNumericField("Seed_X", Seed_X, 0);
		gd.addNumericField("Seed_Y", Seed_Y, 0);
		gd.addNumericField("Seed_Z", Seed_Z, 0);
		// Both thresholds default to the seed value, so unless they are edited, only voxels equal
		// to it join the region. If Lower is greater than Upper, only the seed is labelled.
		gd.addNumericField("Lower_threshold", Seed_val, 0);
		gd.addNumericField("Upper_threshold", Seed_val, 0);
		gd.showDialog();
		
		if(gd.wasCanceled()){
			IJ.error("PlugIn canceled!");
			return;
		}

		// ダイアログからの入力
		Seed_X = (int)gd.getNextNumber();
		Seed_Y = (int)gd.getNextNumber();
		Seed_Z = (int)gd.getNextNumber()-1; // slice number (1 origin) to z index
		Th_Low = (int)gd.getNextNumber();
		Th_High = (int)gd.getNextNumber();

		
		// プロセシング
		init("RegionGrawing3D_X-", "8-bit");
		
		// init must run first, because process writes into the stacks it creates.
		process(Seed_X, Seed_Y, Seed_Z, Th_Low, Th_High);
		
		// 結果の表示
		show();
	}

	// ----------------------------------------------------------------------
	public void init(String title, String bit_Depth){
		
		if(!"8-bit".equals(bit_Depth) && !"16-bit".equals(bit_Depth)){
			IJ.showMessage("bit_Depth must be 8-bit or 16-bit");
			System.exit(0);
			return;
		}

		// A black fill leaves every voxel outside the region at 0.
		bit_Depth = bit_Depth + " " + "black";
		PointArray_imp = IJ.createImage(title, bit_Depth, Width, Height, Depth);

		inputStack = image.getStack();
		PointArray = PointArray_imp.getStack();
	}
	
	public void setLabel(int label){
		// Label is static, so this changes the value written by every instance.
		Label = label;
	}
	
	public void setFindBoundingBox(boolean flag){
		this.findBoundingBox = flag;
	}
		
		
	// ----------------------
	// Main Process function
	// ----------------------
	public void process(int Seed_X, int Seed_Y, int Seed_Z, int Th_Low, int Th_High){
	
		//-----------------------------------------
		VoxelNumber = 0;
		// The box starts inverted, with start at the far corner and end at 0, so the first
		// accepted voxel sets both ends. If findBoundingBox is false, start stays greater than end.
		B_Xs = Width - 1;
		B_Ys = Height - 1; 
		B_Zs = Depth - 1;
		B_Xe = 0;
		B_Ye = 0;
		B_Ze = 0;
		
		//-----------------------------------------
		// Region grawing algorithm
		//-----------------------------------------
		// Initialization
		int[] val = new int[26];
		byte flag_tmp;
		
		point3Di p;
		
		LinkedList<point3Di> queue = new LinkedList<point3Di>();

		// Extract Seed point
		queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));
		// The seed is labelled without a threshold test and is counted in VoxelNumber and the
		// box. Seed coordinates must be valid flag indices, or an index exception is thrown.
		PointArray.setVoxel(Seed_X, Seed_Y, Seed_Z, (double)Label);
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

		// Loop until the queue is empty
		while( !queue.isEmpty() ){
			// offer and poll make the list a FIFO queue, so growth is breadth-first from the seed.
			p = queue.poll();
			
			// peripheral point search
			int min_X = Math.max(p.getX() - 1, 0);
			int min_Y = Math.max(p.getY() - 1, 0);
			int min_Z = Math.max(p.getZ() - 1, 0);
			// X方向は負の向きにのみ成長させる
			int max_X = p.getX();
			int max_Y = Math.min(p.getY() + 1, Height - 1);
			int max_Z = Math.min(p.getZ() + 1, Depth - 1);

			for(int nz = min_Z; nz <= max_Z; ++nz){
				for(int ny = min_Y; ny <= max_Y; ++ny){
					for(int nx = min_X; nx <= max_X; ++nx){
						
						
						//////////////////////////////////////
						flag_tmp = flag[nx][ny][nz];
						
						//flag_tmp:
						// -1: 判定済み（領域外）
						// 0: 未処理
						// 127：スタックにプッシュ済み
						if ((flag_tmp != -1) & (flag_tmp != 127)) {
							// Get pixel value at each point
							val[0] = (int) inputStack.getVoxel(nx, ny, nz);

							// Judge region
							if(Th_Low <= val[0] & val[0] <= Th_High ){
								// The flag is set when the voxel is queued, not when it is polled,
								// so a voxel next to several region voxels is queued only once.
								queue.offer(new point3Di(nx, ny, nz));
								PointArray.setVoxel(nx, ny, nz, (double)Label);
								flag[nx][ny][nz] = EXTRACTED;

								// 領域成長で検出された画素数の更新
								VoxelNumber = VoxelNumber + 1;

								// 領域の接するBound boxの計算
								if (findBoundingBox) {
									B_Xs = Math.min(B_Xs, nx);
									B_Ys = Math.min(B_Ys, ny);
									B_Zs = Math.min(B_Zs, nz);
									B_Xe = Math.max(B_Xe, nx);
									B_Ye = Math.max(B_Ye, ny);
									B_Ze = Math.max(B_Ze, nz);
								}

							} else{ // 浸透しなかったオープン端点のフラグなので、-1を入れる。
								// A rejected voxel stays DONE for this and later calls, even if
								// the thresholds change.
								flag[nx][ny][nz] = DONE;
							}
						} // if
					} // for x
				} // for y
			} // for z
		}// while
   } // process
	
	// ----------------------
	// Main Process function (without external flag check)
	// ----------------------
	
	public void process_wo_ExtFlagChk(int Seed_X, int Seed_Y, int Seed_Z, int Th_Low, int Th_High){
		
		//-----------------------------------------
		// Region grawing algorithm
		//-----------------------------------------
		// Initialization
		int[] val = new int[26];
		byte flag_tmp;
		
		point3Di p;
		
		LinkedList<point3Di> queue = new LinkedList<point3Di>();

		// Extract Seed point
		queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));
		PointArray.setVoxel(Seed_X, Seed_Y, Seed_Z, (double)Label);
		flag[Seed_X][Seed_Y][Seed_Z] = DONE;

		// Loop until the queue is empty
		while( !queue.isEmpty() ){
			p = queue.poll();
			
			// peripheral point search
			int min_X = Math.max(p.getX() - 1, 0);
			int min_Y = Math.max(p.getY() - 1, 0);
			int min_Z = Math.max(p.getZ() - 1, 0);
			// Unlike process, this variant scans x on both sides of the voxel, so growth here is
			// not limited to decreasing x.
			int max_X = Math.min(p.getX() + 1, Width - 1);
			int max_Y = Math.min(p.getY() + 1, Height - 1);
			int max_Z = Math.min(p.getZ() + 1, Depth - 1);

			for(int nz = min_Z; nz <= max_Z; ++nz){
				for(int ny = min_Y; ny <= max_Y; ++ny){
					for(int nx = min_X; nx <= max_X; ++nx){
						
						
						//////////////////////////////////////
						flag_tmp = flag[nx][ny][nz];
						
						// Only DONE blocks a voxel here, so voxels left at 127 by an earlier
						// process call are tested again. Accepted and rejected voxels both become
						// DONE, which still keeps each voxel from being queued twice. VoxelNumber
						// and the bounds are not updated.
						if (flag_tmp != -1) {
							// Get pixel value at each point
							val[0] = (int) inputStack.getVoxel(nx, ny, nz);

							// Judge region
							if(Th_Low <= val[0] & val[0] <= Th_High ){
								queue.offer(new point3Di(nx, ny, nz));
								PointArray.setVoxel(nx, ny, nz, (double)Label);
								flag[nx][ny][nz] = DONE;
							} else{ // 浸透しなかったオープン端点のフラグなので、-1を入れる。
								flag[nx][ny][nz] = DONE;
							}
						} // if
					} // for x
				} // for y
			} // for z
		}// while
   } // process	
			
	
	// ----------------------
	//   Getter/Setter
	// ----------------------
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
	
	public void show_binary_image(int level){
		int bitdepth = PointArray_imp.getBitDepth();
		
		 for(int z = 0; z < Depth; ++z){
			 for(int y = 0; y < Height; ++y){
				 for(int x = 0; x < Width; ++x){
					 // The comparison is inclusive: voxels at or above level become foreground and
					 // all others become 0.
					 if(level <= PointArray.getVoxel(x, y, z)) {
						 if(bitdepth == 16) PointArray.setVoxel(x, y, z, 2147483647);
						 else PointArray.setVoxel(x, y, z, 255);
					 }
					 else {
						 PointArray.setVoxel(x, y, z, 0);
					 }
				 }
			 }
		 }

		 PointArray_imp.show();
		 IJ.run("8-bit");
	}
	
	//----------------------------------------------------------------------
	public static void main(String args[]){

		// Config dir 変更
		String pluginsDir = "/Users/example/Dropbox/Program/Fiji/fiji/";
		System.setProperty("plugins.dir", pluginsDir);
		String macrosDir  = "/Users/example/Dropbox/Program/Fiji/fiji/";
		System.setProperty("macros.dir", macrosDir);
		new ImageJ();
		
		IJ.run("Image Sequence...", "open=/Users/example/LAB/WORK_Sync/Research_Medical/DICOM/0001/Portal number=100 starting=1 increment=1 scale=100 file=[] or=[] sort");
		
		IJ.getImage();

		IJ.runPlugIn("process.RegionGrowing_3D_X_Minus", "");			
		

	}
}
