/*
 * Marks a cut region around a tumour in a labelled 3-D voxel volume and logs timings and sizes
 * through ImageJ. C_P9 reads per-voxel label lists from arealist.txt and vessel.txt and widens the
 * tumour mask by a spherical margin. It then gathers the labels that cover the tumour and walks
 * the regiongrowing field: downhill to choose cut points, uphill to collect the vessel tree beyond
 * them. A root search moves each cut point along unvisited voxels toward the next branch, and
 * occupancy percentages are computed and summed from the vessel ends inward. Finally, every voxel
 * whose list holds the label of a cut-vessel voxel is marked as cut area. All volumes are flat
 * short arrays indexed [slice][y*Width+x], and the steps must run in this order because each one
 * uses the lists and flags left by the step before.
 */
package ixreRo;

import ij.IJ;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Has no fields; all working state lives in locals of C_P9 and in the arrays the caller passes in.
 */
public class Cut_Point9 {
	public void Cut_Point9(){
	}
	
	/**
	 * The caller's cancer mask is changed in place by the margin step. Results are written into
	 * cancervessel, cutpoint, head, fixcutpoint, cutVessel, cutarea, cutVesselall and the four
	 * cutVessel bucket arrays. Both input files are read from the working directory, and any line
	 * without exactly four tab-separated fields ends the whole process through System.exit.
	 */
	public void C_P9(int Volumein,int Height, int Width, int SliceNum, short[][] regiongrowing, short[][] cancer, 
			short[][] cutarea, short[][] cutVessel, short[][] cutVessel0,short[][] cutVessel1,short[][] cutVessel1_10,short[][] cutVessel10,short[][] cutVesselall, 
			short[][] cancervessel, short[][] cancervolume, short[][] cutarea_cancer,short[][] cutpoint, short[][] fixcutpoint,
			int d, short[][] head, int size, short[][] sizescale){
		
		int p = 0, volume = 0, cancervol = 0;
		// Visit marks shared by the upstream sweep and the root search; the root search depends on
		// the swept tree still being flagged, so it can only move onto voxels nobody has visited.
		boolean flag[][] = new boolean[SliceNum][Width * Height];
		int cutpointnum = 0, fixcutpointnum = 0, connection = 0, connection1 = 0, connection3 = 0, connection4 = 0,
				contain = 0, vsize = 0;
		// flag2 marks cut-vessel voxels; flag3 starts equal to it and is cleared as the occupancy
		// walk passes through voxels.
		boolean flag2[][] = new boolean[SliceNum][Width * Height];
		boolean flag3[][] = new boolean[SliceNum][Width * Height];
		short percent = 0, percent2 = 0;

		List<Short> a = new ArrayList<Short>();// 腫瘤
		List<Short> b = new ArrayList<Short>();// 腫瘤
		List<Short> c = new ArrayList<Short>();// 腫瘤
		List<Short> mx = new ArrayList<Short>();// 腫瘤
		List<Short> my = new ArrayList<Short>();// 腫瘤
		List<Short> mz = new ArrayList<Short>();// 腫瘤
		// num is used up as cut points are chosen, while num1 keeps every label occurrence,
		// duplicates included, so later counts tell how many tumour voxels carry a given label.
		List<Short> num = new ArrayList<Short>();// 対象血管
		List<Short> num1 = new ArrayList<Short>();// 対象血管
		List<Short> aa = new ArrayList<Short>();// 血管
		List<Short> bb = new ArrayList<Short>();// 血管
		List<Short> cc = new ArrayList<Short>();// 血管
		List<Short> vx = new ArrayList<Short>();// 門脈点
		List<Short> vy = new ArrayList<Short>();// 門脈点
		List<Short> vz = new ArrayList<Short>();// 門脈点
		List<Short> cxx = new ArrayList<Short>();// 切除血管
		List<Short> cyy = new ArrayList<Short>();// 切除血管
		List<Short> czz = new ArrayList<Short>();// 切除血管
		List<Short> ccx = new ArrayList<Short>();// 切除血管
		List<Short> ccy = new ArrayList<Short>();// 切除血管
		List<Short> ccz = new ArrayList<Short>();// 切除血管
		List<Short> cpx = new ArrayList<Short>();// 血管分岐点
		List<Short> cpy = new ArrayList<Short>();// 血管分岐点
		List<Short> cpz = new ArrayList<Short>();// 血管分岐点
		List<Short> pxx = new ArrayList<Short>();// 切除血管
		List<Short> pyy = new ArrayList<Short>();// 切除血管
		List<Short> pzz = new ArrayList<Short>();// 切除血管
		List<Short> headx = new ArrayList<Short>();// 末端
		List<Short> heady = new ArrayList<Short>();// 末端
		List<Short> headz = new ArrayList<Short>();// 末端
		
		short x, y, z;
		
		int px = 0, py = 0, pz = 0;
		// At most one ReceiveList per voxel; null means the voxel appears in neither input file,
		// and the margin and cut-area steps treat null as having no labels.
		ReceiveList[][][] r_list = new ReceiveList[SliceNum][Height][Width];// リスト配列
		
	    long start_marge,stop_marge,erapsed_marge;	
	    long load_start,load_stop,load_erapsed;
	    long vessel_start,vessel_stop,vessel_erapsed;
	    long vessel_start1,vessel_stop1,vessel_erapsed1;
	    long cut_start,cut_stop,cut_erapsed;
	    long cut_start1,cut_stop1,cut_erapsed1;
	    long occupation_start,occupation_stop,occupation_erapsed;
		
		IJ.log("Load File");
		
		//*** データ読み込み -- 支配領域 ***//
		load_start = System.currentTimeMillis();
		IJ.log("支配領域読み込み");
		String str;
		StringTokenizer ST;
		// Consecutive lines with the same x,y,z append to one ReceiveList, while a coordinate that
		// differs from the previous line gets a fresh list, so the lines for one voxel must be
		// adjacent or the earlier entries are replaced.
		try (FileReader fr = new FileReader("arealist.txt");
			// 読み込みような文字ストリームを作成
			BufferedReader br = new BufferedReader(fr)) {
			while((str = br.readLine()) != null){
				ST = new StringTokenizer(str,"\t");
				if (ST.countTokens() != 4){
					System.out.print("Input Error\n");
					System.exit(1);
				}
				double xx = Double.valueOf(ST.nextToken());
				double yy = Double.valueOf(ST.nextToken());
				double zz = Double.valueOf(ST.nextToken());
				double list = Double.valueOf(ST.nextToken());
				if(xx == px && yy == py && zz == pz){
					r_list[(short) zz][(short) yy][(short) xx].ListAdd((short) list);
				}
				else{
					r_list[(short) zz][(short) yy][(short) xx] = new ReceiveList();
					r_list[(short) zz][(short) yy][(short) xx].ListAdd((short) list);
				}
				// The previous coordinate carries over into the vessel.txt loop, so its first line
				// can append to the list of the last voxel read from arealist.txt.
				px= (int) xx;
				py= (int) yy;
				pz= (int) zz;
			}
		}
		catch (IOException e) {
			System.out.println("e");
			throw new RuntimeException(e);
		}
	    //*** データ読み込み -- 門脈点 ***//
		IJ.log("門脈点読み込み");
		// vessel.txt fills r_list the same way and also stores each line's point in vx/vy/vz in
		// file order, which lets a label v be mapped to line v-11 below.
		try (FileReader fr = new FileReader("vessel.txt");
			BufferedReader br = new BufferedReader(fr)) {
			while((str = br.readLine()) != null){
				ST = new StringTokenizer(str,"\t");
				if (ST.countTokens() != 4){
					System.out.print("Input Error\n");
					System.exit(1);
				}
				double xx = Double.valueOf(ST.nextToken());
				double yy = Double.valueOf(ST.nextToken());
				double zz = Double.valueOf(ST.nextToken());
				double list = Double.valueOf(ST.nextToken());
				if(xx == px && yy == py && zz == pz){
					r_list[(short) zz][(short) yy][(short) xx].ListAdd((short) list);
				}
				else{
					r_list[(short) zz][(short) yy][(short) xx] = new ReceiveList();
					r_list[(short) zz][(short) yy][(short) xx].ListAdd((short) list);
				}
				vx.add((short)xx);
				vy.add((short)yy);
				vz.add((short)zz);
				px= (int) xx;
				py= (int) yy;
				pz= (int) zz;
			}
		}
		catch (IOException e) {
			System.out.println("e");
			throw new RuntimeException(e);
		}
		load_stop = System.currentTimeMillis();
		load_erapsed = load_stop - load_start;
		IJ.log("Load Time = "+(load_erapsed / 1000.0)+"(s)");
		
		
		//*** 腫瘤境界面の探索***//
		IJ.log("腫瘤境界面の探索");
		for(int cz = 0;cz < SliceNum;cz++){
			for(int cy = 0;cy < Height;cy++){
				for(int cx = 0;cx < Width;cx++){
					// A tumour voxel counts as surface when any in-volume 26-neighbour is 0;
					// neighbours outside the volume are ignored, so a voxel that only touches the
					// volume edge is not surface.
					if(cancer[cz][cy*Width+cx] == 1){
						int count = 0;
						for(short j = -1;j <= 1;j++){
							for(short k = -1;k <= 1;k++){
								for(short l = -1;l <= 1;l++){
									if(cx+l >= 0 && cx+l < Width && cy+k >= 0 && cy+k < Height && cz+j >= 0 && cz+j < SliceNum){
										if(cancer[cz+j][(cy+k)*Width+(cx+l)] == 0){
											count++;
										}
									}
								}
							}
						}
						if(count!= 0){
							mx.add((short)cx);
							my.add((short)cy);
							mz.add((short)cz);
						}
					}
				}
			}
		}
		IJ.log("表面積 ＝ "+mx.size());		
		//*** 腫瘤を血流領域ごと見積もり ***//
		IJ.log("マージン見積もり");
		start_marge = System.currentTimeMillis();
		// Each non-tumour voxel within Euclidean distance d of a surface voxel joins the tumour,
		// but only if it has a receive list. Only the original surface voxels act as centres, so
		// the margin does not grow from voxels added here. With d=2, offset (1,1,1) at about 1.73
		// is reached but (2,1,0) at about 2.24 is not.
		if(d != 0){
			int xm,ym,zm;
			for(int i=0;i<mx.size();i++){
				xm = mx.get(i);
				ym = my.get(i);
				zm = mz.get(i);
				for(int cz=-d;cz<=d;cz++){
					for(int cy=-d;cy<=d;cy++){
						for(int cx=-d;cx<=d;cx++){
							if(xm + cx >= 0 && xm + cx < Width && ym + cy >= 0 && ym + cy < Height && zm + cz >= 0 && zm + cz < SliceNum){
								if(cancer[zm+cz][(ym+cy)*Width+(xm+cx)] != 1){
									if(Math.sqrt(Math.pow(cx+0,2)+Math.pow(cy+0,2)+Math.pow(cz+0,2)) <= d){
										if(r_list[zm+cz][ym+cy][xm+cx] != null){
											cancer[zm+cz][(ym+cy)*Width+(xm+cx)] = 1;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		stop_marge = System.currentTimeMillis();
		erapsed_marge = stop_marge - start_marge;
		IJ.log("Marge Time = "+(erapsed_marge / 1000.0)+"(s)");
		// Counted after the margin, so cancervol and the a/b/c coordinates include margin voxels.
		for (int cz = 0; cz < SliceNum; cz++) {
			for (int cy = 0; cy < Height; cy++) {
				for (int cx = 0; cx < Width; cx++) {
					if (cancer[cz][cx + cy * Width] == 1) {
						a.add((short) cx);
						b.add((short) cy);
						c.add((short) cz);
						cancervol++;
					}
				}
			}
		}
		IJ.log("Cancer Volume =" + (int)(cancervol) + "mm^3");
		//*** 腫瘤血流領域の見積もりによる血管の見積もり ***//
		int number=1, value=0;
		IJ.log("腫瘤をカバーする血管の番号を特定");
		// Every label of every tumour voxel is added, so a label shared by many voxels appears
		// many times.
		for (p = 0; p < a.size(); p++) {
			if (r_list[c.get(p)][b.get(p)][a.get(p)] != null){
				if(!r_list[c.get(p)][b.get(p)][a.get(p)].r_point.isEmpty()){
					for (int w = 0; w < r_list[c.get(p)][b.get(p)][a.get(p)].r_point.size(); w++) {// サイズ
						num.add((short) r_list[c.get(p)][b.get(p)][a.get(p)].r_point.get(w).intValue());
						num1.add((short) r_list[c.get(p)][b.get(p)][a.get(p)].r_point.get(w).intValue());
					}
				}
			}
		}
		IJ.log("num = "+num.size());
		IJ.log("num1 = "+num1.size());
		IJ.log("腫瘤をカバーする血管の座標(切除される血管)を特定");
		// Each label v selects vessel point v-11, so label 11 is the first line of vessel.txt.
		// aa/bb/cc stay index-aligned with num so the removals below keep them paired.
		for (p = 0; p < num.size(); p++) {
			int cx = num.get(p) - 11;
			int cy = num.get(p) - 11;
			int cz = num.get(p) - 11;
			cancervessel[vz.get(cz)][vy.get(cy) * Width + vx.get(cx)] = 1;
			aa.add((short)vx.get(cx));
			bb.add((short)vy.get(cy));
			cc.add((short)vz.get(cz));	
		}
		
		//*** 血管探索のデータリセット ***//
		for (int cz = 0; cz < SliceNum; cz++) {
			for (int cy = 0; cy < Height; cy++) {
				for (int cx = 0; cx < Width; cx++) {
					flag[cz][cx + cy * Width] = false;
				}
			}
		}
		
		IJ.log("血管の特定");
		// *** 血管の特定 ***//
		vessel_start = System.currentTimeMillis();
		vessel_start1 = System.currentTimeMillis();
		int min, minnum = 0, nn = 0, mm = 0;
		// Each pass takes the smallest remaining label (first index on ties), derives one cut
		// point from its vessel point and removes every label reached from that cut point's
		// upstream tree; the loop ends once aa is empty.
		while (true) {
			min = 100000;
			IJ.log("num size = "+num.size());
			for (p = 0; p < num.size(); p++) {
				int m = num.get((int)p);
				if (m < min) {
					min = m;
					minnum=(int)p;
				}				
			}
			cpx.add(aa.get(minnum));
			cpy.add(bb.get(minnum));
			cpz.add(cc.get(minnum));
			IJ.log("入力した太さまで遡る");
			// mm and cpx each grow by one per pass, so cpx.get(mm) is the point added just above.
			short mmx = cpx.get(mm);
			short mmy = cpy.get(mm);
			short mmz = cpz.get(mm);
			vsize=0;
			// Steps to the first lower, nonzero regiongrowing neighbour in scan order. If that
			// step lands where sizescale exceeds size, vsize becomes nonzero and the loop stops
			// with x,y,z still on the voxel before it. With no lower neighbour, the current voxel
			// is kept.
			while(true){
				connection4 = 0;
				x = mmx;
				y = mmy;
				z = mmz;
				for (short j = -1; j <= 1; j++) {
					for (short k = -1; k <= 1; k++) {
						for (short l = -1; l <= 1; l++) {
							if(x + l >= 0 && x + l < Width && y + k >= 0 && y + k < Height && z + j >= 0 && z + j < SliceNum
									&& regiongrowing[z][y*Width+x] > regiongrowing[z+j][(y+k)*Width+(x+l)] && regiongrowing[z+j][(y+k)*Width+(x+l)] != 0){
								connection4++;
								mmx = (short)(x+l);
								mmy = (short)(y+k);
								mmz = (short)(z+j);
								if(sizescale[z+j][(y+k)*Width+(x+l)] > size){
									vsize++;
								}
							}
							if(connection4 == 1){
								break;
							}
						}
						if(connection4 == 1){
							break;
						}
					}
					if(connection4 == 1){
						break;
					}
				}
				if(connection4 == 0 || vsize != 0){
					break;
				}
			}
			ccx.add(x);
			ccy.add(y);
			ccz.add(z);
			cxx.add(x);
			cyy.add(y);
			czz.add(z);
			IJ.log("太さで遡った血管数　="+ccx.size());
			int connection2 = 0;
			// Before the add, nn equals cxx.size() (0 at first, and the do-while below leaves nn
			// at cxx.size()), so cxx.get(nn) is the new cut point.
			cutpoint[czz.get(nn)][cyy.get(nn) * Width + cxx.get(nn)] = 1;
			cutpointnum++;
			flag[czz.get(nn)][cyy.get(nn) * Width + cxx.get(nn)] = true;
			// Breadth-first sweep from the cut point over unflagged neighbours with a higher,
			// nonzero regiongrowing value; every voxel gathered here later becomes cut vessel.
			do {
				boolean updata = false;
				IJ.log("nn = "+nn);
				x = cxx.get(nn);
				y = cyy.get(nn);
				z = czz.get(nn);
				connection2 = 0;
				for (short j = -1; j <= 1; j++) {
					for (short k = -1; k <= 1; k++) {
						for (short l = -1; l <= 1; l++) {
							if (x + l >= 0 && x + l < Width && y + k >= 0 && y + k < Height && z + j >= 0
									&& z + j < SliceNum) {
								if (flag[z+j][(y + k) * Width+(x+l)] == false) {
									if(regiongrowing[z+j][(y+k)*Width+(x+l)] > regiongrowing[z][y*Width+x] && regiongrowing[z+j][(y+k)*Width+(x+l)] != 0){
										IJ.log("region ="+ regiongrowing[z][y*Width+x]);
										connection2++;
										cxx.add((short)(x+l));
										cyy.add((short)(y+k));
										czz.add((short)(z+j));
										flag[z+j][(y+k)*Width+(x+l)] = true;
					
									}
								}
							}
						}
					}
				}
			
				// A voxel that adds no higher neighbour is an end of the tree; these ends seed the
				// occupancy walk.
				if (connection2 == 0) {
					headx.add(x);
					heady.add(y);
					headz.add(z);
				}

				short region = regiongrowing[z][y * Width + x];
				IJ.log("aa size = "+aa.size());
				// indexOf is recomputed before each removal and num is trimmed last, so aa, bb, cc
				// and num lose the same index, and every copy of the label is removed.
				while(num.contains(region)){
					aa.remove(num.indexOf(region));
					bb.remove(num.indexOf(region));
					cc.remove(num.indexOf(region));
					num.remove(num.indexOf(region));
				}
				IJ.log("aa size = "+aa.size());
				nn++;
			} while (nn < cxx.size());
			mm++;
			if (aa.isEmpty()) {
				break;
			}
		}
		IJ.log("cpx size = "+cpx.size());
		IJ.log("末端の数 = "+ headx.size());
		vessel_stop1 = System.currentTimeMillis();
		vessel_erapsed1 = vessel_stop1 - vessel_start1;
		IJ.log("Vessel Time 1= "+(vessel_erapsed1 / 1000.0)+"(s)");
		
		for(p=0;p<headx.size();p++){
			head[headz.get((int)p)][heady.get((int)p)*Width+headx.get((int)p)]=1;
		}

		
		for(p=0;p<ccx.size();p++){
			IJ.log("x = "+ ccx.get((int)p));
			IJ.log("y = "+ ccy.get((int)p));
			IJ.log("z = "+ ccz.get((int)p));
		}
			
			
		/*** リージョングローイングをたどりカットポイントを指定(根本探索)***/
		IJ.log("リージョングローイングをたどりカットポイントを指定(根本探索)");
		// For each cut point, walks over unflagged nonzero voxels in any direction; because the
		// upstream tree is already flagged, the walk follows the unvisited side. One new neighbour
		// extends the path and none ends it.
		for(int r=0;r< cutpointnum;r++){
			pxx.add((short)ccx.get(r));
			pyy.add((short)ccy.get(r));
			pzz.add((short)ccz.get(r));
			while(true){
				x = pxx.get(pxx.size()-1);
				y = pyy.get(pyy.size()-1);
				z = pzz.get(pzz.size()-1);
				connection = 0;
				flag[z][y * Width + x] = true;
				for (short j = -1; j <= 1; j++) {
					for (short k = -1; k <= 1; k++) {
						for (short l = -1; l <= 1; l++) {
							if (x + l >= 0 && x + l < Width && y + k >= 0 && y + k < Height && z + j >= 0
									&& z + j < SliceNum) {
								if(regiongrowing[z+j][(y+k)*Width+(x+l)] != 0 && flag[z+j][(y+k)*Width+(x+l)] == false){
									pxx.add((short)(x+l));
									pyy.add((short)(y+k));
									pzz.add((short)(z+j));
									flag[z+j][(y+k)*Width+(x+l)] = true;
									connection++;
								}
							}
							
						}
					}
				}
				// At a branch the new neighbours and the current voxel (connection + 1 entries)
				// are popped and unflagged, so the path ends on the voxel before the branch; a
				// branch at the cut point itself pops only the new neighbours.
				if(connection >= 2){
					for(int ii=0;ii<connection+(x==ccx.get(r)&&y==ccy.get(r)&&z==ccz.get(r)?0:1);ii++){
						flag[pzz.get(pzz.size()-1)][pyy.get(pyy.size()-1)*Width+pxx.get(pxx.size()-1)] = false;
						pxx.remove(pxx.size()-1);
						pyy.remove(pyy.size()-1);
						pzz.remove(pzz.size()-1);
					}
					break;
				}
				if(connection != 1){
					break;
				}
			}
			// The path end becomes the fixed cut point; clearing its flag lets a later cut point's
			// walk step onto it.
			fixcutpoint[pzz.get(pzz.size()-1)][pyy.get(pyy.size()-1)*Width+pxx.get(pxx.size()-1)] = 1;
			flag[pzz.get(pzz.size()-1)][pyy.get(pyy.size()-1)*Width+pxx.get(pxx.size()-1)] = false;
			fixcutpointnum++;
		}
	
		IJ.log("Cut Vessel (Voxel) = "+cxx.size());
		IJ.log("根元探索で新たに増える血管数 = "+ (pxx.size() - cutpointnum));
		// The root paths, their start points included, are appended to the cut vessel, so each cut
		// point appears twice in cxx, which is why the logged count subtracts cutpointnum.
		for(p=0;p<pxx.size();p++){
			cxx.add(pxx.get((int)p));
			cyy.add(pyy.get((int)p));
			czz.add(pzz.get((int)p));
		}
		IJ.log("Fix Cut Vessel (Voxel) = "+(cxx.size()- cutpointnum));
		IJ.log("Cut Point 数 = "+ cutpointnum);
		IJ.log("Fix Cut Point 数 = "+fixcutpointnum);
		for(p=0;p<cxx.size();p++){		
			cutVessel[czz.get((int)p)][cyy.get((int)p) * Width + cxx.get((int)p)] = 1;
			cutarea[czz.get((int)p)][cyy.get((int)p) * Width + cxx.get((int)p)] = 1;
		}
		vessel_stop = System.currentTimeMillis();
		vessel_erapsed = vessel_stop - vessel_start;
		IJ.log("Vessel Time = "+(vessel_erapsed / 1000.0)+"(s)");

		
		IJ.log("血管の占有度計算");
		occupation_start = System.currentTimeMillis();	
		int area = 0;
		// For each cut-vessel voxel, occupancy is the share of tumour label occurrences equal to
		// its regiongrowing value, rounded up. For example, 3 matches with cancervol 200 gives
		// ceil(1.5)=2, which falls in cutVessel1_10. The bucket arrays use this per-voxel value,
		// taken before the summing below adds branch totals.
		for (int cz = 0; cz < SliceNum; cz++) {
			for (int cy = 0; cy < Height; cy++) {
				for (int cx = 0; cx < Width; cx++) {
					if (cutVessel[cz][cy * Width + cx] == 1) {
						area = 0;
					    for(p=0;p<num1.size();p++){
					    	if(num1.get((int)p) == regiongrowing[cz][cy*Width+cx]){
					    		area++;
					    	}
					    }
					    cutVesselall[cz][cy*Width+cx]=(short) Math.ceil(((float)area/cancervol)*100);
					    if(cutVesselall[cz][cy*Width+cx] == 0){
					    	cutVessel0[cz][cy*Width+cx] = 1;
					    }
					    if(cutVesselall[cz][cy*Width+cx] == 1){
					    	cutVessel1[cz][cy*Width+cx] = 1;
					    }
					    if(cutVesselall[cz][cy*Width+cx] >= 2 && cutVesselall[cz][cy*Width+cx] <= 10){
					    	cutVessel1_10[cz][cy*Width+cx] = 1;
					    }
					    if(cutVesselall[cz][cy*Width+cx] >= 11){
					    	cutVessel10[cz][cy*Width+cx] = 1;
					    }
					}
				}
			}
		}
		// Lists that no later step reads are dropped before the large scans.
		aa=null;
		bb=null;
		cc=null;
		vx=null;
		vy=null;
		vz=null;
		cpx=null;
		cpy=null;
		cpz=null;
		pxx=null;
		pyy=null;
		pzz=null;
		mx=null;
		my=null;
		mz=null;
		System.gc();
		
		for(int cz = 0;cz<SliceNum;cz++){
			for(int cy = 0;cy<Height;cy++){
				for(int cx = 0;cx<Width;cx++){
					if(cutVessel[cz][cy*Width+cx] == 1){
						flag2[cz][cy*Width+cx] = true;
						flag3[cz][cy*Width+cx] = true;			
					}
					else{
						flag2[cz][cy*Width+cx] = false;
						flag3[cz][cy*Width+cx] = false;
					}
				}
			}
		}
		
		//*** 固有セグメントの和集合 ***//
		nn = 0;
		double xxx=0, yyy=0, zzz=0;
		// For each end, the first walk goes downhill through cut-vessel voxels still marked in
		// flag3. At each step it adds the current voxel's running value to the next voxel and
		// clears flag3 behind itself, so values build up: values 3, 2, 1 along a path become 3, 5,
		// 6.
		do{	
			IJ.log("nn = "+nn);
			xxx = headx.get(nn);
			yyy = heady.get(nn);
			zzz = headz.get(nn);
			percent = 0;
			do{	
				IJ.log("nn = "+nn);
				connection1 = 0;
 				x = (short)xxx;
				y = (short)yyy;
				z = (short)zzz;
				percent = cutVesselall[z][y*Width+x];
				for(short j = -1;j <=1;j++){
					for(short k = -1;k <=1;k++){
						for(short l = -1;l <=1;l++){							
							if(x + l >= 0 && x + l < Width && y + k >= 0 && y + k < Height && z + j >= 0 && z + j < SliceNum
									&& flag2[z+j][(y+k)*Width+(x+l)] == true && flag3[z+j][(y+k)*Width+(x+l)] == true){								
								if(regiongrowing[z][y*Width+x] > regiongrowing[z+j][(y+k)*Width+(x+l)]){
									connection1++;
									cutVesselall[z+j][(y+k)*Width + (x+l)] = (short) (percent + cutVesselall[z+j][(y+k)*Width + (x+l)]);
									flag3[z][y*Width+x] = false;
									xxx = (short)(x+l);
									yyy = (short)(y+k);
									zzz = (short)(z+j);
									IJ.log("占有率 = "+cutVesselall[z][y*Width+x]);
								}
							}
							if(connection1 == 1){
								break;
							}
						}
						if(connection1 == 1){
							break;
						}
					}
					if(connection1 == 1){
						break;
					}
				}
				
				if(connection1 == 0){
					break;
				}		
			}while(true);
			
			// The first walk stops when no lower unvisited cut-vessel neighbour remains. The
			// second walk then adds this voxel's total, unchanged, to each already visited voxel
			// further down, so an earlier trunk gains the new branch's share. Every step lowers
			// regiongrowing, so both walks end.
			flag3[z][y*Width+x] = false;
			percent2 = cutVesselall[z][y*Width+x];
			xxx = (short)x;
			yyy = (short)y;
			zzz = (short)z;
			do{	
 				connection3 = 0;
 				x = (short)xxx;
				y = (short)yyy;
				z = (short)zzz;
				for(short j = -1;j <=1;j++){
					for(short k = -1;k <=1;k++){
						for(short l = -1;l <=1;l++){
							if(x + l >= 0 && x + l < Width && y + k >= 0 && y + k < Height && z + j >= 0 && z + j < SliceNum
									&& flag2[z+j][(y+k)*Width+(x+l)] == true&& flag3[z+j][(y+k)*Width+(x+l)] == false){
								if(regiongrowing[z][y*Width+x] > regiongrowing[z+j][(y+k)*Width+(x+l)]){
									connection3++;
									xxx = (short)(x+l);
									yyy = (short)(y+k);
									zzz = (short)(z+j);
									cutVesselall[z+j][(y+k)*Width + (x+l)] = (short) (percent2 + cutVesselall[z+j][(y+k)*Width + (x+l)]);
									IJ.log("占有率 = "+cutVesselall[z][y*Width+x]);
								}
							}
							if(connection3 == 1){
								break;
							}
						}
						if(connection3 == 1){
							break;
						}
					}
					if(connection3 == 1){
						break;
					}
				}
				
				if(connection3 == 0){
					break;
				}
			
			}while(true);
			
			nn++;
		}while(nn < headx.size());
			
		occupation_stop = System.currentTimeMillis();			
		occupation_erapsed = occupation_stop - occupation_start;
		IJ.log("Occupation Time = "+(occupation_erapsed / 1000.0)+"(s)");
		
		//*** カット領域の特定 ***//
		IJ.log("カット領域の特定");
		cut_start = System.currentTimeMillis();
		cut_start1 = System.currentTimeMillis();
		// Each tumour voxel whose receive list holds at least one entry is marked in cutarea while
		// entries are taken off that list.
		for(p=0;p<a.size();p++){
			for (int q = 0; r_list[c.get((int)p)][b.get((int)p)][a.get((int)p)] != null && q < r_list[c.get((int)p)][b.get((int)p)][a.get((int)p)].r_point.size(); q++) {
				r_list[c.get((int)p)][b.get((int)p)][a.get((int)p)].r_point.remove(q);
				cutarea[c.get((int)p)][b.get((int)p) * Width + a.get((int)p)] = 1;	
			}
		}
		cut_stop1 = System.currentTimeMillis();
		cut_erapsed1 = cut_stop1 - cut_start1;
		IJ.log("Cut Area Time = "+(cut_erapsed1 / 1000.0)+"(s)");
		
		// Scans the whole volume once per cxx entry, marking every voxel whose list holds that
		// entry's regiongrowing value and removing the matched entry from the list.
		for(p = 0;p<cxx.size();p++){
			for (int cz = 0; cz < SliceNum; cz++) {
				for (int cy = 0; cy < Height; cy++) {
					for (int cx = 0; cx < Width; cx++) {
						if(r_list[cz][cy][cx] != null){
							for(int q=0;q<r_list[cz][cy][cx].r_point.size();q++){
								if(r_list[cz][cy][cx].r_point.get(q) == regiongrowing[czz.get((int)p)][cyy.get((int)p)*Width+cxx.get((int)p)]){
									cutarea[cz][cy*Width+cx] = 1;
									r_list[cz][cy][cx].r_point.remove(q);
								}
							}
						}
					}
				}
			}
		}	
		
		// Cut volume counts every nonzero cutarea voxel, both cut-vessel voxels and voxels marked
		// through labels.
		for(int cz = 0;cz<SliceNum;cz++){
			for(int cy = 0;cy<Height;cy++){
				for(int cx = 0;cx<Width;cx++){
					 if(cutarea[cz][cy*Width+cx] !=0){
						 volume++;
					 }
				}
			}
		}
		cut_stop = System.currentTimeMillis();
		cut_erapsed = cut_stop - cut_start;
		IJ.log("Cut Area Time = "+(cut_erapsed / 1000.0)+"(s)");
		IJ.log("Cut Volume (include Vessel) = "+ (int)volume+"mm^3");
		// Percentages are taken relative to the caller's Volumein.
		IJ.log("Cut Volume (include Vessel): "+ ((float)volume / Volumein) * 100+"%");				
        IJ.log("Cancer Volume = "+ (int)cancervol+"mm^3");
        IJ.log("Cancer Volume = "+ ((float)cancervol / Volumein) * 100+"%");		        
	}

}
