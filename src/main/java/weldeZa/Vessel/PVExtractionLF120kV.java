/*
 * Grows a 3D portal vein mask from a seed voxel through a CT volume held as one flat short array
 * per slice, lowering an intensity threshold by one per pass. Each pass rescans every voxel found
 * so far and adds 26-connected neighbours brighter than the threshold, recording them in PV_vox,
 * PortalVesselData and PVIndex. When a pass adds many voxels, ErrorRemover examines the voxels new
 * in that pass and turns large connected groups into VeinData, which blocks growth through them in
 * later passes. After the sweep, slice-wise morphology smooths both masks. The portal mask can
 * then be written to an output stack or shown with DisplayPortalVessel, which only shows results
 * after PortalVesselExtract has run.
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

public class PVExtractionLF120kV {
	/**
	 * 門脈の抽出に関するクラス。２値画像のstackを新規作成し，そのstackに抽出した門脈を反映させる。
	 */
	private VesselVoxel3 PV_vox = new VesselVoxel3();// 抽出した門脈の座標リスト
	private VesselVoxel3 Vein_vox = new VesselVoxel3();
	private boolean[][] PortalVesselData;// 座標毎の門脈の情報TRUEなら門脈である
	private boolean[][] VeinData;// 座標毎の静脈の情報TRUEなら静脈である
	/**
	 * Growth step per voxel: 0 at the seed, and otherwise PV_vox.GetIndex of the expanding voxel
	 * plus 1, the same value passed to AddCoordinates. PortalVesselExtract resets it to -1, which
	 * is what voxels that are never reached keep.
	 */
	private short[][] PVIndex;
	private int Width;
	private int Height;
	private int Depth;
	private final short StartTh = 100;
	/**
	 * Exclusive lower bound of the threshold sweep, so the last pass runs at EndTh + 1.
	 */
	private short EndTh = (short) 40;

	/**
	 * コンストラクタ
	 * 
	 * @param width:幅
	 * @param height:高さ
	 * @param depth：奥行き(階層)
	 * @param endth:抽出を終了する閾値
	 */
	public PVExtractionLF120kV(int width, int height, int depth, short endth) {
		// メンバ変数の初期化
		Width = width;
		Height = height;
		Depth = depth;
		EndTh = endth;

		// Each slice is one flat array indexed y * Width + x, the same layout the CT data passed
		// to PortalVesselExtract must have.
		PortalVesselData = new boolean[Depth][Width * Height];
		VeinData = new boolean[Depth][Width * Height];
		PVIndex = new short[Depth][Width * Height];
		// PVIndex is left at 0 here. PortalVesselExtract sets it to -1 before growing.
		for (int n = 0; n < Depth; n++)
			for (int i = 0; i < Width * Height; i++) {
				PortalVesselData[n][i] = false;// 画像配列を全てfalseに初期化する
				VeinData[n][i] = false;// 画像配列を全てfalseに初期化する
			}
	}

	/**
	 * 門脈抽出を行う処理
	 * 
	 * @param CTData:3次元配列
	 * @param Xseed:門脈の始点を指定するx座標
	 * @param Yseed:門脈の始点を指定するy座標
	 * @param Zseed:門脈の始点を指定するz座標
	 * @param Display:コンソール上に表示するかどうかの判断
	 */
	// CT:血管があると予想される領域だけの画像配列
	public int PortalVesselExtract(short[][] CTData, int Xseed, int Yseed,
			int Zseed, int EndExtVoxelNumTh, int ErrorRemoveTh, boolean Display) {
		// Runs the same extraction with no output stack, so the results stay only in this object's
		// masks for DisplayPortalVessel.
		return PortalVesselExtract(CTData, null, Xseed, Yseed, Zseed,
				EndExtVoxelNumTh, ErrorRemoveTh, Display);
	}
	
	public int PortalVesselExtract(short[][] CTData,short [][] OutputImage,int Xseed, int Yseed, int Zseed,
			int EndExtVoxelNumTh, int ErrorRemoveTh, boolean Display) {
		if (Display) {
			IJ.log("Start PortalVesselExtract");
		}

		List<Integer> ExtVxlNum = new ArrayList<Integer>();
		List<Short> ExtTh = new ArrayList<Short>();
		// Resets all state so the same instance can run again from another seed. The loops use the
		// constructor's sizes, so CTData must have the same dimensions.
		for (int loop_z = 0; loop_z < Depth; loop_z++)
			for (int loop_y = 0; loop_y < Height; loop_y++)
				for (int loop_x = 0; loop_x < Width; loop_x++) {
					PortalVesselData[loop_z][loop_y * Width + loop_x] = false;
					VeinData[loop_z][loop_y * Width + loop_x] = false;
					PVIndex[loop_z][loop_y * Width + loop_x] = -1;
				}
		PV_vox.ClearVoxel();
		Vein_vox.ClearVoxel();

		// 開始点をサチってないCT画像の回りから探すプログラム
		short val = CTData[Zseed][Yseed * Width + Xseed];
		int tempxseed = Xseed;
		int tempyseed = Yseed;
		int tempzseed = Zseed;
		// Moves the seed to the brightest voxel in the 5×5×5 cube around the given point, clipped
		// to the volume. Only a strictly larger value replaces the best so far, so on ties the
		// original seed, or the first voxel found in dx, dy, dz order, wins. For example, a seed
		// value of 80 with a neighbour of 130 two slices up moves Zseed by +2.
		for (int dx = -2; dx <= 2; dx++) {
			if (Xseed + dx >= 0 && Xseed + dx < Width) {
				for (int dy = -2; dy <= 2; dy++) {
					if (Yseed + dy >= 0 && Yseed + dy < Height) {
						for (int dz = -2; dz <= 2; dz++) {
							if (Zseed + dz >= 0 && Zseed + dz < Depth) {
								if (val < CTData[Zseed + dz][(Yseed + dy)
										* Width + Xseed + dx]) {
									val = CTData[Zseed + dz][(Yseed + dy)
											* Width + Xseed + dx];
									tempxseed = Xseed + dx;
									tempyseed = Yseed + dy;
									tempzseed = Zseed + dz;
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

		// The seed is the only entry before the first pass, with index 0.
		PVIndex[Zseed][Yseed * Width + Xseed] = 0;
		PortalVesselData[Zseed][Yseed * Width + Xseed] = true;
		PV_vox.AddCoordinates(Xseed, Yseed, Zseed, 0);// 座標の追加(start)
		if (Display)
			IJ.log("Xseed:" + Integer.toString(Xseed));
		if (Display)
			IJ.log("Yseed:" + Integer.toString(Yseed));
		if (Display)
			IJ.log("Zseed:" + Integer.toString(Zseed));

		short T_beg = CTData[Zseed][Yseed * Width + Xseed];
		T_beg = 100;
		short T_end = EndTh;
		if (Display)
			IJ.log("T_beg:\t" + T_beg);

		int ExtVxlNum4T = 0;
		int Pt_ExtVxl = 0;
		// With T_beg 100 and EndTh 45, the passes run at T = 100, 99, ..., 46, 55 passes in all. A
		// voxel joins only when its value is strictly above the current T.
		for (short T = T_beg; T > T_end; T--) {
			// Each pass restarts at the head of PV_vox, so voxels found earlier are expanded again
			// under the lower threshold. ExtVxlNum4T starts at 1, so the per-pass count is one
			// more than the number of voxels added.
			Pt_ExtVxl = 0;
			ExtVxlNum4T = 1;
			boolean flagNotEndVxl = true;
			boolean flagf;
			int x, y, z;
			int x1, y1, z1;
			short pxl_val1;
			short ThVal;
			boolean flag;
			// Marks only the voxels added during this pass. ErrorRemover uses it to find the
			// newest connected groups.
			boolean[][] ExtractThisTh = new boolean[Depth][Width * Height];
			do {
				x = PV_vox.GetCX(Pt_ExtVxl);
				y = PV_vox.GetCY(Pt_ExtVxl);
				z = PV_vox.GetCZ(Pt_ExtVxl);
				// A voxel marked as vein, including one turned into vein after it was added, stays
				// in the list but is never expanded.
				flagf = VeinData[z][y * Width + x];
				if (!flagf) {// 静脈でなければ以下の処理をする
					for (int dz = -1; dz <= 1; dz++)
						for (int dy = -1; dy <= 1; dy++)
							for (int dx = -1; dx <= 1; dx++) {
								if (dx == 0 && dy == 0 && dz == 0)
									continue;
								x1 = x + dx;
								y1 = y + dy;
								z1 = z + dz;// 周りの処理
								if (x1 >= 0 && x1 < Width && y1 >= 0
										&& y1 < Height && z1 >= 0
										&& z1 < Depth) {
									// 始点より下のスライスでは始点の周囲±30の範囲を拡張しない
									if (z > Zseed) {
										// In slices with an index above Zseed, the ±30 test is
										// applied to the voxel being expanded, not to its
										// neighbour. The range is open, so with Xseed 150, only x
										// from 121 to 179 (with y in the matching range) is
										// blocked.
										boolean flagF = true;
										if (x < Xseed + 30 && x > Xseed - 30
												&& y < Yseed + 30
												&& y > Yseed - 30) {
											flagF = false;
										}
										if (flagF) {
											flag = PortalVesselData[z1][y1
													* Width + x1];
											flagf = VeinData[z1][y1 * Width
													+ x1];
											if (!flag && !flagf) {
												pxl_val1 = CTData[z1][y1
														* Width + x1];
												ThVal = T;
												// The neighbour is appended to PV_vox, so this same
												// do-while reaches it later in the pass, giving
												// breadth-first growth.
												if (pxl_val1 > ThVal) {
													PVIndex[z1][y1 * Width + x1] = (short) (PV_vox
															.GetIndex(Pt_ExtVxl) + 1);
													PV_vox.AddCoordinates(x1,
															y1, z1, PV_vox
																	.GetIndex(Pt_ExtVxl) + 1);// 座標の追加(newly)
													ExtractThisTh[z1][y1
															* Width + x1] = true;
													PortalVesselData[z1][y1
															* Width + x1] = true;
													ExtVxlNum4T++;
												}
											}
										}
									} else {
										// At or above the seed slice no region is excluded. The
										// test is otherwise identical to the branch above.
										flag = PortalVesselData[z1][y1 * Width
												+ x1];
										flagf = VeinData[z1][y1 * Width + x1];
										if (!flag && !flagf) {
											pxl_val1 = CTData[z1][y1 * Width
													+ x1];
											ThVal = T;
											if (pxl_val1 > ThVal) {
												PVIndex[z1][y1 * Width + x1] = (short) (PV_vox
														.GetIndex(Pt_ExtVxl) + 1);
												PV_vox.AddCoordinates(x1, y1,
														z1,
														PV_vox
																.GetIndex(Pt_ExtVxl) + 1);// 座標の追加(newly)
												ExtractThisTh[z1][y1 * Width
														+ x1] = true;
												PortalVesselData[z1][y1
														* Width + x1] = true;
												ExtVxlNum4T++;
											}
										}
									}
								}
							}
				}

				// The pass ends when the list is exhausted or when the count, which starts at 1,
				// reaches EndExtVoxelNumTh. The cap applies to each pass, not to the total.
				if ((Pt_ExtVxl + 1) < PV_vox.Size()) {// PV_Voxelにある座標が終わったらFalse
					flagNotEndVxl = true;
					Pt_ExtVxl++;
				} else
					flagNotEndVxl = false;
			} while (flagNotEndVxl == true && ExtVxlNum4T < EndExtVoxelNumTh);

			ExtVxlNum.add(new Integer(ExtVxlNum4T));
			ExtTh.add(new Short(T));

			if (Display)
				IJ.log(T + "\t" + Integer.toString(PV_vox.Size()) + "\t"
						+ Integer.toString(ExtVxlNum4T));

			// The first pass at T_beg is never checked. With ErrorRemoveTh 1300, a later pass that
			// adds 1299 voxels (count 1300) is checked.
			if (ExtVxlNum4T >= ErrorRemoveTh && T != T_beg)
				Pt_ExtVxl = ErrorRemover(ErrorRemoveTh, ExtVxlNum4T,
						Pt_ExtVxl, ExtractThisTh);// 閾値を超えたらエラー処理
		}

		IJ.log("Morphology");

		// Morphology runs slice by slice in 2D after the whole sweep, with the loop count set
		// before each call. PV_vox is not updated, so voxels filled in by closing appear neither
		// in it nor in the return value.
		Morphology Mor = new Morphology(1);
		for (int i = 0; i < Depth; i++) {
			Mor.SetLoop(2);
			Mor.Closing(PortalVesselData[i], PortalVesselData[i], Height, Width);

			Mor.SetLoop(2);
			Mor.Dilation(VeinData[i], VeinData[i], Height, Width);
			Mor.SetLoop(3);
			Mor.Erosion(VeinData[i], VeinData[i], Height, Width);
		}

		// 出力先が指定されていなければ書き出さない
		if (OutputImage != null) {
			// Only portal voxels are written, as 255. Other output pixels keep their previous
			// values, so a reused output stack keeps earlier marks.
			for (int loop_z = 0; loop_z < Depth; loop_z++) {
				for (int loop_y = 0; loop_y < Height; loop_y++)
					for (int loop_x = 0; loop_x < Width; loop_x++) {
						if (PortalVesselData[loop_z][loop_y * Width + loop_x] == true) {
							OutputImage[loop_z][loop_y * Width + loop_x] = (short) 255;
						}
					}
			}
		}
		// Counts every entry ever added, including voxels that ErrorRemover later cleared from the
		// portal mask.
		return PV_vox.Size();
	}

	/**
	 * 画像化する
	 */
	public void DisplayPortalVessel() {
		ImagePlus vp;
		ImagePlus vp2;
		// Builds two new 16-bit stacks: portal voxels go in the first, and vein voxels that are
		// not also portal go in the second. Before any extraction, both stacks are blank.
		ImageStack New_Stack = new ImageStack(Width, Height);
		ImageStack New_Stack2 = new ImageStack(Width, Height);
		for (int i = 0; i < Depth; i++) {
			// create Strage area for i-th image
			ImageProcessor temp_ip = new ShortProcessor(Width, Height);
			ImageProcessor temp_ip2 = new ShortProcessor(Width, Height);
			short[] temp_ip_pixels = (short[]) temp_ip.getPixels();
			short[] temp_ip_pixels2 = (short[]) temp_ip2.getPixels();

			// edit image data
			for (int y = 0; y < Height; y++)
				for (int x = 0; x < Width; x++) {
					int idx = y * Width + x;
					// Portal takes precedence, so a voxel that is in both masks shows only in the
					// first stack.
					if (PortalVesselData[i][y * Width + x] == true) {
						temp_ip_pixels[idx] = 255;
					} else if (VeinData[i][y * Width + x] == true) {
						temp_ip_pixels2[idx] = 255;
					} else {
						temp_ip_pixels[idx] = 0;
						temp_ip_pixels2[idx] = 0;
					}
				}

			// add i-th image on stack
			New_Stack.addSlice("Processed Images", temp_ip);
			New_Stack2.addSlice("Processed Images", temp_ip2);
		}
		IJ.log("END");
		vp = new ImagePlus("PortalVein", New_Stack);// 門脈の画像表示
		vp2 = new ImagePlus("Error", New_Stack2);// 静脈(誤抽出)の画像表示
		vp.show();
		vp2.show();
	}

	/**
	 * 閾値を超えた時の特殊処理
	 * VesselVoxel3クラスから,座標を取得し，静脈っぽいかどうか，先ほど認めた
	 * 門脈でないかどうかを認める
	 */
	private int ErrorRemover(int ErrorRemoveTh, int ExtVxlNum4T, int Pt_ExtVxl,
			boolean[][] ExtractThisTh) {
		// Walks backward over the last ExtVxlNum4T entries of PV_vox. These hold this pass's
		// voxels plus one older entry, which fails the ExtractThisTh test.
		int size = PV_vox.Size();
		int xf, yf, zf;
		for (int i = (size - 1); i >= size - ExtVxlNum4T; i--) {

			xf = PV_vox.GetCX(i);
			yf = PV_vox.GetCY(i);
			zf = PV_vox.GetCZ(i);
			// Each still-marked voxel seeds a 26-connected flood fill over ExtractThisTh. Marks
			// are cleared as voxels are collected, so each new voxel falls in at most one group,
			// and later entries of the same group are skipped.
			if (ExtractThisTh[zf][yf * Width + xf] == true) {// 入ってきた
				int cnt = 0;// エラーボクセルの数を表す

				ArrayList<Short> tempx = new ArrayList<Short>();
				ArrayList<Short> tempy = new ArrayList<Short>();
				ArrayList<Short> tempz = new ArrayList<Short>();
				tempx.add((short) xf);
				tempy.add((short) yf);
				tempz.add((short) zf);
				ExtractThisTh[zf][yf * Width + xf] = false;// 打ち消しを行っている
				boolean[][] RemoveCandidate = new boolean[Depth][Width * Height];
				RemoveCandidate[zf][yf * Width + xf] = true;
				cnt++;
				int pt = 0;
				// tempx, tempy and tempz work as a queue read by pt. The fill stops when pt
				// reaches the list size.
				do {
					int x = tempx.get(pt).shortValue();
					int y = tempy.get(pt).shortValue();
					int z = tempz.get(pt).shortValue();
					for (int dz = -1; dz <= 1; dz++)
						for (int dy = -1; dy <= 1; dy++)
							for (int dx = -1; dx <= 1; dx++) {
								int x1 = x + dx;
								int y1 = y + dy;
								int z1 = z + dz;
								if (x1 >= 0 && x1 < Width && y1 >= 0
										&& y1 < Height && z1 >= 0
										&& z1 < Depth) {
									if ((ExtractThisTh[z1][y1 * Width + x1] == true)) {
										tempx.add((short) x1);
										tempy.add((short) y1);
										tempz.add((short) z1);
										ExtractThisTh[z1][y1 * Width + x1] = false;
										RemoveCandidate[z1][y1 * Width + x1] = true;
										cnt++;
									}
								}
							}
					pt++;
				} while (pt < tempx.size());
				// エラー処理
				if (cnt >= ErrorRemoveTh) {
					// Only a group of at least ErrorRemoveTh voxels added in one pass is rejected.
					// With ErrorRemoveTh 1300, a 1500-voxel group is removed, while two separate
					// 700-voxel groups are kept.
					IJ.log("Error Detection");
					Pt_ExtVxl -= cnt;
					// Each rejected voxel leaves the portal mask, and it and its in-bounds 26
					// neighbours become vein, which stops later passes from growing back into the
					// region. The entries remain in PV_vox and PVIndex.
					for (int loop_z = 0; loop_z < Depth; loop_z++) {
						for (int loop_y = 0; loop_y < Height; loop_y++) {
							for (int loop_x = 0; loop_x < Width; loop_x++) {
								if (RemoveCandidate[loop_z][loop_y
										* Width
										+ loop_x] == true) {
									PortalVesselData[loop_z][loop_y * Width
											+ loop_x] = false;
									// 周りを静脈にする
									for (int dz = -1; dz <= 1; dz++)
										for (int dy = -1; dy <= 1; dy++)
											for (int dx = -1; dx <= 1; dx++) {
												if (loop_z + dz >= 0 && loop_z + dz < Depth
														&& loop_y + dy >= 0 && loop_y + dy < Height
														&& loop_x + dx >= 0 && loop_x + dx < Width)
													VeinData[loop_z + dz][(loop_y + dy)
															* Width
															+ loop_x + dx] = true;
											}

								}
							}
						}
					}
				}
			} else if (!ExtractThisTh[zf][yf * Width + xf]
					&& !PortalVesselData[zf][yf * Width + xf]) {
				// A tail entry that is neither newly marked nor portal has already been removed
				// from the portal mask, and it lowers the returned pointer by one more.
				Pt_ExtVxl--;
			}
		}
		return Pt_ExtVxl;
	}
}
