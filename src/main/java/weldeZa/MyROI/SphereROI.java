/*
 * Grows a vessel-like region inside a solid voxel ball centred near a seed cross-section, then
 * turns the places where that region leaves the ball's surface into new cross-sections.
 * RegionGrowing is the entry point. It fills RegionVoxelList by breadth-first growth above a
 * threshold and marks border voxels. It then closes small gaps in the border, and hands over to
 * CSDetection, which groups border voxels into connected patches, and to CheckNeedSubCS, which
 * recurses into a same-radius child ball wherever a patch has grown too much. Every ball in the
 * tree writes to the ExtractedArea mask, which is indexed [z][y*width+x] in image coordinates.
 * CheckCSError and GetDistalROICS later walk the finished tree to flag suspicious leaf sections.
 */
package weldeZa.MyROI;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;

/**
 * The ball lives in a cube of side 2*Radius+1. ROI-local index (X,Y,Z) maps to image coordinates
 * by adding Center minus Radius on each axis, and every ROI-local boolean grid here is indexed
 * [Z][Y*Width+X].
 */
public class SphereROI extends MyROI{

    /**
     * Ball radius in voxels. The cube side is 2*Radius+1, so Width/2 equals Radius and ROI-local
     * coordinate Radius is the centre.
     */
    private short Radius;
    /**
     * Sections found on this ball's surface, in the order in which CSDetection's surface scan
     * first meets them. Each position matches the CSVoxels group built there at the same index.
     */
    private ArrayList<CrossSection> CSList;
    /**
     * Grown voxels in image coordinates, with the seed section's voxels first. During
     * RegionGrowing the list also serves as the breadth-first queue.
     */
    private ArrayList<Voxel> RegionVoxelList;
    /**
     * ROI-local flags for grown voxels that have a face neighbour outside the ball, plus any
     * surface voxels added by gap filling.
     */
    private boolean[][] BorderVoxel;
    /**
     * ROI-local voxels that growth may not enter. CheckTumorInROI allocates it only when tumour
     * voxels lie in the ball, and it is read only in that case.
     */
    private boolean[][] RestrictedArea;
    /**
     * Assigned by CheckNeedSubCS only after the child has finished its own growing, so it is still
     * unset while the child runs RegionGrowing.
     */
    private SphereROI ParentROI;
    /**
     * Child balls spawned from oversized sections, in creation order. GetDistalROICS descends into
     * them.
     */
    private ArrayList<SphereROI> SubROIList;
    /**
     * Intensity threshold from this instance's RegionGrowing call. CheckVesselConnection compares
     * against it, so it holds 0 until growing has run.
     */
    private short Th;

    
    /**
     * Radius is assigned before CreateRoi because CreateRoi's loops read it. With rad 5 the cube
     * is 11 voxels per side. RestrictedArea is left unallocated until a tumour is found.
     */
    SphereROI(short rad, Voxel center){
        super( (short) (rad*2+1), (short)(rad*2+1), (short)(rad*2+1));
        Radius = rad;
        CreateRoi();
        CSList = new ArrayList<CrossSection>();
        RegionVoxelList = new ArrayList<Voxel>();
        SubROIList = new ArrayList<SphereROI>();
        // Same [Depth][Width*Height] shape as Roi, so one ROI-local index addresses both grids.
        BorderVoxel = new boolean[Depth][Width*Height];
        // Center fixes the Base offsets that every later image-to-ROI conversion subtracts.
        SetCenter(center);
    }
    
    /**
     * Preconditions: Inimg and Tumorimg are 16-bit stacks of equal size, ExtractedArea is shaped
     * [stack size][width*height], and SeedCS has a parent section. CSDetection fills CSList by
     * index from zero, so this runs once per instance. It writes ExtractedArea, fills this ball's
     * lists and recursively builds any child balls before returning.
     */
    public void RegionGrowing(ImagePlus Inimg, ImagePlus Tumorimg, CrossSection SeedCS, boolean[][] ExtractedArea,short th ){
        int Inimg_width = Inimg.getWidth();
        int Inimg_height = Inimg.getHeight();
        int Inimg_depth = Inimg.getStackSize();
        ImageStack InimgStak = Inimg.getStack();
        ImageStack TumorimgStak = Tumorimg.getStack();
        int size = SeedCS.GetCSVoxelSize();
        Th = th;
        // Base is the image coordinate of ROI-local 0. With Center (40,30,20) and Radius 5, Base
        // is (35,25,15), so image voxel (38,30,20) sits at ROI (3,5,5).
        short BaseX = (short)(Center.GetX() - Width/2);
        short BaseY = (short)(Center.GetY() - Height/2);
        short BaseZ = (short)(Center.GetZ() - Depth/2);
        
        // Seed voxels start the queue so growth spreads from the section where the parent ball
        // ended. They are added without any ball, mask or intensity test.
        for(int i=0;i<size;i++){
            RegionVoxelList.add(SeedCS.GetCSVoxel(i));
        }
        short[][] InimgData = new short[Inimg_depth][Inimg_width*Inimg_height];
        short[][] TumorimgData = new short[Inimg_depth][Inimg_width*Inimg_height];
        
        // ImageJ numbers stack slices from 1, hence i+1. Tumorimg is indexed with Inimg's
        // dimensions, so it must match Inimg in size.
        for(int i=0;i<Inimg_depth;i++){
            InimgData[i] = (short[]) InimgStak.getPixels(i+1);
            TumorimgData[i] = (short[]) TumorimgStak.getPixels(i+1);
        }
        
        // Must run before growing, because it allocates the RestrictedArea that the tumour branch
        // below reads.
        boolean ExistTumor = CheckTumorInROI(TumorimgData,Inimg_depth,Inimg_height,Inimg_width,SeedCS);
        if(ExistTumor){
            IJ.log("Found Tumor");
        }
            
        // SeedCS must have a parent section. Direction is the step from that parent's centroid to
        // the seed's centroid.
        Voxel ParentG = SeedCS.GetParentCS().GetG();
        Voxel G = SeedCS.GetG();
        
        short[] Direction = new short[3];
        Direction[0] = (short)(G.GetX() - ParentG.GetX());
        Direction[1] = (short)(G.GetY() - ParentG.GetY());
        Direction[2] = (short)(G.GetZ() - ParentG.GetZ());
            
        // Pointer walks RegionVoxelList while new voxels are appended to its end, and the loop
        // stops once it catches up. The do-while needs the seed section to hold at least one
        // voxel.
        int Pointer = 0;
        do {
            Voxel CurrentVox = RegionVoxelList.get(Pointer);
            short ImgX = CurrentVox.GetX();
            short ImgY = CurrentVox.GetY();
            short ImgZ = CurrentVox.GetZ();
            // Seed voxels can lie outside the cube, giving negative or oversized ROI coordinates.
            // That is why every use below is range-checked.
            short ROIX = (short)(ImgX - BaseX);
            short ROIY = (short)(ImgY - BaseY);
            short ROIZ = (short)(ImgZ - BaseZ);
            
            // Visits all 26 neighbours and also the voxel itself (dx=dy=dz=0).
            for(int dx=-1;dx<=1;dx++){
                for(int dy=-1;dy<=1;dy++){
                    for(int dz=-1;dz<=1;dz++){
                        short NeighborX = (short)(ImgX + dx);
                        short NeighborY = (short)(ImgY + dy);
                        short NeighborZ = (short)(ImgZ + dz);
                        short NeighborROIX = (short)(ROIX + dx);
                        short NeighborROIY = (short)(ROIY + dy);
                        short NeighborROIZ = (short)(ROIZ + dz);
                        
                        // A neighbour can only be grown into when it lies inside the solid ball.
                        // Anything outside the ball falls to the else-if, which may mark the
                        // current voxel as border instead.
                        if(NeighborROIX >= 0 && NeighborROIX < Width
                            && NeighborROIY >= 0 && NeighborROIY < Height
                            && NeighborROIZ >= 0 && NeighborROIZ < Depth
                            && Roi[NeighborROIZ][NeighborROIY*Width + NeighborROIX]){
                            if(NeighborX >= 0 && NeighborX < Inimg_width &&
                                NeighborY >= 0 && NeighborY < Inimg_height &&
                                NeighborZ >= 0 && NeighborZ < Inimg_depth){
                                // ExtractedArea is tested and set when a voxel is queued, so no
                                // voxel enters the queue twice, here or in any other ball sharing
                                // the mask.
                                if(!ExtractedArea[NeighborZ][NeighborY*Inimg_width + NeighborX]){
                                    if(!ExistTumor){
                                        if(InimgData[NeighborZ][NeighborY*Inimg_width + NeighborX] > Th){
                                                RegionVoxelList.add(new Voxel(NeighborX,NeighborY,NeighborZ));
                                                ExtractedArea[NeighborZ][NeighborY*Inimg_width + NeighborX] = true;
                                        }    
                                    }else{
                                        // When a tumour is present, voxels in RestrictedArea are
                                        // skipped even when bright. These are the tumour voxels
                                        // themselves and the surface beyond the tumour-side plane.
                                        if(InimgData[NeighborZ][NeighborY*Inimg_width + NeighborX] > Th
                                            && !RestrictedArea[NeighborROIZ][NeighborROIY*Width +NeighborROIX]){
                                            RegionVoxelList.add(new Voxel(NeighborX,NeighborY,NeighborZ));
                                            ExtractedArea[NeighborZ][NeighborY*Inimg_width + NeighborX] = true;
                                        }
                                    }
                                }
                            }
                        }else if(Math.abs(dx)+Math.abs(dy)+Math.abs(dz) == 1){
                            // Only face neighbours (|dx|+|dy|+|dz| = 1) lying outside the ball
                            // make the current voxel a border voxel. The range check drops seed
                            // voxels that lie outside the cube.
                            if(ROIX >= 0 && ROIX<Width
                               && ROIY >= 0 && ROIY < Height
                              && ROIZ >=0 && ROIZ < Depth){
                                BorderVoxel[ROIZ][ROIY*Width + ROIX] = true;
                            }
                        }
                    }
                }
            }
            Pointer++;
        }while(Pointer<RegionVoxelList.size());
        
        //Fill gaps in the border on the sphere surface
        for(int i=0;i<2;i++){
            // Each pass collects new border voxels in temp and merges them afterwards, so voxels
            // added in a pass do not raise counts within that same pass. The second pass can then
            // fill holes that the first pass narrowed.
            boolean[][] temp = new boolean[Depth][Width*Height];
            // These loops visit only the ball's surface. For each (x,y) in the disc, z starts at
            // -rz and steps by 2*rz, so it takes just -rz and +rz, or only 0 when rz is 0. With
            // Radius 2, x=0 and y=1 give rz=1, so z takes -1 and 1.
            for(short x=(short)-Radius;x<=Radius;x++){
                short ry = (short)Math.sqrt(Radius*Radius - x*x);
                for(short y=(short)-ry;y<=ry;y++){
                    short rz = (short)Math.sqrt(Radius*Radius - x*x - y*y);
                    // An incz of 1 when rz is 0 keeps the step positive, so the loop stops after
                    // its single z=0 visit.
                    short incz = rz == 0 ? (short)1 : rz;
                    for(short z=(short)-rz;z<=rz;z+=(2*incz)){
                        int X = x+Radius;
                        int Y = y+Radius;
                        int Z = z+Radius;
                        // A non-border surface voxel becomes border when more than 4 of the border
                        // voxels in its 3x3x3 block lie inside the ball.
                        if(!BorderVoxel[Z][Y*Width + X]){
                            byte VoxelCnt = 0;
                            for(int dx=-1;dx<=1;dx++){
                                for(int dy=-1;dy<=1;dy++){
                                    for(int dz=-1;dz<=1;dz++){
                                        short NeighborROIX = (short)(X + dx);
                                        short NeighborROIY = (short)(Y + dy);
                                        short NeighborROIZ = (short)(Z + dz);

                                        if(NeighborROIX >= 0 && NeighborROIX < Width
                                            && NeighborROIY >= 0 && NeighborROIY < Height
                                            && NeighborROIZ >= 0 && NeighborROIZ < Depth
                                            && Roi[NeighborROIZ][NeighborROIY*Width + NeighborROIX]){
                                            if(BorderVoxel[NeighborROIZ][NeighborROIY*Width +NeighborROIX]){
                                                VoxelCnt++;
                                            }
                                        }
                                        
                                    }
                                }
                            }
                            if(VoxelCnt > 4){
                                temp[Z][Y*Width + X] = true;
                            }
                        }
                    }
                }
            }
            // Visits the same surface positions as the counting loop, which are the only places
            // temp can be true.
            for(short x=(short)-Radius;x<=Radius;x++){
                short ry = (short)Math.sqrt(Radius*Radius - x*x);
                for(int y=-ry;y<=ry;y++){
                    short rz = (short)Math.sqrt(Radius*Radius - x*x - y*y);
                    short incz = rz == 0 ? (short)1 : rz;
                    for(int z=-rz;z<=rz;z+=2*incz){
                        int X = x+Radius;
                        int Y = y+Radius;
                        int Z = z+Radius;
                        BorderVoxel[Z][Y*Width + X] = BorderVoxel[Z][Y*Width + X] | temp[Z][Y*Width + X];
                    }
                }
            }
        }
        
        // Order matters: sections are built from the final border flags, and the sub-ball check
        // needs those sections.
        CSDetection(SeedCS);
        CheckNeedSubCS(Inimg,Tumorimg,ExtractedArea,Th);
    }
    
    /**
     * Splits the border flags into 26-connected patches and creates one CrossSection per patch,
     * with a circumference estimate and SeedCS as parent. Patches whose area differs too much from
     * SeedCS's area are flagged.
     */
    private void CSDetection(CrossSection SeedCS){
        short BaseX = (short)(Center.GetX() - Width/2);
        short BaseY = (short)(Center.GetY() - Height/2);
        short BaseZ = (short)(Center.GetZ() - Depth/2);
        
        // For each border voxel at a scanned surface position, counts the in-ball border voxels in
        // its 3x3x3 block, itself included, so values run from 1 to 27. All other entries stay 0.
        byte[][] NeighborCnt = new byte[Depth][Width*Height];
        
        double SCorrectionTerm = 0;
                
        for(short x=(short)-Radius;x<=Radius;x++){
                short ry = (short)Math.sqrt(Radius*Radius - x*x);
                for(short y=(short)-ry;y<=ry;y++){
                    short rz = (short)Math.sqrt(Radius*Radius - x*x - y*y);
                    short incz = rz == 0 ? (short)1 : rz;
                    for(short z=(short)-rz;z<=rz;z+=(2*incz)){
                        // Counts every surface position the scan visits, border or not.
                        SCorrectionTerm += 1;
                        int X = x+Radius;
                        int Y = y+Radius;
                        int Z = z+Radius;
                        if(BorderVoxel[Z][Y*Width + X]){
                            byte VoxelCnt = 0;
                            for(int dx=-1;dx<=1;dx++){
                                for(int dy=-1;dy<=1;dy++){
                                    for(int dz=-1;dz<=1;dz++){
                                        short NeighborROIX = (short)(X + dx);
                                        short NeighborROIY = (short)(Y + dy);
                                        short NeighborROIZ = (short)(Z + dz);

                                        if(NeighborROIX >= 0 && NeighborROIX < Width
                                            && NeighborROIY >= 0 && NeighborROIY < Height
                                            && NeighborROIZ >= 0 && NeighborROIZ < Depth
                                            && Roi[NeighborROIZ][NeighborROIY*Width + NeighborROIX]){
                                            if(BorderVoxel[NeighborROIZ][NeighborROIY*Width +NeighborROIX]){
                                                VoxelCnt++;
                                            }
                                        }
                                        
                                    }
                                }
                            }
                            NeighborCnt[Z][Y*Width + X] = VoxelCnt;
                        }
                    }
                }
            }
        
        // Turns the count into sphere area per surface position. With Radius 2 the scan visits 22
        // positions, giving 4π·4/22 ≈ 2.28.
        SCorrectionTerm = 4*Math.PI*Radius*Radius/SCorrectionTerm;
        //Create CrossSection

        boolean[][] CheckdVoxel = new boolean[Depth][Width*Height];
        float[][] DistFromG = new float[Depth][Width*Height];
        
        // CSVoxels.get(index) and CSList.get(index) refer to the same patch. That pairing holds
        // only while CSList is empty on entry.
        ArrayList<ArrayList<Voxel>> CSVoxels = new ArrayList<ArrayList<Voxel>>();
        int index = 0;
        for(short x=(short)-Radius;x<=Radius;x++){
            short ry = (short)Math.sqrt(Radius*Radius - x*x);
            for(int y=-ry;y<=ry;y++){
                short rz = (short)Math.sqrt(Radius*Radius - x*x - y*y);
                short incz = rz == 0 ? (short)1 : rz;
                for(int z=-rz;z<=rz;z+=2*incz){
                    short ROIX = (short)(x+Radius);
                    short ROIY = (short)(y+Radius);
                    short ROIZ = (short)(z+Radius);
                    short ImgX = (short)(ROIX + BaseX);
                    short ImgY = (short)(ROIY + BaseY);
                    short ImgZ = (short)(ROIZ + BaseZ);

                    float Circumference = 0;
                    // Each unvisited border voxel that the surface scan meets seeds a new patch.
                    // CheckdVoxel stops a voxel from joining two patches.
                    if(BorderVoxel[ROIZ][ROIY*Width+ROIX] && !CheckdVoxel[ROIZ][ROIY*Width+ROIX]){
                        CSVoxels.add(new ArrayList<Voxel>());
                        CSVoxels.get(index).add(new Voxel(ImgX,ImgY,ImgZ));
                        CheckdVoxel[ROIZ][ROIY*Width+ROIX] = true;
                        int pointer = 0;
                        // Flood fill over 26-connected border voxels inside the ball, again using
                        // the list as a queue. ImgX through ROIZ are reused for the voxel being
                        // expanded.
                        do{
                            Voxel temp = CSVoxels.get(index).get(pointer);
                            ImgX = temp.GetX();
                            ImgY = temp.GetY();
                            ImgZ = temp.GetZ();
                            ROIX = (short)(ImgX - BaseX);
                            ROIY = (short)(ImgY - BaseY);
                            ROIZ = (short)(ImgZ - BaseZ);
                            
                            for(int dx=-1;dx<=1;dx++){
                                for(int dy=-1;dy<=1;dy++){
                                    for(int dz=-1;dz<=1;dz++){
                                        
                                        short NeighborImgX = (short)(ImgX + dx);
                                        short NeighborImgY = (short)(ImgY + dy);
                                        short NeighborImgZ = (short)(ImgZ + dz);
                                        short NeighborROIX = (short)(ROIX + dx);
                                        short NeighborROIY = (short)(ROIY + dy);
                                        short NeighborROIZ = (short)(ROIZ + dz);
                                        
                                        if(NeighborROIX >= 0 && NeighborROIX < Width
                                            && NeighborROIY >= 0 && NeighborROIY < Height
                                            && NeighborROIZ >= 0 && NeighborROIZ < Depth
                                            && Roi[NeighborROIZ][NeighborROIY*Width + NeighborROIX]){
                                            
                                            if(BorderVoxel[NeighborROIZ][NeighborROIY*Width + NeighborROIX] && !CheckdVoxel[NeighborROIZ][NeighborROIY*Width + NeighborROIX]){
                                                CSVoxels.get(index).add(new Voxel(NeighborImgX,NeighborImgY,NeighborImgZ));
                                                CheckdVoxel[NeighborROIZ][NeighborROIY*Width + NeighborROIX] = true;
                                            }
                                            
                                            // Adds a step for every in-ball neighbour, border or
                                            // not, when both voxels have NeighborCnt of at most 6
                                            // and their counts do not sum to 9. Non-border
                                            // neighbours have count 0. A voxel with count 3 and a
                                            // neighbour with count 6 add nothing, because 3+6 is
                                            // 9.
                                            if(NeighborCnt[ROIZ][ROIY*Width+ROIX]<=6 && NeighborCnt[NeighborROIZ][NeighborROIY*Width + NeighborROIX]<=6
                                                && (NeighborCnt[ROIZ][ROIY*Width+ROIX] + NeighborCnt[NeighborROIZ][NeighborROIY*Width + NeighborROIX]) != 9){
                                                // The distance to the neighbour decides the weight:
                                                // 0 is the voxel itself, 1 is a face step worth 1,
                                                // and edge and corner steps both add 1.41421356.
                                                switch(Math.abs(dx)+Math.abs(dy)+Math.abs(dz)){
                                                    case 0:
                                                        break;
                                                    case 1:
                                                        Circumference += 1;
                                                        break;
                                                    default:
                                                        Circumference += 1.41421356f;
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                            pointer++;
                        }while(pointer < CSVoxels.get(index).size());
                        
                        // Sets a lower bound of 1 for patches in which no voxel pair passed the
                        // count test.
                        if(Circumference < 1){
                            Circumference = 1;
                        }
                        
                        CSList.add(new CrossSection (CSVoxels.get(index) ));
                        CrossSection tempcs = CSList.get(index);
                        tempcs.SetCircumference(Circumference);
                        tempcs.SetParentCS(SeedCS);
                        index++;
                        
                        // An area ratio below 0.1 flags TooSmall. For example, parent area 20 and
                        // section area 1 give 0.05.
                        if(tempcs.GetSurfaceArea()/SeedCS.GetSurfaceArea() < 0.1){
                            IJ.log("Area too small Error:ParentArea = " + SeedCS.GetSurfaceArea() + " CurrentArea = " + tempcs.GetSurfaceArea());
                            tempcs.SetErrorCS(true,CrossSection.ErrCase.TooSmall);
                        }
                        
                        // TooLarge needs both a ratio above 5 and an excess above 5. Parent 2 and
                        // section 12 are flagged (ratio 6, excess 10). Parent 1 and section 6 are
                        // not, because the excess is exactly 5.
                        if(tempcs.GetSurfaceArea()/SeedCS.GetSurfaceArea() > 5 && tempcs.GetSurfaceArea()-SeedCS.GetSurfaceArea() > 5){
                            IJ.log("Area too large Error:ParentArea = " + SeedCS.GetSurfaceArea() + " CurrentArea = " + tempcs.GetSurfaceArea());
                            tempcs.SetErrorCS(true,CrossSection.ErrCase.TooLarge);
                        }
                    }   
                }
            }
        }
    }
    
    /**
     * An error-free section more than 1.5 times its parent's area is marked SubCS and gets a child
     * ball. The child has the same radius, is centred on the section's centroid, and grows from
     * that section with the same mask and threshold. Parent area 10 and section area 16 give 1.6,
     * so a child is created. Because the mask is shared, the child cannot regrow voxels that are
     * already extracted.
     */
    private void CheckNeedSubCS(ImagePlus Inimg, ImagePlus Tumorimg, boolean[][] ExtractedArea, short Th){
        float CirculalityTh = 0.85f;
        short CSListSize = (short)CSList.size();
        
        for(int i=0;i<CSListSize;i++){
            CrossSection CurrentCS = CSList.get(i);
            if(!CurrentCS.GetErrorCS()){
                if(CurrentCS.GetSurfaceArea()/CurrentCS.GetParentCS().GetSurfaceArea() > 1.5){
                    IJ.log("Create Sub ROI... ParentArea = " + CurrentCS.GetParentCS().GetSurfaceArea() + " , CurrentArea = " + CurrentCS.GetSurfaceArea());
                    CurrentCS.SetSubCS(true);
                    // The child's RegionGrowing recurses fully before SetParentROI runs, so the
                    // subtree is built depth first.
                    SphereROI SubROI = new SphereROI ( (short)(Radius) , CurrentCS.GetG());
                    SubROI.RegionGrowing(Inimg,Tumorimg,CurrentCS,ExtractedArea,Th);
                    SubROI.SetParentROI(this);
                    SubROIList.add(SubROI);
                }
            }
        }
    }
    
    public void SetParentROI(SphereROI Parent){
        ParentROI = Parent;
    }
    
    public SphereROI GetParentROI(){
        return ParentROI;
    }
    
    /**
     * RootCS must have a parent section. With two or fewer leaf sections the method returns
     * without flagging. A pair of leaves is flagged Struct when all of these hold: their areas are
     * similar, extracted voxels join them, the line between them passes far from the
     * root-to-straightest-leaf line, and both continue as bright vessel beyond their ends. Any
     * leaf more than 1.5 times RootCS's minimum past area is flagged MinArea.
     */
    public void CheckCSError(CrossSection RootCS, ImagePlus Inimg, boolean[][] ExtractedArea){
        int Inimg_width = Inimg.getWidth();
        int Inimg_height = Inimg.getHeight();
        int Inimg_depth = Inimg.getStackSize();
        
        float RootCSMinPastArea = RootCS.GetMinPastArea();
        
        ArrayList<CrossSection> DistalROI_CS = new ArrayList<CrossSection>();
        DistalROI_CS = GetDistalROICS();
        short CSsize = (short)DistalROI_CS.size();
        if(CSsize<=2)return;
        // CSstraight becomes the leaf with the smallest CalcDeg value taken at RootCS's centroid
        // between its parent's centroid and the leaf. It stays the first leaf if no value falls
        // below 180.
        CrossSection CSstraight = DistalROI_CS.get(0);
        float MinDeg = 180;
        short MinInitial = 0;
        for(int i=0;i<CSsize;i++){
            CrossSection CSi = DistalROI_CS.get(i);
            if(MinDeg > Voxel.CalcDeg(RootCS.GetParentCS().GetG(), RootCS.GetG(), CSi.GetG())){
                MinDeg = Voxel.CalcDeg(RootCS.GetParentCS().GetG(), RootCS.GetG(), CSi.GetG());
                CSstraight = CSi;
            }
        }
        
        for(int i=0;i<CSsize;i++){
            CrossSection CSi = DistalROI_CS.get(i);
            for(int j=i+1;j<CSsize;j++){
                CrossSection CSj = DistalROI_CS.get(j);
                float SurfaceAreaRatio = CSi.GetSurfaceArea()/CSj.GetSurfaceArea();
                // The ratio is folded so it never exceeds 1. Areas 8 and 10 give 0.8 in either
                // order, which passes the 0.7 test.
                if(SurfaceAreaRatio > 1)SurfaceAreaRatio = 1/SurfaceAreaRatio;
                if(SurfaceAreaRatio > 0.7){
                    IJ.log(String.format("あ"));
                    if(CheckBetweenCSVessel(Inimg,ExtractedArea,DistalROI_CS,CSi,CSj)){
                        IJ.log("い");
                        // sqrt(area/3.14) is the radius of a disc with RootCS's area. Area 28.26
                        // gives 3, so the pair's line must pass more than 3 voxels from the
                        // root-to-straight line.
                        if(Voxel.Distance_2line(RootCS.GetG(), CSstraight.GetG(), CSi.GetG(), CSj.GetG()) > (float)Math.sqrt(RootCS.GetSurfaceArea()/3.14)){
                            IJ.log("う");
                            if(CheckVesselConnection(Inimg,CSi.GetG(),CSj.GetG())){
                                IJ.log("Found Structure Error");
                                CSi.SetErrorCS(true, CrossSection.ErrCase.Struct);
                                CSj.SetErrorCS(true,CrossSection.ErrCase.Struct);
                            }
                        }
                    }
                }
            }
            // Runs for every leaf, whether or not it was paired. Minimum past area 10 and leaf
            // area 16 give 1.6, so the leaf is flagged MinArea.
            if(CSi.GetSurfaceArea()/RootCSMinPastArea > 1.5){
                CSi.SetErrorCS(true, CrossSection.ErrCase.MinArea);
                IJ.log("Found MinArea Size Error: MinArea = " + RootCSMinPastArea + " CurrentArea = " + CSi.GetSurfaceArea());
            }
        }
    }
    
    /**
     * Samples the straight segment between the two centroids and returns true when more than 80%
     * of the samples are extracted voxels. Identical centroids return false. The driving axis is
     * the first of x, y, z on which the centroids differ. The step along it is 1 divided by the
     * steepest slope when that slope exceeds 1, so no coordinate moves more than one voxel per
     * sample.
     */
    private boolean CheckBetweenCSVessel(ImagePlus Inimg, boolean[][] ExtractedArea,ArrayList<CrossSection> DistalROI_CS, CrossSection CSi, CrossSection CSj){
        int Inimg_width = Inimg.getWidth();
        int Inimg_height = Inimg.getHeight();
        int Inimg_depth = Inimg.getStackSize();
        float CompRate = 0.8f;
        
        Voxel G1 = CSi.GetG();
        Voxel G2 = CSj.GetG();
        short VoxCnt, AllCnt;
        float IncRate;
        
        // Example: G1 (0,0,0) and G2 (2,4,1) drive along x with ay 2 and az 0.5. The step is 0.5,
        // and the five samples at x 0, 0.5, 1, 1.5, 2 give y 0, 1, 2, 3, 4.
        if(G2.GetX()- G1.GetX() != 0){
            float ay = (float)(G2.GetY() - G1.GetY())/(G2.GetX()- G1.GetX());
            float az = (float)(G2.GetZ() - G1.GetZ())/(G2.GetX()- G1.GetX());
            
            IncRate = Math.max(Math.abs(ay),Math.abs(az));
            IncRate = IncRate>1 ? 1/IncRate : 1;

            short x1 = G1.GetX();
            short x2 = G2.GetX();
            short y1 = G1.GetY();
            short z1 = G1.GetZ();
            // Swapping the endpoints makes the loop run from the lower to the higher driving
            // coordinate, with the slopes recomputed from the new start.
            if(G2.GetX()<G1.GetX()){
                ay = (float)(G1.GetY()- G2.GetY()) / (G1.GetX() - G2.GetX());
                az = (float)(G1.GetZ() - G2.GetZ()) / (G1.GetX() - G2.GetX());

                IncRate = Math.max(Math.abs(ay),Math.abs(az));
                IncRate = IncRate>1 ? 1/IncRate : 1;

                x1 = G2.GetX();
                x2 = G1.GetX();
                y1 = G2.GetY();
                z1 = G2.GetZ();
            }
            VoxCnt = 0;
            AllCnt = 0;
            // AllCnt counts every sample, so the ratio tested below is the share of the segment
            // that lies in the mask.
            for(float xf=x1;xf<=x2;xf+=IncRate){
                float yf = ay*(xf-x1)+y1;
                float zf = az*(xf-x1)+z1;
                short x = (short)Math.round(xf);
                short y = (short)Math.round(yf);
                short z = (short)Math.round(zf);
                if(ExtractedArea[z][y*Inimg_width + x]){
                    VoxCnt++;
                }
                AllCnt++;
            }
            if((float)VoxCnt/AllCnt > CompRate){
                return true;
            }else{
                return false;
            }
        }else if(G2.GetY() - G1.GetY() != 0){
            // Same sampling, driven along y, used when the centroids share x.
            float ax = (float)(G2.GetX() - G1.GetX())/(G2.GetY() - G1.GetY());
            float az = (float)(G2.GetZ() - G1.GetZ())/(G2.GetY() - G1.GetY());
            
            IncRate = Math.max(Math.abs(ax),Math.abs(az));
            IncRate = IncRate>1 ? 1/IncRate : 1;
            
            short y1 = G1.GetY();
            short y2 = G2.GetY();
            short x1 = G1.GetX();
            short z1 = G1.GetZ();
            if(G2.GetY()<G1.GetY()){
                ax = (float)(G1.GetX() - G2.GetX()) / (G1.GetY() - G2.GetY());
                az = (float)(G1.GetZ() - G2.GetZ()) / (G1.GetY() - G2.GetY());

                IncRate = Math.max(Math.abs(ax),Math.abs(az));
                IncRate = IncRate>1 ? 1/IncRate : 1;

                y1 = G2.GetY();
                y2 = G1.GetY();
                x1 = G2.GetX();
                z1 = G2.GetZ();
            }
            VoxCnt = 0;
            AllCnt = 0;
            for(float yf=y1;yf<=y2;yf+=IncRate){
                float xf = ax*(yf-y1)+x1;
                float zf = az*(yf-y1)+z1;
                short x = (short)Math.round(xf);
                short y = (short)Math.round(yf);
                short z = (short)Math.round(zf);
                if(ExtractedArea[z][y*Inimg_width + x]){
                    VoxCnt++;
                }
                AllCnt++;
            }
            if((float)VoxCnt/AllCnt > CompRate){
                return true;
            }else{
                return false;
            }
        }else if(G2.GetZ() - G1.GetZ() != 0){
            // Same sampling, driven along z, used when the centroids share both x and y.
            float ax = (float)(G2.GetX() - G1.GetX())/(G2.GetZ() - G1.GetZ());
            float ay = (float)(G2.GetY() - G1.GetY())/(G2.GetZ() - G1.GetZ());
            
            IncRate = Math.max(Math.abs(ay),Math.abs(ax));
            IncRate = IncRate>1 ? 1/IncRate : 1;
            
            short z1 = G1.GetZ();
            short z2 = G2.GetZ();
            short x1 = G1.GetX();
            short y1 = G1.GetY();
            if(G2.GetZ()<G1.GetZ()){
                ax = (float)(G1.GetX() - G2.GetX()) / (G1.GetZ() - G2.GetZ());
                ay = (float)(G1.GetY() - G2.GetY()) / (G1.GetZ() - G2.GetZ());
                
                IncRate = Math.max(Math.abs(ay),Math.abs(ax));
                IncRate = IncRate>1 ? 1/IncRate : 1;
                
                z1 = G2.GetZ();
                z2 = G1.GetZ();
                x1 = G2.GetX();
                y1 = G2.GetY();
            }
            VoxCnt = 0;
            AllCnt = 0;
            for(float zf=z1;zf<=z2;zf+=IncRate){
                float xf = ax*(zf-z1)+x1;
                float yf = ay*(zf-z1)+y1;
                short x = (short)Math.round(xf);
                short y = (short)Math.round(yf);
                short z = (short)Math.round(zf);
                if(ExtractedArea[z][y*Inimg_width + x]){
                    VoxCnt++;
                }
                AllCnt++;
            }
            if((float)VoxCnt/AllCnt > CompRate){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
    
    /**
     * Extends the line through both centroids past each end. At least 70% of the samples beyond
     * each end must be brighter than Th, the threshold saved by RegionGrowing, and samples outside
     * the image count as dark. As soon as one side falls short, it logs that side's fraction and
     * returns false. Coincident centroids also return false.
     */
    private boolean CheckVesselConnection(ImagePlus Inimg,Voxel G1, Voxel G2){
        int Inimg_Width = Inimg.getWidth();
        int Inimg_Height = Inimg.getHeight();
        int Inimg_Depth = Inimg.getStackSize();
        float CompRate = 0.7f;
        
        ImageStack InimgStak = Inimg.getStack();
        short[][] InimgData = new short[Inimg_Depth][Inimg_Width*Inimg_Height];

        for(int i=0;i<Inimg_Depth;i++){
            InimgData[i] = (short[]) InimgStak.getPixels(i+1);
        }
        
        if(G2.GetX()- G1.GetX() != 0){
            float ay = (float)(G2.GetY() - G1.GetY())/(G2.GetX()- G1.GetX());
            float az = (float)(G2.GetZ() - G1.GetZ())/(G2.GetX()- G1.GetX());
            
            float IncRate = Math.max(Math.abs(ay),Math.abs(az));
            IncRate = IncRate>1 ? 1/IncRate : 1;

            short x1 = G1.GetX();
            short x2 = G2.GetX();
            short y1 = G1.GetY();
            short z1 = G1.GetZ();
            if(G2.GetX()<G1.GetX()){
                ay = (float)(G1.GetY()- G2.GetY()) / (G1.GetX() - G2.GetX());
                az = (float)(G1.GetZ() - G2.GetZ()) / (G1.GetX() - G2.GetX());

                IncRate = Math.max(Math.abs(ay),Math.abs(az));
                IncRate = IncRate>1 ? 1/IncRate : 1;

                x1 = G2.GetX();
                x2 = G1.GetX();
                y1 = G2.GetY();
                z1 = G2.GetZ();
            }
            short VoxCnt = 0;
            short AllCnt = 0;
            // endval scales with IncRate, so each extension takes about Radius/2 steps whatever
            // the slope. Radius 10 and IncRate 0.5 give endval 2.5 and six samples, of which at
            // least five must exceed Th.
            float endval = Radius*IncRate/2;
            // The forward extension starts at the higher endpoint, but positions are still
            // computed from the lower endpoint so the samples stay on the same line.
            for(float xf=x2;xf<=x2+endval;xf+=IncRate){
                float yf = ay*(xf-x1)+y1;
                float zf = az*(xf-x1)+z1;
                short x = (short)Math.round(xf);
                short y = (short)Math.round(yf);
                short z = (short)Math.round(zf);
                if(x>=0 && x < Inimg_Width && y>=0 && y<Inimg_Height && z>=0 && z<Inimg_Depth){
                    if(InimgData[z][y*Inimg_Width+x] > Th){
                        VoxCnt++;
                    }
                }
                AllCnt++;
            }
            if((float)VoxCnt/AllCnt < CompRate){
                float a =((float)VoxCnt/AllCnt);
                IJ.log(String.valueOf(a));
                return false;
            }else{
                VoxCnt = 0;
                AllCnt = 0;
                // The backward extension walks down from the lower endpoint by the same length.
                for(float xf=x1;xf>=x1-endval;xf-=IncRate){
                    float yf = ay*(xf-x1)+y1;
                    float zf = az*(xf-x1)+z1;
                    short x = (short)Math.round(xf);
                    short y = (short)Math.round(yf);
                    short z = (short)Math.round(zf);
                    if(x>=0 && x < Inimg_Width && y>=0 && y<Inimg_Height && z>=0 && z<Inimg_Depth){
                        if(InimgData[z][y*Inimg_Width+x] > Th){
                            VoxCnt++;
                        }
                    }
                    AllCnt++;
                }
                if((float)VoxCnt/AllCnt < CompRate){
                    float a =((float)VoxCnt/AllCnt);
                    IJ.log(String.valueOf(a));
                    return false;
                }else{
                    return true;
                }
            }
        }else if(G2.GetY() - G1.GetY() != 0){
            // y-driven version, used when the centroids share x.
            float ax = (float)(G2.GetX() - G1.GetX())/(G2.GetY() - G1.GetY());
            float az = (float)(G2.GetZ() - G1.GetZ())/(G2.GetY() - G1.GetY());
            
            float IncRate = Math.max(Math.abs(az),Math.abs(ax));
            IncRate = IncRate>1 ? 1/IncRate : 1;
            
            short y1 = G1.GetY();
            short y2 = G2.GetY();
            short x1 = G1.GetX();
            short z1 = G1.GetZ();
            if(G2.GetY()<G1.GetY()){
                ax = (float)(G1.GetX() - G2.GetX()) / (G1.GetY() - G2.GetY());
                az = (float)(G1.GetZ() - G2.GetZ()) / (G1.GetY() - G2.GetY());

                IncRate = Math.max(Math.abs(az),Math.abs(ax));
                IncRate = IncRate>1 ? 1/IncRate : 1;

                y1 = G2.GetY();
                y2 = G1.GetY();
                x1 = G2.GetX();
                z1 = G2.GetZ();
            }
            short VoxCnt = 0;
            short AllCnt = 0;
            float endval = Radius*IncRate/2;
            for(float yf=y2;yf<=y2+endval;yf+=IncRate){
                float xf = ax*(yf-y1)+x1;
                float zf = az*(yf-y1)+z1;
                short x = (short)Math.round(xf);
                short y = (short)Math.round(yf);
                short z = (short)Math.round(zf);
                if(x>=0 && x < Inimg_Width && y>=0 && y<Inimg_Height && z>=0 && z<Inimg_Depth){
                    if(InimgData[z][y*Inimg_Width+x] > Th){
                        VoxCnt++;
                    }
                }
                AllCnt++;
            }
            if((float)VoxCnt/AllCnt <CompRate){
                float a = (float)VoxCnt/AllCnt;
                IJ.log(String.valueOf(a));
                return false;
            }else{
                VoxCnt = 0;
                AllCnt = 0;
                for(float yf=y1;yf>=y1-endval;yf-=IncRate){
                    float xf = ax*(yf-y1)+x1;
                    float zf = az*(yf-y1)+z1;
                    short x = (short)Math.round(xf);
                    short y = (short)Math.round(yf);
                    short z = (short)Math.round(zf);
                    if(x>=0 && x < Inimg_Width && y>=0 && y<Inimg_Height && z>=0 && z<Inimg_Depth){
                        if(InimgData[z][y*Inimg_Width+x] > Th){
                            VoxCnt++;
                        }
                    }
                    AllCnt++;
                }
                if((float)VoxCnt/AllCnt < CompRate){
                    float a = ((float)VoxCnt/AllCnt);
                    IJ.log(String.valueOf(a));
                    return false;
                }else{
                    return true;
                }
            }
        }else if(G2.GetZ() - G1.GetZ() != 0){
            // z-driven version, used when the centroids share both x and y.
            float ax = (float)(G2.GetX() - G1.GetX())/(G2.GetZ() - G1.GetZ());
            float ay = (float)(G2.GetY() - G1.GetY())/(G2.GetZ() - G1.GetZ());
            
            float IncRate = Math.max(Math.abs(ay),Math.abs(ax));
            IncRate = IncRate>1 ? 1/IncRate : 1;
            
            short z1 = G1.GetZ();
            short z2 = G2.GetZ();
            short x1 = G1.GetX();
            short y1 = G1.GetY();
            if(G2.GetZ()<G1.GetZ()){
                ax = (float)(G1.GetX() - G2.GetX()) / (G1.GetZ() - G2.GetZ());
                ay = (float)(G1.GetY() - G2.GetY()) / (G1.GetZ() - G2.GetZ());
                
                IncRate = Math.max(Math.abs(ay),Math.abs(ax));
                IncRate = IncRate>1 ? 1/IncRate : 1;
                
                z1 = G2.GetZ();
                z2 = G1.GetZ();
                x1 = G2.GetX();
                y1 = G2.GetY();
            }
            short VoxCnt = 0;
            short AllCnt = 0;
            float endval = Radius*IncRate/2;
            for(float zf=z2;zf<=z2+endval;zf+=IncRate){
                float xf = ax*(zf-z1)+x1;
                float yf = ay*(zf-z1)+y1;
                short x = (short)Math.round(xf);
                short y = (short)Math.round(yf);
                short z = (short)Math.round(zf);
                if(x>=0 && x < Inimg_Width && y>=0 && y<Inimg_Height && z>=0 && z<Inimg_Depth){
                    if(InimgData[z][y*Inimg_Width+x] > Th){
                        VoxCnt++;
                    }
                }
                AllCnt++;
            }
            if((float)VoxCnt/AllCnt < CompRate){
                float a = (float)VoxCnt/AllCnt;
                IJ.log(String.valueOf(a));
                return false;
            }else{
                VoxCnt = 0;
                AllCnt = 0;
                for(float zf=z1;zf>=z1-endval;zf-=IncRate){
                    float xf = ax*(zf-z1)+x1;
                    float yf = ay*(zf-z1)+y1;
                    short x = (short)Math.round(xf);
                    short y = (short)Math.round(yf);
                    short z = (short)Math.round(zf);
                    if(x>=0 && x < Inimg_Width && y>=0 && y<Inimg_Height && z>=0 && z<Inimg_Depth){
                        if(InimgData[z][y*Inimg_Width+x] > Th){
                            VoxCnt++;
                        }
                    }
                    AllCnt++;
                }
                if((float)VoxCnt/AllCnt < CompRate){
                    float a = ((float)VoxCnt/AllCnt);
                    IJ.log(String.valueOf(a));
                    return false;
                }else{
                    return true;
                }
            }
        }else{
            return false;
        }
    }
        
    /**
     * For each leaf other than CSi and CSj (compared with equals), measures Distance_2line between
     * the line from RootCS's centroid to that leaf and the line through CSi and CSj. Returns true
     * when Th is at most the largest distance. With no other leaves the maximum stays 0, so only a
     * Th of 0 or less passes.
     */
    private boolean CheckCSLineDist(CrossSection RootCS, ArrayList<CrossSection> DistalROI_CS, CrossSection CSi, CrossSection CSj, float Th){
        float dist;
        float MaxDist = 0;
        
        short size = (short)DistalROI_CS.size();
        Voxel RootV = RootCS.GetG();
        Voxel CSiV = CSi.GetG();
        Voxel CsjV = CSj.GetG();
        
        for(int i=0;i<size;i++){
            CrossSection CurrentCS = DistalROI_CS.get(i);
            if(!CurrentCS.equals(CSi) && !CurrentCS.equals(CSj)){
                Voxel CurrentV = CurrentCS.GetG();
                dist = Voxel.Distance_2line(RootV, CurrentV, CSiV, CsjV);
                if(dist>MaxDist)MaxDist = dist;
            }
        }
        if(Th<=MaxDist){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Collects leaf sections depth first: first this ball's sections that are not marked SubCS,
     * then the leaves of each child ball in creation order. A SubCS section is therefore replaced
     * by its child's sections. Each call builds a new list.
     */
    public ArrayList<CrossSection> GetDistalROICS(){
        ArrayList<CrossSection> DistalCS = new ArrayList<CrossSection>();
        short CSListSize = (short)CSList.size();
        for(int i=0;i<CSListSize;i++){
            CrossSection CurrentCS = CSList.get(i);
            if(!CurrentCS.GetSubCS()){
                DistalCS.add(CurrentCS);
            }
        }
        short SubROIListSize = (short)SubROIList.size();
        for(int i=0;i<SubROIListSize;i++){
            DistalCS.addAll(SubROIList.get(i).GetDistalROICS());
        }
        return DistalCS;
    }

    /**
     * Marks the solid ball in Roi, not just its surface: for each (x,y) in the disc, every z from
     * -rz to rz is filled. With Radius 1 this sets 7 voxels, the centre and its six face
     * neighbours, because the truncating sqrt gives rz 0 away from the axes.
     */
    @Override
    public final void CreateRoi(){
        for(short x=(short)-Radius;x<=Radius;x++){
            short ry = (short)Math.sqrt(Radius*Radius - x*x);
            for(int y=-ry;y<=ry;y++){
                short rz = (short)Math.sqrt(Radius*Radius - x*x - y*y);
                for(int z=-rz;z<=rz;z++){
                    Roi[z+Radius][(y+Radius)*Width + x+Radius] = true;
                }
            }
        }
    }
    
    /**
     * Scans the solid ball for nonzero tumour-stack voxels that lie inside the image. The first
     * hit allocates a fresh RestrictedArea, and every hit is marked there while its offset from
     * the centre is summed. Returns whether any hit was found. With no hits, RestrictedArea keeps
     * its previous value.
     */
    private boolean CheckTumorInROI(short[][] TumorimgData, int Inimg_depth, int Inimg_height, int Inimg_width, CrossSection SeedCS){
        short BaseX = (short)(Center.GetX() - Width/2);
        short BaseY = (short)(Center.GetY() - Height/2);
        short BaseZ = (short)(Center.GetZ() - Depth/2);
        
        boolean DetectTumor = false;
        int GtumorX=0,GtumorY=0,GtumorZ=0;
        int TumorCnt = 0;
        for(short x=(short)-Radius;x<=Radius;x++){
            short ry = (short)Math.sqrt(Radius*Radius - x*x);
            for(int y=-ry;y<=ry;y++){
                short rz = (short)Math.sqrt(Radius*Radius - x*x - y*y);
                for(int z=-rz;z<=rz;z++){
                    int X = x + Radius;
                    int Y = y + Radius;
                    int Z = z + Radius;
                    int ImgX = X + BaseX;
                    int ImgY = Y + BaseY;
                    int ImgZ = Z + BaseZ;
                    
                    if(ImgX >= 0 && ImgX < Inimg_width
                        && ImgY >= 0 && ImgY < Inimg_height
                        && ImgZ >= 0 && ImgZ < Inimg_depth){
                        if(TumorimgData[ImgZ][ImgY*Inimg_width + ImgX] != 0){
                            if(!DetectTumor){
                                RestrictedArea = new boolean[Depth][Width*Height];
                                DetectTumor = true;
                            }
                            RestrictedArea[Z][Y*Width + X] = true;
                            GtumorX += x;
                            GtumorY += y;
                            GtumorZ += z;
                            TumorCnt++;
                        }
                    }
                }
            }
        }
        if(DetectTumor){
            // The mean offset uses integer division, which truncates toward zero. Taking 0.8 of it
            // gives a point v between the centre and the tumour's mean position.
            GtumorX = GtumorX/TumorCnt;
            GtumorY = GtumorY/TumorCnt;
            GtumorZ = GtumorZ/TumorCnt;
            
            short vx = (short)(0.8*GtumorX);
            short vy = (short)(0.8*GtumorY);
            short vz = (short)(0.8*GtumorZ);

            //Restrict the surface on the tumor side of the plane through (vx,vy,vz)
            for(short x=(short)-Radius;x<=Radius;x++){
                short ry = (short)Math.sqrt(Radius*Radius - x*x);
                for(int y=-ry;y<=ry;y++){
                    short rz = (short)Math.sqrt(Radius*Radius - x*x - y*y);
                    short incz = rz == 0 ? (short)1 : rz;
                    for(int z=-rz;z<=rz;z+=2*incz){
                        // Mean offset (5,0,0) gives v (4,0,0), so surface voxels with x above 4
                        // are restricted. A mean offset of (0,0,0) makes the sum 0 everywhere, so
                        // no surface voxel is added.
                        if((vx*(x-vx) + vy*(y - vy))+vz*(z - vz) > 0){
                        int X = x + Radius;
                        int Y = y + Radius;
                        int Z = z + Radius;
                        RestrictedArea[Z][Y*Width + X] = true;
                        }
                    }
                }
            }
        }
        return DetectTumor;
    }
    
    /**
     * Measures Distance_2line between the line from RootCS's centroid to its parent's centroid and
     * the line through CSi and CSj, and logs both values. Returns true when the distance exceeds
     * 1.5 times DistTh: DistTh 4 and distance 7 give 1.75, so the result is true. RootCS must have
     * a parent section.
     */
    private boolean CheckDirectionVecDist(CrossSection RootCS, CrossSection CSi, CrossSection CSj, float DistTh){
        CrossSection ParentRootCS = RootCS.GetParentCS();
        float dist;
        Voxel RootV = RootCS.GetG();
        Voxel ParentV = ParentRootCS.GetG();
        Voxel CSiV = CSi.GetG();
        Voxel CSjV = CSj.GetG();
        IJ.log(String.format("RootCSCoordinate(%d,%d,%d)",RootV.GetX(),RootV.GetY(),RootV.GetZ()));
        dist = Voxel.Distance_2line(RootV, ParentV, CSiV, CSjV);
        
        IJ.log("DistTh = " + DistTh + ", dist = " + dist);
        if(dist / DistTh > 1.5){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * True when CalcDeg, taken at RootCS's centroid between CSi and CSj, is below 100.
     */
    private boolean CheckRootCSiCSjDeg(CrossSection RootCS, CrossSection CSi, CrossSection CSj){
        float deg;
        deg = Voxel.CalcDeg(CSi.GetG(), RootCS.GetG(), CSj.GetG());
        IJ.log("deg = " + deg);
        if(deg < 100){
            return true;
        }else{
            return false;
        }
    }
    
    public int SubROIsize(){
        return SubROIList.size();
    }
    
    /**
     * Children are indexed in creation order, the same order GetDistalROICS walks them.
     */
    public SphereROI GetSubROI(int i){
        return SubROIList.get(i);
    }
    
    /**
     * Tab-separated label and value pairs for the radius and the centre, for use in log lines.
     */
    @Override
    public String toString(){
        return new StringBuilder().append("Radius\t")
                .append(Radius).append("\t")
                .append("Center\t")
                .append(Center.toString()).toString();
    }
}
