/*
 * Grows a 3D vessel mask from a seed voxel in 16-bit CT slices by region growing, lowering the
 * threshold one step per pass. PV_vox holds the grown voxels in the order they were added, each
 * with a step count from the seed, and serves as the queue that every pass scans from its start.
 * PortalVesselData marks accepted voxels and VeinData marks blocked regions. After a large pass,
 * ErrorRemover moves big connected pieces added in that pass out of the portal mask into VeinData,
 * so later passes cannot grow through them. A constructor sizes the volume before
 * PortalVesselExtract; DisplayPortalVessel shows the masks that call left.
 */
package weldeZa.Vessel;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.ArrayList;
import java.util.List;

import weldeZa.MyFilter.Morphology;

public class PVExtractioninputLF {
	
	/**
	 * Grown voxels with their step index; scanning in append order makes the growth breadth-first.
	 */
	private VesselVoxel3 PV_vox=new VesselVoxel3();	
	private VesselVoxel3 Vein_vox=new VesselVoxel3();
	
	private boolean [][] PortalVesselData;
	private boolean [][] VeinData;
	/**
	 * Step count from the seed for each grown voxel, or -1 where no voxel was reached; reset at
	 * each extraction.
	 */
	private short [][] PVIndex;	
	private int Width;
	private int Height;
	private int Depth;
	/**
	 * StartTh is the first threshold of every extraction; EndTh keeps 50 only with the
	 * three-argument constructor.
	 */
	private short StartTh=80,EndTh=50;
	
	public PVExtractioninputLF(int width, int height, int depth, short endth) {
		
		Width=width;
		Height=height;
		Depth=depth;
		EndTh=endth;
		
		
		
		PortalVesselData =new boolean [Depth][Width*Height];
		VeinData = new boolean [Depth][Width*Height];
		PVIndex = new short [Depth][Width*Height];
		for(int n=0;n<Depth;n++){
			for (int i=0;i<Width*Height;i++){				
					PortalVesselData[n][i]=false;
					VeinData[n][i] = false;
			}
		}
		
	}
	public PVExtractioninputLF(int width, int height, int depth) {
		
		Width=width;
		Height=height;
		Depth=depth;
		
		
		
		PortalVesselData =new boolean [Depth][Width*Height];
		VeinData = new boolean [Depth][Width*Height];
		PVIndex = new short [Depth][Width*Height];
		for(int n=0;n<Depth;n++){
			for (int i=0;i<Width*Height;i++){				
					PortalVesselData[n][i]=false;
					VeinData[n][i] = false;
			}
		}
		
	}
	
	
	/**
	 * Same extraction without writing any output image.
	 */
	public int PortalVesselExtract(short[][] CTData,int Xseed, int Yseed,int Zseed, int EndExtVoxelNumTh, int ErrorRemoveTh, boolean Display){
		return PortalVesselExtract(CTData, null ,Xseed, Yseed, Zseed,EndExtVoxelNumTh, ErrorRemoveTh, Display);
	}
	
	public int PortalVesselExtract(short[][] CTData,short [][] OutputImage, int Xseed, int Yseed,int Zseed, int EndExtVoxelNumTh,int ErrorRemoveTh, boolean Display){	
		List<Integer> ExtVxlNum=new ArrayList<Integer>();
		List<Short> ExtTh=new ArrayList<Short>();
		if(Display)IJ.log("Start PortalVesselExtract");
		
		
		
		// Resets all state, so one instance can run several extractions of the same size.
		for(int loop_z=0;loop_z<Depth;loop_z++){
			for(int loop_y=0;loop_y<Height;loop_y++){
				for(int loop_x=0;loop_x<Width;loop_x++){					
					PortalVesselData[loop_z][loop_y*Width+loop_x]=false;
					VeinData[loop_z][loop_y*Width+loop_x]=false;
					PVIndex[loop_z][loop_y*Width+loop_x]=-1;
				}
			}
		}
		PV_vox.ClearVoxel();
		Vein_vox.ClearVoxel();
		
		// move the seed to the brightest voxel in its 5x5x5 neighbourhood
		short val = CTData[Zseed][Yseed*Width + Xseed];
		int tempxseed = Xseed , tempyseed = Yseed, tempzseed = Zseed;
		
		for(int dx=-2;dx<=2;dx++){
			if(Xseed+dx>=0 && Xseed+dx < Width){
				for(int dy=-2;dy<=2;dy++){
					if(Yseed+dy>=0 && Yseed+dy < Height){
						for(int dz=-2;dz<=2;dz++){
							if(Zseed+dz>=0 && Zseed+dz < Depth){
								// The strict comparison keeps the first maximum in dx, dy, dz
								// order, and keeps the given seed if nothing is brighter; for
								// example, a seed value of 120 and a value of 150 at offset
								// (+1,0,-2) moves the seed there.
								if(val < CTData[Zseed+dz][(Yseed+dy)*Width + Xseed+dx]){
									val = CTData[Zseed+dz][(Yseed+dy)*Width + Xseed+dx];
									tempxseed = Xseed+dx; tempyseed = Yseed+dy; tempzseed = Zseed+dz;
								}
							}
						}
					}
				}
			}
		}
		
		Xseed = tempxseed; Yseed = tempyseed; Zseed = tempzseed;
		
		PVIndex[Zseed][Yseed*Width + Xseed] = 0;
		PortalVesselData[Zseed][Yseed*Width + Xseed] = true;
		PV_vox.AddCoordinates( Xseed, Yseed, Zseed ,  0);
		
		if(Display)IJ.log("Xseed:"+Integer.toString(Xseed));
		if(Display)IJ.log("Yseed:"+Integer.toString(Yseed));
		if(Display)IJ.log("Zseed:"+Integer.toString(Zseed));
		
		short T_beg=CTData[Zseed][Yseed*Width+Xseed];
		// The seed's own value is overwritten, so every run starts at StartTh (80).
		T_beg=StartTh;
		short T_end=(short)EndTh;
		if(Display)IJ.log("T_beg:\t"+ T_beg);
		
		int ExtVxlNum4T=0;
		int Pt_ExtVxl=0;
			
			
		// region growing with a threshold lowered step by step from T_beg to T_end
		for(short T=T_beg;T>T_end;T--){
			// Each pass rescans the whole list from the seed, so neighbours rejected at a higher
			// threshold get another chance; already accepted ones are skipped by the
			// PortalVesselData check.
			Pt_ExtVxl=0;
			ExtVxlNum4T=1;
			
			
			// Marks only the voxels accepted in this pass; ErrorRemover finds components among
			// them.
			boolean[][] ExtractThisTh=new boolean [Depth][Width*Height];
		
			boolean flagf;
			boolean flagNotEndVxl;			
			do{
				int x;
				int y;
				int z;
				x= PV_vox.GetCX(Pt_ExtVxl);
				y= PV_vox.GetCY(Pt_ExtVxl);
				z= PV_vox.GetCZ(Pt_ExtVxl);
				flagf = VeinData[z][y*Width+x];
				// Voxels inside a blocked region are never expanded, even though they stay in the
				// list.
				if(!flagf){
					
					for(int dz=-1;dz<=1;dz++){
						for(int dy=-1;dy<=1;dy++){
							for(int dx=-1;dx<=1;dx++){
								if(dx!=0||dy!=0||dz!=0){
									int x1=x+dx;
									int y1=y+dy;
									int z1=z+dz;
									
									
									// above the seed slice, growth is blocked within 30 voxels of the seed in x and y
									if(x1>=0&&x1<Width&&y1>=0&&y1<Height&&z1>=0&&z1<Depth
											&& (( z<=Zseed ||  x>=Xseed+30 || x<=Xseed-30 || y>=Yseed+30|| y<=Yseed-30)) ){
										
										// The distance test above uses the expanding voxel's
										// position, not the neighbour's; a voxel exactly 30 away
										// counts as outside, so with Xseed 100 a voxel at x 130
										// passes.
										boolean flag=PortalVesselData[z1][y1*Width+x1];
										flagf = VeinData[z1][y1*Width+x1];
										if(flag==false && flagf == false){		
											short pxl_val1=CTData[z1][y1*Width+x1];
											short ThVal=T;
											// The value must be strictly brighter than T: at T 60,
											// a value of 60 is rejected and 61 is accepted.
											if(pxl_val1>ThVal) {
												
												
												
												// The step index is the parent's plus one, narrowed
												// to short.
												PVIndex[z1][y1*Width+x1] = (short)(PV_vox.GetIndex(Pt_ExtVxl) + 1);
												
												PV_vox.AddCoordinates( x1, y1, z1 ,  PV_vox.GetIndex(Pt_ExtVxl)+1);
												
												ExtractThisTh[z1][y1*Width+x1]=true;
												PortalVesselData[z1][y1*Width+x1]=true;
												ExtVxlNum4T++;
											}
										}
									}
								}
							}
						}
					}
					
				}
				// The list grows while it is scanned, so the pass ends when no queued voxel is
				// left or when the count reaches EndExtVoxelNumTh; the first pass has no cap.
				if(Pt_ExtVxl+1<PV_vox.Size()){
					flagNotEndVxl=true;
					Pt_ExtVxl++;
				}else{flagNotEndVxl=false;}
			}while(flagNotEndVxl==true && (ExtVxlNum4T<EndExtVoxelNumTh||T==T_beg));
			
			
			
			
			ExtVxlNum.add(new Integer(ExtVxlNum4T));
			ExtTh.add(new Short(T));
			if(Display)IJ.log(T+"\t" + Integer.toString(PV_vox.Size())+"\t"+ Integer.toString(ExtVxlNum4T));
		
			
			
			// The count starts at 1, so this gate opens at ErrorRemoveTh-1 added voxels, while a
			// component needs ErrorRemoveTh voxels to be removed; the first pass is never checked.
			if(ExtVxlNum4T>=ErrorRemoveTh && T!= T_beg){
				Pt_ExtVxl = ErrorRemover(ErrorRemoveTh, ExtVxlNum4T,  Pt_ExtVxl,ExtractThisTh);
				
			}	
			
		}
			
		IJ.log("Morphology");
				
				Morphology Mor=new Morphology(1);
				// Each slice is filtered in 2D and in place: the portal mask through Closing with
				// loop count 2, and the vein mask through Dilation (2) then Erosion (3).
				for(int i=0;i<Depth;i++){
					
					
					Mor.SetLoop(2);
					Mor.Closing(   PortalVesselData[i], PortalVesselData[i],Height,Width);
					
					Mor.SetLoop(2);
					Mor.Dilation(VeinData[i], VeinData[i],Height,Width);
					
					Mor.SetLoop(3);
					Mor.Erosion(VeinData[i],VeinData[i], Height,Width);
					
				}
			
			
			
			// Only mask voxels are set to 255; every other output value is left as it was.
			if(OutputImage != null){
			for(int loop_z=0;loop_z<Depth;loop_z++){
				for(int loop_y=0;loop_y<Height;loop_y++){
					for(int loop_x=0;loop_x<Width;loop_x++){
						
						if(PortalVesselData[loop_z][loop_y*Width+loop_x]==true){
							OutputImage[loop_z][loop_y*Width+loop_x]=(short)255;
						}
					}
				}
			}
			}
			
		// Counts every voxel ever appended, including ones ErrorRemover later cleared, and does
		// not reflect the morphology step.
		return PV_vox.Size();
		
	}
	// removes connected components of this threshold's voxels that are too large (leakage) and marks them as vein
	private int ErrorRemover(int ErrorRemoveTh, int ExtVxlNum4T, int Pt_ExtVxl,boolean[][] ExtractThisTh ){
		int xf,yf,zf;
		boolean [][] RemoveCandidate;

		
		
		int size = PV_vox.Size();
		// The pass's voxels sit at the end of PV_vox; ExtVxlNum4T is one more than the number
		// added, so the range also covers the last earlier entry, which is not set in
		// ExtractThisTh.
		for(int i=size - 1 ; i >= size - ExtVxlNum4T ; i--){
			xf= PV_vox.GetCX(i);
			yf= PV_vox.GetCY(i);
			zf= PV_vox.GetCZ(i);
			// A voxel still flagged here starts a new component; the fill clears flags as it goes,
			// so each voxel joins exactly one component.
			if(ExtractThisTh[zf][yf*Width+xf]){
				
				RemoveCandidate=new boolean [Depth][Width*Height];
				ArrayList<Short> tempx=new ArrayList<Short>();
				ArrayList<Short> tempy=new ArrayList<Short>();
				ArrayList<Short> tempz=new ArrayList<Short>();
				tempx.add((short)xf);
				tempy.add((short)yf);
				tempz.add((short)zf);
				ExtractThisTh[zf][yf*Width+xf]=false;
				RemoveCandidate[zf][yf*Width+xf]=true;
				
				short x,y,z;
				int cnt=1,pt=0;
				
				// Breadth-first fill over the 26 neighbours that moves only through this pass's
				// voxels, so older voxels never link two components.
				while(true){
					x= tempx.get(pt);
					y= tempy.get(pt);
					z= tempz.get(pt);	
					for(int dz=-1;dz<=1;dz++){
						for(int dy=-1;dy<=1;dy++){
							for(int dx=-1;dx<=1;dx++){
								int x1=x+dx;
								int y1=y+dy;
								int z1=z+dz;
										
								if(x1>=0&&x1<Width&&y1>=0&&y1<Height&&z1>=0&&z1<Depth){
									if(ExtractThisTh[z1][y1*Width+x1]){
										tempx.add((short)x1);
										tempy.add((short)y1);
										tempz.add((short)z1);
										
										ExtractThisTh[z1][y1*Width+x1]=false;
										RemoveCandidate[z1][y1*Width+x1]=true;
										cnt++;
									}
								}
							}
						}
					}
					pt++;
					if(pt>=tempx.size())break;				
				}
				
						
				// For example, with a limit of 1300, a 1500-voxel piece is removed and a 900-voxel
				// piece stays in the portal mask.
				if(cnt>=ErrorRemoveTh){
					IJ.log("Error Detection");
					Pt_ExtVxl-=cnt;
					// Scans the full volume once for each removed component.
					for(int loop_z=0;loop_z<Depth;loop_z++){
						for(int loop_y=0;loop_y<Height;loop_y++){
							for(int loop_x=0;loop_x<Width;loop_x++){
								if(RemoveCandidate[loop_z][loop_y*Width+loop_x]){											
									
									PortalVesselData[loop_z][loop_y*Width+loop_x]=false;
									// Each removed voxel and its 26 neighbours become vein, so the
									// block is one voxel thicker than the piece and later passes
									// cannot regrow into it.
									for(int dz=-1;dz<=1;dz++){
										for(int dy=-1;dy<=1;dy++){
											for(int dx=-1;dx<=1;dx++){
												if(loop_x+dx>=0&&loop_x+dx<Width&&loop_y+dy>=0&&loop_y+dy<Height&&loop_z+dz>=0&&loop_z+dz<Depth){
													VeinData[loop_z+dz][(loop_y+dy)*Width+loop_x+dx] = true;
												}
											}
										}
									}
								}
							}
						}
					}
					
				}
				
				
			}else if (!ExtractThisTh[zf][yf*Width+xf] && !PortalVesselData[zf][yf*Width+xf]) {
				Pt_ExtVxl--;
			}
		}
		return Pt_ExtVxl;
	}
	
	
	/**
	 * Opens two windows: PortalVein, with the portal mask at 255, and Error, with vein voxels that
	 * are not in the portal mask; a voxel in both masks shows only in the first.
	 */
	public void DisplayPortalVessel(){
		ImageStack New_Stack=new ImageStack(Width,Height);
		ImageStack New_Stack2=new ImageStack(Width,Height);
		for(int i=0;i<Depth;i++){
			ImageProcessor temp_ip= new ShortProcessor(Width, Height);
			ImageProcessor temp_ip2= new ShortProcessor(Width, Height);
			short[] temp_ip_pixels=(short[])temp_ip.getPixels();
			short[] temp_ip_pixels2=(short[])temp_ip2.getPixels();
			
			for(int y=0;y<Height;y++){
                for(int x=0;x<Width;x++){
                	int idx = y*Width+x;
                	if(PortalVesselData[i][y*Width+x]) {
                		temp_ip_pixels[idx]= (short)255;
                	}
                	else if(VeinData[i][y*Width+x]) {
                		temp_ip_pixels2[idx] = (short)255;
                	}
                	else {
                		temp_ip_pixels[idx]=0;
                		temp_ip_pixels2[idx]=0;
                	}
                }
            }
			New_Stack.addSlice( "Processed Images" , temp_ip);
			New_Stack2.addSlice( "Processed Images" , temp_ip2);
		}
		IJ.log("END");
		ImagePlus New_Window=new ImagePlus("PortalVein",New_Stack);
		New_Window.show();
		ImagePlus New_Window2=new ImagePlus("Error",New_Stack2);
		New_Window2.show();
	}
	
	
	
	
	
	
}
