/*
 * Grows a 3D region from one seed voxel of an 8- or 16-bit stack, labelling voxels whose value
 * falls within an inclusive range in a new zero-filled stack, with growth allowed only toward -Y.
 * setup stores the image, ROI and size and allocates one flag byte per voxel; run fills a dialog
 * from the ROI or image centre, then calls init, process and show. process expands a FIFO queue
 * over a neighbourhood that never goes past the current voxel's Y, so every labelled voxel has Y
 * at or below the seed's. Voxel count, bounding box and flags stay in fields for the getters, and
 * the static label is shared across instances.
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

/**<p>Title: _SRG3D_Y_Minus</p>

 *
 * <p>Description: A super fast 3D region growing.
 * This class searches only toward -Y.</p>
 * 
 * 
 */
public class RegionGrowing_3D_Y_Minus implements PlugInFilter{
    /**
     * Set in setup; init later reads the search input from its stack.
     */
    protected ImagePlus image;
    /**
     * Result image that init creates and getResultImage returns.
     */
    ImagePlus PointArray_imp;
    
    /**
     * Skip mark: process sets it on voxels outside the range, process_wo_ExtFlagChk on every voxel
     * it looks at; 0 means never looked at.
     */
    final static byte DONE = -1;
    /**
     * Set by process on accepted voxels, which are then skipped on later visits.
     */
    final static byte EXTRACTED = 127;
    /**
     * Static, so one value serves every instance; setLabel on any instance changes the label all
     * of them write.
     */
    static int Label = 255;
    public void resetLabel() {
        Label = 255;
    }
    
    /**
     * Only when true does process grow the B_ box around accepted voxels.
     */
    boolean findBoundingBox = false;

    int Width;
    int Height;
    int Depth;
    
    ImageStack inputStack;
    ImageStack PointArray;
    
    /**
     * Count of voxels labelled by the last process call, seed included.
     */
    int VoxelNumber;
    
    //an original boundingbox structure
    int B_Xs, B_Ys, B_Zs, B_Xe, B_Ye, B_Ze;
    
    /**
     * ROI taken in setup; only a PointRoi supplies the seed.
     */
    Roi roi;
    
    int z;
    
    /**
     * Per-voxel marks as [x][y][z]; process does not clear them, so a second call on the same
     * instance skips voxels marked by the first.
     */
    byte [][][] flag;
    
    public int setup(String arg, ImagePlus imp){
        image = imp;
        // A null image returns early, leaving sizes at 0 and flag unallocated.
        if(imp==null) return DOES_8G+DOES_16+STACK_REQUIRED;
        roi = imp.getRoi();
        
        //measure an original image size
        int dimensions[]=new int[5];
        dimensions=image.getDimensions();
        
        Width = dimensions[0];
        Height = dimensions[1];
        // Index 3 of getDimensions is the slice count, after width, height and channels.
        Depth = dimensions[3];
        
        // A 512x512x100 stack takes at least 26,214,400 bytes for these flags.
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
        // With a point ROI, X and Y come from the top-left of its integer bounds and Z from the
        // current slice.
        if(roi instanceof PointRoi) {
            //subpixel値を削除する
            PointRoi ptRoi = (PointRoi)roi;
            Rectangle bounds = ptRoi.getBounds();
            Seed_X = bounds.x;
            Seed_Y = bounds.y;
            // This is 1-based, matching the dialog's Seed_Z field, which is turned into a 0-based
            // index later.
            Seed_Z = image.getCurrentSlice();
            // Reads from the slice processor ImageJ passed to run.
            Seed_val = ip.getPixel(Seed_X, Seed_Y);
        } else { //点（ROI）がない場合，画像中心の点を使う．Zはスライス1を使う．
            // Without a point ROI the centre is used, e.g. (256, 256) for 512x512, on slice 1.
            Seed_X = Width/2;
            Seed_Y = Height/2;
            Seed_Z = 1; //スライス1 (1 origin)

            // Slice 1 becomes z index 0 for getVoxel.
            Seed_val = (int)image.getStack().getVoxel(Seed_X, Seed_Y, Seed_Z-1);
        }
        
        //Show_GUI to ask threshold
        GenericDialog gd = new GenericDialog("Parameters");
        gd.addNumericField("Seed_X", Seed_X, 0);
        gd.addNumericField("Seed_Y", Seed_Y, 0);
        gd.addNumericField("Seed_Z", Seed_Z, 0);
        // Lower and upper both default to the seed value, so an unchanged dialog accepts only
        // voxels equal to it, e.g. 80..80.
        gd.addNumericField("Lower_threshold", Seed_val, 0);
        gd.addNumericField("Upper_threshold", Seed_val, 0);
        
        gd.showDialog();
        // Nothing is created when the dialog is cancelled.
        if (gd.wasCanceled()) { IJ.error("PlugIn canceled!"); return; }
        // Fields are read back in the order added; the int cast drops any fraction, so 5.9 gives
        // 5.
        Seed_X = (int)gd.getNextNumber();
        Seed_Y = (int)gd.getNextNumber();
        Seed_Z = (int)gd.getNextNumber()-1; // slice number (1 origin) to z index
        int Th_Low = (int)gd.getNextNumber();
        int Th_High = (int)gd.getNextNumber();
        
        // Results from run are always 8-bit.
        init("RegionGrawing3D_Y-", "8-bit");
        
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
        
        // Any other string shows a message and stops the JVM with System.exit before the return.
        if(!"8-bit".equals(bit_Depth) && !"16-bit".equals(bit_Depth)) {
            IJ.showMessage("bit_Depth must be 8-bit or 16-bit");
            System.exit(0);
            return;
        }
        
        // The " black" suffix gives a zero-filled stack, so non-region voxels read 0.
        bit_Depth = bit_Depth+" black";
        // Width, Height and Depth from setup size the result.
        PointArray_imp = IJ.createImage(title, bit_Depth, Width, Height, Depth);
        // init is needed after setup and before process, which uses both stacks.
        inputStack = image.getStack();
        PointArray = PointArray_imp.getStack();
        
    }
    
    /** 抽出領域に対するラベルを指定する．<br>設定しない場合は255.
     * Designate label which is filled for region.
     * A default label is 255.
     */
    public void setLabel(int label) {
        // Static field, so this applies to all instances.
        Label=label;
    }
    
    /**
     * Call before process; it has no effect on a box already computed.
     */
    public void setFindBoundingBox(boolean flag) {
        findBoundingBox = flag;
        
    }
    
    /**
     * Requires setup and init. The 0-based seed must be inside the stack, or the flag access
     * throws ArrayIndexOutOfBoundsException; the seed is labelled even if its value is out of
     * range.
     */
    public void process(int Seed_X, int Seed_Y, int Seed_Z, int Th_Low, int Th_High ){
        // Resets only the count; flag marks from earlier calls remain.
        VoxelNumber = 0;
        
        // Starting inverted lets the first accepted voxel set both ends. With width 512, B_Xs=511
        // and B_Xe=0 remain if findBoundingBox is false.
        B_Xs = Width - 1;
        B_Ys = Height - 1;
        B_Zs = Depth - 1;
        B_Xe = 0;
        B_Ye = 0;
        B_Ze = 0;
        
        // Breadth-first through FIFO order; voxels are marked on entry, so none is queued twice.
        LinkedList<point3Di> queue = new LinkedList<point3Di>();
        
        queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));

        //点を指定の番号で記録
        PointArray.setVoxel(Seed_X, Seed_Y, Seed_Z, Label);
        // Marked before the loop so a neighbour cannot queue the seed again.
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
            // X and Z span one either side, clamped to the stack.
            min_X = Math.max(p.getX()-1,0);
            min_Y = Math.max(p.getY()-1,0);//（ｙ-1）が０以下にならないようにする．
            min_Z = Math.max(p.getZ()-1,0);
            max_X = Math.min(p.getX()+1,Width-1);
            // The upper Y bound is the voxel's own Y, so growth only moves toward -Y. Expanding
            // (10,5,3) scans x 9..11, y 4..5, z 2..4: 18 positions, (10,5,3) included. At y = 0
            // only that plane of 9 positions is scanned.
            max_Y = p.getY();
            max_Z = Math.min(p.getZ()+1,Depth-1);
            for(int nz=min_Z;nz<=max_Z;nz++) {
                for(int ny=min_Y;ny<=max_Y;ny++) {
                    for(int nx=min_X;nx<=max_X;nx++) {
                        flag_tmp = flag[nx][ny][nz];
                        // Voxels rejected earlier are not read again.
                        if(flag_tmp != DONE) {
                            
                            // Voxels already accepted, the one being expanded among them, are
                            // skipped so the count and queue stay free of repeats.
                            if(flag_tmp != EXTRACTED) {
                                
                                // Input is limited to 8- and 16-bit integer values, so the cast
                                // from getVoxel's float is exact.
                                value = (int)inputStack.getVoxel(nx, ny, nz);
                                // Inclusive at both ends, so 50..60 accepts 50 and 60; with Th_Low
                                // above Th_High only the seed is labelled.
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
                                    // Out-of-range voxels are read at most once.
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
        
        
        // Searches the full 26-neighbourhood, including +Y, and updates neither VoxelNumber nor
        // the bounding box.
        LinkedList<point3Di> queue = new LinkedList<point3Di>();
        queue.offer(new point3Di(Seed_X, Seed_Y, Seed_Z));
        
        //点を指定の番号で記録
        PointArray.setVoxel(Seed_X, Seed_Y, Seed_Z, Label);
        // DONE on the seed, as on every examined voxel, means flag cannot separate region from
        // rejected voxels afterwards; PointArray holds the region.
        flag[Seed_X][Seed_Y][Seed_Z] = DONE;
        
        point3Di p;
        int min_X, min_Y, min_Z;
        int max_X, max_Y, max_Z;
        byte flag_tmp;
        int value;
        
        while(queue.isEmpty() == false){
            p = queue.poll();
            // Here Y also reaches one above the voxel, unlike process.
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
                        // Only DONE is checked, so EXTRACTED voxels from an earlier process call
                        // are read and tested again.
                        if(flag_tmp != DONE) {
                                
                                value = (int)inputStack.getVoxel(nx, ny, nz);
                                if (Th_Low <= value && value <= Th_High) {
                                    queue.offer(new point3Di(nx, ny, nz));
                                    //pushした点を記録
                                    //点を指定の番号で記録
                                    PointArray.setVoxel(nx, ny, nz, Label);
                                    // Accepted and rejected voxels both become DONE, so each is
                                    // examined at most once per call.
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
        // Gives 0, DONE or EXTRACTED; requires setup to have allocated flag.
        return flag[x][y][z];
    }
    
    /** get a voxel number
     */
    public int getVoxelNumber() {
        // Updated by process only, not by process_wo_ExtFlagChk.
        return VoxelNumber;
    }
    
    /** 抽出領域を囲む境界ボックスの情報を返す<br>
     * ただし，setFindBoundingBoxをtrueにしない限り値の設定は行わないので，初期状態（Bound3D(width-1, height-1, depth-1, 0, 0, 0)）のまま
     * @return bound 境界ボックスのBound3Dオブジェクト
     */
    public Bound3D getBound() {
        // Passes the start corner (B_Xs, B_Ys, B_Zs) and then the end corner (B_Xe, B_Ye, B_Ze).
        Bound3D bound = new Bound3D(B_Xs, B_Ys, B_Zs, B_Xe, B_Ye, B_Ze);
        return bound;
    }
    
    /** get the result image
     */
    public ImagePlus getResultImage() {
        // Null before init.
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
        
        // Overwrites the result stack voxel by voxel.
        for(z=0;z<Depth;z++) {
            for(y=0;y<Height;y++) {
                    for(x=0;x<Width;x++) {
                    // Values at or above level become foreground; with label 255 and level 1 the
                    // region turns 255 and all else 0.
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
        // Converts the image that is current when the command runs to 8-bit.
        IJ.run("8-bit");
            
    }
    
    
    /**
     * Standalone launch: sets plugin and macro directories, starts ImageJ, opens an image sequence
     * and runs this filter, which calls setup then run.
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
        
        // The package-qualified name must match this class for runPlugIn to load it.
        IJ.runPlugIn("process.RegionGrowing_3D_Y_Minus", "");


    }
}
