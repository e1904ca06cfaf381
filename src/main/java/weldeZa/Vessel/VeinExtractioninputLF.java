/*
 * Grows a 3D vessel region from a seed voxel in a stack of short slices, lowering an intensity
 * threshold one step per pass from StartTh toward EndTh. Grown voxels go into PV_vox, which is
 * scanned as a queue, and into the PortalVesselData mask. After each pass, ErrorRemover splits
 * that pass's new voxels into connected clusters and moves large clusters into a widened VeinData
 * mask, which stops later growth there. Both masks are then smoothed slice by slice, and
 * DisplayPortalVessel, which reads the masks PortalVesselExtract fills, shows them as two image
 * stacks.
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

public class VeinExtractioninputLF{
	/**
	 * Every grown voxel in append order, with its step count from the seed; growth passes read it
	 * by position as a queue.
	 */
	private VesselVoxel3 PV_vox = new VesselVoxel3();
	private VesselVoxel3 Vein_vox = new VesselVoxel3();
	/**
	 * Both masks are indexed [z][y*Width+x], the same layout as the CT slices passed in.
	 */
	private boolean PortalVesselData[][];
	private boolean VeinData[][];
	/**
	 * Step count from the seed for each reached voxel, and -1 where growth never got to.
	 */
	private short PVIndex[][];

	private int Width; // 画像サイズ
	private int Height;
	private int Depth;
	//***************************************
	//Private members
	//***************************************
	private final short StartTh = 100	; //開始閾値
	/**
	 * The pass loop runs while T > EndTh, so with 100 and 40 it tries thresholds 100 down to 41,
	 * which is 60 passes.
	 */
	private final short EndTh = 40		;//終了閾値
	//***********************************************************
	//コンストラクタ
	//***********************************************************
	public VeinExtractioninputLF(int W, int H, int D){
		Width = W;
		Height = H;
		Depth = D;
		PortalVesselData = new boolean[Depth][Width*Height];
		VeinData = new boolean[Depth][Width*Height];

		PVIndex = new short[Depth][Width*Height];

		for (int n=0;n<Depth;n++){
			for (int i=0; i<Width*Height;i++){
				PortalVesselData[n][i] = false;
				VeinData[n][i] = false;
			}
		}
	}

	//***********************************************************
	//PortalVesselExtract
	//***********************************************************
	public int PortalVesselExtract(short[][] CTData,int Xseed, int Yseed, int Zseed, int EndExtVoxelNumTh, int ErrorRemoveTh, boolean Display){
		return PortalVesselExtract(CTData,null,Xseed, Yseed, Zseed, EndExtVoxelNumTh, ErrorRemoveTh,Display);
	}
	/**
	 * CTData must be laid out [Depth][Width*Height] and the seed must lie inside the volume. The
	 * result is PV_vox.Size(), the count of every voxel appended during growth, including voxels
	 * that ErrorRemover later clears from the mask.
	 */
	public int PortalVesselExtract(short[][] CTData,short OutputImage[][],int Xseed, int Yseed, int Zseed, int EndExtVoxelNumTh, int ErrorRemoveTh, boolean Display){

		if(Display){IJ.log("Start PortalVesselExtract"); }

		List<Integer> ExtVxlNum = new ArrayList<Integer>();
		List<Short> ExtTh = new ArrayList<Short>();

		//初期化
		for (int loop_z=0;loop_z<Depth;loop_z++){
			for (int loop_y=0;loop_y<Height;loop_y++){
				for (int loop_x=0;loop_x<Width;loop_x++){
					PortalVesselData[loop_z][loop_y*Width + loop_x] = false;
					VeinData[loop_z][loop_y*Width + loop_x] = false;
					PVIndex[loop_z][loop_y*Width + loop_x] = -1;
				}
			}
		}

		PV_vox.ClearVoxel();
		Vein_vox.ClearVoxel();

		//シード点を求めるために小領域の輝度値が一番高い位置を検出する
		short val = (short)CTData[Zseed][Yseed*Width+Xseed];
		int tempxseed = Xseed;
		int tempyseed = Yseed;
		int tempzseed = Zseed;
		for (int dx = -2;dx <= 2; dx++){
			if ((Xseed + dx >= 0) && (Xseed + dx < Width)){
				for (int dy = -2;dy <= 2; dy++){
					if ((Yseed + dy >= 0) && (Yseed + dy < Height)){
						for (int dz = -2;dz <= 2; dz++){
							if ((Zseed + dz >= 0) && (Zseed + dz < Depth)){
								if ( val < CTData[Zseed+dz][(Yseed+dy)*Width+Xseed+dx] ){
									val = (short)CTData[Zseed+dz][(Yseed+dy)*Width+Xseed+dx];
									tempxseed = Xseed+dx;
									tempyseed = Yseed+dy;
									tempzseed = Zseed+dz;
								}
							}
						}
					}
				}
			}
		}
		Xseed = tempxseed;
		Yseed = tempyseed;
		Zseed = tempzseed;


		//シード点を抽出
		PVIndex[Zseed][Yseed*Width+Xseed] = 0;
		PortalVesselData[Zseed][Yseed*Width+Xseed] = true;
		PV_vox.AddCoordinates(Xseed, Yseed, Zseed, 0);
		if(Display){ IJ.log("Xseed:"+Integer.toString(Xseed)); } // debug
		if(Display){ IJ.log("Yseed:"+Integer.toString(Yseed));}
		if(Display){ IJ.log("Zseed:"+Integer.toString(Zseed));}

		short T_beg = CTData[Zseed][Yseed*Width+Xseed];
		// Growth always starts at StartTh, whatever the seed's own value is.
		T_beg = StartTh;
		short T_end = EndTh;


		if(Display){IJ.log("T_beg:\t"+T_beg);} // debug
		//各閾値で

		int ExtVxlNum4T = 0;
		int Pt_ExtVxl = 0;
			// Each pass rescans PV_vox from position 0, so voxels grown at higher thresholds get
			// another chance to spread into neighbours that pass only at the lower T.
			for (short T = T_beg; T > T_end ; T--){
				Pt_ExtVxl = 0;
				// The count starts at 1 and is checked only after each scanned voxel. With
				// EndExtVoxelNumTh = 500, a pass can stop at 500 or overshoot by up to 26.
				ExtVxlNum4T = 1;
				// Marks only this pass's new voxels, so ErrorRemover can cluster them apart from
				// older growth.
				boolean ExtractThisTh[][] = new boolean[Depth][Width*Height];
				boolean flagNotEndVxl;
				do{
					int x = PV_vox.GetCX(Pt_ExtVxl);
					int y = PV_vox.GetCY(Pt_ExtVxl);
					int z = PV_vox.GetCZ(Pt_ExtVxl);
					// Voxels already inside VeinData do not spread.
					boolean flagf = VeinData[z][y*Width+x];
					if(!flagf){
						for (int dz = -1; dz <= 1; dz++){
							for (int dy = -1; dy <= 1; dy++){
								for (int dx = -1; dx <= 1; dx++){
									if ((dx != 0) || (dy != 0) || (dz != 0)){
										int x1 = x + dx;
										int y1 = y + dy;
										int z1 = z + dz;
										if ((x1 >= 0) && (x1 <Width) && (y1 >= 0) && (y1 < Height)
								       && (z1 >= 0) && (z1 <Depth)){

											// シード点より上のスライスからは領域を広げない
											if(z < Zseed){
												continue;
											}
											boolean flag = PortalVesselData[z1][y1*Width+x1];
											flagf = VeinData[z1][y1*Width+x1];
											if (!flag){
												if(!flagf){
													short pxl_val1 = CTData[z1][y1*Width+x1];
													short ThVal = T;
													// A neighbour must be strictly brighter than T.
													// Neighbours already in either mask are skipped, so
													// each voxel is appended once.
													if (pxl_val1 > ThVal){
														// The index is the parent's index plus one, which is
														// the 26-connected step distance along the growth
														// path.
														PVIndex[z1][y1*Width+x1] = (short)(PV_vox.GetIndex(Pt_ExtVxl)+1);
														PV_vox.AddCoordinates(x1,y1,z1,PV_vox.GetIndex(Pt_ExtVxl)+1);
														ExtractThisTh[z1][y1*Width+x1] = true;
														PortalVesselData[z1][y1*Width+x1] = true;
														ExtVxlNum4T++;
													}
												}
											}
										}
									}
								}
							}
						}
					}
					//***************************
					//End Judgement
					//***************************

					if (Pt_ExtVxl+1 < PV_vox.Size()){flagNotEndVxl = true;Pt_ExtVxl++;}else{flagNotEndVxl = false;}
				}while(flagNotEndVxl && ExtVxlNum4T < EndExtVoxelNumTh);

				ExtVxlNum.add(new Integer(ExtVxlNum4T));
				ExtTh.add(new Short(T));

				if(Display){IJ.log(T+"\t"+Integer.toString(PV_vox.Size())+"\t"+Integer.toString(ExtVxlNum4T));} // debug
				//***************************
				//Error Detection
				//***************************
				if (ExtVxlNum4T >= ErrorRemoveTh && T != T_beg){
					Pt_ExtVxl = ErrorRemover(ErrorRemoveTh,ExtVxlNum4T,Pt_ExtVxl,ExtractThisTh);
				}
			}

		IJ.log("Morphology");
		// Each slice is processed as a 2D mask and written back into the same array: a closing on
		// the vessel mask, and a dilation then erosion on VeinData.
		Morphology Mor = new Morphology(1);
		for (int i = 0; i< Depth;i++){
			Mor.SetLoop(2);
			Mor.Closing(PortalVesselData[i],PortalVesselData[i], Height,Width);
			Mor.SetLoop(2);
			Mor.Dilation(VeinData[i],VeinData[i],Height,Width);
			Mor.SetLoop(3);
			Mor.Erosion(VeinData[i],VeinData[i], Height,Width);
		}

		//画像にする
		for (int loop_z=0;loop_z<Depth;loop_z++){
			for (int loop_y=0;loop_y<Height;loop_y++){
				for (int loop_x=0;loop_x<Width;loop_x++){
					// Only vessel voxels are written as 255; all other OutputImage values are left
					// as the caller supplied them.
					if(PortalVesselData[loop_z][loop_y*Width + loop_x] && OutputImage != null){
						OutputImage[loop_z][loop_y*Width + loop_x] = (short)255; // 抽出された場所に255を入れる
					}
				}
			}
		}

		return PV_vox.Size();
	}

	/**
	 * The first stack shows the vessel mask and the second shows VeinData. Where both are set,
	 * only the first stack gets 255.
	 */
	public void DisplayPortalVessel(){

		ImageStack New_Stack= new ImageStack(Width,Height);
		ImageStack New_Stack2= new ImageStack(Width,Height);
		for (int i=0;i<Depth;i++){
				ImageProcessor temp_ip = new ShortProcessor(Width,Height);
				ImageProcessor temp_ip2 = new ShortProcessor(Width,Height);
				short[] temp_ip_pixels = (short[])temp_ip.getPixels();
				short[] temp_ip_pixels2 = (short[])temp_ip2.getPixels();
				for (int y = 0; y < Height; y++) {
					for (int x = 0; x < Width; x++) {
						int idx = y * Width + x;
						if (PortalVesselData[i][y*Width+x]){
							temp_ip_pixels[idx] = (short)255;
						}else if(VeinData[i][y*Width+x]){
							temp_ip_pixels2[idx] = (short)255;
						}else{
							temp_ip_pixels[idx] = (short)0;
							temp_ip_pixels2[idx] = (short)0;
						}
					}
				}
				New_Stack.addSlice("Processed Images",temp_ip);
				New_Stack2.addSlice("Processed Images",temp_ip2);

			}// End i
			IJ.log("END");
			ImagePlus newImp2 = new ImagePlus("HepaticVein",New_Stack);
			newImp2.show();
			ImagePlus newImp3 = new ImagePlus("Error",New_Stack2);
			newImp3.show();
	}


	//***************************************
	//ErrorRemover
	//***************************************
	private int ErrorRemover(int ErrorRemoveTh,int ExtVxlNum4T,int Pt_ExtVxl,boolean ExtractThisTh[][]){

		int size = PV_vox.Size();
		// Walks back over the last ExtVxlNum4T entries of PV_vox. Entries not flagged for this
		// pass take the else branch.
		for (int i =size-1; i>= size-ExtVxlNum4T;i--){
			int xf = PV_vox.GetCX(i);
			int yf = PV_vox.GetCY(i);
			int zf = PV_vox.GetCZ(i);
			if (ExtractThisTh[zf][yf*Width+xf]){
				boolean RemoveCandidate[][] = new boolean[Depth][Width*Height];
				ArrayList<Short> tempx = new ArrayList<Short>();
				ArrayList<Short> tempy = new ArrayList<Short>();
				ArrayList<Short> tempz = new ArrayList<Short>();
				tempx.add((short)xf);
				tempy.add((short)yf);
				tempz.add((short)zf);
				ExtractThisTh[zf][yf*Width+xf] = false;
				RemoveCandidate[zf][yf*Width+xf] = true;

				int cnt = 1;
				int pt = 0;
				// Breadth-first fill over the 3x3x3 block. Each flag is cleared as its voxel is
				// queued, so every voxel is visited once and cnt ends as the cluster size.
				do{
					short x = tempx.get(pt);
					short y = tempy.get(pt);
					short z = tempz.get(pt);
					for (int dz = -1; dz <= 1; dz++){
						for (int dy = -1; dy <= 1; dy++){
							for (int dx = -1; dx <= 1; dx++){
									int x1 = x + dx;
									int y1 = y + dy;
									int z1 = z + dz;
									if ((x1 >= 0) && (x1 <Width) && (y1 >= 0) && (y1 < Height)
							       && (z1 >= 0) && (z1 <Depth)){
										if (ExtractThisTh[z1][y1*Width+x1]){
											tempx.add((short)x1);
											tempy.add((short)y1);
											tempz.add((short)z1);
											ExtractThisTh[z1][y1*Width+x1] = false;
											RemoveCandidate[z1][y1*Width+x1] = true;
											cnt++;
										}
									}
							}
						}
					}
				pt++;
				}while(!(pt >= tempx.size()));

				// VeinData blocks growth, so marking the cluster plus a one-voxel margin keeps
				// later passes from re-entering that area.
				if (cnt >= ErrorRemoveTh){
					IJ.log("Error Detection");
					Pt_ExtVxl -= cnt;
					for (int loop_z=0;loop_z<Depth;loop_z++){
						for (int loop_y=0;loop_y<Height;loop_y++){
							for (int loop_x=0;loop_x<Width;loop_x++){
								if(RemoveCandidate[loop_z][loop_y*Width + loop_x]){
									PortalVesselData[loop_z][loop_y*Width + loop_x] = false;
									for (int dz = -1; dz <= 1; dz++){
										for (int dy = -1; dy <= 1; dy++){
											for (int dx = -1; dx <= 1; dx++){
												if ((loop_x+dx >= 0) && (loop_x+dx < Width) && (loop_y+dy >= 0) && (loop_y+dy < Height)
										       && (loop_z+dz >= 0) && (loop_z+dz < Depth)){
													VeinData[loop_z+dz][(loop_y+dy)*Width + loop_x+dx] = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}else if(!ExtractThisTh[zf][yf*Width+xf] && !PortalVesselData[zf][yf*Width+xf]){
				Pt_ExtVxl--;
			}
		}
		return Pt_ExtVxl;
	}// Private end
}
