/*
 * Estimates which part of the Liver mask is fed by the vein branches that reach the Cancer mask,
 * and reports that share. The constructor stores the dimensions and the input stacks, then at once
 * runs a fixed pipeline on an inner object. First it binarises the thinned vein and numbers its
 * voxels by breadth-first growth from a seed. It then dilates the vein into a tube from per-voxel
 * radii, merges vein and Cancer into Liver, and gives each Liver-only voxel the IDs of its nearest
 * vein points using a coarse cube grid. The Cancer is optionally grown by a margin, the
 * earliest-reached vein points tied to it start walks toward later-reached voxels, and those
 * voxels plus every Liver voxel mapped to them form the cut volume. Stages overwrite the caller's
 * arrays in place and share the region list, ID array and per-voxel ID lists, so each stage must
 * run after those it reads.
 */
package velriTec;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Volumes are held as short[z][y*WIDTH + x] slices; building an instance runs the whole
 * estimation, so all work, logging and ImageJ windows happen inside the constructor.
 */
public class Region_Estimation_0001 {

    /**
     * Seed voxel for the region growing; it indexes the arrays directly, so it must lie inside the
     * volume.
     */
    int REGION_X;
    int REGION_Y;
    int REGION_Z;
    /**
     * Edge length in voxels of one cube of the coarse grid used for the nearest-vein search; it
     * divides both the dimensions and the coordinates, so it must not be zero.
     */
    int MESH_MARGIN;
    /**
     * Radius in voxels of the spherical growth applied to the Cancer surface; zero skips the
     * growth.
     */
    int CANCER_MARGIN;

    /**
     * Static, so all instances share them and the last constructor call wins; the inner stages
     * size their arrays from these when they are created.
     */
    private static int SLICE, WIDTH, HEIGHT;
    /**
     * The caller's arrays are kept by reference; the binary filters and the margin growth write
     * into them, so the caller sees those changes.
     */
    private short[][] ThinningVein;
    private short[][] Cancer;
    private short[][] Liver;
    /**
     * Per-voxel radius, read only where the binary thinned vein is 1, that sets the ball drawn
     * around that voxel.
     */
    private short[][] Size;

    public Region_Estimation_0001(int slicein, int widthin, int heightin,
    		int region_xin, int region_yin, int region_zin,int mesh_marginin,
    		int cancer_marginin,
    		short[][] ThinningVeinin,short[][] Liverin,short[][] Cancerin,short[][] Sizein) {

    	// The dimensions must be stored before the run object is created, because its field
    	// initialisers allocate arrays of SLICE by HEIGHT by WIDTH.
    	SLICE = slicein;
        WIDTH = widthin;
        HEIGHT = heightin;

        ThinningVein = ThinningVeinin;
        Liver = Liverin;
        Cancer = Cancerin;
        Size = Sizein;

        REGION_X = region_xin;
        REGION_Y = region_yin;
        REGION_Z = region_zin;

        MESH_MARGIN = mesh_marginin;
        CANCER_MARGIN = cancer_marginin;

        // Creating the run object allocates every stage and its buffers; the following call runs
        // all stages in their fixed order.
        Region_Estimation_Run region_estimation_run = new Region_Estimation_Run();
        region_estimation_run.Start_Region_Estimation();

    }

    /**
     * Owns one instance of every stage plus d_list, the per-voxel nearest-vein ID lists that
     * Area_Definition fills and Cut_Volume reads and empties.
     */
    private class Region_Estimation_Run{

    	/**
    	 * Each stage is built together with the run object; the stages that allocate volume-sized
    	 * arrays read the static dimensions at this point.
    	 */
    	Binary_Filter filter = new Binary_Filter();
        Reconstructing_Vein reconstruting_vein = new Reconstructing_Vein();
        Region_Growing region = new Region_Growing();
        Area_Definition area_def = new Area_Definition();
        /**
         * Indexed [z][y][x]; an entry stays null unless its voxel is Liver-only, and Cut_Volume
         * treats null as having no mapping.
         */
        DistanceList[][][] d_list = new DistanceList[SLICE][HEIGHT][WIDTH];
        Cancer_Margin cancer_margin = new Cancer_Margin();
        Cut_Volume cut_volume = new Cut_Volume();


        public Region_Estimation_Run() {}

        public void Start_Region_Estimation(){

            // The vein must be 0/1 first: region growing follows only voxels equal to 1, and the
            // reconstruction draws balls only around 1s.
            ThinningVein = filter.Vein_Binary_Filter(ThinningVein,1,1);
            region.RegionGrowing(ThinningVein);
            // Reads the same binary ThinningVein, because region growing wrote its IDs into its
            // own copy and left this array untouched.
            reconstruting_vein.Vein_Reconstructed(ThinningVein);
            Cancer = filter.Vein_Binary_Filter(Cancer, 1, 1);
            // Adds the tube and the binary Cancer into Liver and thresholds at 1 to the value 5,
            // so every voxel in any of the three masks becomes 5; AreaDefinition relies on that 5
            // to find the voxels to assign.
            Liver = filter.Liver_Binary_Filter(Liver, 1, 5,
            		reconstruting_vein.Return_Reconstructing_Vein(),Cancer);
            // Needs the region list and ID array from RegionGrowing and the merged Liver; it fills
            // d_list.
            area_def.AreaDefinition();
            // Either branch fills the Cancer voxel list that Cut_Volume_Estimation reads, so one
            // of them must run before it.
            if(CANCER_MARGIN!=0) cancer_margin.Cancer_Margin_Estimation();
            else cancer_margin.Cancer_Estimation();
            cut_volume.Cut_Volume_Estimation();
        }

        private class Binary_Filter{
        	public Binary_Filter() {
            }

            /**
             * Overwrites the array in place and returns the same reference; values at or above
             * threshold_value become value, and all others, negatives included, become 0. With
             * threshold 1 and value 1, inputs 0, 3 and -2 become 0, 1 and 0.
             */
            public short[][] Vein_Binary_Filter(short[][] Binary_stack, int threshold_value, int value) {
                IJ.log("Binary Filter");
                for (int z = 0; z < Region_Estimation_0001.this.SLICE; z++) {
                    for (int y = 0; y < Region_Estimation_0001.this.HEIGHT; y++) {
                        for (int x = 0; x < Region_Estimation_0001.this.WIDTH; x++) {
                            // Voxel (x, y) of slice z sits at index y*WIDTH + x; with WIDTH 512,
                            // (3, 2) is index 1027.
                            if (Binary_stack[z][(y)*Region_Estimation_0001.this.WIDTH+x] >= threshold_value) {
                                Binary_stack[z][(y)*Region_Estimation_0001.this.WIDTH+x] = (short) value;
                            }else{
                            	Binary_stack[z][(y)*Region_Estimation_0001.this.WIDTH+x] = 0;
                            }
                        }
                    }
                }
                return Binary_stack;
            }
            /**
             * Adds both combination stacks into Binary_stack voxel by voxel, then thresholds like
             * Vein_Binary_Filter, so the result is the union of the three masks at value. Example:
             * Liver 0, tube 1 and Cancer 0 sum to 1, which reaches the threshold of 1 and becomes
             * 5.
             */
            public short[][] Liver_Binary_Filter(short[][] Binary_stack, int threshold_value, int value,short[][] convination_stack1,short[][] convination_stack2) {
                IJ.log("Binary Filter");
                for (int z = 0; z < Region_Estimation_0001.this.SLICE; z++) {
                    for (int y = 0; y < Region_Estimation_0001.this.HEIGHT; y++) {
                        for (int x = 0; x < Region_Estimation_0001.this.WIDTH; x++) {
                        	// The compound += narrows the int sum back to short without an
                        	// explicit cast; all three arrays must share the same dimensions.
                        	Binary_stack[z][(y)*Region_Estimation_0001.this.WIDTH+x] += convination_stack1[z][(y)*Region_Estimation_0001.this.WIDTH+x] + convination_stack2[z][(y)*Region_Estimation_0001.this.WIDTH+x];
                            if (Binary_stack[z][(y)*Region_Estimation_0001.this.WIDTH+x] >= threshold_value) {
                            	Binary_stack[z][(y)*Region_Estimation_0001.this.WIDTH+x] = (short) value;
                            }else{
                            	Binary_stack[z][(y)*Region_Estimation_0001.this.WIDTH+x] = 0;
                            }
                        }
                    }
                }
                return Binary_stack;
            }
        }

        /**
         * Rebuilds a solid vein from the thinned centreline by drawing a ball at each centreline
         * voxel.
         */
        private class Reconstructing_Vein {

            /**
             * Allocated when the run object is built, so SLICE, WIDTH and HEIGHT must already be
             * set by then.
             */
            private short[][] ReconstructedVein = new short[SLICE][WIDTH * HEIGHT];

            public Reconstructing_Vein() {
            }

            /**
             * For each voxel equal to 1, marks that voxel and every voxel within Euclidean
             * distance Size of it, clipped at the volume edge. With Size 2 the 5×5×5 cube of
             * offsets is tested and 33 of its 125 offsets lie within distance 2. A Size of 0 marks
             * only the voxel, and a negative Size leaves the offset loops empty.
             */
            public void Vein_Reconstructed(short[][] m_Vein_Reconstructed_ThinningVein) {

                int sizeref = 0;
                IJ.log("ReconstructedVein");
                for (int z = 0; z < SLICE; z++) {
                    for (int y = 0; y < HEIGHT; y++) {
                        for (int x = 0; x < WIDTH; x++) {

                            if (m_Vein_Reconstructed_ThinningVein[z][(y) * WIDTH + x] == 1) {
                                ReconstructedVein[z][(y) * WIDTH + x] = 1;
                                sizeref = Size[z][(y) * WIDTH + x];
                                for (int cz = -sizeref; cz <= sizeref; cz++) {
                                    for (int cy = -sizeref; cy <= sizeref; cy++) {
                                        for (int cx = -sizeref; cx <= sizeref; cx++) {
                                            // The bounds tests run before the array read so the
                                            // index is never out of range; voxels that are already
                                            // 1 are skipped because setting them again changes
                                            // nothing.
                                            if ((x + cx) >= 0 && (x + cx) < WIDTH && (y + cy) >= 0 && (y + cy) < HEIGHT && (z + cz) >= 0 && (z + cz) < SLICE && ReconstructedVein[z + cz][(y + cy) * WIDTH + (x + cx)] != 1) {
                                                if (Math.sqrt(Math.pow(cx, 2) + Math.pow(cy, 2) + Math.pow(cz, 2)) <= sizeref) {
                                                    ReconstructedVein[z + cz][(y + cy) * WIDTH + (x + cx)] = 1;
                                                }
                                            }

                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                // Wraps each slice array in a 16-bit processor and shows the stack in an ImageJ
                // window.
                ImageStack ReVein = new ImageStack(WIDTH, HEIGHT);
                for (int i = 0; i < SLICE; i++) {
                    ImageProcessor temp_ipReVein = new ShortProcessor(WIDTH, HEIGHT);
                    temp_ipReVein.setPixels(ReconstructedVein[i]);
                    ReVein.addSlice("ReconstructedVein", temp_ipReVein);
                }
                new ImagePlus("ReconstructedVein", ReVein).show();

            }

            /**
             * Returns the live array, which Liver_Binary_Filter adds into Liver.
             */
            public short[][] Return_Reconstructing_Vein() {
                return ReconstructedVein;
            }

        }


        /**
         * Numbers the vein voxels connected to the seed by a breadth-first search over 26
         * neighbours.
         */
        private class Region_Growing {

            /**
             * Copy of the binary vein in which each reached voxel ends up holding its ID of 11 or
             * more; unreached vein voxels keep 1 and background keeps 0.
             */
            private int[][] RegionVein = new int[SLICE][WIDTH * HEIGHT];

            /**
             * Three parallel lists form the breadth-first queue; nothing is ever removed, so index
             * i afterwards names the voxel whose ID is 11 + i.
             */
            List<Short> regionlist_x= new ArrayList<>();
            List<Short> regionlist_y= new ArrayList<>();
            List<Short> regionlist_z= new ArrayList<>();

            public Region_Growing() {
            }

            public void RegionGrowing(short[][] m_RegionGrowing_ThinningVein) {

                int listcount = 0; //セグメント化処理用
                int countID = 0; //各ボクセルに割り振る血管ID
                // Marks voxels already queued so that none is added twice.
                boolean flag[][] = new boolean[SLICE][WIDTH * HEIGHT];
                int x, y, z;
                boolean update;

                IJ.log("Region Growing & ID");
                for (z = 0; z < SLICE; z++) {
                    for (y = 0; y < HEIGHT; y++) {
                        for (x = 0; x < WIDTH; x++) {
                            RegionVein[z][(y) * WIDTH + x] = m_RegionGrowing_ThinningVein[z][(y) * WIDTH + x];
                            flag[z][(y) * WIDTH + x] = false;
                        }
                    }
                }

                // The seed gets 11 even if it is not a vein voxel, and it is queued first, so it
                // takes index 0 of the lists. Starting at 11 keeps every ID above the value 1 that
                // still marks unreached vein voxels.
                RegionVein[REGION_Z][REGION_Y * WIDTH + REGION_X] = 11;
                regionlist_x.add((short) REGION_X);
                regionlist_y.add((short) REGION_Y);
                regionlist_z.add((short) REGION_Z);
                flag[REGION_Z][REGION_Y * WIDTH + REGION_X] = true;

                // listcount is the queue head; the loop stops once the head passes the last queued
                // voxel. Example: a seed with two vein neighbours queues them as IDs 12 and 13 at
                // indices 1 and 2, and each is then expanded in turn.
                do {
                    update = false;
                    x = regionlist_x.get(listcount);
                    y = regionlist_y.get(listcount);
                    z = regionlist_z.get(listcount);

                    for (int j = -1; j <= 1; j++) {
                        for (int k = -1; k <= 1; k++) {
                            for (int l = -1; l <= 1; l++) {
                                // A neighbour is taken only if it is in bounds, not yet queued and
                                // still holds the binary value 1.
                                if ((x + l) >= 0 && (x + l) < WIDTH && (y + k) >= 0 && (y + k) < HEIGHT && (z + j) >= 0 && (z + j) < SLICE && !flag[z + j][(y + k) * WIDTH + (x + l)] && RegionVein[z + j][(y + k) * WIDTH + (x + l)] == 1) {
                                    regionlist_x.add((short) (x + l));
                                    regionlist_y.add((short) (y + k));
                                    regionlist_z.add((short) (z + j));
                                    flag[z + j][(y + k) * WIDTH + (x + l)] = true;
                                    countID++;
                                    // IDs follow discovery order. The seed holds 11 and the n-th
                                    // voxel reached gets 11 + n, so a smaller ID was reached no
                                    // later in breadth-first order and lies no more steps from the
                                    // seed.
                                    RegionVein[z + j][(y + k) * WIDTH + (x + l)] = RegionVein[REGION_Z][REGION_Y * WIDTH + REGION_X] + countID;
                                }

                            }
                        }
                    }
                    listcount++;
                    if (listcount < regionlist_x.size()) {
                        update = true;
                    }
                } while (update);;

                // countID counts the voxels added after the seed, so adding one gives the size of
                // the connected region.
                IJ.log("Vein (Voxel) = "+(countID+1));
            }

            /**
             * Returns the live ID array, which Area_Definition and Cut_Volume both read.
             */
            public int[][] Return_Region_Growing() {
                return RegionVein;
            }

            /**
             * Accessors by queue index; index i holds the voxel whose ID is 11 + i, which
             * Cut_Volume uses to turn an ID back into coordinates.
             */
            public short Return_Regionlist_x(int i) {
                return (regionlist_x.get(i));
            }
            public short Return_Regionlist_y(int i) {
                return (regionlist_y.get(i));
            }
            public short Return_Regionlist_z(int i) {
                return (regionlist_z.get(i));
            }
            public int Return_Regionlist_size(){
            	return regionlist_z.size();
            }


        }


        /**
         * Assigns each Liver-only voxel the IDs of its nearest region-grown vein voxels, using a
         * grid of cubes of edge MESH_MARGIN to narrow the search.
         */
        private class Area_Definition {

            /**
             * Count of voxels in the merged Liver or on the binary vein; it is the denominator of
             * the cut percentage.
             */
            private int LIVER_VOLUME = 0;

            public Area_Definition() {
            }

            public void AreaDefinition() {
                // Ceiling division: with SLICE 100 and MESH_MARGIN 8, 100 / 8 is 12 with remainder
                // 4, giving 13 cubes so that the partial last cube is covered.
                int MESH_SLICE = SLICE / MESH_MARGIN;
                if (SLICE % MESH_MARGIN != 0) {
                    MESH_SLICE++;
                }
                int MESH_WIDTH = WIDTH / MESH_MARGIN;
                if (WIDTH % MESH_MARGIN != 0) {
                    MESH_WIDTH++;
                }
                int MESH_HEIGHT = HEIGHT / MESH_MARGIN;
                if (HEIGHT % MESH_MARGIN != 0) {
                    MESH_HEIGHT++;
                }

                IJ.log("Mesh Distance = " + MESH_MARGIN);
                IJ.log("Mesh Slice = " + MESH_SLICE);
                IJ.log("Mesh Width = " + MESH_WIDTH);
                IJ.log("Mesh Height = " + MESH_HEIGHT);
                IJ.log("Mesh = " + MESH_SLICE * MESH_WIDTH * MESH_HEIGHT);

                int listcount = 0;
                int findx = 0, findy = 0, findz = 0;

                int[][] Region_Vein = new int[SLICE][WIDTH * HEIGHT];
                // The array allocated on the line above is replaced at once by a reference to the
                // growing stage's ID array.
                Region_Vein = region.Return_Region_Growing();

                short[][] m_AreaDefinition = new short[SLICE][WIDTH * HEIGHT];

                // flag2 is true for a cube that holds at least one reached vein point, and flag3
                // is false for a voxel that still needs a nearest-vein list.
                boolean[][][] flag2 = new boolean[MESH_SLICE][MESH_HEIGHT][MESH_WIDTH];
                boolean[][] flag3 = new boolean[SLICE][WIDTH * HEIGHT];

                Mesh mesh[][][] = new Mesh[MESH_SLICE][MESH_HEIGHT][MESH_WIDTH];

                for (int z = 0; z < SLICE; z++) {
                    for (int y = 0; y < HEIGHT; y++) {
                        for (int x = 0; x < WIDTH; x++) {
                            // ThinningVein is 0 or 1 and Liver is 0 or 5, so the sum is 0, 1, 5 or
                            // 6, and any non-zero sum counts toward LIVER_VOLUME.
                            m_AreaDefinition[z][(y) * WIDTH + x] = (short) (ThinningVein[z][(y) * WIDTH + x] + Liver[z][(y) * WIDTH + x]);
                            if (m_AreaDefinition[z][(y) * WIDTH + x] != 0) {
                                LIVER_VOLUME++;
                            }

                        }
                    }
                }
                IJ.log("Liver Volume = " + LIVER_VOLUME);

                for (int z = 0; z < MESH_SLICE; z++) {
                    for (int y = 0; y < MESH_HEIGHT; y++) {
                        for (int x = 0; x < MESH_WIDTH; x++) {
                            flag2[z][y][x] = false;
                            mesh[z][y][x] = new Mesh();
                        }
                    }
                }
                for (int z = 0; z < SLICE; z++) {
                    for (int y = 0; y < HEIGHT; y++) {
                        for (int x = 0; x < WIDTH; x++) {

                            // Only a sum of exactly 5, which means Liver without vein, is left
                            // unflagged and later gets a nearest-vein list; vein voxels (1 or 6)
                            // and background are skipped.
                            if(m_AreaDefinition[z][(y) * WIDTH + x]==5){
                                flag3[z][(x + (y) * WIDTH)] = false;
                            }else{
                                flag3[z][(x + (y) * WIDTH)] = true;
                            }
                        }
                    }
                }

                // Each reached vein voxel, the seed included, is filed into its cube and flags
                // that cube. Because the seed is always in the list, at least one cube is flagged
                // and the widening search below always ends. Points keep discovery order inside
                // each cube.
                for (listcount = 0; listcount < region.Return_Regionlist_size(); listcount++) {
                    int x = region.Return_Regionlist_x(listcount) / MESH_MARGIN;
                    int y = region.Return_Regionlist_y(listcount) / MESH_MARGIN;
                    int z = region.Return_Regionlist_z(listcount) / MESH_MARGIN;

                    flag2[z][y][x] = true;
                    mesh[z][y][x].Add(region.Return_Regionlist_x(listcount), region.Return_Regionlist_y(listcount), region.Return_Regionlist_z(listcount));
                }

                IJ.log("Area Definition");
                for (int z = 0; z < SLICE; z++) {

                	// Logs each slice index as a progress marker.
                	IJ.log(z+"");
                	double distance_B,distance_C;
                	int minlength_vein_x,minlength_vein_y,minlength_vein_z;
                	int r;
                    double distance_A;
                	boolean find;
                    for (int y = 0; y < HEIGHT; y++) {
                        for (int x = 0; x < WIDTH; x++) {

                        	if(!flag3[z][(y) * WIDTH + x]) {
                        		// d_list entries are created only here, so a non-null entry means
                        		// the voxel was Liver-only.
                        		d_list[z][y][x] = new DistanceList();
                        		int distance = 1;
                        		//自領域の静脈枝探索
                        		int mesh_x = x / MESH_MARGIN;
                        		int mesh_y = y / MESH_MARGIN;
                        		int mesh_z = z / MESH_MARGIN;

                        		//自領域内に静脈枝が存在しない場合
                        		if (!flag2[mesh_z][mesh_y][mesh_x]) {
                        			find = false;
                        			//自領域外の静脈を探索
                        			do {
                        				// Scans the shell of cubes at Chebyshev distance exactly
                        				// distance from the voxel's own cube; the test rejects the
                        				// inner cube of half-width distance - 1, already known to
                        				// be empty. Distance 1 checks the 26 neighbours, and
                        				// distance 2 checks the 98 cubes on the 5×5×5 shell.
                        				for (int zz = -distance; zz <= distance; zz++) {
                        					for (int yy = -distance; yy <= distance; yy++) {
                        						for (int xx = -distance; xx <= distance; xx++) {
                        							//自領域外を探査
                        							if (!(-(distance - 1) <= xx && xx <= (distance - 1)
                        									&& -(distance - 1) <= yy && yy <= (distance - 1)
                        									&& -(distance - 1) <= zz && zz <= (distance - 1)) && mesh_x + xx >= 0 && mesh_x + xx < MESH_WIDTH) {
                        								if (mesh_y + yy >= 0 && mesh_y + yy < MESH_HEIGHT) {
                        									if (mesh_z + zz >= 0 && mesh_z + zz < MESH_SLICE) {
                        										if (flag2[mesh_z + zz][mesh_y + yy][mesh_x + xx]) {
                        											findx = mesh_x + xx;
                        											findy = mesh_y + yy;
                        											findz = mesh_z + zz;
                        											find = true;
                        											break;
                        										}
                        									}
                        								}
                        							}

                        						}
                        					}
                        					if (find) {
                        						break;
                        					}
                        				}
                        				//静脈枝が見つからなければ、distanceを上げて再探査
                        				if (find) {
                        					break;
                        				}
                        				if (!find) {
                        					distance++;
                        				}
                        			} while (!find);

                        			// The first point of the found flagged cube gives distance_B,
                        			// a real vein distance that the nearest one cannot exceed; r
                        			// turns it into cubes plus one so partly covered cubes are
                        			// included. Example: distance_B 13.4 with MESH_MARGIN 8 gives
                        			// 13.4 / 8 + 1 = 2.675, truncated to 2.
                        			distance_A = distance_B = Math.sqrt(Math.pow((mesh[findz][findy][findx].meshpointx.get(0) - x), 2) + Math.pow((mesh[findz][findy][findx].meshpointy.get(0) - y), 2) + Math.pow((mesh[findz][findy][findx].meshpointz.get(0) - z), 2));
                        			r = (int) (distance_B / MESH_MARGIN +1);

                        			for (int zz = -r; zz <= r; zz++) {
                        				for (int yy = -r; yy <= r; yy++) {
                        					for (int xx = -r; xx <= r; xx++) {
                        						// Cubes inside half-width distance - 1 were found
                        						// empty by the shell search and are skipped.
                        						if (!(-(distance - 1) <= xx && xx <= (distance - 1) && -(distance - 1) <= yy && yy <= (distance - 1) && -(distance - 1) <= zz && zz <= (distance - 1)) && mesh_x + xx >= 0 && mesh_x + xx < MESH_WIDTH) {
                        							if (mesh_y + yy >= 0 && mesh_y + yy < MESH_HEIGHT) {
                        								if (mesh_z + zz >= 0 && mesh_z + zz < MESH_SLICE) {
                        									if (flag2[mesh_z + zz][mesh_y + yy][mesh_x + xx]) {
                        										// Every point of a flagged cube is compared. A
                        										// strictly closer point clears the list and starts
                        										// it with that point's ID, while an exactly equal
                        										// distance appends, so all tied IDs are kept.
                        										for (listcount = 0; listcount < mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointx.size(); listcount++) {
                        											distance_C = Math.sqrt(Math.pow((mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointx.get(listcount)) - x, 2) + Math.pow((mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointy.get(listcount)) - y, 2) + Math.pow((mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointz.get(listcount)) - z, 2));

                        											if (distance_A > distance_C) {
                        												distance_A = distance_C;
                        												minlength_vein_x = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointx.get(listcount);
                        												minlength_vein_y = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointy.get(listcount);
                        												minlength_vein_z = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointz.get(listcount);
                        												d_list[z][y][x].ListClear();
                        												// Stores the point's ID from the growing stage's
                        												// array, not its coordinates; Cut_Volume later maps
                        												// an ID back to a list index by subtracting 11.
                        												d_list[z][y][x].ListAdd((Region_Vein[minlength_vein_z][minlength_vein_y * WIDTH + minlength_vein_x]));
                        											}else if(distance_A == distance_C){
                        												minlength_vein_x = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointx.get(listcount);
                        												minlength_vein_y = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointy.get(listcount);
                        												minlength_vein_z = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointz.get(listcount);
                        												d_list[z][y][x].ListAdd((Region_Vein[minlength_vein_z][minlength_vein_y * WIDTH + minlength_vein_x]));
                        											}
                        										}

                        									}
                        								}
                        							}
                        						}
                        					}
                        				}
                        			}
                        			flag3[z][(y) * WIDTH + x] = true;

                        		//自領域に静脈枝が存在する場合
                        		} else {

                        			// The own cube holds vein points, so its first point sets the
                        			// search radius, and no cubes are excluded from the scan.
                        			distance_A = distance_B = Math.sqrt(Math.pow((mesh[mesh_z][mesh_y][mesh_x].meshpointx.get(0) - x), 2) + Math.pow((mesh[mesh_z][mesh_y][mesh_x].meshpointy.get(0) - y), 2) + Math.pow((mesh[mesh_z][mesh_y][mesh_x].meshpointz.get(0) - z), 2));
                        			r = (int) (distance_B / MESH_MARGIN +1);

                        			for (int zz = -r; zz <= r; zz++) {
                        				for (int yy = -r; yy <= r; yy++) {
                        					for (int xx = -r; xx <= r; xx++) {
                        						if (mesh_x + xx >= 0 && mesh_x + xx < MESH_WIDTH) {
                        							if (mesh_y + yy >= 0 && mesh_y + yy < MESH_HEIGHT) {
                        								if (mesh_z + zz >= 0 && mesh_z + zz < MESH_SLICE) {
                        									if (flag2[mesh_z + zz][mesh_y + yy][mesh_x + xx]) {
                        										for (listcount = 0; listcount < mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointx.size(); listcount++) {
                        											distance_C = Math.sqrt(Math.pow((mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointx.get(listcount)) - x, 2) + Math.pow((mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointy.get(listcount)) - y, 2) + Math.pow((mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointz.get(listcount)) - z, 2));

                        											if (distance_A > distance_C) {
                        												distance_A = distance_C;
                        												minlength_vein_x = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointx.get(listcount);
                        												minlength_vein_y = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointy.get(listcount);
                        												minlength_vein_z = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointz.get(listcount);
                        												d_list[z][y][x].ListClear();
                        												d_list[z][y][x].ListAdd((Region_Vein[minlength_vein_z][minlength_vein_y * WIDTH + minlength_vein_x]));
                        											}else if(distance_A == distance_C){
                        												minlength_vein_x = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointx.get(listcount);
                        												minlength_vein_y = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointy.get(listcount);
                        												minlength_vein_z = mesh[mesh_z + zz][mesh_y + yy][mesh_x + xx].meshpointz.get(listcount);
                        												d_list[z][y][x].ListAdd((Region_Vein[minlength_vein_z][minlength_vein_y * WIDTH + minlength_vein_x]));
                        											}
                        										}
                        									}
                        								}
                        							}
                        						}
                        					}
                        				}
                        			}
                        			flag3[z][(y) * WIDTH + x] = true;
                        		}

                        	}
                        }
                    }
                }
            }

            /**
             * Stays zero until AreaDefinition has run.
             */
            public int Return_LiverVolume(){
            	return LIVER_VOLUME;
            }
        }


        /**
         * The vein points that fall in one grid cube, kept as three parallel coordinate lists in
         * insertion order.
         */
        private class Mesh {

            private List<Short> meshpointx;
            private List<Short> meshpointy;
            private List<Short> meshpointz;

            public Mesh() {
                meshpointx = new ArrayList<>();
                meshpointy = new ArrayList<>();
                meshpointz = new ArrayList<>();
            }

            public void Add(short pointx, short pointy, short pointz) {
            	meshpointx.add(pointx);
                meshpointy.add(pointy);
                meshpointz.add(pointz);
            }
        }


        /**
         * IDs of the vein voxels at the minimum distance from one Liver voxel; more than one entry
         * means a tie.
         */
        private class DistanceList{

        	List<Integer> d_point = new ArrayList<>();

        	public DistanceList(){

        	}

        	public void ListAdd(int point){
        		d_point.add(point);
        	}

        	public void ListClear(){
        		d_point.clear();
        	}

        }


        /**
         * Optionally grows the Cancer mask inside Liver, then lists every Cancer voxel for
         * Cut_Volume.
         */
        private class Cancer_Margin {

            private List<Short> cancer_x = new ArrayList<>();
            private List<Short> cancer_y = new ArrayList<>();
            private List<Short> cancer_z = new ArrayList<>();
            private int CANCER_VOLUME = 0;

            public Cancer_Margin() {

            }

            /**
             * All surface voxels are collected before any growth, so voxels added by the growth
             * are not grown in turn and the margin does not cascade.
             */
            public void Cancer_Margin_Estimation() {
                IJ.log("Cancer_Margin_Estimation");
                int surface_x = 0, surface_y = 0, surface_z = 0;

                List<Short> cancer_surface_x = new ArrayList<>();
                List<Short> cancer_surface_y = new ArrayList<>();
                List<Short> cancer_surface_z = new ArrayList<>();

                for (int z = 0; z < SLICE; z++) {
                    for (int y = 0; y < HEIGHT; y++) {
                        for (int x = 0; x < WIDTH; x++) {

                            if (Cancer[z][(y) * WIDTH + x] == 1) {

                                // Counts in-bounds 26-neighbours equal to 0; neighbours outside
                                // the volume are not counted, so a voxel on the volume border is a
                                // surface voxel only if some inside neighbour is 0.
                                int surface_seaching = 0;
                                for (short j = -1; j <= 1; j++) {
                                    for (short k = -1; k <= 1; k++) {
                                        for (short l = -1; l <= 1; l++) {
                                            if ((x + l) >= 0 && (x + l) < WIDTH && (y + k) >= 0 && (y + k) < HEIGHT && (z + j) >= 0 && (z + j) < SLICE) {
                                                if (Cancer[z + j][(y + k) * WIDTH + (x + l)] == 0) {
                                                    surface_seaching++;
                                                }
                                            }
                                        }
                                    }

                                }

                                if (surface_seaching != 0) {
                                    cancer_surface_x.add((short) x);
                                    cancer_surface_y.add((short) y);
                                    cancer_surface_z.add((short) z);

                                }
                            }

                        }
                    }
                }
                IJ.log("Cancer surface  ＝ " + cancer_surface_x.size());

                for (int i = 0; i < cancer_surface_x.size(); i++) {
                    surface_x = cancer_surface_x.get(i);
                    surface_y = cancer_surface_y.get(i);
                    surface_z = cancer_surface_z.get(i);
                    // Each surface voxel receives a ball of radius CANCER_MARGIN; with margin 1
                    // that is the voxel and its 6 face neighbours.
                    for (int z = -CANCER_MARGIN; z <= CANCER_MARGIN; z++) {
                        for (int y = -CANCER_MARGIN; y <= CANCER_MARGIN; y++) {
                            for (int x = -CANCER_MARGIN; x <= CANCER_MARGIN; x++) {

                                if ((surface_x + x) >= 0 && (surface_x + x) < WIDTH && (surface_y + y) >= 0 && (surface_y + y) < HEIGHT && (surface_z + z) >= 0 && (surface_z + z) < SLICE && Cancer[surface_z + z][(surface_y + y) * WIDTH + (surface_x + x)] != 1) {
                                    if (Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2)) <= CANCER_MARGIN) {
                                        // Growth is allowed only where Liver is non-zero, which
                                        // after the merge means the Liver, tube or Cancer mask.
                                        if (Liver[surface_z + z][(surface_y + y) * WIDTH + (surface_x + x)] != 0) {
                                            Cancer[surface_z + z][(surface_y + y) * WIDTH + (surface_x + x)] = 1;
                                        }
                                    }
                                }

                            }
                        }
                    }
                }

                // Rescans the whole grown mask to list Cancer voxels in z, y, x order; Cut_Volume
                // reads these lists.
                for (int z = 0; z < SLICE; z++) {
                    for (int y = 0; y < HEIGHT; y++) {
                        for (int x = 0; x < WIDTH; x++) {
                            if (Cancer[z][(x + (y) * WIDTH)] == 1) {
                                cancer_x.add((short) x);
                                cancer_y.add((short) y);
                                cancer_z.add((short) z);
                                CANCER_VOLUME++;
                            }
                        }
                    }
                }

                IJ.log("Cancer Volume = " + CANCER_VOLUME);

                ImageStack MarginCancer = new ImageStack(WIDTH, HEIGHT);
                for (int i = 0; i < SLICE; i++) {
                    ImageProcessor temp_ipMarginCancer = new ShortProcessor(WIDTH, HEIGHT);
                    temp_ipMarginCancer.setPixels(Cancer[i]);
                    MarginCancer.addSlice("Margin Cancer", temp_ipMarginCancer);
                }
                new ImagePlus("Margin Cancer", MarginCancer).show();

            }

            /**
             * Without a margin, lists the binary Cancer voxels unchanged; fresh lists replace any
             * earlier contents.
             */
            public void Cancer_Estimation() {
                cancer_x = new ArrayList<>();
                cancer_y = new ArrayList<>();
                cancer_z = new ArrayList<>();

                for (int z = 0; z < SLICE; z++) {
                    for (int y = 0; y < HEIGHT; y++) {
                        for (int x = 0; x < WIDTH; x++) {
                            if (Cancer[z][(x + (y) * WIDTH)] == 1) {
                                cancer_x.add((short) x);
                                cancer_y.add((short) y);
                                cancer_z.add((short) z);
                                CANCER_VOLUME++;
                            }
                        }
                    }
                }

                IJ.log("Cancer Volume = " + CANCER_VOLUME);

                ImageStack MarginCancer = new ImageStack(WIDTH, HEIGHT);
                for (int i = 0; i < SLICE; i++) {
                    ImageProcessor temp_ipMarginCancer = new ShortProcessor(WIDTH, HEIGHT);
                    temp_ipMarginCancer.setPixels(Cancer[i]);
                    MarginCancer.addSlice("Margin Cancer", temp_ipMarginCancer);
                }
                new ImagePlus("Margin Cancer", MarginCancer).show();

            }

            /**
             * Accessors by list index, valid from 0 up to Return_Cancerlist_size() - 1.
             */
            public short Return_Cancerlist_x(int i) {
                return (cancer_x.get(i));
            }

            public short Return_Cancerlist_y(int i) {
                return (cancer_y.get(i));
            }

            public short Return_Cancerlist_z(int i) {
                return (cancer_z.get(i));
            }

            public int Return_Cancerlist_size(){
            	return (cancer_x.size());
            }

        }

        /**
         * Picks the vein points tied to the Cancer and walks from each to connected voxels with
         * equal or larger ID, then marks those voxels together with every Liver voxel mapped to
         * them.
         */
        private class Cut_Volume {
            private int CUT_VOLUME;
            /**
             * Allocated with the run object; a voxel is set to 1 if it is a collected vein voxel
             * or a Liver voxel whose nearest-vein list names one.
             */
            private short[][] CutVolume = new short[SLICE][WIDTH * HEIGHT];

            public Cut_Volume() {
                CUT_VOLUME = 0;
            }

            public void Cut_Volume_Estimation() {
                IJ.log("Cut_Volume_Estimation");

                int x, y, z, listcount, listcount2, listcount3, min_listnumber, min_ID;
                int regionID;
                listcount = listcount2 = listcount3 = min_listnumber = 0;
                int deleteid = 0;

                // Marks vein voxels already in the cut list, across all cut points, so that no
                // voxel is collected twice.
                boolean flag4[][] = new boolean[SLICE][WIDTH * HEIGHT];
                int[][] Region_Vein = new int[SLICE][WIDTH * HEIGHT];
                Region_Vein = region.Return_Region_Growing();

                // cancer_veinID and the three cancer_vein lists stay parallel: entry i holds an ID
                // and its voxel, and every removal is made on all four at the same index.
                List<Integer> cancer_veinID = new ArrayList<>();
                List<Short> cancer_vein_x = new ArrayList<>();
                List<Short> cancer_vein_y = new ArrayList<>();
                List<Short> cancer_vein_z = new ArrayList<>();
                List<Short> cut_vein_x = new ArrayList<>();
                List<Short> cut_vein_y = new ArrayList<>();
                List<Short> cut_vein_z = new ArrayList<>();
                List<Short> cut_point_x = new ArrayList<>();
                List<Short> cut_point_y = new ArrayList<>();
                List<Short> cut_point_z = new ArrayList<>();
                List<Integer> deleteID = new ArrayList<>();

                IJ.log("Identification of VeinID covering Cancer");
                // Only Cancer voxels that are also Liver-only have a d_list entry, so Cancer
                // voxels on the vein itself contribute nothing. The same ID is added once for each
                // Cancer voxel that maps to it.
                for (listcount = 0; listcount < cancer_margin.Return_Cancerlist_size(); listcount++) {
                    if (d_list[cancer_margin.Return_Cancerlist_z(listcount)][cancer_margin.Return_Cancerlist_y(listcount)][cancer_margin.Return_Cancerlist_x(listcount)] != null) {
                        if (!d_list[cancer_margin.Return_Cancerlist_z(listcount)][cancer_margin.Return_Cancerlist_y(listcount)][cancer_margin.Return_Cancerlist_x(listcount)].d_point.isEmpty()) {
                        	for (int w = 0; w < d_list[cancer_margin.Return_Cancerlist_z(listcount)][cancer_margin.Return_Cancerlist_y(listcount)][cancer_margin.Return_Cancerlist_x(listcount)].d_point.size(); w++) {
                        		cancer_veinID.add(d_list[cancer_margin.Return_Cancerlist_z(listcount)][cancer_margin.Return_Cancerlist_y(listcount)][cancer_margin.Return_Cancerlist_x(listcount)].d_point.get(w));
                        	}
						}
                    }
                }

                IJ.log("Identification of Vein covering Cancer");
                for (listcount = 0; listcount < cancer_veinID.size(); listcount++) {
                	// ID 11 + i belongs to index i of the region list, so subtracting 11 gives the
                	// voxel's coordinates; for example, ID 25 reads index 14.
                	cancer_vein_x.add(region.Return_Regionlist_x(cancer_veinID.get(listcount) -11));
                	cancer_vein_y.add(region.Return_Regionlist_y(cancer_veinID.get(listcount) -11));
                	cancer_vein_z.add(region.Return_Regionlist_z(cancer_veinID.get(listcount) -11));
                }

                for (int z1 = 0; z1 < SLICE; z1++) {
                    for (int y1 = 0; y1 < HEIGHT; y1++) {
                        for (int x1 = 0; x1 < WIDTH; x1++) {
                            flag4[z1][(x1 + (y1) * WIDTH)] = false;
                        }
                    }
                }

                IJ.log("Identification of Vein");
                // Each outer pass starts a cut point at the smallest ID still listed, the
                // earliest-reached vein voxel tied to the Cancer. Every voxel collected is
                // expanded before the emptiness test, so any ID still listed belongs to a voxel
                // outside all branches collected so far.
                do{
                    // No ID is above Integer.MAX_VALUE, so the first remaining ID always replaces
                    // it.
                    min_ID = Integer.MAX_VALUE;
                    // Ties keep the first index, because only a strictly smaller ID replaces the
                    // current minimum.
                    for (listcount = 0; listcount < cancer_veinID.size(); listcount++) {
						int ID_comparison = cancer_veinID.get(listcount);
						if(ID_comparison<min_ID){
							min_listnumber=listcount;
							min_ID=ID_comparison;
						}
                    }
                    // The start voxel goes into both lists: cut_point records only the starting
                    // points, while cut_vein records every collected voxel.
                    cut_vein_x.add(cancer_vein_x.get(min_listnumber));
                    cut_vein_y.add(cancer_vein_y.get(min_listnumber));
                    cut_vein_z.add(cancer_vein_z.get(min_listnumber));

                    cut_point_x.add(cancer_vein_x.get(min_listnumber));
                    cut_point_y.add(cancer_vein_y.get(min_listnumber));
                    cut_point_z.add(cancer_vein_z.get(min_listnumber));

                    // listcount3 is not reset between outer passes; the inner loop ended with it
                    // equal to the old list size, so here it indexes the start voxel just
                    // appended.
                    flag4[cut_vein_z.get(listcount3)][cut_vein_y.get(listcount3) * WIDTH + cut_vein_x.get(listcount3)] = true;

                    // Breadth-first walk over cut_vein from listcount3; each voxel is expanded
                    // once, and the walk ends when every collected voxel has been expanded.
                    do{

                        x = cut_vein_x.get(listcount3);
                        y = cut_vein_y.get(listcount3);
                        z = cut_vein_z.get(listcount3);

                    for (short j = -1; j <= 1; j++) {
                            for (short k = -1; k <= 1; k++) {
                                for (short l = -1; l <= 1; l++) {
                                	if ((x + l) >= 0 && (x + l) < WIDTH && (y + k) >= 0 && (y + k) < HEIGHT && (z + j) >= 0 && (z + j) < SLICE) {
                                		if (!flag4[z + j][(y + k) * WIDTH + (x + l)]) {
                                			// Only non-zero neighbours whose ID is at least the
                                			// current one are followed, so the walk moves toward
                                			// later-reached voxels; unreached vein voxels hold 1,
                                			// below every ID met here, and are never taken.
                                			if (Region_Vein[z + j][(y + k) * WIDTH + (x + l)] >= Region_Vein[z][y * WIDTH + x]) {
                                				if (Region_Vein[z + j][(y + k) * WIDTH + (x + l)] != 0) {
                                					cut_vein_x.add((short) (x + l));
                                					cut_vein_y.add((short) (y + k));
                                					cut_vein_z.add((short) (z + j));
                                					flag4[z + j][(y + k) * WIDTH + (x + l)] = true;

                                				}

                                			}

                                		}

                                	}

                                }
                            }
                        }

                    	// Any listed entry with the ID of the voxel just expanded is now covered;
                    	// its positions are gathered first and removed afterwards.
                    	regionID = Region_Vein[z][y * WIDTH + x];
                    	for (int listcount4 = 0; listcount4 < cancer_veinID.size(); listcount4++) {
                            // The Integer from the list is unboxed here, so the match is numeric.
                            if(cancer_veinID.get(listcount4)==regionID){
                                deleteID.add(listcount4);
                            }
                        }
                        // Removal runs from the highest index down so that earlier indices stay
                        // valid; deleteid is an int, so remove picks the by-index overload on all
                        // four lists rather than removal by value.
                        for (int listcount5 = deleteID.size() - 1; listcount5 >= 0; listcount5--) {
                            deleteid = deleteID.get(listcount5);
                            cancer_vein_x.remove(deleteid);
                            cancer_vein_y.remove(deleteid);
                            cancer_vein_z.remove(deleteid);
                            cancer_veinID.remove(deleteid);
                        }

                        listcount3++;
                        deleteID.clear();
                    }while(listcount3<cut_vein_x.size());
                }while(!cancer_vein_x.isEmpty());

                IJ.log("Number of Cut Point = " + cut_point_x.size());
                IJ.log("Number of Cut Vein = " + cut_vein_x.size());


                IJ.log("Cut Volume Calculation");

                // Marks every collected vein voxel itself as part of the cut volume.
                for (listcount = 0; listcount < cut_vein_x.size(); listcount++) {
                	CutVolume[cut_vein_z.get(listcount)][cut_vein_y.get(listcount) * WIDTH+ cut_vein_x.get(listcount)] = 1;
                }


                // For each collected vein voxel, scans every d_list entry in the volume and marks
                // the Liver voxels whose nearest-vein list holds that voxel's ID, removing each
                // matched entry from its list.
                for (listcount = 0; listcount < cut_vein_x.size(); listcount++) {
                    for (int z1 = 0; z1 < SLICE; z1++) {
                        for (int y1 = 0; y1 < HEIGHT; y1++) {
                            for (int x1 = 0; x1 < WIDTH; x1++) {
                                if (d_list[z1][y1][x1] != null) {
                                    for (listcount2 = 0; listcount2 < d_list[z1][y1][x1].d_point.size(); listcount2++) {
                                        if (d_list[z1][y1][x1].d_point.get(listcount2) == Region_Vein[cut_vein_z.get(listcount)][cut_vein_y.get(listcount) * WIDTH + cut_vein_x.get(listcount)]) {
                                            CutVolume[z1][(y1) * WIDTH + x1] = 1;
                                            d_list[z1][y1][x1].d_point.remove(listcount2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Counts non-zero voxels, so a voxel marked both as vein and as mapped Liver is
                // counted once.
                for (int z1 = 0; z1 < SLICE; z1++) {
                    for (int y1 = 0; y1 < HEIGHT; y1++) {
                        for (int x1 = 0; x1 < WIDTH; x1++) {
                            if (CutVolume[z1][(y1) * WIDTH + x1] != 0) {
                            	CUT_VOLUME++;
                            }
                        }
                    }
                }

				IJ.log("Cut Volume = " + CUT_VOLUME);
				// Float division gives the share of LIVER_VOLUME, the merged Liver plus
				// binary-vein voxels; for example, 12000 of 48000 prints 25.0%. A LIVER_VOLUME of
				// 0 yields Infinity or NaN instead of an exception.
				IJ.log("Cut Volume (include Vessel): " + ((float) CUT_VOLUME / (float)area_def.Return_LiverVolume()) * 100 + "%");

                ImageStack CV = new ImageStack(WIDTH, HEIGHT);
                for (int i = 0; i < SLICE; i++) {
                    ImageProcessor temp_ipCV = new ShortProcessor(WIDTH, HEIGHT);
                    temp_ipCV.setPixels(CutVolume[i]);
                    CV.addSlice("Cut Volume", temp_ipCV);
                }
                new ImagePlus("Cut Volume", CV).show();
            }

            /**
             * Returns the live result array.
             */
            public short[][] Return_CutVolume() {
                return CutVolume;
            }
        }

    }

    /**
     * Static accessors report the dimensions stored by the most recent constructor call, and 0
     * before any instance exists.
     */
    public static int Slice() {
		return SLICE;
	}
	public static int Width() {
		return WIDTH;
	}
	public static int Height() {
		return HEIGHT;
	}
}
