/*
 * Segments two vessel systems, named PV and HV, from a 16-bit image stack by seeded 3D region
 * growing with a threshold that drops one step per round. The constructor gives each seed a start
 * threshold, then runs rounds in which every seed whose threshold has been reached grows at the
 * round's threshold. RegionGrowing writes 255 into the PV or HV data and sets per-type flags, so
 * the two types never claim the same voxel. ErrorRemover deletes large connected bursts added in
 * one step and blocks their surroundings. Each result slice is then closed morphologically, and a
 * per-seed table of voxel counts per threshold is logged.
 */
package weldeZa.Vessel;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;

import weldeZa.Graph.Point3D;
import weldeZa.MyFilter.Morphology;

public class MultipleRegionGrowingWithMor {
	/**
	 * The round at this threshold is the last one run, since the loop test comes after each round.
	 */
	final static short EndTh = 50;
	final static short StartTh = 80;
	/**
	 * A step that adds at least this many voxels is checked, and any connected part of that step's
	 * additions with at least this many voxels is removed.
	 */
	final static short RemoveTh = 1500;
	final static short ToleranceVal = 20;	//門脈のx,y方向の範囲幅

	/**
	 * Indexed [z][y*width+x]; after growth, kept voxels hold 255 and all others 0.
	 */
	private short PVData[][];
	private short HVData[][];
	private short OverlapData[][];

	private int width;
	private int height;
	private int depth;

	private boolean[][] PVboolean;	//領域拡張後の門脈ブーリアン
	/**
	 * Set on removed voxels and their 26 neighbours; growth of this type never enters them again.
	 */
	private boolean[][] PVRemovedboolean;
	private boolean[][] HVboolean;	//領域拡張後の肝静脈ブーリアン
	private boolean[][] HVRemovedboolean;

	MultipleRegionGrowingWithMor(ArrayList<Point3D> PVseeds, ArrayList<Point3D> HVseeds, 
			ImagePlus Inimg, ImageStack PVstack, ImageStack HVstack) 
	{
		IJ.log("Start MultipleRegionGrowing");
		width = Inimg.getWidth();
		height = Inimg.getHeight();
		depth = Inimg.getStackSize();	//スライス数

		PVData = new short[depth][width*height];//領域拡張したデータ
		HVData = new short[depth][width*height];
		PVboolean = new boolean[depth][width*height];
		PVRemovedboolean = new boolean[depth][width*height];
		HVboolean = new boolean[depth][width*height];
		HVRemovedboolean = new boolean[depth][width*height];

		ImageStack InimgStak = Inimg.getStack();
		short[][] InimgData = new short[depth][width*height];

		IJ.log(InimgStak.getSize()+"");
		IJ.log("w="+width+",h="+height+",d="+depth);
		IJ.log("Copy data...");
		for(int i = 0; i < depth; ++i) {
			PVstack.addSlice("", PVData[i]);
			HVstack.addSlice("", HVData[i]);
			// ImageJ slice numbers start at 1, hence i+1; the cast needs a 16-bit input stack.
			InimgData[i] = (short[])InimgStak.getPixels(i+1);
		}

		ArrayList<ArrayList<Point3D>> RegionPV = new ArrayList<ArrayList<Point3D>>();
		ArrayList<ArrayList<Point3D>> RegionHV = new ArrayList<ArrayList<Point3D>>();

		//各シードの開始閾値を選択
		ArrayList<Short> PVThreshold = new ArrayList<Short>();
		ArrayList<Short> HVThreshold = new ArrayList<Short>();
		IJ.log("Select Th");
		for(int i = 0; i < PVseeds.size(); ++i)
		{
			RegionPV.add(new ArrayList<Point3D>());
			RegionPV.get(i).add(PVseeds.get(i));

			int x = PVseeds.get(i).GetX(); //シード位置のデータを読み、開始閾値を求める
			int y = PVseeds.get(i).GetY();
			int z = PVseeds.get(i).GetZ();
			// The seed itself must lie inside the volume, since this read is not bounds-checked;
			// the loops below find the brightest voxel in the 7x7x7 box around it.
			short maxval = InimgData[z][y*width+x];
			int mx = x, my = y, mz = z;
			for(int dx = -3; dx <= 3; ++dx) 
			{
				for(int dy = -3; dy <= 3; ++dy) 
				{
					for(int dz = -3; dz <= 3; ++dz) 
					{
						if(x+dx < 0 || x+dx >= width || y+dy < 0 || y+dy >= height || z+dz < 0 || z+dz >= depth)
							continue;
						if(maxval < InimgData[z+dz][(y+dy)*width+(x+dx)])
						{
							maxval = InimgData[z+dz][(y+dy)*width+(x+dx)];
							mx = x+dx; my = y+dy; mz = z+dz;
						}
					}
				}
			}
			// A bright seed moves onto its brightest voxel and starts at StartTh. Otherwise it
			// stays put with its brightest value as threshold, so a seed whose brightest voxel is
			// 65 first grows in the round at 65.
			if(maxval>StartTh){
				PVseeds.get(i).Set(mx, my, mz);
				maxval = StartTh;
			}
			PVThreshold.add(maxval);
			IJ.log("PVTh"+i + " = " + maxval);
		}
		IJ.log("");
		for(int i = 0; i < HVseeds.size(); ++i)
		{
			RegionHV.add(new ArrayList<Point3D>());
			RegionHV.get(i).add(HVseeds.get(i));

			int x = HVseeds.get(i).GetX(); // シード位置のデータを読み、開始閾値を求める
			int y = HVseeds.get(i).GetY();
			int z = HVseeds.get(i).GetZ();
			short maxval = InimgData[z][y*width+x];
			int mx = x, my = y, mz = z;
			// Same choice as for PV seeds, but over a 5x5x5 box.
			for(int dx = -2; dx <= 2; ++dx) 
			{
				for(int dy = -2; dy <= 2; ++dy) 
				{
					for(int dz = -2; dz <= 2; ++dz) 
					{
						if(x+dx < 0 || x+dx >= width || y+dy < 0 || y+dy >= height || z+dz < 0 || z+dz >= depth)
							continue;
						if(maxval < InimgData[z+dz][(y+dy)*width+(x+dx)])
						{
							maxval = InimgData[z+dz][(y+dy)*width+(x+dx)];
							mx = x+dx; my = y+dy; mz = z+dz;
						}
					}
				}
			}
			if(maxval>StartTh){
				HVseeds.get(i).Set(mx, my, mz);
				maxval = StartTh;
			}
			HVThreshold.add(maxval);
			IJ.log("HVTh"+i + " = " + maxval);
		}

		String TableTitle = "ExtractionNum\nTh";
		for(int i = 0; i < PVThreshold.size(); ++i){
			TableTitle += "\tPV"+i;
		}
		for(int i = 0; i < HVThreshold.size(); ++i){
			TableTitle += "\tHV"+i;
		}
		IJ.log("\n"+TableTitle);
		short MaxTh;
		// After a seed grows, its threshold is set to MaxTh-1 and none is higher, so MaxTh drops
		// by exactly one per round, e.g. 80, 79, ... 50. A seed starting below EndTh grows only if
		// every seed does, in a single round.
		do{
			//最大閾値を選択
			MaxTh = PVThreshold.get(0);
			for(int i = 1; i < PVThreshold.size(); ++i) {
				if(MaxTh < PVThreshold.get(i)) {
					MaxTh = PVThreshold.get(i);
				}
			}
			for(int i = 0; i < HVThreshold.size(); ++i) {
				if(MaxTh < HVThreshold.get(i)) {
					MaxTh = HVThreshold.get(i);
				}
			}

			String str = String.valueOf(MaxTh);
			// PV seeds grow before HV seeds in each round, so a voxel both could reach at that
			// threshold goes to PV; HV growth skips voxels already flagged as PV.
			for(int i = 0; i < PVseeds.size(); ++i)
			{
				if(PVThreshold.get(i) < MaxTh) {
					str += "\t/";
				}
				else {
					// Only voxels strictly above MaxTh are added.
					int VoxCnt = RegionGrowing(MaxTh, RegionPV.get(i), InimgData, (short)255, (byte)0);
					str += "\t"+String.valueOf(VoxCnt);
					PVThreshold.set(i, (short)(MaxTh-1));
				}
			}
			for(int i = 0; i < HVseeds.size(); ++i)
			{
				if(HVThreshold.get(i) < MaxTh) {
					str += "\t/";
				}
				else {
					int VoxCnt = RegionGrowing(MaxTh, RegionHV.get(i), InimgData, (short)255, (byte)1);
					str += "\t"+String.valueOf(VoxCnt);
					HVThreshold.set(i, (short)(MaxTh-1));
				}
			}
			IJ.log(str);
		}while(MaxTh > EndTh);

		// Closing
		Morphology mor = new Morphology(1);
		for(int i = 0; i < depth; ++i) {
			IJ.log("mor..."+i);
			mor.Closing(PVData[i], PVData[i], height, width);
			mor.Closing(HVData[i], HVData[i], height, width);
		}
	}
	/**
	 * Breadth-first growth over SeedList, which holds the seed's whole region from all earlier
	 * calls and keeps growing. Returns the voxels added in this call minus any that ErrorRemover
	 * takes out.
	 */
	private int RegionGrowing(int Th, ArrayList<Point3D> SeedList, short data[][], 
							  short putval, byte sel) 
	{

		int SeedStartNum = SeedList.size();
		// Marks only this call's additions, which lets ErrorRemover tell new voxels from old ones.
		boolean ExtractVessel[][] = new boolean[depth][width*height];	//今回領域拡張できた部分のブーリアン

		//門脈か静脈かの設定
		short[][] VesselData;
		boolean[][] VesselBoolean;
		boolean[][] OtherVesselBoolean;
		boolean[][] RemovedVesselBoolean;
		// The root is the seed itself, always first in the list.
		int rootx = SeedList.get(0).GetX();
		int rooty = SeedList.get(0).GetY();
		int rootz = SeedList.get(0).GetZ();

		if(sel == 0){
			VesselData = PVData;
			VesselBoolean = PVboolean;
			OtherVesselBoolean = HVboolean;
			RemovedVesselBoolean = PVRemovedboolean;
		}
		else {
			VesselData = HVData;
			VesselBoolean = HVboolean;
			OtherVesselBoolean = PVboolean;
			RemovedVesselBoolean = HVRemovedboolean;
		}

		int CntAddVox = 0;
		// Starts at 0 on every call, so old points are expanded again: neighbours that failed a
		// higher threshold may pass now. Points appended during the loop are expanded too, and the
		// loop ends once the list stops growing.
		int Pointer_SeedList = 0;
		int x, y, z;
		do {
			x = SeedList.get(Pointer_SeedList).GetX();
			y = SeedList.get(Pointer_SeedList).GetY();
			z = SeedList.get(Pointer_SeedList).GetZ();

			for(int dz = -1; dz <= 1; ++dz) {
				for(int dy = -1; dy <= 1; ++dy) {
					for(int dx = -1; dx <= 1; ++dx) {
						int x1 = x + dx;
						int y1 = y + dy;
						int z1 = z + dz;

						if(x1 < 0 || x1 >= width || y1 < 0 || y1 >= height || z1 < 0 || z1 >= depth)
							continue;

						//門脈静脈で方向を変化
						if(sel == 0){	//門脈はルート周辺ではz<=rootzのみ拡張
							// Tests the current point, not the neighbour. A PV point within 19
							// voxels of the root in both x and y expands only if its z ≤ rootz.
							// With root (100,100,40), point (110,95,41) is skipped but (125,95,41)
							// expands.
							if(!(z <= rootz || x >= rootx+ToleranceVal 
							|| x <= rootx-ToleranceVal || y >= rooty+ToleranceVal 
							|| y <= rooty-ToleranceVal))	
								continue;
						}
						else{	//肝静脈はz<rootzを除外
							// HV points with z below the root never expand, though a neighbour one
							// slice below the root can still be added.
							if(z < rootz)
								continue;
						}
						
						boolean VisitedFlag = VesselBoolean[z1][y1 * width + x1];
						boolean OtherVesselFlag = OtherVesselBoolean[z1][y1 * width + x1];
						boolean RemovedVesselFlag = RemovedVesselBoolean[z1][y1 * width + x1];
						// The visited flags are shared by all seeds of one type, so no seed
						// re-adds another seed's voxels.
						if(VisitedFlag || OtherVesselFlag || RemovedVesselFlag) //判定した・他の血管・削除されたもの...飛ばす
							continue;

						short pxl_val1 = data[z1][y1 * width + x1];
						if(pxl_val1 > Th) {
							SeedList.add(new Point3D(x1, y1, z1));
							VesselData[z1][y1 * width + x1] = putval;
							ExtractVessel[z1][y1 * width + x1] = true;
							VesselBoolean[z1][y1 * width + x1]= true;
							CntAddVox++;
						}
					}
				}
			}
			Pointer_SeedList++;
		}while(SeedList.size() > Pointer_SeedList);
		/*除去する領域だったときのみ実施するように*/
		if(CntAddVox >= RemoveTh && SeedStartNum > 10) {
			CntAddVox = ErrorRemover(SeedList, ExtractVessel, RemoveTh, CntAddVox, sel);
		}
		return CntAddVox;
	}
	/**
	 * Splits this call's additions into 26-connected parts, removes every part with at least
	 * RemoveTh voxels, and returns CntAddVox reduced by the voxels removed.
	 */
	private int ErrorRemover(ArrayList<Point3D> SeedList, boolean[][] ExtractVessel, short RemoveTh, int CntAddVox, byte sel){
		boolean[][] VesselBoolean;
		short[][] VesselData;
		boolean[][] OtherVesselBoolean;
		boolean[][] RemovedVesselBoolean;

		//血管の種類の設定
		if(sel==0){
			VesselData = PVData;
			VesselBoolean = PVboolean;
			OtherVesselBoolean = HVboolean;
			RemovedVesselBoolean = PVRemovedboolean;
		}
		else{
			VesselData = HVData;
			VesselBoolean = HVboolean;
			OtherVesselBoolean = PVboolean;
			RemovedVesselBoolean = HVRemovedboolean;
		}
		
		int size = SeedList.size();
		// Goes from the back, so this call's additions, which were appended last, come first.
		// Points from earlier calls have no ExtractVessel flag and are skipped.
		for(int i = size-1; i >= 0; i--){//後ろから
			int xf = SeedList.get(i).GetX();
			int yf = SeedList.get(i).GetY();
			int zf = SeedList.get(i).GetZ();

			// The flood below clears the flags it passes, so each connected part is measured only
			// once.
			if(ExtractVessel[zf][yf*width+xf]){ 	//今回抽出したものであるとき
				//領域と周辺ブーリアン
				boolean[][] RemoveCandidate = new boolean[depth][width*height];	//除去される領域

				//領域抽出用
				ArrayList<Short> tempx = new ArrayList<Short>();
				ArrayList<Short> tempy = new ArrayList<Short>();
				ArrayList<Short> tempz = new ArrayList<Short>();

				//処理される点を追加
				tempx.add((short)xf);
				tempy.add((short)yf);
				tempz.add((short)zf);
				//ブーリアンを設定
				ExtractVessel[zf][yf*width+xf] = false;//今回抽出されたブーリアンのデータを書き換え@@@@@@@
				RemoveCandidate[zf][yf*width+xf] = true;//削除候補のブーリアンに追加@@@@@@@

				//今回のシードで領域拡張できたもののうち連結しているもののみを選択
				int cnt=1, pt=0;
				// Flood fill over this call's flagged voxels; when it ends, cnt equals the size of
				// tempx.
				do{
					short x = tempx.get(pt);
					short y = tempy.get(pt);
					short z = tempz.get(pt);

					//周辺点を判定
					for(int dz = -1; dz <= 1; ++dz) {
						for(int dy = -1; dy <= 1; ++dy) {
							for(int dx = -1; dx <= 1; ++dx) {
								int x1 = x + dx;
								int y1 = y + dy;
								int z1 = z + dz;
								//範囲内でかつ未判定のとき
								if(x1 >= 0 && x1 < width && y1 >= 0 && y1 < height && z1 >= 0 && z1 < depth
								&& ExtractVessel[z1][y1*width+x1]) {
									//処理点リストに追加
									tempx.add((short)x1);
									tempy.add((short)y1);
									tempz.add((short)z1);
									//ブーリアンに追加
									ExtractVessel[z1][y1*width+x1] = false;//判定済みに
									RemoveCandidate[z1][y1*width+x1] = true;//削除候補に
									cnt++;							
								}		
							}
						}
					}		
					pt++;
				}while(pt < tempx.size());

				//選択された領域の点数が閾値以上の場合，削除する
				if(cnt >= RemoveTh){
					CntAddVox -= cnt;
					for(int loop_z=0; loop_z<depth; loop_z++){
						for(int loop_y=0; loop_y<height; loop_y++){
							for(int loop_x=0; loop_x<width; loop_x++){
								if(RemoveCandidate[loop_z][loop_y * width + loop_x]){
									VesselData[loop_z][loop_y * width + loop_x] = 0;//領域拡張のデータからは除去@@@@@@@
									VesselBoolean[loop_z][loop_y * width + loop_x] = false;//（領域拡張の）ブーリアンからも除去@@@@@@@
									//血管領域除去によって変化があった周辺領域を判定しないようにするため
									RemovedVesselBoolean[loop_z][loop_y * width + loop_x] = true;//除去されたブーリアンに追加のためにtrue=1に@@@@@@@
									// Removed points stay in SeedList and are expanded again on
									// later calls; because their 26 neighbours are flagged as
									// removed, those expansions add nothing.
									for(int dz = -1; dz <= 1; dz++) {
										for(int dy = -1; dy <= 1; dy++) {
											for(int dx = -1; dx <= 1; dx++) {
												if(loop_x+dx < 0 || loop_x+dx >= width || loop_y+dy < 0 || loop_y+dy >= height
												|| loop_z+dz < 0 || loop_z+dz >= depth)
													continue;
												RemovedVesselBoolean[loop_z+dz][(loop_y+dy) * width + (loop_x+dx)] = true;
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
		return CntAddVox;
	}
}
