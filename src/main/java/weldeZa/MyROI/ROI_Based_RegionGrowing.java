/*
 * Builds a 3D vessel mask in ImageJ by growing a region from a user-picked seed. The user picks
 * two stacks of the same size, which are read as 16-bit. From a seed on the current slice, the
 * plugin flood-fills pixels above a threshold on that slice and on the next one to form two
 * starting cross-sections. A depth-first loop then pops a cross-section, places a sphere ROI on it
 * and grows the region inside it, and pushes the new cross-sections that have no error. All steps
 * write to the shared RegionData mask, which is finally shown with the used cross-sections and the
 * union of the ROIs.
 */
package weldeZa.MyROI;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

public class ROI_Based_RegionGrowing implements PlugIn
{

	private ImagePlus LineFilterImg;
	private ImagePlus TumorImg;
	private CrossSection InitialCS;
	
	/**
	 * Per-slice mask indexed [z][y*width+x]; a voxel is set true when it joins the region, so no
	 * fill, including those passed to SphereROI, adds it twice.
	 */
	private boolean [][] RegionData;
	private ArrayList<SphereROI> ROIList;
	private ArrayList<CrossSection> UsedCSList;

	/**
	 * LIFO order makes the growth depth-first, following one branch to its end before going back
	 * to the siblings stacked below it.
	 */
	private Stack<CrossSection> SeedCSStack;
	/**
	 * A pixel joins only if its value is strictly greater than 40.
	 */
	private static final short Th = 40;
	
	public void run (String arg)
	{

		short rx = 0;
		short ry = 0;
		short rz = 0;
		
		SeedCSStack = new Stack<CrossSection> ();
		UsedCSList = new ArrayList<CrossSection> ();
		ROIList = new ArrayList<SphereROI> ();
		
		String title = "ROI_Based_RegionGrowing";
	
		int [] imageIDs = WindowManager.getIDList ();  // Get All Windows (Images Info) in the ImageJ
	
	    if (imageIDs == null || imageIDs.length < 2) 
	    {
	        IJ.error (title, "You need at least two images.");
	        return;
	    }

	    // store the title ....
	    String [] ImagesName = new String[imageIDs.length];
	    for (int i=0; i<imageIDs.length; i++) 
	    {
	        ImagesName[i] = WindowManager.getImage (imageIDs[i]).getTitle ();   // ImagesName =...[Line-Enhanced Image, Tumor_Image, Vessel_Image]
	    }
	
	
	    GenericDialog gd = new GenericDialog ("Parameter ("+title+")");
	    int lfid = 0;
	    int tumorid = 1;
	    boolean findlf = false;
	    boolean findtumor = false;
	
	    // Defaults are the first two windows; otherwise the first title containing "Line" and the
	    // first containing "Tumor" are preselected, and one title containing both words wins both
	    // choices.
	    for(int i=0;i<imageIDs.length;i++)
	    {
	    	if(!findlf)
	    	{
	    		if(ImagesName[i].indexOf("Line")!=-1)
	    		{
	    			lfid = i;
	    			findlf = true;
	    		}
	    	}
	    	
	    	if(!findtumor)
	    	{
	    		if(ImagesName[i].indexOf("Tumor")!=-1)
	    		{
	    			tumorid = i;
	    			findtumor = true;
	    		}
	    	}
	    	
	    	if(findlf&&findtumor)
	    		break;
	    }
	    
	    gd.addChoice("LineFilterImg", ImagesName, ImagesName[lfid]);
	    gd.addChoice("TumorImg", ImagesName, ImagesName[tumorid]);

	    gd.showDialog ();
	
		if (gd.wasCanceled ())
		{
			return;
		}
		
		// getNextChoice returns choices in the order they were added, so the first is the
		// line-filter image.
		LineFilterImg = WindowManager.getImage (gd.getNextChoice ());
		TumorImg = WindowManager.getImage (gd.getNextChoice ());
		ImageStack LFStack = LineFilterImg.getStack();
		ImageStack TumorStack = TumorImg.getStack();
		
		int width = LineFilterImg.getWidth();
		int height = LineFilterImg.getHeight();
		int depth = LineFilterImg.getStackSize();
		
		if((width!=TumorImg.getWidth())||
		   (height!=TumorImg.getHeight())||
		   (depth!=TumorImg.getStackSize()))
		{
	        IJ.error (title, "The sizes of two Images are different.");
	        return;
		}
		
		short [][] LFData = new short [depth][height*width];
		short [][] TumorData = new short [depth][height*width];
		
		for(int i=0;i<depth;i++)
		{
			// The cast requires 16-bit stacks, since any other pixel type throws
			// ClassCastException; slice i+1 fills index i because stack slices count from 1.
			LFData[i] = (short []) LFStack.getPixels(i+1);  //pixelは0から
			TumorData[i] = (short []) TumorStack.getPixels(i+1);
		}

		Roi roi = LineFilterImg.getRoi();
		
		if(roi==null)
		{
			IJ.error("Select ROI");
			return;
		}

		// rz is zero-based; the parent section is grown on rz+1, so with depth 10 the last slice
		// (rz 9) is rejected.
		rz = (short) (LineFilterImg.getCurrentSlice()-1);
		if(rz+1>=depth)
		{
			IJ.error(title, "Select a slice that has another slice after it.");
			return;
		}

		// Vertex coordinates are relative to the bounds, so the offset is added back, and the
		// first vertex becomes the seed. Any other ROI uses the centre of its bounds.
		if(roi instanceof PolygonRoi)
		{
			PolygonRoi polygon = (PolygonRoi)roi;
			Rectangle bounds = roi.getBounds();
			int npoints=polygon.getNCoordinates();
			int [] x=polygon.getXCoordinates();
			int [] y=polygon.getYCoordinates();
			rx=(short)(bounds.x+x[0]);
			ry=(short)(bounds.y+y[0]);
			IJ.log("root coordinate("+rx+","+ry+","+rz+")");
		}
		else
		{
			Rectangle bounds = roi.getBounds();
			// For bounds x=10, width=7 the seed x is 10+3=13.
			rx=(short)(bounds.x+bounds.width/2);
			ry=(short)(bounds.y+bounds.height/2);
			IJ.log("root coordinate("+rx+","+ry+","+rz+")");
		}

		long start = System.currentTimeMillis();
		
		int LFimgWidth = LineFilterImg.getWidth();
		int LFimgHeight = LineFilterImg.getHeight();
		int LFimgDepth = LineFilterImg.getStackSize();
		
		ArrayList<Voxel> ParrentCSVoxels = new ArrayList<Voxel> (); 
		ArrayList<Voxel> RootCSVoxels = new ArrayList<Voxel> (); 
		
		IJ.log("Initialize Root CS...");

		// Parent Cross-Section
		IJ.log("Extract Parent Root CS...");
		int Pointer = 0;

		// The seed is marked without a threshold test, so it is in the region even if its value is
		// 40 or less.
		Voxel ParrentCSSeed = new Voxel(rx, ry, (short)(rz+1));
		ParrentCSVoxels.add(ParrentCSSeed);
		
		RegionData = new boolean [LFimgDepth][LFimgWidth*LFimgHeight];
		RegionData[rz+1][ry*LFimgWidth+rx] = true;

		short ParrentZ = (short) (rz+1);
		
		// Breadth-first 8-connected fill within one slice, using the list as a queue that Pointer
		// walks; each voxel is marked when it is queued, so it is queued only once, and the loop
		// ends when Pointer reaches the list's end.
		do
		{
			Voxel CurrentVox = ParrentCSVoxels.get(Pointer);
			short X = CurrentVox.GetX ();
			short Y = CurrentVox.GetY ();

			// The i=j=0 case is the voxel itself, already marked and therefore skipped.
			for(int i=-1;i<=1;i++)
			{
				for(int j=-1;j<=1;j++)
				{
					short NeighborX = (short) (X+i);
					short NeighborY = (short) (Y+j);
					
					// 范囲外の场合
					if (NeighborX<0||NeighborX>=LFimgWidth||NeighborY<0||NeighborY>=LFimgHeight)
					{
					}	
					else
					{
						// ピクセル值が0
						if(RegionData[ParrentZ][NeighborY*LFimgWidth+NeighborX]==false)
						{
							if(LFData[ParrentZ][NeighborY*LFimgWidth+NeighborX]>Th)
							{
								ParrentCSVoxels.add(new Voxel(NeighborX, NeighborY, ParrentZ));
								RegionData[ParrentZ][NeighborY*LFimgWidth+NeighborX] = true;
							}
						}
					}
				}
			}

			Pointer++;
		}while(Pointer<ParrentCSVoxels.size());

		CrossSection ParrentCS = new CrossSection(ParrentCSVoxels);
		
		IJ.log("Parent_area = "+ParrentCS.GetCSVoxelSize());

		
		// Root Cross-Section
		IJ.log("Extract Root CS...");

		// Same fill on the seed's own slice; RegionData already holds the parent slice, but the
		// two fills touch different z so they do not meet.
		Pointer = 0;

		Voxel RootCSSeed = new Voxel(rx, ry, rz);
		RootCSVoxels.add(RootCSSeed);

		RegionData[rz][ry*LFimgWidth+rx] = true;

		do
		{
			Voxel CurrentVox = RootCSVoxels.get(Pointer);
			short X = CurrentVox.GetX ();
			short Y = CurrentVox.GetY ();

			for(int i=-1;i<=1;i++)
			{
				for(int j=-1;j<=1;j++)
				{
					short NeighborX = (short) (X+i);
					short NeighborY = (short) (Y+j);
					
					// 范囲外の场合
					if (NeighborX<0||NeighborX>=LFimgWidth||NeighborY<0||NeighborY>=LFimgHeight)
					{
					}	
					else
					{
						// ピクセル值が0
						if(RegionData[rz][NeighborY*LFimgWidth+NeighborX]==false)
						{
							if(LFData[rz][NeighborY*LFimgWidth+NeighborX]>Th)
							{
								RootCSVoxels.add(new Voxel(NeighborX, NeighborY, rz));
								RegionData[rz][NeighborY*LFimgWidth+NeighborX] = true;
							}
						}
					}
				}
			}

			Pointer++;
		}while(Pointer<RootCSVoxels.size());

		InitialCS = new CrossSection(RootCSVoxels);
		InitialCS.SetParentCS(ParrentCS);
		// The past area starts at the parent's surface area, and each extracted section later
		// takes the smaller of its own and its source's value; e.g. 30, then 25, then 40 gives 25,
		// 25, 25.
		InitialCS.SetMinPastArea(ParrentCS.GetSurfaceArea());
		IJ.log("InitialCS_area = "+InitialCS.GetCSVoxelSize());

		
		SeedCSStack.push(InitialCS);
		UsedCSList.add(InitialCS);
		MyComparator comp = new MyComparator();
		
		Stack<SphereROI> ParrentROIStack = new Stack<SphereROI>();
		// Seeded so that the first pop in the loop gives the initial section's ROI a parent.
		ParrentROIStack.push(new SphereROI(ParrentCS.GetRad(), ParrentCS.GetG()));
		
		IJ.log("\nStart ROI Based Region Growing...");
		int cnt = 0;

		do
		{
			cnt++;
			
			CrossSection CurrentCS = SeedCSStack.pop();
			// Twice the section's radius, at least 5: radius 2 gives 4, raised to 5; radius 3
			// gives 6.
			short ROIRad = (short) (CurrentCS.GetRad()*2);

			if(ROIRad<5)
				ROIRad = 5;
			
			SphereROI CurrentROI = new SphereROI(ROIRad, CurrentCS.GetG());
			CurrentROI.SetParentROI(ParrentROIStack.pop());
			ROIList.add(CurrentROI);
			IJ.log("\nROI "+cnt+"( "+CurrentCS.GetG().GetX()+","+CurrentCS.GetG().GetY()+","+CurrentCS.GetG().GetZ()+" )");
			
			// These three calls run in this order on the same ROI, with the shared RegionData mask
			// and threshold passed in.
			CurrentROI.RegionGrowing(LineFilterImg, TumorImg, CurrentCS, RegionData, Th);
			CurrentROI.CheckCSError(CurrentCS, LineFilterImg, RegionData);
			ArrayList<CrossSection> ExtractedCSList = CurrentROI.GetDistalROICS();
			
			int ExtractedCSListSize = ExtractedCSList.size();
			
			// Every extracted section goes into UsedCSList, including those flagged as errors, so
			// the output stage can draw them.
			for(int i=0;i<ExtractedCSListSize;i++)
			{
				CrossSection tempcs = ExtractedCSList.get(i);
				UsedCSList.add(tempcs);
				tempcs.SetMinPastArea((short)Math.min(tempcs.GetSurfaceArea(), CurrentCS.GetMinPastArea()));
			}
			
			// The order set by MyComparator decides the next branch: the last one pushed is popped
			// first.
			Collections.sort(ExtractedCSList, comp);
			
			for(int i=0;i<ExtractedCSListSize;i++)
			{
				if(ExtractedCSList.get(i).GetErrorCS()==false)
				{
					// The two stacks are pushed together, so each popped section meets the ROI it
					// came from as its parent.
					SeedCSStack.push(ExtractedCSList.get(i));
					ParrentROIStack.push(CurrentROI);
				}
			}
		}while(SeedCSStack.empty()==false);
		
		long stop = System.currentTimeMillis();
		
		// Integer division truncates, so 2999 ms logs as 2 sec.
		long diff = (stop - start)/1000;
		
		IJ.log("ExtractionTime "+diff+" sec");
		
		ImageStack PVstack = new ImageStack(LFimgWidth, LFimgHeight);
		ImageStack UsedCSstack = new ImageStack(LFimgWidth, LFimgHeight);
		ImageStack UsedROIstack = new ImageStack(LFimgWidth, LFimgHeight);
		
		short [][] PVData = new short [LFimgDepth][LFimgWidth*LFimgHeight];
		short [][] UsedCSData = new short [LFimgDepth][LFimgWidth*LFimgHeight];
		boolean [][] UsedROIData = new boolean [LFimgDepth][LFimgWidth*LFimgHeight];
		boolean [][] UsedSubROIData = new boolean [LFimgDepth][LFimgWidth*LFimgHeight];
		short [][] UsedROIDataS = new short [LFimgDepth][LFimgWidth*LFimgHeight];

		// Converts the boolean mask to 255-valued 16-bit pixels for display.
		for (int x=0;x<LFimgWidth;x++)
		{
			for (int y=0;y<LFimgHeight;y++)
			{
				for (int z=0;z<LFimgDepth;z++)
				{
					if (RegionData[z][y*LFimgWidth+x])
					{
						PVData[z][y*LFimgWidth+x] = 255;
					}
				}
			}
		}
		
		int size = UsedCSList.size();

		for(int i=0;i<size;i++)
		{
			CrossSection CurrentCS = UsedCSList.get(i);
			// Draws only sections that are not sub-sections and whose error case is Struct.
			if(!CurrentCS.GetSubCS()&&CurrentCS.GetCSErrorCase()==CrossSection.ErrCase.Struct)
			{
				short CSVoxelSize = CurrentCS.GetCSVoxelSize();
				
				for(int j=0;j<CSVoxelSize;j++)
				{
					Voxel tempvox = CurrentCS.GetCSVoxel(j);
					UsedCSData[tempvox.GetZ()][tempvox.GetY()*LFimgWidth+tempvox.GetX()] = 255;
				}
			}
		}
		
		size = ROIList.size();
		
		for(int i=0;i<size;i++)
		{
			SphereROI CurrentROI = ROIList.get(i);
			// Each ROI is ORed into one union mask, and its sub-ROIs into a separate mask.
			CurrentROI.RegionOR(UsedROIData, (short)LFimgDepth, (short)LFimgHeight, (short)LFimgWidth);
			int SubROIsize = CurrentROI.SubROIsize();
			
			for(int j=0;j<SubROIsize;j++)
			{
				SphereROI SubROI = CurrentROI.GetSubROI(j);
				SubROI.RegionOR(UsedSubROIData, (short)LFimgDepth, (short)LFimgHeight, (short)LFimgWidth);
			}
		}
		
		for (int x=0;x<LFimgWidth;x++)
		{
			for (int y=0;y<LFimgHeight;y++)
			{
				for (int z=0;z<LFimgDepth;z++)
				{
					if (UsedROIData[z][y*LFimgWidth+x])
					{
						UsedROIDataS[z][y*LFimgWidth+x] = 255;
					}
					boolean subROIVoxel = UsedSubROIData[z][y*LFimgWidth+x];
				}
			}
		}
		
		// depth equals LFimgDepth, as the size check ensured.
		for(int i=0;i<depth;i++)
		{
			PVstack.addSlice("", PVData[i]);
			UsedCSstack.addSlice("", UsedCSData[i]);
			UsedROIstack.addSlice("", UsedROIDataS[i]);
		}

		new ImagePlus("PV", PVstack).show();
		new ImagePlus("CrossSection", UsedCSstack).show();
		new ImagePlus("ROI", UsedROIstack).show();
		
		return;
	}
}
