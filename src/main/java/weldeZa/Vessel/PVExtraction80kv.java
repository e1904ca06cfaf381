/*
 * Grows a vessel region in a 3D CT volume from a seed voxel by lowering an intensity threshold
 * step by step, recording grown voxels in the PortGverData mask and, in order, in the PV_vox list.
 * After each threshold pass, connected clusters added in that pass are checked, and any cluster at
 * least ErrorRemoveTh voxels large is cleared from the vessel mask and its surrounding voxels are
 * marked in VeinData, which then blocks further growth. After all passes, per-slice morphology
 * smooths both masks, which can be written into a caller's array or shown as two ImageJ stacks.
 * Build with the volume size, call PortalVesselExtract, then DisplayPortalVessel shows the masks
 * it left.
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

public class PVExtraction80kv {
//ConstData & Variables
private VesselVoxel3 PV_vox = new VesselVoxel3();
private VesselVoxel3 Vein_vox = new VesselVoxel3();

/**
 * Masks indexed [z][y*Width+x]; PortGverData is the vessel, and VeinData marks voxels that neither
 * grow nor are grown into.
 */
private boolean[][] PortGverData;
private boolean[][] VeinData;
/**
 * -1 for voxels that were never reached, otherwise the number of growth steps from the seed (the
 * seed is 0).
 */
private short[][] PVIndex;
private int Width, Height, Depth;
private final short StartTh = 100;
private final short EndTh = 40;

//コンストラクタ
public PVExtraction80kv(int Image_Width, int Image_Height, int Image_Depth){

	Width = Image_Width;
	Height = Image_Height;
	Depth = Image_Depth;

	PortGverData = new boolean[Depth][Width*Height];
	VeinData = new boolean[Depth][Width*Height];
	PVIndex = new short[Depth][Width*Height];

	/********  初期化 ********/
	for(int n = 0; n < Depth; n++){
	for (int i=0; i<Width*Height;i++) {
		PortGverData[n][i]=false;
		VeinData[n][i]=false;
	}
	}

}


//以下ピクセル値がアクセス時にはCTData[k*Width+j]とする
public int PortalVesselExtract(short[][] CTData, int Xseed, int Yseed, int Zseed, int EndExtVoxelNumTh, int ErrorRemoveTh, boolean Display){

	return PortalVesselExtract(CTData, null, Xseed, Yseed, Zseed, EndExtVoxelNumTh, ErrorRemoveTh, Display);
}

/**
 * Returns PV_vox.Size(), the count of list entries, which is not reduced when ErrorRemover clears
 * voxels from the mask.
 */
public int PortalVesselExtract(short[][] CTData, short[][] OutputImage, int Xseed, int Yseed, int Zseed, int EndExtVoxelNumTh, int ErrorRemoveTh, boolean Display){

	if (Display)IJ.log("Start PortalVesselExtract");

	/* 変数宣言 */
	List<Integer> ExtVxlNum = new ArrayList<Integer> ();
	List<Short> ExtTh = new ArrayList<Short> ();


	/* 配列の初期化 */
	for(int loop_z = 0; loop_z < Depth; loop_z++)
	for(int loop_y=0; loop_y<Height; loop_y++) {
	for(int loop_x=0; loop_x<Width; loop_x++) {
		PortGverData[loop_z][loop_y*Width+loop_x]=false;
		VeinData[loop_z][loop_y*Width+loop_x]=false;
		// Reset here so a second call starts from empty masks.
		PVIndex[loop_z][loop_y*Width+loop_x]=-1;
   }
   }
	PV_vox.ClearVoxel( );
	Vein_vox.ClearVoxel( );


	/* seed の近傍{(-2~+2)^3 voxel}を探索し，最も画素値の高い点を seed とする */
	short val=CTData[Zseed][Yseed*Width+Xseed];
	int tempxseed = Xseed,tempyseed = Yseed, tempzseed = Zseed;
	for(int dx=-2; dx<=2; dx++){
		if(Xseed+dx<0 || Xseed+dx>=Width) continue;
		for(int dy=-2;dy<=2; dy++){
			if(Yseed+dy<0 || Yseed+dy>=Height) continue;
			for(int dz=-2; dz<=2; dz++){
				if(Zseed+dz<0 || Zseed+dz>=Depth) continue;
				if(val<CTData[Zseed+dz][(Yseed+dy)*Width+Xseed+dx]){
					val = CTData[Zseed+dz][(Yseed+dy)*Width+Xseed+dx];
					tempxseed = Xseed+dx;
					tempyseed = Yseed+dy;
					tempzseed = Zseed+dz;
				}
			}
		}
	}
	Xseed=tempxseed;
	Yseed=tempyseed;
	Zseed=tempzseed;


	/* seed を {index, 座標} として保存 */
	PVIndex[Zseed][Yseed*Width+Xseed]=0;
	PortGverData[Zseed][Yseed*Width+Xseed]=true;
	PV_vox.AddCoordinates(Xseed, Yseed, Zseed, 0);
	if(Display) IJ.log("Xseed:"+Integer.toString(Xseed));
	if(Display) IJ.log("Yseed:"+Integer.toString(Yseed));
	if(Display) IJ.log("Zseed:"+Integer.toString(Zseed));

	int Pt_ExtVxl=0;                                              //抽出中の voxel に対する処理ポインタ
	int ExtVxlNum4T;                                             //各閾値で抽出された voxel の総数

	/* 閾値処理開始! */
	
	
	short T_beg;
	// Example: seed value 1500 gives T 1450 down to 1351, which is 100 passes. Seed value 1300
	// gives T_end 1150, raised to 1220, so T runs 1250..1221. A seed value of 1270 or less gives
	// no pass.
	T_beg=(short)(CTData[Zseed][Yseed*Width+Xseed]-50);

	short T_end;
	T_end=(short)(CTData[Zseed][Yseed*Width+Xseed]-50-100);
			if(T_end < 1220) T_end=1220;
	if(Display) IJ.log("T_beg:\t"+T_beg);

	for (short T=T_beg; T>T_end; T--){

		// Each pass rescans PV_vox from index 0, so voxels grown earlier are tested again against
		// the lower T; neighbours already in PortGverData are skipped.
		Pt_ExtVxl=0;
		// Starts at 1, so it is one more than the number of voxels this pass adds.
		ExtVxlNum4T = 1;
		boolean flag, flagf,flagNotEndVxl;
		int x,y,z;
		int x1,y1,z1; //x,y,z の近傍
		short pxl_val1;
		// Marks only the voxels added in this pass, for ErrorRemover.
		boolean[][] ExtractThisTh = new boolean[Depth][Width*Height];


		/* 血管領域をのばせるだけのばして次の閾値 (T-1) へ */
		do{

			x=PV_vox.GetCX(Pt_ExtVxl);   //前回までの繰り返しで抽出された点の中から, Pt_ExtVxl番目の voxel の座標{x,y,z}を読み出し
			y=PV_vox.GetCY(Pt_ExtVxl);
			z=PV_vox.GetCZ(Pt_ExtVxl);
			// Voxels in VeinData do not spread to their neighbours.
			flagf = VeinData[z][y*Width+x];

			if(flagf==true){
			}else{
			for (int dz=-1; dz<=1; dz++) { 											   //近傍について画素値の判定
			for (int dy=-1; dy<=1; dy++) {
			for (int dx=-1; dx<=1; dx++) {
			if((dx==0)&&(dy==0)&&(dz==0)) continue;

			x1 = x+dx;    y1=y+dy;    z1=z+dz;								 //x',y'の近傍

			/*  画像サイズ内にあるかどうかの確認    */
			if(x1<0 || x1>=Width || y1<0 || y1>=Height || z1<0 || z1>=Depth) continue;
			/*  seed より下のスライスでは seed 周囲 ±30 の範囲内からは拡張しない    */
			if(z>Zseed && x<Xseed+30){
				if(x>Xseed-30){
					if(y<Yseed+30){
						if(y>Yseed-30){
							continue;
						}
					}
				}
			}


			flag = PortGverData[z1][y1*Width+x1];
			flagf = VeinData[z1][y1*Width+x1];

			if(flag==true) continue;   //注目画素がすで閾値を満たしている場合も重複処理を避ける
			if(flagf==true) continue;


			pxl_val1=CTData[z1][y1*Width+x1];


			if(pxl_val1 > T){

				// A neighbour's index is its parent's index plus one.
				PVIndex[z1][y1*Width+x1] = (short)(PV_vox.GetIndex(Pt_ExtVxl)+1);
				PV_vox.AddCoordinates(x1, y1, z1, PV_vox.GetIndex(Pt_ExtVxl)+1); //x1,y1を閾値を満たした画素として登録しておく
				ExtractThisTh[z1][y1*Width+x1]=true;
				PortGverData[z1][y1*Width+x1]=true;
				ExtVxlNum4T ++;
			}
			}
			}
			}

		}		//次の処理を行う voxel へ
		// The pass ends when the queue runs out or, on any pass except the first, when the count
		// reaches EndExtVoxelNumTh.
		if(Pt_ExtVxl+1<PV_vox.Size()){
			Pt_ExtVxl++;
			flagNotEndVxl = true;
		}else{
			flagNotEndVxl = false;
		}
		}while(flagNotEndVxl && (ExtVxlNum4T < EndExtVoxelNumTh || T == T_beg));

		ExtVxlNum.add(new Integer(ExtVxlNum4T));
		ExtTh.add(new Short(T));
		if(Display) IJ.log(T+"\t"+Integer.toString(PV_vox.Size())+"\t"+Integer.toString(ExtVxlNum4T));


		/* Error detection */
		if(ExtVxlNum4T >= ErrorRemoveTh && T!=T_beg){
			Pt_ExtVxl = ErrorRemover(ErrorRemoveTh, ExtVxlNum4T, Pt_ExtVxl, ExtractThisTh);
		}

	}


	// Logged even when Display is false.
	IJ.log("Morphology");
	Morphology Mor = new Morphology(1);

	for(int i=0; i < Depth; i++){

		// The loop count is set before each call because one Mor object is shared by all three
		// operations.
		Mor.SetLoop(2);
		Mor.Closing(PortGverData[i], PortGverData[i], Height, Width);



		Mor.SetLoop(2);
		Mor.Dilation(VeinData[i], VeinData[i], Height, Width);
		Mor.SetLoop(3);
		Mor.Erosion(VeinData[i], VeinData[i], Height, Width);
	}
	
	
	// Vessel voxels are set to 255 and VeinData-only voxels to 127; all other entries of
	// OutputImage are left as they were.
	if(OutputImage != null){
	for(int loop_z = 0; loop_z < Depth; loop_z++)
	for(int loop_y=0; loop_y<Height; loop_y++) {
	for(int loop_x=0; loop_x<Width; loop_x++) {
	    		 if(PortGverData[loop_z][loop_y*Width+loop_x]){
	    			 OutputImage[loop_z][loop_y*Width+loop_x]=255;
	    		 }else if( VeinData[loop_z][loop_y*Width+loop_x]){
	    			OutputImage[loop_z][loop_y*Width+loop_x]=127;
	    		 }

	    }}
	}

	return PV_vox.Size();


}

/**
 * The first stack shows vessel voxels and the second shows VeinData-only voxels, each as 255;
 * vessel takes priority. Before any extraction, both stacks are blank because the constructor
 * cleared the masks.
 */
public void DisplayPortalVessel() {

	ImageStack New_Stack = new ImageStack(Width, Height);
	ImageStack New_Stack2 = new ImageStack(Width, Height);

	for(int i=0; i<Depth; i++){
	ImageProcessor temp_ip = new ShortProcessor(Width, Height);
	ImageProcessor temp_ip2 = new ShortProcessor(Width, Height);
	short [] temp_ip_pixels = (short[])temp_ip.getPixels();
	short [] temp_ip_pixels2 = (short[])temp_ip2.getPixels();


    for(int y=0; y<Height; y++) {
    for(int x=0; x<Width; x++) {

    		int idx = y*Width + x;
    		 if(PortGverData[i][y*Width+x]){
    			temp_ip_pixels[idx] = (short)255;
    		 }else if( VeinData[i][y*Width+x]){
    			 temp_ip_pixels2[idx] = (short)255;
    		 }
    		 else{
    		 temp_ip_pixels[idx] = 0;
    		 temp_ip_pixels2[idx] = 0;
    		 }
    }}


	New_Stack.addSlice("Processed Images", temp_ip);
	New_Stack2.addSlice("Processed Images", temp_ip2);
	}

    IJ.log("END");

    ImagePlus imp = new ImagePlus("PortalVein", New_Stack);
	   imp.show();
    ImagePlus imp2 = new ImagePlus("Error", New_Stack2);
   imp2.show();

}

/**
 * Walks the last ExtVxlNum4T entries of PV_vox backwards; since that count includes the starting
 * 1, five new voxels mean six entries. Each voxel still marked in ExtractThisTh starts a
 * 26-connected flood fill that clears marks as it goes, so each cluster is counted once. The
 * updated Pt_ExtVxl is returned.
 */
private int ErrorRemover(int ErrorRemoveTh, int ExtVxlNum4T, int Pt_ExtVxl, boolean[][] ExtractThisTh){

	int size = PV_vox.Size();
	for (int i=size-1;i>=size-ExtVxlNum4T; i--) {

		boolean flagf;
		int xf,yf,zf,cnt;
		xf=PV_vox.GetCX(i);    //前回までの繰り返しでExtVxを抽出後に更新された voxel 座標を読み出し
		yf=PV_vox.GetCY(i);
		zf=PV_vox.GetCZ(i);
		flagf = ExtractThisTh[zf][yf*Width+xf];

		if(flagf==true){

			boolean[][] RemoveCandidate = new boolean[Depth][Width*Height];
			ArrayList<Short> tempx = new ArrayList<Short> ();
			ArrayList<Short> tempy = new ArrayList<Short> ();
			ArrayList<Short> tempz = new ArrayList<Short> ();
			tempx.add(new Short((short)xf));
			tempy.add(new Short((short)yf));
			tempz.add(new Short((short)zf));
			ExtractThisTh[zf][yf*Width+xf]=false;
			RemoveCandidate[zf][yf*Width+xf]=true;
			// The count includes the starting voxel.
			cnt = 1;  //含めて

			int pt=0;
			short x,y,z;
			int x1,y1,z1; //x,y,z の近傍
			do{
				x = tempx.get(pt);
				y = tempy.get(pt);
				z = tempz.get(pt);
				for (int dz=-1; dz<=1; dz++) {
				for (int dy=-1; dy<=1; dy++) {
				for (int dx=-1; dx<=1; dx++) {
					// The zero offset also comes up, but that voxel is already cleared, so nothing
					// is added.
					x1 = x+dx;    y1=y+dy;    z1=z+dz;								 //x',y'の近傍
					/*  画像サイズ内にあるかどうかの確認    */
					if(x1<0 || x1>=Width || y1<0 || y1>=Height || z1<0 || z1>=Depth) continue;
					if(ExtractThisTh[z1][y1*Width+x1]==true){
						tempx.add(new Short((short)x1));
						tempy.add(new Short((short)y1));
						tempz.add(new Short((short)z1));
						ExtractThisTh[z1][y1*Width+x1]=false;
						RemoveCandidate[z1][y1*Width+x1]=true;
						cnt++;
					}
				}
				}
				}
				pt++;
			}while (pt < tempx.size());


			// Smaller clusters stay in the vessel.
			if(cnt >= ErrorRemoveTh){

				IJ.log("Error Detection");

				Pt_ExtVxl -= cnt;

                // Scans the whole volume once for each large cluster.
                for(int loop_z = 0; loop_z < Depth; loop_z++)
	    		for(int loop_y=0; loop_y<Height; loop_y++) {
	    		for(int loop_x=0; loop_x<Width; loop_x++) {

	    				if(RemoveCandidate[loop_z][loop_y*Width+loop_x]==true){
	    				PortGverData[loop_z][loop_y*Width+loop_x] = false;
					for (int dz=-1; dz<=1; dz++) {
					for (int dy=-1; dy<=1; dy++) {
					for (int dx=-1; dx<=1; dx++) {
						/*  画像サイズ内にあるかどうかの確認    */
						if(loop_x+dx<0 || loop_x+dx>=Width || loop_y+dy<0 || loop_y+dy>=Height || loop_z+dz<0 || loop_z+dz>=Depth) continue;
						// A 3x3x3 block around each removed voxel becomes VeinData, which blocks
						// regrowth through that area.
						VeinData[loop_z+dz][(loop_y+dy)*Width+loop_x+dx] = true;
						}
						}
						}

	    				}


	    			 }

	    			 }


			}
		}
		else if(flagf==false && PortGverData[zf][yf*Width+xf]==false){

			Pt_ExtVxl--;

		}

	}

	return Pt_ExtVxl;
}
}
