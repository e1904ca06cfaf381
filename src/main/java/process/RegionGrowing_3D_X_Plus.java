/*
 * Grows a 3D region from one seed voxel of an 8- or 16-bit stack, accepting voxels whose value
 * lies in an inclusive lower/upper range and writing a label into a new zero-filled result stack.
 * As an ImageJ filter, setup records the image, its ROI and its size and allocates the per-voxel
 * flag array; run then asks for seed and range and calls init, process and show in that order.
 * process runs a breadth-first search whose neighbourhood never reaches a smaller X than the voxel
 * being expanded, so the whole region lies at or beyond the seed's X. The flags, label, voxel
 * count and bounding box stay in fields that the getters read back afterwards.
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

/**<p>Title: SRG3D_X_Plus</p>
 *
 * <p>Description: A super fast 3D region growing.
 * This class searches only toward +X.</p>
 * 
 * 
 */
public class RegionGrowing_3D_X_Plus implements PlugInFilter{
    /**
     * Image handed to setup; init takes its stack as the search input, so setup has to run first.
     */
    protected ImagePlus image;
    /**
     * Result image made by init; PointArray is its stack.
     */
    ImagePlus PointArray_imp;
    
    /**
     * Flag value for a voxel skipped from then on: process gives it to out-of-range voxels,
     * process_wo_ExtFlagChk to every voxel it examines. Unvisited voxels hold 0, the array's
     * initial value.
     */
    final static byte DONE = -1;
    /**
     * Flag value process gives to voxels it accepts; those are also skipped when reached again.
     */
    final static byte EXTRACTED = 127;
    /**
     * Written into every region voxel. Being static, it is shared by all instances, so setLabel or
     * resetLabel on one instance changes what the others write.
     */
    static int Label = 255;
    public void resetLabel() {
        Label = 255;
    }
    
    /**
     * When true, process widens the B_ box around each accepted voxel; otherwise the box keeps its
     * inverted start.
     */
    boolean findBoundingBox = false;

    int Width;
    int Height;
    int Depth;
    
    ImageStack inputStack;
    ImageStack PointArray;
    
    /**
     * Voxels labelled by the last process call, seed included.
     */
    int VoxelNumber;
    
    //an original boundingbox structure
    int B_Xs, B_Ys, B_Zs, B_Xe, B_Ye, B_Ze;
    
    /**
     * ROI present when setup ran; run uses it only when it is a PointRoi.
     */
    Roi roi;
    int z;
    
    /**
     * Marks indexed [x][y][z], allocated in setup and never cleared by process, so voxels marked
     * by an earlier call are skipped by later calls on the same instance.
     */
    byte [][][] flag;
    
    public int setup(String arg, ImagePlus imp){
        image = imp;
        // With no image, returns before reading any size, so flag stays unallocated.
        if(imp==null) return DOES_8G+DOES_16+STACK_REQUIRED;
        roi = imp.getRoi();
        
        //measure an original image size
        int dimensions[]=new int[5];
        dimensions=image.getDimensions();
        
        Width = dimensions[0];
        Height = dimensions[1];
        // getDimensions orders width, height, channels, slices, frames, so index 3 is the slice
        // count.
        Depth = dimensions[3];
        
        // One byte per voxel: a 512x512x100 stack needs at least 26,214,400 bytes here.
        flag = new byte[Width][Height][Depth];
        
        return DOES_8G+DOES_16+STACK_REQUIRED;
    }
    
    /*
     * (non-Javadoc)
     *
     * @see ij.plugin.filter.PlugInFilter#run(ij.process.ImageProcessor)
     */
    public void run(ImageProcessor ip) {
        //読み込んだ点（ROI）があるかどうか．
        int Seed_X, Seed_Y, Seed_Z, Seed_val;
        // A point ROI gives X and Y from the top-left of its bounds in whole pixels, and Z from
        // the current slice.
        if(roi instanceof PointRoi) {
            //subpixel値を削除する
            PointRoi ptRoi = (PointRoi)roi;
            Rectangle bounds = ptRoi.getBounds();
            Seed_X = bounds.x;
            Seed_Y = bounds.y;
            // getCurrentSlice is 1-based, like the Seed_Z dialog field; it becomes a 0-based index
            // after the dialog.
            Seed_Z = image.getCurrentSlice();
            // ip is the processor of the slice ImageJ passes in, so the default thresholds come
            // from that slice.
            Seed_val = ip.getPixel(Seed_X, Seed_Y);
        } else { //点（ROI）がない場合，画像中心の点を使う．Zはスライス1を使う．
            // Default seed is the image centre, e.g. (256, 200) for a 512x400 image, on the first
            // slice.
            Seed_X = Width/2;
            Seed_Y = Height/2;
            Seed_Z = 1; //スライス1 (1 origin)

            // Slice 1 minus 1 gives z index 0 for getVoxel.
            Seed_val = (int)image.getStack().getVoxel(Seed_X, Seed_Y, Seed_Z-1);
        }
        
        //Show_GUI to ask threshold
        GenericDialog gd = new GenericDialog("Parameters");
        gd.addNumericField("Seed_X", Seed_X, 0);
        gd.addNumericField("Seed_Y", Seed_Y, 0);
        gd.addNumericField("Seed_Z", Seed_Z, 0);
        // Both bounds start at the seed value, so keeping the defaults grows only voxels equal to
        // it; a seed of 120 gives the range 120..120.
        gd.addNumericField("Lower_threshold", Seed_val, 0);
        gd.addNumericField("Upper_threshold", Seed_val, 0);
        
        gd.showDialog();
        // Cancelling returns before init, so no result image is made.
        if (gd.wasCanceled()) { IJ.error("PlugIn canceled!"); return; }
        // getNextNumber yields fields in the order they were added, so these reads must match the
        // addNumericField order; the int cast truncates, e.g. 12.7 becomes 12.
        Seed_X = (int)gd.getNextNumber();
        Seed_Y = (int)gd.getNextNumber();
        Seed_Z = (int)gd.getNextNumber()-1; // slice number (1 origin) to z index
        int Th_Low = (int)gd.getNextNumber();
        int Th_High = (int)gd.getNextNumber();
        
        // run always makes an 8-bit result.
        init("RegionGrawing3D_X+", "8-bit");
        
        process(Seed_X, Seed_Y, Seed_Z, Th_Low, Th_High);
        
        show();
    }
    
    /** <pre>
     *  Initialize bitDepth and PointArray
     *
     * 	- bitDepth is 8-bit or 16-bit
     *  - Initialize all pixel of PointArray to Black
     * </pre>
     *
     */
    public void init(String title, String bit_Depth) {
        
        // Any other depth string shows a message and ends the JVM through System.exit, so the
        // return is never reached.
        if(!"8-bit".equals(bit_Depth) && !"16-bit".equals(bit_Depth)) {
            IJ.showMessage("bit_Depth must be 8-bit or 16-bit");
            System.exit(0);
            return;
        }
        
        // The " black" suffix makes createImage fill the stack with zeros, so voxels outside the
        // region read 0.
        bit_Depth = bit_Depth+" black";
        // The result has the input's width, height and slice count as read in setup.
        PointArray_imp = IJ.createImage(title, bit_Depth, Width, Height, Depth);
        // Must run after setup and before process, which reads both stacks.
        inputStack = image.getStack();
        PointArray = PointArray_imp.getStack();
        
    }
    
    /** 抽出領域に対するラベルを指定する．<br>設定しない場合は255.
     * Designate label which is filled for region.
     * A default label is 255.
     */
    public void setLabel(int label) {
        Label=label;
    }
    
    /**
     * Takes effect only for later process calls; the box is not recomputed for an earlier one.
     */
    public void setFindBoundingBox(boolean flag) {
        findBoundingBox = flag;
        
    }
    
    /**
     * Needs setup and init first. The seed is 0-based and must lie inside the stack, or indexing
     * flag throws ArrayIndexOutOfBoundsException; it is labelled whatever its own value.
     */
    public void process(int Seed_X, int Seed_Y, int Seed_Z, int Th_Low, int Th_High ){
        // The count restarts on every call, but flag keeps marks from earlier calls.
        VoxelNumber = 0;
        
        // The box starts inverted so that the first accepted voxel sets both ends. For width 512
        // it starts with B_Xs=511 and B_Xe=0, and it stays that way if findBoundingBox is false.
        B_Xs = Width - 1;
        B_Ys = Height - 1;
        B_Zs = Depth - 1;
        B_Xe = 0;
        B_Ye = 0;
        B_Ze = 0;
        
        // FIFO order makes the growth breadth-first; because voxels are marked when queued, each
        // enters the queue at most once.
        LinkedList<point3Di> queue = new LinkedList<point3Di>();
        
        queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));

        //点を指定の番号で記録
        PointArray.setVoxel(Seed_X, Seed_Y, Seed_Z, Label);
        // Marking the seed now stops its neighbours from queuing it again.
        flag[Seed_X][Seed_Y][Seed_Z] = EXTRACTED;
        VoxelNumber++;
        if(findBoundingBox) {
            B_Xs = Math.min(B_Xs,Seed_X);
            B_Ys = Math.min(B_Ys,Seed_Y);
            B_Zs = Math.min(B_Zs,Seed_Z);
            B_Xe = Math.max(B_Xe,Seed_X);
            B_Ye = Math.max(B_Ye,Seed_Y);
            B_Ze = Math.max(B_Ze,Seed_Z);
        }
        
        
        
        point3Di p;
        int min_X, min_Y, min_Z;
        int max_X, max_Y, max_Z;
        byte flag_tmp;
        int value;
        
        
        while(queue.isEmpty() == false){
            p = queue.poll();
            // X starts at the voxel's own X, not one less, so growth only moves toward +X.
            // Expanding (10,5,3) in a 512x512x100 stack scans x 10..11, y 4..6, z 2..4: 18
            // positions, (10,5,3) included.
            min_X = p.getX();
            min_Y = Math.max(p.getY()-1,0);//（ｙ-1）が０以下にならないようにする．
            min_Z = Math.max(p.getZ()-1,0);
            // Clamping keeps indices in the stack; at x = Width-1 only that one column is scanned.
            max_X = Math.min(p.getX()+1,Width-1);
            max_Y = Math.min(p.getY()+1,Height-1);
            max_Z = Math.min(p.getZ()+1,Depth-1);
            for(int nz=min_Z;nz<=max_Z;nz++) {
                for(int ny=min_Y;ny<=max_Y;ny++) {
                    for(int nx=min_X;nx<=max_X;nx++) {
                        flag_tmp = flag[nx][ny][nz];
                        // A rejected voxel is never read again.
                        if(flag_tmp != DONE) {
                            
                            // Accepted voxels, including the one being expanded, are skipped, so
                            // they are neither counted nor queued twice.
                            if(flag_tmp != EXTRACTED) {
                                
                                // DOES_8G and DOES_16 limit input to integer values, so casting
                                // getVoxel's float result loses nothing.
                                value = (int)inputStack.getVoxel(nx, ny, nz);
                                // Both ends are inclusive: the range 100..200 accepts 100 and 200.
                                // If Th_Low exceeds Th_High, only the seed ends up labelled.
                                if (Th_Low <= value && value <= Th_High) {
                                    queue.offer(new point3Di(nx, ny, nz));
                                    //pushした点を記録
                                    //点を指定の番号で記録
                                    PointArray.setVoxel(nx, ny, nz, Label);
                                    flag[nx][ny][nz] = EXTRACTED;
                                    VoxelNumber++;
                                    if(findBoundingBox) {
                                        B_Xs = Math.min(B_Xs,nx);
                                        B_Ys = Math.min(B_Ys,ny);
                                        B_Zs = Math.min(B_Zs,nz);
                                        B_Xe = Math.max(B_Xe,nx);
                                        B_Ye = Math.max(B_Ye,ny);
                                        B_Ze = Math.max(B_Ze,nz);
                                    }
                                } else {
                                    // A voxel outside the range is read at most once, however many
                                    // neighbours reach it.
                                    flag[nx][ny][nz] = DONE;
                                }
                            }//通過済みなのでリジェクト
                            
                        }//確認済みなのでリジェクト
                        
                    }
                }
            }
        }
    }
    
    /**領域抽出の本体。指定の点を指定の値の間で同一領域を抽出する。
     * <ul>
     *  <li>このメソッドはGUIは一切扱わないので、必ず入力画像は暗に設定していること</li>
     *  <li>設定した数値を元に領域を抽出</li>
     *  <li>flag,PointArrayへ結果を記録 (結果はgetFlag,getResultImageで参照ください)</li>
     * </ul>
     * @param Seed_X 始点のX座標
     * @param Seed_Y 始点のY座標
     * @param Seed_Z 始点のZ座標
     * @param Th_Low 領域抽出に使用する下限しきい値
     * @param Th_High 領域抽出に使用する上限しきい値
     */
    public void process_wo_ExtFlagChk(int Seed_X, int Seed_Y, int Seed_Z, int Th_Low, int Th_High ){
        
        
        // Unlike process, this scans all 26 neighbours in every direction and leaves VoxelNumber
        // and the bounding box as they were.
        LinkedList<point3Di> queue = new LinkedList<point3Di>();
        queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));
        
        //点を指定の番号で記録
        PointArray.setVoxel(Seed_X, Seed_Y, Seed_Z, Label);
        // The seed gets DONE, the same mark as every examined voxel, so afterwards only PointArray
        // tells region voxels from rejected ones.
        flag[Seed_X][Seed_Y][Seed_Z] = DONE;
        
        point3Di p;
        int min_X, min_Y, min_Z;
        int max_X, max_Y, max_Z;
        byte flag_tmp;
        int value;
        
        while(queue.isEmpty() == false){
            p = queue.poll();
            // The lower X bound here is one less than the voxel's X, so growth can move toward -X
            // as well.
            min_X = Math.max(p.getX()-1,0);
            min_Y = Math.max(p.getY()-1,0);//（ｙ-1）が０以下にならないようにする．
            min_Z = Math.max(p.getZ()-1,0);
            max_X = Math.min(p.getX()+1,Width-1);
            max_Y = Math.min(p.getY()+1,Height-1);
            max_Z = Math.min(p.getZ()+1,Depth-1);
            for(int nz=min_Z;nz<=max_Z;nz++) {
                for(int ny=min_Y;ny<=max_Y;ny++) {
                    for(int nx=min_X;nx<=max_X;nx++) {
                        flag_tmp = flag[nx][ny][nz];
                        // Only DONE voxels are skipped, so voxels marked EXTRACTED by an earlier
                        // process call are tested again.
                        if(flag_tmp != DONE) {
                                
                                value = (int)inputStack.getVoxel(nx, ny, nz);
                                if (Th_Low <= value && value <= Th_High) {
                                    queue.offer(new point3Di(nx, ny, nz));
                                    //pushした点を記録
                                    //点を指定の番号で記録
                                    PointArray.setVoxel(nx, ny, nz, Label);
                                    // Both branches set DONE, so each voxel is examined at most
                                    // once in this call.
                                    flag[nx][ny][nz] = DONE;
                                } else {
                                    flag[nx][ny][nz] = DONE;
                                }
                            
                        }//確認済みなのでリジェクト
                        
                    }
                }
            }
        }
    }
    
    /** get a Flag
     */
    public byte getFlag(int x, int y, int z) {
        // Gives 0, DONE or EXTRACTED; flag exists only after setup received an image.
        return flag[x][y][z];
    }
    
    /** get a voxel number
     */
    public int getVoxelNumber() {
        // Set by process; process_wo_ExtFlagChk leaves it unchanged.
        return VoxelNumber;
    }
    
    /** 抽出領域を囲む境界ボックスの情報を返す<br>
     * ただし，setFindBoundingBoxをtrueにしない限り値の設定は行わないので，初期状態（Bound3D(width-1, height-1, depth-1, 0, 0, 0)）のまま
     * @return bound 境界ボックスのBound3Dオブジェクト
     */
    public Bound3D getBound() {
        // Start corner B_Xs, B_Ys, B_Zs and end corner B_Xe, B_Ye, B_Ze go to the constructor in
        // that order.
        Bound3D bound = new Bound3D(B_Xs, B_Ys, B_Zs, B_Xe, B_Ye, B_Ze);
        return bound;
    }
    
    /** get the result image
     */
    public ImagePlus getResultImage() {
        // Null until init has run.
        return PointArray_imp;
    }
    
    /** show the result image
     */
    public void show() {
        PointArray_imp.show();
    }

    /** calculate a binalization image from the created result using setLabel
     */
    public void show_binary_image(int level) {
        int x,y,z;
        
        //get a bit depth
        int bitdepth = PointArray_imp.getBitDepth();
        
        // Visits every voxel of the result stack, rewriting it in place.
        for(z=0;z<Depth;z++) {
            for(y=0;y<Height;y++) {
                    for(x=0;x<Width;x++) {
                    // Values at or above level become foreground. With the default label 255 and
                    // level 1, each region voxel maps to 255 and every other voxel to 0.
                    if(level <= PointArray.getVoxel(x, y, z)) {
                        if(bitdepth==16) {
                            PointArray.setVoxel(x, y, z, 2147483647);
                        } else {
                            //otherwise 8-bit
                            PointArray.setVoxel(x, y, z, 255);
                        }
                    } else {
                        //otherwise
                        PointArray.setVoxel(x, y, z, 0);
                    }
                }
            }
        }
        
        PointArray_imp.show();
        // IJ.run converts whichever image is current at that moment to 8-bit.
        IJ.run("8-bit");
            
    }
    
    
    /**
     * Starts ImageJ standalone with plugin and macro directories set, opens an image sequence and
     * runs this filter on it, which goes through setup and run.
     */
    public static void main(String[] args) {
        //define plugins directory
        String pluginsDir = "/Users/researcher/Dropbox/Program/Fiji/fiji/";
        //set to property
        System.setProperty("plugins.dir", pluginsDir);
        
        //define macro files directory
        String macrosDir = "/Users/researcher/Dropbox/Program/Fiji/fiji/";
        //set to property
        System.setProperty("macros.dir", macrosDir);
        
        new ImageJ();
        
        IJ.run("Image Sequence...", "open=/Users/researcher/LAB/WORK_Sync/Research_Medical/DICOM/0001/Portal number=100 starting=1 increment=1 scale=100 file=[] or=[] sort");
        IJ.getImage();
        
        // runPlugIn finds the class by this package-qualified name, so the string must track any
        // rename.
        IJ.runPlugIn("process.RegionGrowing_3D_X_Plus", "");


    }
}
