/*
 * Estimates which part of a liver is fed by the vein branches that reach a tumour. It works on
 * volumes stored as one short array per slice, indexed y*WIDTH+x. The constructor stores the
 * volumes and settings and then runs the whole pipeline through an inner runner. The runner
 * binarizes the masks, gives each thinned-vein voxel a breadth-first ID from a seed, and rebuilds
 * vein thickness from per-voxel radii. It then maps every liver voxel to its nearest labelled vein
 * voxels, optionally grows the tumour by a margin, and selects the vein subtrees that serve the
 * tumour and the liver voxels they supply. Dimensions and the thinned-vein and radius arrays are
 * static, so each new instance changes what the static getters return.
 */
package zalmeLio;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.ArrayList;
import java.util.List;

public class Region_Estimation_D {
    /**
     * REGION_X, REGION_Y and REGION_Z are the seed voxel for region growing and must lie inside
     * the volume. MESH_MARGIN is the cell edge, in voxels, of the nearest-vein search grid; it is
     * a divisor, so it must be positive. CANCER_MARGIN is the tumour dilation radius in voxels,
     * and zero selects the path without dilation.
     */
    int REGION_X, REGION_Y, REGION_Z, MESH_MARGIN, CANCER_MARGIN;
	/**
	 * size is the radius threshold used by VeinSize_Considered, and zero skips that step. A
	 * nonzero blanch_flag runs BranchPoint_Considered.
	 */
	int size, blanch_flag;

	/**
	 * Static, so the latest constructor call decides the values that every nested class and the
	 * static getters read.
	 */
	private static int SLICE, WIDTH, HEIGHT;	
	/**
	 * Thinned-vein centreline mask. It is thresholded in place to 0/1 at the start of the run.
	 */
	private static short[][] ThinningVein;
	/**
	 * Liver is replaced by a 0/5 mask. Cancer becomes 0/1 and can be dilated in place.
	 */
	private short[][] Cancer, Liver;
	/**
	 * Per-voxel radius. Vein rebuilding reads it at centreline voxels, and VeinSize_Considered
	 * compares it with size.
	 */
	private static short[][] Size;

	/**
	 * Leaves every field at its default and runs nothing. The static getters then return whatever
	 * an earlier instance set.
	 */
	public Region_Estimation_D(){}

	/**
	 * Every array must hold SLICE slices of WIDTH*HEIGHT values. The caller's ThinningVein, Liver
	 * and Cancer arrays are overwritten in place by the filters and the tumour dilation.
	 */
	public Region_Estimation_D(int slicein, int widthin, int heightin, int region_xin, int region_yin, int region_zin, int mesh_marginin, int cancer_marginin, short[][] ThinningVeinin, short[][] Liverin, short[][] Cancerin, short[][] Sizein, int cutveinsize, int blanch)
	{
		SLICE = slicein;
		WIDTH = widthin;
		HEIGHT = heightin;
		ThinningVein = ThinningVeinin;
		Liver = Liverin;
		Cancer = Cancerin;
		Size = Sizein;

		size = cutveinsize;
		blanch_flag = blanch;
		REGION_X = region_xin;
		REGION_Y = region_yin;
		REGION_Z = region_zin;	
		MESH_MARGIN = mesh_marginin;
		CANCER_MARGIN = cancer_marginin;

		// The runner's field initializers size their arrays from SLICE, WIDTH and HEIGHT, so it
		// must be created only after the statics above are set. The full estimation, including the
		// image windows, runs before this constructor returns.
		Region_Estimation_Run region_estimation_run = new Region_Estimation_Run();
		region_estimation_run.Start_Region_Estimation();	
	}
	

	
	/**
	 * Holds the pipeline stages as inner objects. d_list is shared between them: Area_Definition
	 * fills it and Cut_Volume reads it and removes entries from it.
	 */
	private  class Region_Estimation_Run
	{
		Binary_Filter filter = new Binary_Filter();
		Reconstructing_Vein reconstruting_vein = new Reconstructing_Vein();
		Region_Growing region = new Region_Growing();
		Area_Definition area_def = new Area_Definition();
	    /**
	     * Indexed [z][y][x], unlike the flat slice arrays. An entry stays null unless its voxel is
	     * a liver voxel off the centreline.
	     */
	    DistanceList[][][] d_list = new DistanceList[SLICE][HEIGHT][WIDTH];
		Cancer_Margin cancer_margin = new Cancer_Margin();
		Cut_Volume cut_volume = new Cut_Volume();
		
		public Region_Estimation_Run()
		{}

		/**
		 * The order of the stages matters. The liver filter needs the rebuilt vein and the
		 * binarized tumour. AreaDefinition needs the region lists and the final Liver mask. Cut
		 * volume estimation needs d_list and the tumour lists.
		 */
		public void Start_Region_Estimation()
		{
			//二値化 Region Growing ID Area Definition
			long start_area = System.currentTimeMillis();
			// With threshold 1 and value 1, every positive voxel becomes 1 and all others become
			// 0. RegionGrowing and Vein_Reconstructed both react only to the value 1.
			ThinningVein = filter.Vein_Binary_Filter(ThinningVein, 1, 1);
			region.RegionGrowing(ThinningVein);
			reconstruting_vein.Vein_Reconstructed(ThinningVein);
			Cancer = filter.Vein_Binary_Filter(Cancer, 1, 1);
			// Liver becomes 5 over the liver, rebuilt-vein and tumour voxels. Adding the 0/1
			// centreline in AreaDefinition therefore gives exactly 5 only for voxels of that union
			// that are off the centreline.
			Liver =  filter.Liver_Binary_Filter(Liver, 1, 5, reconstruting_vein.Return_Reconstructing_Vein(), Cancer);
		    area_def.AreaDefinition();

			long stop_area = System.currentTimeMillis();
			long erapsed_area = stop_area - start_area;
			// Elapsed milliseconds divided by 1000.0, logged as seconds with a fraction.
			IJ.log("Run Time(Area definition) = "+ (erapsed_area / 1000.0) + "(s)");

			//Cancer_Margin Cut_Volume_Estimation
			long start_cut = System.currentTimeMillis();
			// Either branch fills the tumour coordinate lists that Cut_Volume_Estimation walks, so
			// one of them must run first.
			if(CANCER_MARGIN != 0){cancer_margin.Cancer_Margin_Estimation();}
			else{cancer_margin.Cancer_Estimation();}		    
	        cut_volume.Cut_Volume_Estimation();
	        
			long stop_cut = System.currentTimeMillis();
			long erapsed_cut= stop_cut- start_cut;
			IJ.log("Run Time(Cut Volume Estimation) = "+ (erapsed_cut / 1000.0) + "(s)");
		}
		
		/**
		 * LIVER_VOLUME is a running field total that no method resets.
		 */
		private class Binary_Filter
		{
			private int LIVER_VOLUME =0;
			
			public Binary_Filter(){}
			
			/**
			 * Writes the thresholded values into the given array and returns that same array.
			 */
			public short[][] Vein_Binary_Filter(short[][] Binary_stack, int threshold_value, int value)
			{
				IJ.log("Binary Filter");
				for(int z=0;z<SLICE;z++)
				{
					for(int y=0;y<HEIGHT;y++)
					{
						for(int x=0;x<WIDTH;x++)
						{
							if(Binary_stack[z][y*WIDTH+x] >= threshold_value)
							{
								Binary_stack[z][y*WIDTH+x] = (short)value;
							}
							else
							{
								Binary_stack[z][y*WIDTH+x] = 0;
							}
						}
					}
				}
				return Binary_stack;
			}
			
			/**
			 * Runs three passes. The first adds the rebuilt vein to the raw liver and zeroes
			 * tumour voxels. The second counts the nonzero voxels, so LIVER_VOLUME includes vein
			 * but excludes tumour. The third adds vein and tumour again and thresholds, which for
			 * non-negative input marks the union of liver, vein and tumour with value. Example: a
			 * tumour voxel with raw liver 1 and no vein becomes 0 in pass one and is not counted,
			 * then becomes 0+0+1=1, which is at least 1, so it is set to 5.
			 */
			public short[][] Liver_Binary_Filter(short[][] Binary_stack, int threshold_value, int value, short[][] convination_stack_vein, short[][] convination_stack_cancer)
			{
				IJ.log("Binary Filter");

				for(int z=0;z<SLICE;z++)
				{
					for(int y=0;y<HEIGHT;y++)
					{
						for(int x=0;x<WIDTH;x++)
						{
							Binary_stack[z][y*WIDTH+x] = (short) (Binary_stack[z][y*WIDTH+x] + convination_stack_vein[z][y*WIDTH+x]);
							if(convination_stack_cancer[z][y*WIDTH+x] != 0)
							{
								Binary_stack[z][y*WIDTH+x] = 0;
							}
						}
					}
				}
				
				for(int z=0;z<SLICE;z++)
				{
					for(int y=0;y<HEIGHT;y++)
					{
						for(int x=0;x<WIDTH;x++)
						{
							if(Binary_stack[z][y*WIDTH+x] != 0)
							{
								// Accumulates onto the field, so a second call would add to the
								// first count.
								LIVER_VOLUME++;
							}
						}
					}
				}
				IJ.log("LIVER VOLUME = "+LIVER_VOLUME);

				for(int z=0;z<SLICE;z++)
				{
					for(int y=0;y<HEIGHT;y++)
					{
						for(int x=0;x<WIDTH;x++)
						{
							Binary_stack[z][y*WIDTH+x] = (short) (Binary_stack[z][y*WIDTH+x] + convination_stack_vein[z][y*WIDTH+x] + convination_stack_cancer[z][y*WIDTH+x]);
							if(Binary_stack[z][y*WIDTH+x] >= threshold_value)
							{
								Binary_stack[z][y*WIDTH+x] = (short)value;
							}
							else
							{
								Binary_stack[z][y*WIDTH+x] = 0;
							}
						}
					}
				}
				return Binary_stack;
			}
				
			/**
			 * Stays 0 until Liver_Binary_Filter runs. It is the denominator of the cut percentage.
			 */
			public int Return_LiverVolume()
			{
				return LIVER_VOLUME;
			}
		}

		/**
		 * ReconstructedVein is allocated once per instance and never cleared, so each separate
		 * rebuild needs a fresh instance.
		 */
		private class Reconstructing_Vein
		{
			private short[][] ReconstructedVein = new short[SLICE][WIDTH*HEIGHT];

			public Reconstructing_Vein(){}
			
			/**
			 * For each voxel equal to 1, fills a Euclidean ball whose radius is that voxel's Size
			 * value. Example: radius 2 scans offsets -2..2 on each axis; offset (1,1,1) at 1.73 is
			 * filled, and (2,2,0) at 2.83 is not. Radius 0 marks only the voxel itself. Voxels
			 * holding other values, such as region IDs, are ignored.
			 */
			public void Vein_Reconstructed(short [][]m_Vein_Reconstructed_ThinningVein)
			{
				int sizeref=0;
			    IJ.log("ReconstructedVein");
			    
				for(int z=0;z<SLICE;++z){
					for(int y=0;y<HEIGHT;++y){
						for(int x=0;x<WIDTH;++x){
							if(m_Vein_Reconstructed_ThinningVein[z][y *WIDTH +x] == 1){
								ReconstructedVein[z][y*WIDTH +x] = 1;
								sizeref = Size[z][y*WIDTH +x];
							
								for(int cz=-sizeref;cz<=sizeref;cz++){
									for(int cy=-sizeref;cy<=sizeref;cy++){
									   for(int cx=-sizeref;cx<=sizeref;cx++){
										if(x+cx>=0 && x+cx<WIDTH && y+cy>=0 && y+cy<HEIGHT && z+cz>=0 && z+cz<SLICE){
											if(ReconstructedVein[z+cz][(y+cy)*WIDTH +(x+cx)] !=1){
												if(Math.sqrt(Math.pow(cx,2.0)+Math.pow(cy,2.0)+Math.pow(cz,2.0)) <= sizeref){
													ReconstructedVein[z+cz][(y+cy)*WIDTH +(x+cx)] = 1;
                          							}
                        							}
                     							}
                 							}
              							}
          							}
						}
      		  		}
    			}
				}
			}
			
			public short[][] Return_Reconstructing_Vein()
			{
				return ReconstructedVein;
			}
			
			
		}

		/**
		 * The three lists run in parallel, and a grown voxel's ID minus 11 is its index in them.
		 * Coordinates are stored as Short, so every dimension must fit in a short.
		 */
		private class Region_Growing
		{
			private int[][] RegionVein = new int[SLICE][WIDTH*HEIGHT];
	
			List <Short> regionlist_x= new ArrayList<Short>(),
			regionlist_y= new ArrayList<Short>(),
			regionlist_z= new ArrayList<Short>();


			public Region_Growing(){}
			
			/**
			 * The lists act as a breadth-first queue with listcount as its head. countID counts
			 * the voxels found after the seed.
			 */
			public void RegionGrowing(short[][] m_RegionGrowing_ThinningVein)
			{
			        int listcount = 0, countID = 0;
			        boolean flag[][] = new boolean[SLICE][WIDTH*HEIGHT];
			        IJ.log("Region Growing & ID");
					for(int z=0;z<SLICE;++z){
						for(int y=0;y<HEIGHT;++y){
				          	   for(int x=0;x<WIDTH;++x){
				          		   // Copying keeps ThinningVein at 0/1 for later rebuilding, while
				          		   // the IDs go into RegionVein. Centreline voxels not connected
				          		   // to the seed keep the value 1 here.
				          		   RegionVein[z][y*WIDTH+x] = m_RegionGrowing_ThinningVein[z][y*WIDTH+x];
				          		   flag[z][y*WIDTH+x] =false;
				          	   }
				        	  }
				         }
					 // The seed is labelled 11 and queued whether or not it lies on the
					 // centreline.
					 RegionVein[REGION_Z][REGION_Y*WIDTH+REGION_X]=11;
					regionlist_x.add((short)REGION_X);
					regionlist_y.add((short)REGION_Y);
					regionlist_z.add((short)REGION_Z);
					flag[REGION_Z][REGION_Y*WIDTH+REGION_X] =true;
//RegionGrowingの始点をID 11としてRegionlistに登録し、つながった静脈に順にIDを振る
			        int x,y,z;
			        boolean update;
			    do{
			    	update= false;
				    x = regionlist_x.get(listcount);
					y = regionlist_y.get(listcount);
					z = regionlist_z.get(listcount);
//Regionlistの一番目から逐次座標を取り出して近傍を探索する。
					for(int j=-1;j<=1;++j){
						for(int k=-1;k<=1;++k){
						  for(int l=-1;l<=1;++l){
						    // Scans the 26-neighbourhood. The centre voxel is already flagged, so
						    // it is skipped.
						    if((x+l)>=0  && (x+l)<WIDTH  && (y+k)>=0 && (y+k)<HEIGHT && (z+j)>=0 && (z+j)<SLICE  && flag[z+j][(y+k)*WIDTH + (x+l)] == false){
						    	if(RegionVein[z+j][(y+k)*WIDTH + (x+l)] == 1){
							     regionlist_x.add((short) (x+l));
							     regionlist_y.add((short) (y+k));
							     regionlist_z.add((short) (z+j));
							     flag[z+j][(y+k)*WIDTH + (x+l)] =true;
							     countID++;
							     // Each new voxel gets ID 11 plus its index in the region lists,
							     // because countID equals that index; the third voxel found gets
							     // ID 14. IDs grow in breadth-first order, so a larger ID lies
							     // further from the seed along the vein, and the tracing in
							     // Cut_Volume relies on this.
							     RegionVein[z+j][(y+k)*WIDTH + (x+l)] = RegionVein[REGION_Z][REGION_Y*WIDTH+REGION_X]+countID;
						    	}
						     }
						    }
						  }
					   }
			    	listcount++;
			    	
					// The queue is exhausted once the head passes the last entry, so every voxel
					// connected to the seed has been expanded.
					if(listcount <regionlist_x.size()){update = true;}
			    }while(update == true);
			    // The +1 counts the seed.
			    IJ.log("Vein (Voxel) = "+( countID+1));
				}
			
			/**
			 * Returns the live field that all later stages read.
			 */
			public int[][] Return_Region_Growing()
			{
				return RegionVein;
			}
			
			public short Return_Regionlist_x(int i)
			{
				return regionlist_x.get(i);
			}
			public short Return_Regionlist_y(int i)
			{
				return regionlist_y.get(i);
			}
			public short Return_Regionlist_z(int i)
			{
				return regionlist_z.get(i);
			}
			public int Return_Regionlist_size()
			{
				return regionlist_z.size();
			}
		}

		/**
		 * Gives every liver voxel off the centreline the IDs of its nearest grown vein voxels. It
		 * buckets vein voxels into cubic cells so that only nearby cells are searched.
		 */
		private class Area_Definition
		{
		public Area_Definition(){}
		public void AreaDefinition()
		{
		  // Ceiling division. Example: 105 slices with MESH_MARGIN 10 give 10 with remainder 5, so
		  // 11 cells; the last cell holds slices 100 to 104.
		  int MESH_SLICE=SLICE/MESH_MARGIN;
		  if(SLICE%MESH_MARGIN != 0){MESH_SLICE++;}
		  int MESH_WIDTH=WIDTH/MESH_MARGIN;
		  if(WIDTH%MESH_MARGIN != 0){MESH_WIDTH++;}
		  int MESH_HEIGHT=HEIGHT/MESH_MARGIN;
		  if(HEIGHT%MESH_MARGIN != 0){MESH_HEIGHT++;}
		  IJ.log("Mesh Distance = "+MESH_MARGIN);
		  IJ.log("Mesh Slice = "+MESH_SLICE);
		  IJ.log("Mesh Width = "+MESH_WIDTH);
		  IJ.log("Mesh Height = "+MESH_HEIGHT);
		  IJ.log("Mesh = "+MESH_SLICE*MESH_WIDTH*MESH_HEIGHT);

		  int listcount=0,findx=0,findy=0,findz=0;

		  // The freshly allocated array is discarded, and Region_Vein refers to the region growing
		  // result.
		  int [][] Region_Vein = new int [SLICE][WIDTH*HEIGHT];
		  Region_Vein = region.Return_Region_Growing();
		  short [][] m_AreaDefinition = new short [SLICE][WIDTH*HEIGHT];

		  boolean [][][] flag2 = new boolean [MESH_SLICE][MESH_HEIGHT][MESH_WIDTH];
		  boolean [][] flag3 = new boolean [SLICE][WIDTH*HEIGHT];
		  Mesh[][][] mesh = new Mesh[MESH_SLICE][MESH_HEIGHT][MESH_WIDTH];

		  for(int z=0;z<SLICE;++z){
		   for(int y=0;y<HEIGHT;++y){
		    for(int x=0;x<WIDTH;++x){
		     // A 0/1 centreline plus a 0/5 liver gives 5 only for union voxels off the centreline,
		     // 6 for centreline voxels inside it, and 1 for centreline voxels outside it.
		     m_AreaDefinition[z][y*WIDTH+x] = (short) (ThinningVein[z][y*WIDTH+x] + Liver[z][y*WIDTH+x]);
		    }
		   }
		  }

		  for(int z=0;z<MESH_SLICE;++z){
		   for(int y=0;y<MESH_HEIGHT;++y){
		    for(int x=0;x<MESH_WIDTH;++x){
		     flag2[z][y][x]=false;
		     mesh[z][y][x] = new Mesh();
		    }
		   }
		  }

		  for(int z=0;z<SLICE;++z){
		   for(int y=0;y<HEIGHT;++y){
		    for(int x=0;x<WIDTH;++x){
		     // false marks the voxels that still need a nearest-vein search.
		     if(m_AreaDefinition[z][y*WIDTH+x] == 5){flag3[z][x+y*WIDTH]=false;}
		     else{flag3[z][x+y*WIDTH]=true;}
		    }
		   }
		  }

		  // Only voxels connected to the seed are bucketed, so unconnected centreline voxels are
		  // never candidates. The seed is always bucketed, so at least one cell is flagged, which
		  // lets the shell search below terminate.
		  for(listcount=0;listcount<region.Return_Regionlist_size();listcount++){
		   int x=region.Return_Regionlist_x(listcount)/MESH_MARGIN;
		   int y=region.Return_Regionlist_y(listcount)/MESH_MARGIN;
		   int z=region.Return_Regionlist_z(listcount)/MESH_MARGIN;
		   flag2[z][y][x]=true;
		   mesh[z][y][x].Add(region.Return_Regionlist_x(listcount),region.Return_Regionlist_y(listcount),region.Return_Regionlist_z(listcount));
		  }


		  IJ.log("Area Definition");
		  int r;
		  for(int z=0;z<SLICE;++z){
		   // Per-slice progress log.
		   IJ.log(z+"");
		   for(int y=0;y<HEIGHT;++y){
		    for(int x=0;x<WIDTH;++x){

		     if(flag3[z][y*WIDTH+x] == false){
		      d_list[z][y][x] = new DistanceList();
		      int distance=1;
		      int mesh_x = x/MESH_MARGIN;
		      int mesh_y = y/MESH_MARGIN;
		      int mesh_z = z/MESH_MARGIN;
		
		      // The voxel's own cell has vein points, so its first point gives an upper bound,
		      // distance_B, on the nearest distance.
		      if(flag2[mesh_z][mesh_y][mesh_x] == true){

		       double distance_B = Math.sqrt(Math.pow((double)mesh[mesh_z][mesh_y][mesh_x].meshpointx.get(0)-x, 2.0) + Math.pow((double)mesh[mesh_z][mesh_y][mesh_x].meshpointy.get(0)-y, 2.0) + Math.pow((double)mesh[mesh_z][mesh_y][mesh_x].meshpointz.get(0)-z, 2.0));
		       double distance_A = distance_B;
		       // Two coordinates at most distance_B apart lie in cells whose indexes differ by at
		       // most distance_B/MESH_MARGIN+1, so every closer vein voxel is in a searched cell.
		       // Example: MESH_MARGIN 10 and distance_B 23.4 give r=(int)3.34=3, which searches
		       // 7x7x7 cells.
		       r= (int)(distance_B/MESH_MARGIN+1);
		       for(int zz=-r;zz<=r;zz++){
		       for(int yy=-r;yy<=r;yy++){
		       for(int xx=-r;xx<=r;xx++){
		        if(mesh_x+xx>=0 && mesh_x+xx<MESH_WIDTH && mesh_y+yy>=0 && mesh_y+yy<MESH_HEIGHT && mesh_z+zz>=0 && mesh_z+zz<MESH_SLICE){
		         if(flag2[mesh_z+zz][mesh_y+yy][mesh_x+xx] == true){
		          for(listcount=0;listcount<mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointx.size();listcount++){
		           double distance_C = Math.sqrt(Math.pow((double)mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointx.get(listcount)-x, 2.0) + Math.pow((double)mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointy.get(listcount)-y, 2.0) + Math.pow((double)mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointz.get(listcount)-z, 2.0));

		           // A strictly shorter distance replaces the list with one ID, and an equal
		           // distance appends, so all equidistant vein voxels are kept. distance_A starts
		           // equal to distance_B, so the point that set the bound is added through the
		           // equality branch.
		           if(distance_A>distance_C){
		            distance_A=distance_C;
		            int minlength_vein_x=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointx.get(listcount);
		            int minlength_vein_y=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointy.get(listcount);
		            int minlength_vein_z=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointz.get(listcount);
		            d_list[z][y][x].ListClear();
		            d_list[z][y][x].ListAdd(Region_Vein[minlength_vein_z][minlength_vein_y*WIDTH+minlength_vein_x]);

		           } else if(distance_A==distance_C){
					int minlength_vein_x=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointx.get(listcount);
					int minlength_vein_y=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointy.get(listcount);
					int minlength_vein_z=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointz.get(listcount);
		           d_list[z][y][x].ListAdd(Region_Vein[minlength_vein_z][minlength_vein_y*WIDTH+minlength_vein_x]);
		           }

		          }
		         }
		        }
		       }
		       }
		       }
		      flag3[z][y*WIDTH+x]=true;   	    

		      } else{
		       // Widens a cubic shell of cells, Chebyshev radius distance starting at 1, until the
		       // shell holds a flagged cell. That cell only provides an upper bound for the exact
		       // search that follows.
		       boolean find=false;
		       do{for(int zz=-distance;zz<=distance;zz++){
		       for(int yy=-distance;yy<=distance;yy++){
		       for(int xx=-distance;xx<=distance;xx++){

		        // Cells strictly inside the shell were checked at smaller radii and found empty.
		        if(-(distance-1)<=xx && xx<=distance-1 && -(distance-1)<=yy && yy<=distance-1 && -(distance-1)<=zz && zz<=distance-1){continue;}
		        if(mesh_x+xx<0 || mesh_x+xx>=MESH_WIDTH || mesh_y+yy<0 || mesh_y+yy>=MESH_HEIGHT || mesh_z+zz<0 || mesh_z+zz>=MESH_SLICE){continue;}
		        if(flag2[mesh_z+zz][mesh_y+yy][mesh_x+xx]==true){
		         findx=mesh_x+xx;
		         findy=mesh_y+yy;
		         findz=mesh_z+zz;
		         find=true;
		         break;
		        }
		       }
		       }
		       if(find==true){break;}
		       }
		       // Terminates because the seed's cell is always flagged.
		       if(find==false){distance++;}
		       }while(find==false);

		       double distance_B = Math.sqrt(Math.pow((double)mesh[findz][findy][findx].meshpointx.get(0)-x, 2.0) + Math.pow((double)mesh[findz][findy][findx].meshpointy.get(0)-y, 2.0) + Math.pow((double)mesh[findz][findy][findx].meshpointz.get(0)-z, 2.0));
		       double distance_A = distance_B;
		 
		       // Same bound rule as above. The exact search below again skips the inner cells
		       // already known to be empty.
		       r= (int)(distance_B/MESH_MARGIN+1);
		       for(int zz=-r;zz<=r;zz++){
		       for(int yy=-r;yy<=r;yy++){
		       for(int xx=-r;xx<=r;xx++){
		        if(-(distance-1)<=xx && xx<=distance-1 && -(distance-1)<=yy && yy<=distance-1 && -(distance-1)<=zz && zz<=distance-1){continue;}
		        if(mesh_x+xx>=0 && mesh_x+xx<MESH_WIDTH && mesh_y+yy>=0 && mesh_y+yy<MESH_HEIGHT && mesh_z+zz>=0 && mesh_z+zz<MESH_SLICE){
		         if(flag2[mesh_z+zz][mesh_y+yy][mesh_x+xx] == true){
		          for(listcount=0;listcount<mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointx.size();listcount++){
		           double distance_C = Math.sqrt(Math.pow((double)mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointx.get(listcount)-x, 2.0) + Math.pow((double)mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointy.get(listcount)-y, 2.0) + Math.pow((double)mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointz.get(listcount)-z, 2.0));

		           if(distance_A>distance_C){
		            distance_A=distance_C;
		            int minlength_vein_x=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointx.get(listcount);
		            int minlength_vein_y=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointy.get(listcount);
		            int minlength_vein_z=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointz.get(listcount);
		            d_list[z][y][x].ListClear();
		            d_list[z][y][x].ListAdd(Region_Vein[minlength_vein_z][minlength_vein_y*WIDTH+minlength_vein_x]);

		           } else if(distance_A==distance_C){
					int minlength_vein_x=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointx.get(listcount);
					int minlength_vein_y=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointy.get(listcount);
					int minlength_vein_z=mesh[mesh_z+zz][mesh_y+yy][mesh_x+xx].meshpointz.get(listcount);
		           d_list[z][y][x].ListAdd(Region_Vein[minlength_vein_z][minlength_vein_y*WIDTH+minlength_vein_x]);
		           }
		          }
		         }
		        }
		       }
		       }
		       }
		      flag3[z][y*WIDTH+x]=true;
		      } 
		     }
		    }
		   } 
		  }     
		}
		}

		/**
		 * Three parallel coordinate lists holding the grown vein voxels of one cell. Index 0 is
		 * read only for flagged cells, which hold at least one point.
		 */
		private  class Mesh{
			public Mesh(){}
			private List<Short> meshpointx= new ArrayList<Short>();
			private List<Short> meshpointy= new ArrayList<Short>();
			private List<Short> meshpointz= new ArrayList<Short>();

			public void Add(short pointx, short pointy, short pointz){
				meshpointx.add(pointx);
				meshpointy.add(pointy);
				meshpointz.add(pointz);
			}
		}

		/**
		 * Region IDs (11 or more) of the vein voxels nearest to one liver voxel, several on ties.
		 * The cut volume pass removes entries once they are assigned.
		 */
		private  class DistanceList
		{
			public  DistanceList(){}
			
			List <Integer> d_point= new ArrayList<Integer>();
			
			public void ListAdd(int point)
			{
				d_point.add(point);
			}
			
			public void ListClear()
			{
				d_point.clear();
			}
		}

		private  class ProfitList
		{
			public  ProfitList(){}
			
			List <Short> profit= new ArrayList<Short>();
			
			public void ListAdd(short point)
			{
				profit.add(point);
			}
			
			public void ListClear()
			{
				profit.clear();
			}
		}

		/**
		 * Parallel coordinate lists of tumour voxels, which Cancer_Margin_Estimation or
		 * Cancer_Estimation fills for Cut_Volume_Estimation.
		 */
		private class Cancer_Margin
		{
			private List <Short>cancer_x = new ArrayList<Short>(),cancer_y = new ArrayList<Short>(),cancer_z = new ArrayList<Short>();
			private int CANCER_VOLUME=0;

			public Cancer_Margin(){}
				
			/**
			 * Finds the tumour surface, dilates the tumour from it within the liver, then lists
			 * every tumour voxel and shows the result.
			 */
			public void Cancer_Margin_Estimation()
			{

			IJ.log("Cancer_Margin_Estimation");
			int surface_x=0, surface_y=0,surface_z=0,surface_seaching=0;
			List <Short>cancer_surface_x = new ArrayList<Short>(),cancer_surface_y = new ArrayList<Short>(),cancer_surface_z = new ArrayList<Short>();


			for(int z=0;z<SLICE;++z){
			 for(int y=0;y<HEIGHT;++y){
			  for(int x=0;x<WIDTH;++x){	 
			   // A surface voxel is a tumour voxel with at least one in-bounds 26-neighbour equal
			   // to 0. Neighbours outside the volume do not count, so a tumour voxel on the volume
			   // border surrounded by tumour is not surface.
			   if(Cancer[z][y*WIDTH+x] == 1){
			    surface_seaching=0;
			    for(short j=-1;j<=1;++j){
			     for(short k=-1;k<=1;++k){
			      for(short l=-1;l<=1;++l){
			       if((x+l)>=0  && (x+l)<WIDTH  && (y+k)>=0 && (y+k)<HEIGHT && (z+j)>=0 && (z+j)<SLICE){
			        if(Cancer[z+j][(y+k)*WIDTH + (x+l)] == 0){surface_seaching++;}
			       }
			      }
			     }
			    }
			    if(surface_seaching !=0){
			     cancer_surface_x.add((short)x);
			     cancer_surface_y.add((short)y);
			     cancer_surface_z.add((short)z);
			    }
			   }
			  }
			 }
			}


			IJ.log("Cancer surface  ＝ " + cancer_surface_x.size());
			
			// The surface list is fixed before any change, so newly grown voxels never seed more
			// growth. The result is the tumour plus balls of radius CANCER_MARGIN around the
			// surface voxels. Example with margin 3: offset (2,2,1) at distance 3 is included, and
			// (2,2,2) at 3.46 is not.
			for(int i=0; i < cancer_surface_x.size(); ++i){
			 surface_x = cancer_surface_x.get(i);
			 surface_y = cancer_surface_y.get(i);
			 surface_z = cancer_surface_z.get(i);
			 for(int z=-CANCER_MARGIN;z<=CANCER_MARGIN;++z){
			  for(int y=-CANCER_MARGIN;y<=CANCER_MARGIN;++y){
			   for(int x=-CANCER_MARGIN;x<=CANCER_MARGIN;++x){
			    if((surface_x+x)>=0  && (surface_x+x)<WIDTH  && (surface_y+y)>=0 && (surface_y+y)<HEIGHT && (surface_z+z)>=0 && (surface_z+z)<SLICE){
			     if(Cancer[surface_z+z][(surface_y+y)*WIDTH + (surface_x+x)] != 1){	     
			      if(Math.sqrt(Math.pow((double)x, 2.0) + Math.pow((double)y, 2.0) + Math.pow((double)z, 2.0)) <= CANCER_MARGIN){
			       // Growth happens only where Liver is nonzero, which keeps the margin inside the
			       // liver, vein and tumour union.
			       if(Liver[surface_z+z][(surface_y+y)*WIDTH + (surface_x+x)]!=0){
			        Cancer[surface_z+z][(surface_y+y)*WIDTH + (surface_x+x)]=1;
			       }
			      }  
			     }
			    }
			   }
			  }
			 }
			}

			// Collects every tumour voxel after dilation, along with its count.
			for(int z=0;z<SLICE;++z){
			 for(int y=0;y<HEIGHT;++y){
			  for(int x=0;x<WIDTH;++x){	 
			   if(Cancer[z][x+y*WIDTH] == 1){
			    cancer_x.add((short)x);
			    cancer_y.add((short)y);
			    cancer_z.add((short)z);
			    CANCER_VOLUME++;
			   }
			  }
			 }
			}
			IJ.log("Cancer Volume = "+ CANCER_VOLUME);
			ImageStack MarginCancer = new ImageStack(WIDTH, HEIGHT);
			for (int i = 0; i < SLICE; i++) {
				ImageProcessor temp_ipMarginCancer = new ShortProcessor(WIDTH, HEIGHT);
				temp_ipMarginCancer.setPixels(Cancer[i]);
				MarginCancer.addSlice("Margin Cancer", temp_ipMarginCancer);
			}
			new ImagePlus("Margin Cancer", MarginCancer).show();
			}
			
			     /**
			      * Collects the tumour voxels without any dilation, into newly created lists.
			      */
			     public void Cancer_Estimation()
			     {

			      
			      cancer_x = new ArrayList<Short>();
			      cancer_y = new ArrayList<Short>();
			      cancer_z = new ArrayList<Short>();
			      for(int z=0;z<SLICE;++z){
			       for(int y=0;y<HEIGHT;++y){
			        for(int x=0;x<WIDTH;++x){
			         
			         if(Cancer[z][x+y*WIDTH] == 1){
			          cancer_x.add((short)x);
			          cancer_y.add((short)y);
			          cancer_z.add((short)z);
			          CANCER_VOLUME++;
			         }
			        }
			       }
			      }

			      IJ.log("Cancer Volume = "+ CANCER_VOLUME);

			      ImageStack MarginCancer = new ImageStack(WIDTH, HEIGHT);
			      for (int i = 0; i < SLICE; i++) {
			       ImageProcessor temp_ipMarginCancer = new ShortProcessor(WIDTH, HEIGHT);
			       temp_ipMarginCancer.setPixels(Cancer[i]);
			       MarginCancer.addSlice("Margin Cancer", temp_ipMarginCancer);
			      }
			      new ImagePlus("Margin Cancer", MarginCancer).show();
			     }
	
			/**
			 * Index-based access to the tumour lists. Each index must be below
			 * Return_Cancerlist_size.
			 */
			public short Return_Cancerlist_x(int i)
			{
				return cancer_x.get(i);
			}
			public short Return_Cancerlist_y(int i)
			{
				return cancer_y.get(i);
			}
			public short Return_Cancerlist_z(int i)
			{
				return cancer_z.get(i);
			}
			public int Return_Cancerlist_size()
			{
				return cancer_x.size();
			}
		}

		/**
		 * Result and working masks, all allocated when the runner is built.
		 */
		private class Cut_Volume
		{
			private int CUT_VOLUME;
			private short[][] CutVolume = new short[SLICE][WIDTH*HEIGHT];
			private short[][] CutVein = new short[SLICE][WIDTH*HEIGHT],CutVein_thin = new short[SLICE][WIDTH*HEIGHT], Re_CutVein = new short[SLICE][WIDTH*HEIGHT];
			private short[][] CutPoint = new short[SLICE][WIDTH*HEIGHT];
			private short[][] Except_CutVein = new short[SLICE][WIDTH*HEIGHT], Except_CutVein_thin = new short[SLICE][WIDTH*HEIGHT] , Re_Except_CutVein = new short[SLICE][WIDTH*HEIGHT];
		
			public Cut_Volume()
			{
				CUT_VOLUME=0;
			}
		
			/**
			 * Collects the vein IDs nearest to the tumour. Repeatedly takes the remaining ID
			 * closest to the seed as a cut point and floods downstream from it. Optionally refines
			 * the cut points, rebuilds and shows the cut and remaining veins, and marks every
			 * liver voxel whose nearest vein was cut.
			 */
			public void Cut_Volume_Estimation()
			{
				IJ.log("Cut_Volume_Estimation");
				int listcount = 0,listcount2 = 0,listcount3 = 0, min_ID =0,min_listnumber=0, ID_comparison=0,regionID=0,deleteid=0;
				
				boolean[][] flag4 = new boolean[SLICE][WIDTH*HEIGHT];
				int[][] Region_Vein = new int[SLICE][WIDTH*HEIGHT];
				Region_Vein = region.Return_Region_Growing();

				List<Integer> cancer_veinID= new ArrayList<Integer>(), cancer_vein_x= new ArrayList<Integer>(), cancer_vein_y= new ArrayList<Integer>(), cancer_vein_z= new ArrayList<Integer>();
				List<Integer> cut_vein_x= new ArrayList<Integer>(), cut_vein_y= new ArrayList<Integer>(), cut_vein_z= new ArrayList<Integer>(),cut_point_x= new ArrayList<Integer>(), cut_point_y= new ArrayList<Integer>(), cut_point_z= new ArrayList<Integer>();
				List<Integer> deleteID= new ArrayList<Integer>();
				
				Reconstructing_Vein reconstruting_cutvein = new Reconstructing_Vein();
				Reconstructing_Vein reconstruting_except_cutvein = new Reconstructing_Vein();
				
				IJ.log("Identification of VeinID covering Cancer");
				
				for(listcount = 0;listcount<cancer_margin.Return_Cancerlist_size();listcount++){
				
					// A tumour voxel on the centreline has no d_list entry and contributes no ID.
					// IDs are gathered with duplicates across tumour voxels.
					if(d_list[cancer_margin.Return_Cancerlist_z(listcount)][cancer_margin.Return_Cancerlist_y(listcount)][cancer_margin.Return_Cancerlist_x(listcount)] != null){
						
						if(d_list[cancer_margin.Return_Cancerlist_z(listcount)][cancer_margin.Return_Cancerlist_y(listcount)][cancer_margin.Return_Cancerlist_x(listcount)].d_point.isEmpty() ==false ){
							
							for(int w=0;w<d_list[cancer_margin.Return_Cancerlist_z(listcount)][cancer_margin.Return_Cancerlist_y(listcount)][cancer_margin.Return_Cancerlist_x(listcount)].d_point.size();w++){
								cancer_veinID.add ((int) d_list[cancer_margin.Return_Cancerlist_z(listcount)][cancer_margin.Return_Cancerlist_y(listcount)][cancer_margin.Return_Cancerlist_x(listcount)].d_point.get(w));
							}
						}
					}
				}
//Converting d_list to a simple arraylist

				IJ.log("Identification of Vein covering Cancer");
				for(listcount=0;listcount<cancer_veinID.size();listcount++){
					cancer_vein_x.add((int) region.Return_Regionlist_x(cancer_veinID.get(listcount)-11));
					cancer_vein_y.add((int) region.Return_Regionlist_y(cancer_veinID.get(listcount)-11));
					cancer_vein_z.add((int) region.Return_Regionlist_z(cancer_veinID.get(listcount)-11));
				}
//Region growing IDs start at 11, so ID-11 is the index in the region list


				for(int z=0;z<SLICE;++z){
					for(int y=0;y<HEIGHT;++y){
						for(int x=0;x<WIDTH;++x){
							flag4[z][x+y*WIDTH] = false;
						}
					}
				}


				IJ.log("Identification of Vein");
				// Each pass takes the smallest remaining ID, meaning the voxel reached earliest
				// from the seed. Example: with remaining IDs {40, 57, 40, 90}, 40 is chosen; if
				// the flood from it reaches 57 and 90, every entry is removed and the loop ends
				// with one cut point.
				do{
					// No ID is above Integer.MAX_VALUE, so the first entry always becomes the
					// starting minimum. If cancer_veinID is empty, min_listnumber stays 0 and the
					// get calls below throw IndexOutOfBoundsException.
					min_ID = Integer.MAX_VALUE;
					for(listcount=0;listcount<cancer_veinID.size();listcount++){
						ID_comparison=cancer_veinID.get(listcount);

						if(ID_comparison < min_ID){
							min_listnumber = listcount;
							min_ID=ID_comparison;
//keep the smallest ID and its list number

						}else{continue;}
						
					}

					cut_vein_x.add(cancer_vein_x.get(min_listnumber));
					cut_vein_y.add(cancer_vein_y.get(min_listnumber));
					cut_vein_z.add(cancer_vein_z.get(min_listnumber));
					cut_point_x.add(cancer_vein_x.get(min_listnumber));
					cut_point_y.add(cancer_vein_y.get(min_listnumber));
					cut_point_z.add(cancer_vein_z.get(min_listnumber));

					// flag4 persists across passes, so a flood never re-adds voxels taken by an
					// earlier one. cut_vein accumulates the floods of all passes.
					flag4[cut_vein_z.get(listcount3)][cut_vein_y.get(listcount3)*WIDTH+cut_vein_x.get(listcount3)] = true;
//Seed point

					do{
						int x = cut_vein_x.get(listcount3);
						int y = cut_vein_y.get(listcount3);
						int z = cut_vein_z.get(listcount3);
//follow the vein towards larger IDs
					
						for(short j=-1;j<=1;++j){
							for(short k=-1;k<=1;++k){
								for(short l=-1;l<=1;++l){
									if((x+l)>=0  && (x+l)<WIDTH  && (y+k)>=0 && (y+k)<HEIGHT && (z+j)>=0 && (z+j)<SLICE  && flag4[z+j][(y+k)*WIDTH + (x+l)] == false){

										// Only nonzero neighbours with an ID at least the current
										// one are followed, which keeps the flood on the side away
										// from the seed. Unconnected centreline voxels cannot be
										// adjacent to grown ones, or region growing would have
										// absorbed them.
										if(Region_Vein[z+j][(y+k)*WIDTH + (x+l)] >= Region_Vein[z][y*WIDTH+x] && Region_Vein[z+j][(y+k)*WIDTH + (x+l)] !=0){
												cut_vein_x.add(x+l);
												cut_vein_y.add(y+k);
												cut_vein_z.add(z+j);
												flag4[z+j][(y+k)*WIDTH + (x+l)] = true;
										}else{continue;}
									}
								}
							}
						}
						regionID = Region_Vein[z][y*WIDTH + x];
//identification of the currently fixed Region_ID
						for(int listcount4=0;listcount4<cancer_veinID.size();listcount4++){
							// Collects the positions of every remaining entry carrying this
							// voxel's ID, so the tumour IDs it covers drop out.
							if(cancer_veinID.get(listcount4) == regionID){deleteID.add(listcount4);}
						}
											
						// deleteid is a primitive int, so remove deletes by position. Deleting
						// from the highest position down keeps the smaller positions valid in all
						// four lists.
						for(int listcount5 = deleteID.size()-1; listcount5 >= 0; listcount5--){
							deleteid= deleteID.get(listcount5);
							cancer_vein_x.remove(deleteid);
							cancer_vein_y.remove(deleteid);
							cancer_vein_z.remove(deleteid);
							cancer_veinID.remove(deleteid);
						
						}
						listcount3++;
						deleteID.clear();

						if(listcount3 >= cut_vein_x.size()){break;}
					}while(true);
					// Stops once every tumour ID is covered by some flood.
					if(cancer_vein_x.isEmpty()){break;}	
				}while(true);


			for (int i = 0; i < cut_point_x.size(); i += 1)
			{
				IJ.log("cutpoint" + (i + 1));
				IJ.log("before_considerd_cutpoint x = " + cut_point_x.get(i));
				IJ.log("before_considerd_cutpoint y = " + cut_point_y.get(i));
				IJ.log("before_considerd_cutpoint z = " + cut_point_z.get(i));
				
			}

			// Both refinements replace the cut point and cut vein lists in place. The size step
			// runs first when both are enabled.
			if (size != 0) {VeinSize_Considered(cut_vein_x, cut_vein_y, cut_vein_z, cut_point_x, cut_point_y, cut_point_z);}
			if (blanch_flag != 0) {BranchPoint_Considered(cut_vein_x, cut_vein_y, cut_vein_z, cut_point_x, cut_point_y, cut_point_z);}

			IJ.log("Number of Cut Point = "+cut_point_x.size());
			IJ.log("Number of Cut Vein = "+cut_vein_x.size());

			for(listcount=0;listcount<cut_vein_x.size();listcount++){
				// Cut vein voxels themselves count toward the cut volume.
				CutVolume[cut_vein_z.get(listcount)][cut_vein_y.get(listcount)*WIDTH + cut_vein_x.get(listcount)] = 1;
				CutVein[cut_vein_z.get(listcount)][cut_vein_y.get(listcount)*WIDTH + cut_vein_x.get(listcount)] = 1;
				CutVein_thin[cut_vein_z.get(listcount)][cut_vein_y.get(listcount)*WIDTH + cut_vein_x.get(listcount)] = 255;
			}

			for(listcount=0; listcount < cut_point_x.size(); listcount++)
			{
				CutPoint[cut_point_z.get(listcount)][cut_point_y.get(listcount)*WIDTH + cut_point_x.get(listcount)] = 1;
				CutVein_thin[cut_point_z.get(listcount)][cut_point_y.get(listcount)*WIDTH + cut_point_x.get(listcount)] = 255;
			
			}

			ImageStack cutvein_thin = new ImageStack(WIDTH, HEIGHT);
			for(int i=0;i<SLICE;i++){
			ImageProcessor temp_ip_cutvein_thin = new ShortProcessor(WIDTH, HEIGHT);
			temp_ip_cutvein_thin.setPixels(CutVein_thin[i]);
			cutvein_thin.addSlice("Reconstructed_Except_CutVein", temp_ip_cutvein_thin);
			}
			new ImagePlus("Reconstructed CutVein (Thinning)", cutvein_thin).show();
			
			IJ.log("Cut Vein Reconstruction");
			// A fresh reconstructor keeps the earlier full-vein rebuild out of this result.
			// CutVein holds 1 on cut voxels, which is the value Vein_Reconstructed expands.
			reconstruting_cutvein.Vein_Reconstructed(CutVein);
			Re_CutVein = reconstruting_cutvein.Return_Reconstructing_Vein();
			ImageStack Re_cutvein = new ImageStack(WIDTH, HEIGHT);
			for(int i=0;i<SLICE;i++){
			ImageProcessor temp_ipRe_cutvein = new ShortProcessor(WIDTH, HEIGHT);
			temp_ipRe_cutvein.setPixels(Re_CutVein[i]);
			Re_cutvein.addSlice("Reconstructed_CutVein", temp_ipRe_cutvein);
			}
			new ImagePlus("Reconstructed CutVein", Re_cutvein).show();

			// Starts from the whole 0/1 centreline. The loop below then clears the cut vein from
			// it, leaving the vein that remains.
			for(int z=0;z<SLICE;++z){
				for(int y=0;y<HEIGHT;++y){
					for(int x=0;x<WIDTH;++x){
						Except_CutVein[z][y*WIDTH + x] = ThinningVein[z][y*WIDTH + x];
						Except_CutVein_thin[z][y*WIDTH + x] = (short) (ThinningVein[z][y*WIDTH + x]*255);
					}
				}
			}

			for(listcount = 0;listcount<cut_vein_x.size();listcount++){
				Except_CutVein[cut_vein_z.get(listcount)][cut_vein_y.get(listcount)*WIDTH + cut_vein_x.get(listcount)] = 0;
				Except_CutVein_thin[cut_vein_z.get(listcount)][cut_vein_y.get(listcount)*WIDTH + cut_vein_x.get(listcount)] = 0;
			}	

			ImageStack Ex_cutvein_thin = new ImageStack(WIDTH, HEIGHT);
			for(int i=0;i<SLICE;i++){
			ImageProcessor temp_ip_Ex_cutvein_thin = new ShortProcessor(WIDTH, HEIGHT);
			temp_ip_Ex_cutvein_thin.setPixels(Except_CutVein_thin[i]);
			Ex_cutvein_thin.addSlice("Reconstructed_Except_CutVein", temp_ip_Ex_cutvein_thin);
			}
			new ImagePlus("Reconstructed Except CutVein (Thinning)", Ex_cutvein_thin).show();

			reconstruting_except_cutvein.Vein_Reconstructed(Except_CutVein);
			Re_Except_CutVein = reconstruting_except_cutvein.Return_Reconstructing_Vein();
			ImageStack Re_Ex_cutvein = new ImageStack(WIDTH, HEIGHT);
			for(int i=0;i<SLICE;i++){
			ImageProcessor temp_ipRe_Ex_cutvein = new ShortProcessor(WIDTH, HEIGHT);
			temp_ipRe_Ex_cutvein.setPixels(Re_Except_CutVein[i]);
			Re_Ex_cutvein.addSlice("Reconstructed_Except_CutVein", temp_ipRe_Ex_cutvein);
			}
			new ImagePlus("Reconstructed Except CutVein", Re_Ex_cutvein).show();

			IJ.log("Cut Volume Calculation");
			
			// For each cut vein voxel, scans the whole volume and marks every liver voxel whose
			// nearest list holds that voxel's ID. The cost is the cut vein length times the voxel
			// count.
			for(listcount = 0;listcount<cut_vein_x.size();listcount++){
				for(int z=0;z<SLICE;++z){
					for(int y=0;y<HEIGHT;++y){
						for(int x=0;x<WIDTH;++x){
							if(d_list[z][y][x] != null){							
								for(listcount2 = 0;listcount2<d_list[z][y][x].d_point.size();listcount2++){

										if(	d_list[z][y][x].d_point.get(listcount2)==Region_Vein[cut_vein_z.get(listcount)][cut_vein_y.get(listcount)*WIDTH + cut_vein_x.get(listcount)]){
											CutVolume[z][y*WIDTH + x] = 1;
											d_list[z][y][x].d_point.remove(listcount2);
							
										}
									
								}
							}
						}
					}
				}
			}

			for(int z=0;z<SLICE;z++){
				for(int y=0;y<HEIGHT;y++){
					for(int x=0;x<WIDTH;x++){
						if (CutVolume[z][y*WIDTH + x] != 0){CUT_VOLUME++;}
					}
				}
			}

			IJ.log("Cut Volume = "+CUT_VOLUME);
			// Float division: 15000 cut voxels in a liver volume of 300000 gives 5.0%. A zero
			// liver volume yields Infinity or NaN rather than an exception.
			IJ.log("Cut Volume (include Vessel): " + (((float)CUT_VOLUME/filter.Return_LiverVolume())*100)+"%");

			ImageStack CV = new ImageStack(WIDTH, HEIGHT);
			for(int i=0;i<SLICE;i++){
				ImageProcessor temp_ipCV = new ShortProcessor(WIDTH, HEIGHT);
				temp_ipCV.setPixels(CutVolume[i]);
				CV.addSlice("Cut Volume", temp_ipCV);
			}
			new ImagePlus("Cut_Volume", CV).show();
		}



	/**
	 * Moves each cut point toward the seed until the vein radius reaches size, then rebuilds the
	 * cut vein downstream from the new cut points. It rewrites all six lists in place.
	 */
	public void VeinSize_Considered(List<Integer> cut_vein_x, List<Integer> cut_vein_y, List<Integer> cut_vein_z, List<Integer> cut_point_x, List<Integer> cut_point_y, List<Integer> cut_point_z )
	{
		int  listcount6=0, listcount7=0, listcount10=0, listcount11=0, size_completed=0;
		int[][] Region_Vein = new int[SLICE][WIDTH*HEIGHT];
		Region_Vein = region.Return_Region_Growing();

		boolean[][] flag5 = new boolean[SLICE][WIDTH*HEIGHT],flag6 = new boolean[SLICE][WIDTH*HEIGHT] ;

		List <Integer>size_considered_cutvein_x= new ArrayList<Integer>(),size_considered_cutvein_y= new ArrayList<Integer>(), size_considered_cutvein_z= new ArrayList<Integer>();
		List <Integer>size_considered_cutpoint_x= new ArrayList<Integer>(),size_considered_cutpoint_y= new ArrayList<Integer>(), size_considered_cutpoint_z= new ArrayList<Integer>();
	
		for(int z=0; z < SLICE; z++)
		{
			for(int y=0;y<HEIGHT;y++)
			{
			    for(int x=0;x<WIDTH;x++)
				{	  
						flag5[z][x+y*WIDTH]=false;
				}
		    }
		}

		for(int i=0; i < cut_vein_x.size(); i++)
		{
			// Marking the current cut vein keeps the search toward the seed out of the subtrees
			// already cut.
			flag5[cut_vein_z.get(i)][cut_vein_y.get(i)*WIDTH+cut_vein_x.get(i)]=true;
		}

		IJ.log("");
		IJ.log("Identification of CutVein Considering VeinSize");
		
		// For each old cut point, runs a breadth-first search through unmarked vein voxels with
		// smaller IDs. Example with size 3: the cut point has radius 1, so the search moves toward
		// the seed; a discovered neighbour of radius exactly 3 is taken at once, and if the radius
		// jumps from 2 to 4, the voxel with 4 is taken when it is dequeued. If the search runs
		// out, no cut point results for that origin.
		do{

			
			size_considered_cutvein_x.add(cut_point_x.get(listcount6));
			size_considered_cutvein_y.add(cut_point_y.get(listcount6));
			size_considered_cutvein_z.add(cut_point_z.get(listcount6));
			size_completed = 0;
//cut pointの座標を登録、size_completedの初期化

			do{  
		 	   int x = size_considered_cutvein_x.get(listcount7);
			   int y = size_considered_cutvein_y.get(listcount7);
		 	   int z = size_considered_cutvein_z.get(listcount7);

		 	   if(Size[z][y*WIDTH+x] >= size){
		 	   	size_considered_cutpoint_x.add(x);
		 	   	size_considered_cutpoint_y.add(y);
		 	   	size_considered_cutpoint_z.add(z);
			    break;
			   }else{
			   	for(short j=-1;j<=1;++j){
			        for(short k=-1;k<=1;++k){
			        	for(short l=-1;l<=1;++l){
//近傍の探索

			        		if((x+l)>=0  && (x+l)<WIDTH  && (y+k)>=0 && (y+k)<HEIGHT && (z+j)>=0 && (z+j)<SLICE  && flag5[z+j][(y+k)*WIDTH + (x+l)] == false){
			        			if(Region_Vein[z+j][(y+k)*WIDTH + (x+l)] < Region_Vein[z][y*WIDTH+x] && Region_Vein[z+j][(y+k)*WIDTH + (x+l)] != 0){
			        				size_considered_cutvein_x.add(x+l);
			        				size_considered_cutvein_y.add(y+k);
			        				size_considered_cutvein_z.add(z+j);
			        				flag5[z+j][(y+k)*WIDTH+x+l]=true;

			        				// Only an exact match is accepted on discovery. Larger radii
			        				// are caught by the check at dequeue.
			        				if(Size[z+j][(y+k)*WIDTH + (x+l)] == size){
			        					size_completed++;
			        					size_considered_cutpoint_x.add(x+l);
			        					size_considered_cutpoint_y.add(y+k);
			        					size_considered_cutpoint_z.add(z+j);
			        					// Clearing the mark lets a search from a later cut point
			        					// reach this voxel again.
			        					flag5[z+j][(y+k)*WIDTH+x+l]=false;
			        				}
			        			}
			        		}
			        		// The repeated checks leave all three neighbour loops and the queue
			        		// loop without advancing the head.
			        		if(size_completed == 1){break;}	
			        	}
			        	if(size_completed == 1){break;}
			        }
			        if(size_completed == 1){break;}
			   	}
			   	if(size_completed == 1){break;}
			   	listcount7++;
			   }
			}while(listcount7<size_considered_cutvein_x.size());
			
			for(int i=0; i<size_considered_cutvein_x.size(); i++)
			{
				cut_vein_x.add(size_considered_cutvein_x.get(i));
				cut_vein_y.add(size_considered_cutvein_y.get(i));
				cut_vein_z.add(size_considered_cutvein_z.get(i));
			}
//VeinSizeを考慮してたどり直したarraylistは新しく作らない

			size_considered_cutvein_x.clear();
			size_considered_cutvein_y.clear();
			size_considered_cutvein_z.clear();
			listcount7=0;
			listcount6++;

		}while(listcount6 < cut_point_x.size());

		// The old cut points are replaced by those found. The list can end up shorter, or even
		// empty.
		cut_point_x.clear();
		cut_point_y.clear();
		cut_point_z.clear();


		for(int i=0; i<size_considered_cutpoint_x.size();i++)
		{
			cut_point_x.add(size_considered_cutpoint_x.get(i));
			cut_point_y.add(size_considered_cutpoint_y.get(i));
			cut_point_z.add(size_considered_cutpoint_z.get(i));
		}

		IJ.log("number of cut point considering vein size   " + cut_point_x.size());
		for (int i = 0; i < cut_point_x.size(); i += 1)
		{
			IJ.log("cutpoint" + (i + 1));
			IJ.log("Size_considerd_cutpoint x = " + cut_point_x.get(i));
			IJ.log("Size_considerd_cutpoint y = " + cut_point_y.get(i));
			IJ.log("Size_considerd_cutpoint z = " + cut_point_z.get(i));
		}

		IJ.log("Identificated Cut Vein");

//次回時の準備

		size_considered_cutvein_x.clear();
		size_considered_cutvein_y.clear();
		size_considered_cutvein_z.clear();

		size_considered_cutpoint_x.clear();
		size_considered_cutpoint_y.clear();
		size_considered_cutpoint_z.clear();

		for(int z=0; z < SLICE; z++)
		{
			for(int y=0;y<HEIGHT;y++)
			{
			    for(int x=0;x<WIDTH;x++)
					{	  
							flag6[z][x+y*WIDTH]=false;
					}
		    }
		}

//新しいcut pointからIDの大きい側へたどり直してCutVeinを作る
		listcount10=0;
		// Floods from each new cut point through strictly larger IDs, with a fresh mark array. The
		// list and its head listcount11 are shared across cut points, so each flood continues
		// after the previous one.
		while(listcount10 < cut_point_x.size()){
			size_considered_cutvein_x.add(cut_point_x.get(listcount10));
			size_considered_cutvein_y.add(cut_point_y.get(listcount10));
			size_considered_cutvein_z.add(cut_point_z.get(listcount10));
			flag6[size_considered_cutvein_z.get(size_considered_cutvein_z.size()-1)][size_considered_cutvein_y.get(size_considered_cutvein_y.size()-1)*WIDTH + size_considered_cutvein_x.get(size_considered_cutvein_x.size()-1)] = true;

			do{
				int x = size_considered_cutvein_x.get(listcount11);
				int y = size_considered_cutvein_y.get(listcount11);
				int z = size_considered_cutvein_z.get(listcount11);
				for(short j=-1;j<=1;++j){
					for(short k=-1;k<=1;++k){
						for(short l=-1;l<=1;++l){
			    			if((x+l)>=0  && (x+l)<WIDTH  && (y+k)>=0 && (y+k)<HEIGHT && (z+j)>=0 && (z+j)<SLICE  && flag6[z+j][(y+k)*WIDTH + (x+l)] == false){

			    					if(Region_Vein[z+j][(y+k)*WIDTH + (x+l)] > Region_Vein[z][y*WIDTH+x] && Region_Vein[z+j][(y+k)*WIDTH + (x+l)] != 0){
				    							size_considered_cutvein_x.add(x+l);
								        		size_considered_cutvein_y.add(y+k);
							          			size_considered_cutvein_z.add(z+j);
						              			flag6[z+j][(y+k)*WIDTH + (x+l)] = true;

						              		}else{continue;}
					    			}
							}
						}
					}

					listcount11++;
					if(listcount11 >= size_considered_cutvein_x.size()){listcount10++;break;}
					}while(true);
				}

		// The cut vein is replaced wholesale by the voxels of this downstream flood.
		cut_vein_x.clear();
		cut_vein_y.clear();
		cut_vein_z.clear();

		for(int i=0; i<size_considered_cutvein_x.size(); i++){
				cut_vein_x.add(size_considered_cutvein_x.get(i));
				cut_vein_y.add(size_considered_cutvein_y.get(i));
				cut_vein_z.add(size_considered_cutvein_z.get(i));
		}		

	}

	/**
	 * Walks from each cut point through a single chain of vein voxels and stops at a dead end or a
	 * branching. It moves the cut point there, then rebuilds the cut vein downstream. It rewrites
	 * all six lists in place.
	 */
	public void BranchPoint_Considered( List<Integer> cut_vein_x, List<Integer> cut_vein_y, List<Integer> cut_vein_z, List<Integer> cut_point_x, List<Integer> cut_point_y, List<Integer> cut_point_z )
	{
		int listcount8 = 0, listcount9 = 0,listcount10 = 0, listcount11 = 0, connection = 0;
		int [][] Region_Vein = new int [SLICE][WIDTH*HEIGHT];
		Region_Vein = region.Return_Region_Growing();
		boolean[][] flag5 = new boolean[SLICE][WIDTH*HEIGHT], flag6 = new boolean[SLICE][WIDTH*HEIGHT];

		List <Integer> branch_considered_cutvein_x= new ArrayList<Integer>(),branch_considered_cutvein_y= new ArrayList<Integer>(),branch_considered_cutvein_z= new ArrayList<Integer>();
		List <Integer> branch_considered_cutpoint_x= new ArrayList<Integer>(),branch_considered_cutpoint_y= new ArrayList<Integer>(), branch_considered_cutpoint_z= new ArrayList<Integer>();


		for(int z=0; z < SLICE; z++)
		{
			for(int y=0;y<HEIGHT;y++)
			{
			    for(int x=0;x<WIDTH;x++)
				{	  
					flag5[z][x+y*WIDTH]=false;
				}
			}
		}

		for(int i=0; i < cut_vein_x.size(); i++)
		{
			// Marking the cut vein leaves the walk only unmarked voxels, which lie away from the
			// subtree already cut.
			flag5[cut_vein_z.get(i)][cut_vein_y.get(i)*WIDTH+cut_vein_x.get(i)]=true;
		}	

		IJ.log("");
		IJ.log("Identification of CutVein Considering BranchPoint");

		for(listcount8 = 0; listcount8< cut_point_x.size(); listcount8++){
			branch_considered_cutvein_x.add(cut_point_x.get(listcount8));
			branch_considered_cutvein_y.add(cut_point_y.get(listcount8));
			branch_considered_cutvein_z.add(cut_point_z.get(listcount8));

			// Each step marks the current voxel and appends every unmarked nonzero neighbour of
			// any ID. The walk continues only while exactly one neighbour is found, and stops on 0
			// or on 2 or more.
			do{
				connection =0;
				int x = branch_considered_cutvein_x.get(listcount9);
				int y = branch_considered_cutvein_y.get(listcount9);
				int z = branch_considered_cutvein_z.get(listcount9);
				flag5[z][y*WIDTH+x] = true;

				for(short j=-1;j<=1;++j){
					for(short k=-1;k<=1;++k){
						for(short l=-1;l<=1;++l){
			        		if((x+l)>=0  && (x+l)<WIDTH  && (y+k)>=0 && (y+k)<HEIGHT && (z+j)>=0 && (z+j)<SLICE){
					        	if(Region_Vein[z+j][(y+k)*WIDTH + (x+l)] != 0 && flag5[z+j][(y+k)*WIDTH + (x+l)] == false){

	      					   		branch_considered_cutvein_x.add(x+l);
				               		branch_considered_cutvein_y.add(y+k);
				               		branch_considered_cutvein_z.add(z+j);
					               	flag5[z+j][(y+k)*WIDTH+x+l]=true;
					               	connection++;
					           	}else{continue;}
				          	}
					    }
					}
				}

				// Example: the walk reaches voxel v with new neighbours n1 and n2, so the list
				// ends [...,p,v,n1,n2]. Removing three entries, and unmarking n2, n1 and v, leaves
				// p last, and p becomes the cut point.
				if(connection  >= 2){
					for(int ii=0; ii < (connection+1); ii++){
						flag5[branch_considered_cutvein_z.get(branch_considered_cutvein_z.size()-1)][branch_considered_cutvein_y.get(branch_considered_cutvein_y.size()-1)*WIDTH + branch_considered_cutvein_x.get(branch_considered_cutvein_x.size()-1)] = false;
						branch_considered_cutvein_x.remove(branch_considered_cutvein_x.size()-1);
						branch_considered_cutvein_y.remove(branch_considered_cutvein_y.size()-1);
						branch_considered_cutvein_z.remove(branch_considered_cutvein_z.size()-1);
//connection+1個取り除くのは、分岐を登録しないようにするため
					}
					break;
				}

				listcount9++;
						
			}while(connection == 1);

		// The last walked voxel becomes the new cut point and is unmarked, so walks from later cut
		// points can enter it.
		if(branch_considered_cutvein_x.size() >= 1){

				flag5[branch_considered_cutvein_z.get(branch_considered_cutvein_z.size()-1)][branch_considered_cutvein_y.get(branch_considered_cutvein_y.size()-1)*WIDTH + branch_considered_cutvein_x.get(branch_considered_cutvein_x.size()-1)] = false;
//こっちはフェイク枝のカット
				branch_considered_cutpoint_x.add(branch_considered_cutvein_x.get(branch_considered_cutvein_x.size()-1));
				branch_considered_cutpoint_y.add(branch_considered_cutvein_y.get(branch_considered_cutvein_y.size()-1));
				branch_considered_cutpoint_z.add(branch_considered_cutvein_z.get(branch_considered_cutvein_z.size()-1));
				}
			else if(branch_considered_cutvein_x.size()==0){
					branch_considered_cutpoint_x.add(cut_point_x.get(listcount8));
					branch_considered_cutpoint_y.add(cut_point_y.get(listcount8));
					branch_considered_cutpoint_z.add(cut_point_z.get(listcount8));
					branch_considered_cutvein_x.add(cut_point_x.get(listcount8));
					branch_considered_cutvein_y.add(cut_point_y.get(listcount8));
					branch_considered_cutvein_z.add(cut_point_z.get(listcount8));
					flag5[branch_considered_cutvein_z.get(branch_considered_cutvein_z.size()-1)][branch_considered_cutvein_y.get(branch_considered_cutvein_y.size()-1)*WIDTH + branch_considered_cutvein_x.get(branch_considered_cutvein_x.size()-1)] = false;
			}
//こっちは本当に終点の時にカットを途中でやめる

for(int i=0; i<branch_considered_cutvein_x.size(); i++){
				cut_vein_x.add(branch_considered_cutvein_x.get(i));
				cut_vein_y.add(branch_considered_cutvein_y.get(i));
				cut_vein_z.add(branch_considered_cutvein_z.get(i));

			}

branch_considered_cutvein_x.clear();
branch_considered_cutvein_y.clear();
branch_considered_cutvein_z.clear();
// Resets the walk head for the next cut point's fresh list.
listcount9=0;
		}



		for(int i=0; i<branch_considered_cutvein_x.size(); i++){
				cut_vein_x.add(branch_considered_cutvein_x.get(i));
				cut_vein_y.add(branch_considered_cutvein_y.get(i));
				cut_vein_z.add(branch_considered_cutvein_z.get(i));

		}


		cut_point_x.clear();
		cut_point_y.clear();
		cut_point_z.clear();

		for(int i=0; i<branch_considered_cutpoint_x.size(); i++)
		{
		cut_point_x.add(branch_considered_cutpoint_x.get(i));
		cut_point_y.add(branch_considered_cutpoint_y.get(i));
		cut_point_z.add(branch_considered_cutpoint_z.get(i));
		}

		IJ.log("number of cut point considering branch point  " + cut_point_x.size());
		for (int i = 0; i < cut_point_x.size(); i += 1)
		{
			IJ.log("cutpoint" + (i + 1));
			IJ.log("Branch_considerd_cutpoint x = " + cut_point_x.get(i));
			
			IJ.log("Branch_considerd_cutpoint y = " + cut_point_y.get(i));
			
			IJ.log("Branch_considerd_cutpoint z = " + cut_point_z.get(i));
			
		}
		IJ.log("");
		IJ.log("Identificated Cut Vein");


		branch_considered_cutvein_x.clear();
		branch_considered_cutvein_y.clear();
		branch_considered_cutvein_z.clear();

		branch_considered_cutpoint_x.clear();
		branch_considered_cutpoint_y.clear();
		branch_considered_cutpoint_z.clear();


//RegionGrowingのような余計な枝カット後のCutVeinの描画
		
		for(int z=0; z < SLICE; z++)
		{
			for(int y=0;y<HEIGHT;y++)
			{
			    for(int x=0;x<WIDTH;x++)
				{	  
					flag6[z][x+y*WIDTH]=false;
			    }
		    }
		}

		// Same downstream flood as in VeinSize_Considered, through strictly larger IDs from the
		// new cut points. listcount11 is still 0 here because the walk above used listcount9.
		listcount10=0;
		while(listcount10 < cut_point_x.size()){

					branch_considered_cutvein_x.add(cut_point_x.get(listcount10));
					branch_considered_cutvein_y.add(cut_point_y.get(listcount10));
					branch_considered_cutvein_z.add(cut_point_z.get(listcount10));
					flag6[branch_considered_cutvein_z.get(branch_considered_cutvein_z.size()-1)][branch_considered_cutvein_y.get(branch_considered_cutvein_y.size()-1)*WIDTH + branch_considered_cutvein_x.get(branch_considered_cutvein_x.size()-1)] = true;

					do{
						int x = branch_considered_cutvein_x.get(listcount11);
						int y = branch_considered_cutvein_y.get(listcount11);
						int z = branch_considered_cutvein_z.get(listcount11);
						for(short j=-1;j<=1;++j){
							for(short k=-1;k<=1;++k){
								for(short l=-1;l<=1;++l){
				    					if((x+l)>=0  && (x+l)<WIDTH  && (y+k)>=0 && (y+k)<HEIGHT && (z+j)>=0 && (z+j)<SLICE  && flag6[z+j][(y+k)*WIDTH + (x+l)] == false){
				    						if(Region_Vein[z+j][(y+k)*WIDTH + (x+l)] > Region_Vein[z][y*WIDTH+x] && Region_Vein[z+j][(y+k)*WIDTH + (x+l)] !=0){
								    				branch_considered_cutvein_x.add(x+l);
								            		branch_considered_cutvein_y.add(y+k);
								            		branch_considered_cutvein_z.add(z+j);
								            		flag6[z+j][(y+k)*WIDTH + (x+l)] = true;
								           		}else{continue;}
							        		}
						    		}
							}
						}
						listcount11++;
						if(listcount11 >= branch_considered_cutvein_x.size()){listcount10++;break;}
						}while(true);
					}


		// The cut vein is replaced by the flooded voxels only.
		cut_vein_x.clear();
		cut_vein_y.clear();
		cut_vein_z.clear();

		for(int i=0; i < branch_considered_cutvein_x.size(); i++){
				cut_vein_x.add(branch_considered_cutvein_x.get(i));
				cut_vein_y.add(branch_considered_cutvein_y.get(i));
				cut_vein_z.add(branch_considered_cutvein_z.get(i));

		}


	}



	/**
	 * Value 1 marks cut vein voxels and every liver voxel whose nearest vein voxel was cut.
	 */
	public short[][] Return_CutVolume()
	{
		return CutVolume;
	}

}
}

/**
 * The static getters return the values from the latest constructor call: 0 or null before any.
 */
public static int Slice()
	{
		return SLICE;
	}
	
	public static int Width()
	{
		return WIDTH;	
	}
	
	public static int Height()
	{
		return HEIGHT;	
	}
	
	public static short[][] Size()
	{
		return Size;
	}
	

/**
 * After construction this is the caller's array, thresholded to 0/1 in place.
 */
public static short[][] ThinningVein()
	{
		return ThinningVein;
	}
}
