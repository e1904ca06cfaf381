/*
 * Segments one large, uniform region from a 16-bit image stack in three passes, and each pass
 * shows its result as a binary stack. First, a grid search that starts coarse and gets finer marks
 * voxels in FlagExt1 wherever cubes pass a flatness test. Next, those voxels are split into
 * connected regions by contour tracing and repeated label merging, and the region whose centroid
 * lies nearest a fixed reference voxel is copied into FlagExt2. That region's mean and standard
 * deviation are written to the statics PIX_AVE and RG_TH_SD, which the cube-based region growing
 * uses to extend FlagExt2 into FlagExt3. The passes must run in that order, because each one reads
 * the flags and statics the previous one wrote.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

/**
 * run is the entry point; showDialog must succeed first, since it sets imp1 and the grid
 * parameters.
 */
public class ExtractLiver_Auto_p4 implements PlugIn {

	/**
	 * Set only by showDialog; run reads it only after a successful dialog.
	 */
	ImagePlus imp1;			//ImageJ上のオリジナル画像（スタック）

	/**
	 * As bytes these are 0 and 255 for display, but WHITE widens to -1 in short or int, which is
	 * how the label arrays tell unflagged voxels (-1) from flagged voxels that are not labeled yet
	 * (0).
	 */
	static byte BLACK = (byte)0;        //0b00000000;
	static byte WHITE = (byte)255;      //0b11111111

	/**
	 * Running counter for new labels issued by getBorder; LabelingMain resets it to 0 before each
	 * labeling.
	 */
	int label;					//ラベル番号（背景以外）
	/**
	 * Label borrowed from the right when a trace starts at the right end of a run; stays 0 when
	 * nothing to the right is labeled.
	 */
	int label0;					//ラベル番号（背景）
	/**
	 * Set by getBorder to the highest label it issued; merging in reLabeling does not lower it.
	 */
	int numLabel;				//ラベル数

	/**
	 * Size of the statistics table, so only labels 1 to 255 are measured and can be selected.
	 */
	static int MAX_LABEL = 256;             //最大ラベル数

	/**
	 * FindFlatAreaMain accepts cubes whose mean lies strictly within 100 of this value;
	 * LabelingMain then replaces it with the chosen region's mean for the growing step.
	 */
	static int PIX_AVE = 1100;				//肝実質の平均ボクセル値（初期値）

	static int EXTRACT_CNT = 0;             //高エコー領域の候補ボクセル数

	//以下、初期に設定された定数・変数

	//肝実質平坦領域（肝実質単独）抽出のための定数・変数
	static int   MAX_SD = 50;			//肝実質平坦領域標準偏差の上限
	static int   ST_RADIUS = 30;		//探索時球体半径
	/**
	 * FindFlatAreaMain stops refining its grid once this fraction of all voxels is flagged;
	 * 512x512x100 voxels gives a target of 26214.4.
	 */
	static double ORGAN_RATIO = 0.001;  //対象臓器の体積・画像ボリュームに占める割合

	static double ORGAN_VOL = 10000;       //対象臓器の推定体積（ml）
	/**
	 * In the flat search a sub-cube is accepted only if its minimum exceeds the cube mean minus
	 * this many standard deviations.
	 */
	static double COEF_SIGMA_INI = 3;   //近傍画素との平均値の差に乗じる係数

	/**
	 * In cube growing, both the minimum and the maximum of a sub-cube must lie within the cube
	 * mean plus or minus this many standard deviations.
	 */
	static double COEF_SIGMA = 2.5;  //所属判定基準の近傍画素平均値との差に乗じる係数

	static int FLAT_TH_SD = 50;			//初期閾値
	/**
	 * Editable in the dialog; together with FLAT_GRID_MIN it also sets the largest and smallest
	 * cube sizes in RegionGrowingMainCube.
	 */
	static int FLAT_GRID_INI = 128;     //探索初期グリッド幅
	static int FLAT_GRID_MIN = 8;       //探索最小グリッド幅

	/**
	 * The voxel at the grid point itself must exceed this value before its cube is examined.
	 */
	static int VALUE_BG = 200;			//平坦領域候補の最低値（＝肝ボリューム以外の背景最高値）

	//境界ラべリング処理のための定数・変数
	static int  FLAT_RADIUS = 30;       //平坦領域
	/**
	 * Copied from FLAT_RADIUS when the class is initialised, so later writes to FLAT_RADIUS do not
	 * reach it.
	 */
	static int  COOR_INC = FLAT_RADIUS;

	//領域拡張処理
	static int  R_FILL = FLAT_RADIUS;            //領域拡張時球体半径
	/**
	 * RegionGrowingMain starts its cube half-size here and lowers it by R_sub while it stays at
	 * least R_min.
	 */
	static int  R_ini = 50;             //領域拡張時初期半径
	static int  R_min = 16;           //領域拡張時最小半径
	static int  R_sub = 8;                //領域拡張時半径の減少幅
	/**
	 * Overwritten by LabelingMain with the chosen region's standard deviation before growing
	 * starts.
	 */
	static int  RG_TH_SD = 30;            //領域拡張時標準偏差閾値
	/**
	 * Both growing methods accept a cube only if its mean lies strictly within PIX_AVE plus or
	 * minus this value.
	 */
	static int TH_PIX = 50;
									//領域分割処理
	static int POS_X = 0;				//基準座標
	static int POS_Y = 0;
	static int POS_Z = 0;

	/**
	 * Ratios of width, height and slice count that LabelingMain turns into POS_X, POS_Y and POS_Z;
	 * a 512x512x100 stack yields the voxel (128, 256, 50).
	 */
	static double LIVER_X = 0.25;       //肝臓領域の基準座標（画像サイズに対する比率）
	static double LIVER_Y = 0.5;
	static double LIVER_Z = 0.5;

	/**
	 * Checks the chosen image, collects each slice's pixel array and then runs the three stages,
	 * each of which opens its own result window.
	 */
	public void run(String arg){

    	    // showDialog is what sets imp1, so nothing below may run when it returns false.
    	    if(!showDialog()){

            return;

        }
        // check if hyperstack else stop processing
        if(imp1.isHyperStack()){

            error();

            return;

        }

        short[][] pixels;				//画像ボクセル値→代入時に要素="short"に変更

        int nSlices=imp1.getStackSize();	//スタックのフレーム数
  	if (nSlices<2){

	    IJ.showMessage("A stack image ( more than 2 frame )is required.");

	    return;

        }

	if (imp1.getType()!=ImagePlus.GRAY16){

	    IJ.showMessage("A 16-bit stack image is required.");

	    return;

	}

	pixels=new short[nSlices][];

	ImageStack stack = imp1.getStack();

        // Stack slices are numbered from 1, hence i+1; each array is indexed y*width+x.
        for(int i=0;i<nSlices;i++){

	    // The cast is safe: the GRAY16 check above admits only 16-bit stacks.
	    pixels[i] = (short[])stack.getPixels(i+1);

        }

	int width  = imp1.getWidth();
	int height = imp1.getHeight();

	// FlagExt1 receives the flat area, FlagExt2 the selected region and FlagExt3 the grown region;
	// each stage reads the previous stage's array.
	boolean [][] FlagExt1 = new boolean [nSlices][width*height];		//抽出フラグ
	boolean [][] FlagExt2 = new boolean [nSlices][width*height];		//抽出フラグ
	boolean [][] FlagExt3 = new boolean [nSlices][width*height];		//抽出フラグ

	int loop_x,loop_y,loop_z;

	for (loop_z=0;loop_z<nSlices;loop_z++){
		for (loop_y=0;loop_y<height;loop_y++){
			for (loop_x=0;loop_x<width;loop_x++){
				FlagExt1[loop_z][loop_y*width+loop_x] = false;					//全領域から平坦領域を見つけるので、全フラグをオフにする
				FlagExt2[loop_z][loop_y*width+loop_x] = false;					//全領域から平坦領域を見つけるので、全フラグをオフにする
				FlagExt3[loop_z][loop_y*width+loop_x] = false;					//全領域から平坦領域を見つけるので、全フラグをオフにする
			}
		}
	}

	// The order matters: LabelingMain reads FlagExt1 and writes PIX_AVE and RG_TH_SD, which
	// RegionGrowingMainCube uses together with FlagExt2.
	FindFlatAreaMain(width,height,nSlices,pixels,FlagExt1);       //平坦領域を含む漁領域の抽出・FlagExt1において領域内部のボクセルにFlagオンを表す
	LabelingMain(width,height,nSlices,pixels,FlagExt1,FlagExt2);          //肝臓領域の推定・FlagExt1の領域のうち処理・判定の結果、肝実質と判断された部分を示す。
	RegionGrowingMainCube(width,height,nSlices,pixels,FlagExt2,FlagExt3);

    }

    /**
     * Lists every open image by title, lets the user pick one and edit the flat-search threshold
     * and grid sizes, and stores the results in imp1 and the static fields; returns false when no
     * image is open or the dialog is cancelled.
     */
    boolean showDialog() {

        int[] wList = WindowManager.getIDList();

        // WindowManager.getIDList returns null when no image window is open.
        if (wList==null){

            error();
            return false;

        }

        String[] titles = new String[wList.length];

        //画像選択ダイアログ（パラメータ設定を含む）

       for(int i=0; i<wList.length; i++) {
            ImagePlus imp = WindowManager.getImage(wList[i]);
            // A window without an image gets an empty title, so the choice index still matches the
            // position in wList.
            titles[i] = imp!=null?imp.getTitle():"";
        }

       GenericDialog gd = new GenericDialog("RegionGrowingSphere");

       gd.addChoice("OrgStack:", titles, titles[0]);
       gd.addNumericField("平滑領域抽出：標準偏差閾値:", FLAT_TH_SD,0);
       gd.addNumericField("平坦領域抽出：初期グリッド幅:", FLAT_GRID_INI,0);
       gd.addNumericField("平坦領域抽出：最小グリッド幅:", FLAT_GRID_MIN,0);

        gd.showDialog();

        if (gd.wasCanceled()) return false;

        int[] index = new int[3];
		// GenericDialog values must be read back in the order the fields were added: the choice
		// first, then the three numbers.
		index[0] = gd.getNextChoiceIndex();
		int index1 = index[0];

        imp1 = WindowManager.getImage(wList[index1]);

		// The cast truncates, so an entry of 7.9 becomes 7.
		FLAT_TH_SD=(int)gd.getNextNumber();
		FLAT_GRID_INI=(int)gd.getNextNumber();
		FLAT_GRID_MIN=(int)gd.getNextNumber();

        return true;

    }

    void error(){

        IJ.showMessage("RegionGrowingSphere", "This command requires one stack.\n");

    }

    /**
     * Scans a grid whose step r starts at FLAT_GRID_INI and halves each round. At each grid point
     * it measures the cube of side 2r around it. If the standard deviation is at most FLAT_TH_SD,
     * the mean lies strictly within 100 of PIX_AVE and the grid voxel exceeds VALUE_BG, it checks
     * the eight side-r sub-cubes that tile that cube. Each sub-cube whose minimum is high enough
     * is flagged in FlagExt1. Rounds end early once enough voxels are flagged.
     */
    public void FindFlatAreaMain(int width,int height,int nSlices,short[][] pixels,boolean [][]FlagExt1){

  	double[] result_sd = new double[5];		//標準偏差算出結果用

    result_sd[0] = 0;
    result_sd[1] = 0;
    result_sd[2] = 0;
    result_sd[3] = 0;
    result_sd[4] = 0;

    double[] result_sub = new double[5];		//下位近傍の標準偏差算出結果用

    result_sub[0] = 0;
    result_sub[1] = 0;
    result_sub[2] = 0;
    result_sub[3] = 0;
    result_sub[4] = 0;

	int r = FLAT_GRID_INI;

	int temp_count = 0;
	int ext_count = 0;

	int xs,ys,zs;
	int dx,dy,dz;

        // With the defaults r takes 128, 64, 32, 16 and 8; flags from coarser rounds are kept, so
        // ext_count only grows.
        while(r >= FLAT_GRID_MIN){

	    for(xs=0;xs<width ;xs +=r){
	        IJ.log("探索中：x="+xs);
	        for(ys=0;ys<height;ys +=r){
		    for(zs=0;zs<nSlices;zs +=r){
		        MeasureCubeSD(xs,ys,zs,r,width,height,nSlices,pixels, result_sd);

		        if (result_sd[1] <= FLAT_TH_SD){	//標準偏差が閾値以下であれば基準立方体内を平坦領域候補として領域に接続

				    if(result_sd[0]>PIX_AVE-100 && result_sd[0]<PIX_AVE+100 && pixels[zs][ys*width+xs]>VALUE_BG){		//近似値から始動

						// Offsets -r and 0 on each axis give sub-cube origins whose side-r extents
						// cover exactly the half-open range [-r, r) that MeasureCubeSD measured.
						for(dz=-r;dz<r;dz+=r){				//隣接８個の下位立方体内を平均値などで評価
							for(dy=-r;dy<r;dy+=r){
								for(dx=-r;dx<r;dx+=r){

									MeasureSubCubeSD(xs+dx,ys+dy,zs+dz,r,width,height,nSlices,pixels, result_sub);

									// Example: a cube mean of 1100 with standard deviation 30
									// requires each sub-cube minimum to exceed 1100 - 3*30 = 1010.
									if(result_sub[4] > result_sd[0] - COEF_SIGMA_INI*result_sd[1]){

										// Only voxels newly switched on are counted, so
										// overlapping sub-cubes from earlier grid points or rounds
										// are not counted twice.
										temp_count = FillSubCube_Boolean_count(xs+dx,ys+dy,zs+dz,r,width,height,nSlices,FlagExt1);
										ext_count += temp_count;
									}
				   				}
							}
				    		}
			    	}

		        }
		    }
	        }
	    }

	    IJ.log("抽出ボクセル数："+ext_count);		//前回初期グリッドからの累計

	    // Example: 512*512*100*0.001 = 26214.4, so the search stops after the first round that
	    // brings the total to 26215 or more.
	    double liver_vol = width*height*nSlices*ORGAN_RATIO;
	    if(ext_count >= liver_vol){ break; }		//十分な体積が抽出されたら終了

	    r = r / 2;		//次は1/2のグリッド
        }

	//２値画像（平坦領域のみ）の表示
	ImageStack New_Stack = new ImageStack(width,height); // 新しくスタックを作る
	// Flagged voxels become 255 and all others 0 in a new 8-bit stack.
	for(int i=0; i<nSlices; i++){
	    ImageProcessor temp_ip = new ByteProcessor(width, height);
	    byte[] temp_ip_pixels = (byte[])temp_ip.getPixels();

	    for(int y=0; y<height; y++){
		for(int x=0; x<width; x++){
		    int idx = (y*width)+x;

		    if(FlagExt1[i][idx]){
			temp_ip_pixels[idx]=WHITE;
		    }
		    else{
			temp_ip_pixels[idx]=BLACK;
		    }
		}
	    }
	    New_Stack.addSlice("Processed Images FlatArea"  , temp_ip);
	}

	ImagePlus final_imp = new ImagePlus("Processed Images FlatArea" , New_Stack);
	final_imp.show();

    }

    /**
     * Builds a label volume in which unflagged voxels are -1 and flagged voxels start at 0. It
     * labels the flagged voxels slice by slice, merges touching labels, measures each label and
     * keeps the one whose centroid is nearest the reference voxel. That label's mean and standard
     * deviation are written to PIX_AVE and RG_TH_SD, and its voxels become FlagExt2 and the
     * displayed stack.
     */
    public void LabelingMain(int width,int height,int nSlices,short[][]pixels, boolean [][]FlagExt1 , boolean [][]FlagExt2 )
    {
		IJ.log("nSlices:"+nSlices);
		IJ.log("width:"+width);
		IJ.log("height:"+height);

		// Labels are held in shorts. WHITE is -1 here and fails every > 0 label test, and the
		// statistics measure labels 1 to MAX_LABEL-1.
		short[][] Label = new short[nSlices][width*height];    //２値化済データ格納用

        int loop_z,i;

		for (loop_z=0;loop_z<nSlices;loop_z++){		//初期化
			for (i=0;i<width*height;i++){
				if (!FlagExt1[loop_z][i]){
					Label[loop_z][i] = WHITE;
				}
				else {
					Label[loop_z][i] = BLACK;
				}
			}
		}

		// Indexed by label number; row 0 is never filled because labels start at 1.
		double [][] statistics = new double [MAX_LABEL][6];	//輝点ラベル毎の統計結果把握用・0：要素数、1：平均値、2：重心座標x、3：重心座標y、4：重心座標z、5：標準偏差

		//label,label0,numLabelの初期化
		label = 0;        //ラベル番号（背景以外）
		label0 = 0;       //ラベル番号（背景）
		numLabel = 0;     //ラベル数

	    getBorder(width,height,nSlices,FlagExt1,Label);		//境界部ラベリング
	    IJ.log("getBorder完了");
		// reLabeling makes touching labeled voxels share the smallest label among them, so one
		// connected region ends up with one label.
		reLabeling(width,height,nSlices,Label);				//再ラベリングin case
		IJ.log("reLabeling完了");

		MeasureRegion(width,height,nSlices,pixels,Label,statistics);		//各領域の中心座標及び平均濃度、標準偏差の算出

		IJ.log("MeasureRegion完了");

		POS_X = (int)(LIVER_X * width);
		POS_Y = (int)(LIVER_Y * height);
		POS_Z = (int)(LIVER_Z * nSlices);		//基準ボクセル座標

		// If no label from 1 to 255 has voxels, SelectRegion returns -1 and the statistics lookup
		// below throws ArrayIndexOutOfBoundsException.
		int label_no = SelectRegion(statistics);		//基準座標から最短距離の領域を判定（＝肝実質平坦領域）

		IJ.log("SelectRegion完了");

		PIX_AVE = (int)statistics[label_no][1];		//肝実質平均値（＝領域拡張の基準）

		// Truncated to int, so a standard deviation of 27.8 becomes 27.
		RG_TH_SD = (int)statistics[label_no][5];	//領域拡張・肝実質標準偏差（＝領域拡張の閾値の基準）

		for (loop_z=0;loop_z<nSlices;loop_z++){			//候補領域抽出
			for (i=0;i<width*height;i++){
				// Label then holds WHITE, -1 as a short, for the region and 0 elsewhere, which the
				// cast to byte below shows as 255 and 0.
				if (Label[loop_z][i]==label_no && FlagExt1[loop_z][i]  ){	//同じラベルで且つ平坦領域であれば候補領域とする
					Label[loop_z][i] = WHITE;

					FlagExt2[loop_z][i] = true;
				}
				else {
					Label[loop_z][i] = BLACK;

					FlagExt2[loop_z][i] = false;
				}
			}
		}

		//２値画像（肝実質領域のみ）の表示
		ImageStack New_Stack = new ImageStack(width,height); // 新しくスタックを作る
		for(loop_z=0; loop_z<nSlices; loop_z++){
			ImageProcessor temp_ip = new ByteProcessor(width, height);
	    	    byte[] temp_ip_pixels = (byte[])temp_ip.getPixels();

	    	    for(int y=0; y<height; y++){
				for(int x=0; x<width; x++){
		    		int idx = (y*width)+x;

		    		temp_ip_pixels[idx]=(byte)Label[loop_z][idx];
				}
	    	    }

			New_Stack.addSlice("Processed Images LiverRoughArea"  , temp_ip);
		}

		ImagePlus final_imp = new ImagePlus("Processed Images LiverRoughArea" , New_Stack);
		final_imp.show();
    }


    /**
     * Returns the label with a positive voxel count whose centroid is nearest (POS_X, POS_Y,
     * POS_Z), or -1 when no label has voxels. The first such label seeds dist_min through the
     * label_liver check, and ties keep the lower label because the comparison is strict.
     */
    public int SelectRegion(double[][] statistics){			//領域選択

		int label_liver = -1;

		IJ.log("肝臓基準座標：（"+POS_X+", "+POS_Y+", "+POS_Z+"）");

		double dist_temp;
		double dist_min = 0;

	for (int label=1;label<MAX_LABEL;label++){		//最短距離領域を見つける
	    if (statistics[label][0] > 0){
				// Squared distance is enough because only the ordering matters; a centroid at
				// (130, 250, 48) against (128, 256, 50) gives 4 + 36 + 4 = 44.
				dist_temp = Math.pow(statistics[label][2]-POS_X,2) + Math.pow(statistics[label][3]-POS_Y,2) + Math.pow(statistics[label][4]-POS_Z,2) ;		//重心ボクセル基準座標までの距離2乗
				if(dist_temp < dist_min || label_liver==-1){
		   	 		dist_min = dist_temp;
		    			label_liver = label;
				}
        	    }
	}

	IJ.log("肝臓領域ラベル番号："+label_liver);

    	return label_liver;

    }

    /**
     * Tests the reference voxel and its neighbours at -1 in x, y and z in a fixed order, and
     * returns the first positive label it meets, or 0 when all eight are unlabeled. POS_Y and
     * POS_Z must be at least 1 for the indices below to exist.
     */
    public int SelectRegion2(int width,short[][] Label){

	if(Label[POS_Z][POS_Y*width+POS_X]>0){IJ.log("領域ラベル番号："+Label[POS_Z][POS_Y*width+POS_X]); return Label[POS_Z][POS_Y*width+POS_X];}
	if(Label[POS_Z][(POS_Y-1)*width+POS_X]>0){IJ.log("領域ラベル番号："+Label[POS_Z][(POS_Y-1)*width+POS_X]); return Label[POS_Z][(POS_Y-1)*width+POS_X];}

	if(Label[POS_Z][POS_Y*width+POS_X-1]>0){IJ.log("領域ラベル番号："+Label[POS_Z][POS_Y*width+POS_X-1]); return Label[POS_Z][POS_Y*width+POS_X-1];}
	if(Label[POS_Z][(POS_Y-1)*width+POS_X-1]>0){IJ.log("領域ラベル番号："+Label[POS_Z][(POS_Y-1)*width+POS_X-1]); return Label[POS_Z][(POS_Y-1)*width+POS_X-1];}

	if(Label[POS_Z-1][POS_Y*width+POS_X]>0){IJ.log("領域ラベル番号："+Label[POS_Z-1][POS_Y*width+POS_X]); return Label[POS_Z-1][POS_Y*width+POS_X];}
	if(Label[POS_Z-1][(POS_Y-1)*width+POS_X]>0){IJ.log("領域ラベル番号："+Label[POS_Z-1][(POS_Y-1)*width+POS_X]); return Label[POS_Z-1][(POS_Y-1)*width+POS_X];}

	if(Label[POS_Z-1][POS_Y*width+POS_X-1]>0){IJ.log("領域ラベル番号："+Label[POS_Z-1][POS_Y*width+POS_X-1]); return Label[POS_Z-1][POS_Y*width+POS_X-1];}
	if(Label[POS_Z-1][(POS_Y-1)*width+POS_X-1]>0){IJ.log("領域ラベル番号："+Label[POS_Z-1][(POS_Y-1)*width+POS_X-1]); return Label[POS_Z-1][(POS_Y-1)*width+POS_X-1];}

	IJ.log("該当領域なし");
	return 0;

    }

    /**
     * For each label from 1 to 255, scans the whole volume twice: first for the count, pixel sum
     * and coordinate sums, then for squared deviations. This gives the count, mean, centroid and
     * population standard deviation in columns 0 to 5. ext_cnt starts at the number of positively
     * labeled voxels and drops by each label's count, so the loop returns once every such voxel
     * has been measured and leaves later rows untouched.
     */
    public void MeasureRegion(int nx, int ny, int nSlices, short[][] pixels, short[][] hd, double[][] statistics)
    {
		int label;
		int i,j,k;					//ボクセルループ用

		double sum_pixval, square_sum, sum_coorx, sum_coory, sum_coorz;

		int ext_cnt = CountLabeledPixel(nx, ny, nSlices, hd);	//未統計のラベル付きボクセル数

		for (label=1;label<MAX_LABEL;label++)		//各領域のピクセル数及び平均値・標準偏差を算出
		{

			statistics[label][0] = 0.0;				//要素数
			statistics[label][1] = 0.0;				//平均値
			statistics[label][2] = 0.0;				//重心座標x
			statistics[label][3] = 0.0;				//重心座標y
			statistics[label][4] = 0.0;				//重心座標z
			statistics[label][5] = 0.0;				//標準偏差

			square_sum = 0.0;
			sum_pixval = 0.0;
			sum_coorx = 0.0;
			sum_coory = 0.0;
			sum_coorz = 0.0;

			for(k=0;k<nSlices;k++){
				for(j=0;j<ny;j++){
			    	 	for(i=0;i<nx;i++){			//平均値を算出
			    	 		if(hd[k][j*nx+i]==label){
								statistics[label][0] +=1;
			    	 			sum_pixval += pixels[k][j*nx+i];//ピクセル値の合計
								sum_coorx += i;
								sum_coory += j;
								sum_coorz += k;
							}
					}
			    	}
			}

			// Labels without voxels keep zeros in every column, and SelectRegion skips them by
			// their zero count.
			if (statistics[label][0] > 0){
				statistics[label][1] = sum_pixval/statistics[label][0];	//平均値
				statistics[label][2] = sum_coorx/statistics[label][0];	//重心座標x
				statistics[label][3] = sum_coory/statistics[label][0];	//重心座標y
				statistics[label][4] = sum_coorz/statistics[label][0];	//重心座標z

				square_sum = 0;
				for(k=0;k<nSlices;k++){
					for(j=0;j<ny;j++){
						for(i=0;i<nx;i++){		//標準偏差を算出
							if(hd[k][j*nx+i]==label){
								square_sum += Math.pow(pixels[k][j*nx+i]-statistics[label][1],2);
							}
						}
					}
				}

				// Dividing by the count gives the population value; voxels 1090 and 1110 give mean
				// 1100 and standard deviation 10.
				statistics[label][5] = Math.sqrt(square_sum/statistics[label][0]);	//標準偏差

				IJ.log("統計結果：label="+label+", 画素数="+statistics[label][0]+", 平均値="+statistics[label][1]+", 重心=("+statistics[label][2]+","+statistics[label][3]+","+statistics[label][4]+")"+", 平均値="+statistics[label][5]);
				ext_cnt -= statistics[label][0];		//該当ボクセル数を減じる
			}

			if (ext_cnt <= 0) return;					//全ラベル付きボクセルを統計した場合は打ち切る

		}

    }

    /**
     * Takes the smallest of an interior voxel's own label and the positive labels among its 26
     * neighbours, then rewrites every positive neighbour with another label to that minimum; the
     * voxel itself is not changed. Example: own label 5 with neighbours 3, 5 and 7 gives 3, and
     * the 5 and 7 neighbours become 3. result[0] gets the minimum and result[1] the rewrite count,
     * both 0 when nothing changed. Offsets of ±1 are not bounds-checked, so the voxel must not lie
     * on a face of the volume.
     */
    public boolean integrateLabel(int nx, int ny, int nz, int width, int height, int nSlices, short[][] hd,  short[] result){		//本体

		short temp_label = hd[nz][ny*width+nx];
		short min_label = hd[nz][ny*width+nx];

		byte cnt;

		int i,j,k;

		//近傍26ボクセル中の最小値ラベルを探す

		cnt = 0;
		for(k=-1;k<=1;k++){
			for(j=-1;j<=1;j++){
				for(i=-1;i<=1;i++){
					if(k==0 && j==0 && i==0){continue;}
					if(hd[nz+k][(ny+j)*width+nx+i] > 0 && hd[nz+k][(ny+j)*width+nx+i] != temp_label && hd[nz+k][(ny+j)*width+nx+i] < min_label){
						min_label = hd[nz+k][(ny+j)*width+nx+i];
					}
				}
			 }
		  }

		//近傍26ボクセルのうち非背景ラベルの値を最小値に一致

		cnt = 0;
		for(k=-1;k<=1;k++){
			for(j=-1;j<=1;j++){
				for(i=-1;i<=1;i++){
					if(k==0 && j==0 && i==0){continue;}
					if(hd[nz+k][(ny+j)*width+nx+i] > 0 && hd[nz+k][(ny+j)*width+nx+i] != min_label){
						hd[nz+k][(ny+j)*width+nx+i] = min_label;

						cnt++;
					}
				}
		   	}
		}

	    if (cnt > 0){
	    		result[0] = min_label;
		  	result[1] = cnt;
		  	return true;
		}
		else{
		  	result[0] = 0;
		  	result[1] = 0;
		  	return false;
		}

   	 }


    /**
     * Sweeps the interior voxels with positive labels through integrateLabel and repeats whole
     * sweeps until one rewrites nothing. Labels only move down toward the smallest in each
     * touching group, so the repeats end. Voxels on the outer faces change only as neighbours of
     * interior voxels.
     */
    public void reLabeling(int nx, int ny, int nSlices, short[][] hd)
    {
		int i,j,k;

		int relabeled_cnt;
		int ext_cnt = 1;

		short[] check_result = new short[2];

		// ext_cnt starts at 1 only to enter the loop; each sweep then sets it to the number of
		// neighbours rewritten.
		while(ext_cnt > 0){		//前回から更新がないまで反復する

	    	ext_cnt= 0;

		  	for(k=1;k<nSlices-1;k++){
				for(j=1;j<ny-1;j++){
			   		for(i=1;i<nx-1;i++){
				   		if(hd[k][j*nx+i] > 0) {
				   			integrateLabel(i,j,k,nx,ny,nSlices,hd, check_result);

					   		relabeled_cnt = check_result[1];
			 	  			ext_cnt += relabeled_cnt;
						}
			    	}
				}
		  	}

		IJ.log("更新画素数："+ext_cnt);			//可視化（非必須）

		}

    }

    /**
     * For an interior voxel, counts its flagged neighbours among all 26 (result[1]) and those in
     * its own slice (result[2]). It puts the smallest positive label among the flagged neighbours
     * in result[0], or -1 if they carry none. Returns whether any neighbour is flagged.
     */
    public boolean checkNeighbour26(int nx, int ny, int nz, int width, int height, int nSlices, boolean [][] FlagExt, short[][] hd, int [] result){		//本体・戻り値はboolean

	// 256 lies above every label the statistics measure, so it marks that no labeled neighbour
	// was found and turns into -1 in result[0].
	int temp_label = 256;

	int cnt,cnt8;

	cnt = 0;
	cnt8 = 0;

	int i,j,k;

	for(k=-1;k<=1;k++){
		for(j=-1;j<=1;j++){
			for(i=-1;i<=1;i++){
				if(k==0 && j==0 && i==0){continue;}
				if(FlagExt[nz+k][(ny+j)*width+nx+i]){
					cnt++;
					if(k==0){cnt8++;}//中間層における近傍８個の評価用取扱
					if(hd[nz+k][(ny+j)*width+nx+i] > 0 && hd[nz+k][(ny+j)*width+nx+i] < temp_label){
						temp_label = hd[nz+k][(ny+j)*width+nx+i];
					}

				}
			}
		 }
	 }

	result[1] = cnt;
	result[2] = cnt8;

	if (cnt > 0){
		if (temp_label == 256){result[0] = -1;}else{result[0] = temp_label;}

		return true;
	}
	else{
		result[0] = -1;

		return false;
	}

    }

    /**
     * Bottom-slice variant that checks only its own slice and the one above, 17 neighbours.
     * result[0] is always -1, so getBorder gives every bottom-slice start a fresh label, and hd is
     * never read.
     */
    public boolean checkNeighbourDOWN17(int nx, int ny, int nz, int width, int height, int nSlices, boolean [][] FlagExt, short[][] hd, int [] result){		//最下層ROI・17個のみ評価

		int cnt,cnt8;

		cnt = 0;
		cnt8 = 0;

		int i,j,k;

		for(k=0;k<=1;k++){		//自層と上の層のみ評価
		for(j=-1;j<=1;j++){
			for(i=-1;i<=1;i++){
				if(k==0 && j==0 && i==0){continue;}
				if(FlagExt[nz+k][(ny+j)*width+nx+i]){
					cnt++;
					if(k==0){cnt8++;}//中間層における近傍８個の評価用
				}
	 		}
		    }
		 }

		result[1] = cnt;
		result[2] = cnt8;

		if (cnt > 0){

			result[0] = -1;//常に新たなラベルを採用

			return true;
		}
		else{
			result[0] = -1;
			return false;
		}


    }

    /**
     * Top-slice variant that checks the slice below and its own slice, so result[0] can pick up a
     * label from the already labeled slice below.
     */
    public boolean checkNeighbourUP17(int nx, int ny, int nz, int width, int height, int nSlices, boolean [][] FlagExt, short[][] hd, int [] result){	//最上層ROI・17個のみ評価

	int temp_label = 256;

	int cnt,cnt8;

	cnt = 0;
	cnt8 = 0;

	int i,j,k;

	for(k=-1;k<=0;k++){		//最上層と中間層のみ評価
		for(j=-1;j<=1;j++){
			for(i=-1;i<=1;i++){
				if(k==0 && j==0 && i==0){continue;}
				if(FlagExt[nz+k][(ny+j)*width+nx+i]){
					cnt++;
					if(k==0){cnt8++;}//中間層における近傍８個の評価用
					if(hd[nz+k][(ny+j)*width+nx+i] > 0 && hd[nz+k][(ny+j)*width+nx+i] < temp_label){
						temp_label = hd[nz+k][(ny+j)*width+nx+i];
					}
				}
			}
		 }
	 }

	result[1] = cnt;
	result[2] = cnt8;

	if (cnt > 0){
		if (temp_label == 256){result[0] = -1;}else{result[0] = temp_label;}//渡り層に隣接なければ新たなラベルを採用

		return true;
	}
	else{
		result[0] = -1;

		return false;
	}

    }

    /**
     * Labels flagged voxels slice by slice from the bottom up, with separate passes for the first,
     * middle and last slices. A flagged, still unlabeled voxel with an unflagged left neighbour
     * starts a run. With a flagged neighbour in its own slice, the run's outline is traced;
     * otherwise only that voxel is labeled. The label is new, or the smallest label among flagged
     * neighbours, which links the run to the slice below. A fill pass then spreads labels along
     * runs.
     */
    public void getBorder(int nx, int ny, int nSlices, boolean [][] FlagExt, short[][] hd)
    {
        int i,j,k;
        int ii;
        int code;//境界追跡方向
        int [] check_result = new int [3];
        /*
        0:上
        1:右斜め上
        2：右
        3：右斜め下
        4：下（前方なので使わない）
        5：左斜め下
        6：左（前方なので使わない）
        7：左斜め上
        */

		//最下層にに次結合すべきボクセルがあるか否かを調査
		for(j=1;j<ny-1;j++){
			for(i=1;i<nx-1;i++){
				// BLACK widens to 0 here, the value of a flagged voxel that no trace or fill has
				// reached yet.
				if(FlagExt[0][j*nx+i] && hd[0][j*nx+i]==BLACK){
					if(!FlagExt[0][j*nx+i-1]){		//左が非平坦領域

						code = 7;			//第１スクリーニングは斜め上（＝17個の評価）

						// Only the counts matter here: a flagged neighbour in this slice means the
						// outline can be traced, otherwise the voxel touches only the slice above
						// and is labeled alone.
						if(checkNeighbourDOWN17(i,j,0,nx,ny,nSlices,FlagExt,hd,check_result)){

							if (check_result[2] > 0){			//隣接中間領域ボクセルが見つかれば境界として追跡→ラベリング

								label++;
                            	LabelingBorder(i,j,0,code,label,nx,ny,FlagExt,hd);

							}

							else if (check_result[2] == 0){	//位置的に中間領域に至らなくても、近傍＝最下層のみであれば平坦に近い（？）
								label++;
                            	hd[0][j*nx+i]=(short)label;	//外周部のみなので追跡放棄
							}

						}
					}
					else if (!FlagExt[0][j*nx+i+1]){		//左が平坦領域・右が非平坦領域

						code = 3;			//第１スクリーニングは斜め下（＝17個の評価）

						label0 = 0;
                        // Label 0 is passed on when nothing further right in the row is labeled
                        // yet, and the trace then writes 0, which leaves those voxels unlabeled.
                        for(ii=i+1;ii<nx-1;ii++){
				        if(hd[0][j*nx+ii]>=1){
				        	label0 = hd[0][j*nx+ii];		//平坦領域の内側を追跡→ラベリング
				            break;
                        }
                       }
                       LabelingBorder(i,j,0,code,label0,nx,ny,FlagExt,hd);
                   }
			}
		  }
		}

		// 最下層の未ラベリングのボクセルがあれば同じラベルで上書き
		for(j=1;j<ny-1;j++){
			for(i=1;i<nx-1;i++){
				// Runs left to right, so a labeled voxel spreads along its whole run: flags at x =
				// 10 to 20 with x = 10 labeled 3 end with all eleven voxels at 3.
				if(FlagExt[0][j*nx+i] && hd[0][j*nx+i-1]>=1){
					hd[0][j*nx+i]=hd[0][j*nx+i-1];
			      }
		    }
		}

		//中間層にに次結合すべきボクセルがあるか否かを調査
		for(k=1;k<nSlices-1;k++){
		// Each middle slice is scanned and filled before the next one, so checkNeighbour26 can
		// reuse labels from slice k-1.
		for(j=1;j<ny-1;j++){
			for(i=1;i<nx-1;i++){
				if(FlagExt[k][j*nx+i] && hd[k][j*nx+i]==BLACK){
				    	if(!FlagExt[k][j*nx+i-1]){		//左が非平坦領域

					        code = 7;			//第１スクリーニングは斜め上（＝26個の評価）

					        if(checkNeighbour26(i,j,k,nx,ny,nSlices,FlagExt,hd,check_result)){


							if (check_result[2] > 0){

								// -1 means no flagged neighbour carries a label yet, so a new
								// label starts; otherwise the smallest neighbouring label is
								// reused, joining this run to the labeled region it touches.
								if (check_result[0] == -1){		//渡り層以外に隣接なし・別領域の作成

									label++;
                            			                	LabelingBorder(i,j,k,code,label,nx,ny,FlagExt,hd);

								}
								else {
								//渡り層と隣接する場合には整数をそのまま利用
                            							LabelingBorder(i,j,k,code,check_result[0],nx,ny,FlagExt,hd);

								}

							}
							else if (check_result[2] == 0){	//位置的に中間領域に至らなくても、近傍＝最下層のみであれば平坦に近い（結合可能性は全方向評価）

								if (check_result[0] == -1){		//渡り層以外に隣接なし・別領域の作成

									label++;
                            			hd[k][j*nx+i]=(short)label;	//外周部のみなので追跡放棄
								}
								else {
								//渡り層と隣接する場合には整数をそのまま利用
                            			hd[k][j*nx+i]=(short)check_result[0];	//外周部のみなので追跡放棄
								}

							}

					        }
				    	}
					else if (!FlagExt[k][j*nx+i+1]){		//左が平坦領域・右が非平坦領域

						code = 3;			//第１スクリーニングは斜め下（＝26個の評価）

						label0 = 0;
                            			for(ii=i+1;ii<nx-1;ii++){
				        			if(hd[k][j*nx+ii]>=1){
				        				label0 = hd[k][j*nx+ii];		//平坦領域の内側を追跡→ラベリング
				            				break;
                           				}
                       				}

                       				LabelingBorder(i,j,k,code,label0,nx,ny,FlagExt,hd);
                   			}
					}
				}
		  	}

			// 未ラベリングのボクセルがあれば同じラベルで上書き
			for(j=1;j<ny-1;j++){
				for(i=1;i<nx-1;i++){
					if(FlagExt[k][j*nx+i] && hd[k][j*nx+i-1]>=1){
						hd[k][j*nx+i]=hd[k][j*nx+i-1];
			      		}
		    		}
		 	 }
		}

		//最上層にににに次結合すべきボクセルがあるか否かを調査・最下層と同様な操作になるので適宜差し替え
		for(j=1;j<ny-1;j++){
			for(i=1;i<nx-1;i++){
				if(FlagExt[nSlices-1][j*nx+i] && hd[nSlices-1][j*nx+i]==BLACK){
					if(!FlagExt[nSlices-1][j*nx+i-1]){		//左が非平坦領域

						code = 7;			//第１スクリーニングは斜め上（＝17個の評価）

						if(checkNeighbourUP17(i,j,nSlices-1,nx,ny,nSlices,FlagExt,hd,check_result)){

							if (check_result[2] > 0){

								if (check_result[0] == -1){		//渡り層以外に隣接なし・別領域の作成

									label++;
                                    LabelingBorder(i,j,nSlices-1,code,label,nx,ny,FlagExt,hd);

								}
								else {
									//渡り層と隣接する場合には整数をそのまま利用
                            							LabelingBorder(i,j,nSlices-1,code,check_result[0],nx,ny,FlagExt,hd);

								}

							}
							else if (check_result[2] == 0){	//位置的に中間領域に至らなくても、近傍＝最下層のみであれば平坦に近い（？）

								if (check_result[0] == -1){		//渡り層以外に隣接なし・別領域の作成

									label++;
	                    					hd[nSlices-1][j*nx+i]=(short)label;	//外周部のみなので追跡放棄

								}
								else {
									//渡り層と隣接する場合には整数をそのまま利用
	                    						hd[nSlices-1][j*nx+i]=(short)check_result[0];	//外周部のみなので追跡放棄

								}

							}

						}
					}
					else if (!FlagExt[nSlices-1][j*nx+i+1]){		//左が平坦領域・右が非平坦領域

						code = 3;			//第１スクリーニングは斜め下（＝17個の評価）

						label0 = 0;
                            			for(ii=i+1;ii<nx-1;ii++){
				        			if(hd[nSlices-1][j*nx+ii]>=1){
				        				label0 = hd[nSlices-1][j*nx+ii];		//平坦領域の内側を追跡→ラベリング

				            				break;
                           				}
                       				}

                       				LabelingBorder(i,j,nSlices-1,code,label0,nx,ny,FlagExt,hd);
                   			}

            			}

		    	}
		}


		// 最上層の未ラべリングのボクセルがあれば同じラベルで上書き
		for(j=1;j<ny-1;j++){
			for(i=1;i<nx-1;i++){
				if(FlagExt[nSlices-1][j*nx+i] && hd[nSlices-1][j*nx+i-1]>=1){
					hd[nSlices-1][j*nx+i]=hd[nSlices-1][j*nx+i-1];
			      	}
		    	}
		 }

		 // This is the highest label issued, not the number of regions left after merging.
		 numLabel = label;

    }

    /**
     * Follows the outline of the flagged area within slice k, starting at (i, j) and writing label
     * onto each flagged voxel it steps to. Direction codes move to: 0 (i, j+1), 1 (i+1, j+1), 2
     * (i+1, j), 3 (i+1, j-1), 4 (i, j-1), 5 (i-1, j-1), 6 (i-1, j), 7 (i-1, j+1). The start needs
     * a flagged neighbour in its slice, otherwise the code cycles forever without returning to the
     * start.
     */
    public void LabelingBorder(int i,int j,int k, int code, int label, int nx, int ny, boolean [][] FlagExt, short[][] hd)
    {
        int iStart=i;
        int i1=i;
        int jStart=j;
        int j1=j;
        int i2 = 0;
        int j2 = 0;

        // Tested after each step, so the loop ends on the step that lands on the start and labels
        // it; i2 and j2 start at 0, which no start from getBorder equals, because its loops begin
        // at 1.
        while(i2!=iStart || j2!=jStart){

				switch(code)
				{
					case 0:
					  i2=i1;
					  j2=j1+1;

					  // Every case follows one rule: a flagged target turns the code back by two
					  // (0 to 6, 1 to 7, 2 to 0), and an unflagged target advances it by one.
					  // Example: from (5,5) with code 7, an unflagged (4,6) sets code 0, then a
					  // flagged (5,6) is labeled, becomes current and sets code 6.
					  if(FlagExt[k][j2*nx+i2]){ code = 6;}else {code = 1;}

					  break;

					case 1:
					  i2=i1+1;
					  j2=j1+1;

					  if(FlagExt[k][j2*nx+i2]){ code = 7;}else {code = 2;}

					  break;

					case 2:
					  i2=i1+1;
					  j2=j1;

					  if(FlagExt[k][j2*nx+i2]){ code = 0;}else {code = 3;}

					  break;

					case 3:
					  i2=i1+1;
					  j2=j1-1;

					  if(FlagExt[k][j2*nx+i2]){ code = 1;}else {code = 4;}

					  break;

					case 4:
					  i2=i1;
					  j2=j1-1;

					  if(FlagExt[k][j2*nx+i2]){ code = 2;}else {code = 5;}

					  break;

					case 5:
					  i2=i1-1;
					  j2=j1-1;

					  if(FlagExt[k][j2*nx+i2]){ code = 3;}else {code = 6;}

					  break;

					case 6:
					  i2=i1-1;
					  j2=j1;

					  if(FlagExt[k][j2*nx+i2]){ code = 4;}else {code = 7;}

					  break;

					case 7:
					  i2=i1-1;
					  j2=j1+1;

					  if(FlagExt[k][j2*nx+i2]){ code = 5;}else {code = 0;}

					  break;
										}//switch(code)

										// Only flagged targets are labeled and moved to; after an
										// unflagged one, the next iteration retries from the same
										// voxel with the next code.
										if( FlagExt[k][j2*nx+i2] ){
											hd[k][j2*nx+i2]=(short)label;

											i1=i2;
											j1=j2;
				    		}

	  		}

    }

    /**
     * Copies FlagExt2 into FlagExt3 and grows it with whole cubes. For each half-size r, every
     * grid point spaced r apart whose cube of side 2r holds both flagged and unflagged voxels is
     * measured. A cube with standard deviation below RG_TH_SD and mean within TH_PIX of PIX_AVE is
     * flagged entirely. Passes at one r repeat until none fills a cube; each filled cube had an
     * unflagged voxel, so every fill adds voxels and the repeats end.
     */
    public void RegionGrowingMain(int width,int height,int nSlices,short[][] pixels, boolean [][]FlagExt2, boolean [][]FlagExt3){

    IJ.log("PIX_AVE:"+PIX_AVE);
    IJ.log("R_ini:"+R_ini);
    IJ.log("RG_TH_SD"+RG_TH_SD);

	double[] result = new double[5];

	int loop_x,loop_y,loop_z;

  int r_temp = R_ini;
	int cnt_fill = 1;

	for (loop_z=0;loop_z<nSlices;loop_z++){		//初期化
			for (loop_y=0;loop_y<height;loop_y++){
				for (loop_x=0;loop_x<width;loop_x++){
					FlagExt3[loop_z][loop_y*width+loop_x] = FlagExt2[loop_z][loop_y*width+loop_x];

			}
		}
	}

  // With the defaults the half-size runs 50, 42, 34, 26, 18; the next value, 10, is below R_min
  // and ends the loop.
  while(r_temp >= R_min){

		cnt_fill = 1;

		IJ.log("半径："+r_temp+"開始");

		while(cnt_fill > 0){
	    		cnt_fill = 0;

			for(int z=0;z<nSlices;z +=r_temp){
				for(int y=0;y<height;y +=r_temp){
					for(int x=0;x<width;x +=r_temp){

		  		// Cubes that are entirely flagged or entirely unflagged are skipped, so only cubes
		  		// straddling the region's edge can grow it.
		  		if(checkCube(x,y,z,r_temp,width,height,nSlices, FlagExt3)){		//立方体中に抽出領域と非抽出領域が混在する場合のみに対応

					MeasureCubeSD(x,y,z,r_temp,width,height,nSlices, pixels,result);		//平均値・標準偏差・最大・最小値を算出

			  		if (result[1] < RG_TH_SD && result[0] > PIX_AVE - TH_PIX && result[0] < PIX_AVE + TH_PIX){		//平均値・標準偏差条件を満たせば拡張処理を行う

                    IJ.log("拡張処理適用：("+(x)+", "+(y)+", "+(z)+"), R="+r_temp);

					    		FillCube_Boolean(x,y,z,r_temp,width,height,nSlices, FlagExt3);

					    		cnt_fill ++;

				    	}
				 }
			     }
		  }

		}
    }

    		r_temp = r_temp - R_sub;

    }

    //２値画像の表示
		ImageStack New_Stack = new ImageStack(width,height); // 新しくスタックを作る
		for(int i=0; i<nSlices; i++){
	    	ImageProcessor temp_ip = new ByteProcessor(width, height);
	    	byte[] temp_ip_pixels = (byte[])temp_ip.getPixels();

	    	for(int y=0; y<height; y++){
				for(int x=0; x<width; x++){
		    		int idx = (y*width)+x;

		    		// A new ByteProcessor starts at 0, so only flagged voxels need writing.
		    		if(FlagExt3[i][idx]){
						temp_ip_pixels[idx]=WHITE;
					}
	    		}
			}

	    	New_Stack.addSlice("Processed Images LiverArea"  , temp_ip);
		}

		ImagePlus final_imp = new ImagePlus("Processed Images LiverArea" , New_Stack);
		final_imp.show();

    }

    /**
     * Grows FlagExt2 into FlagExt3, starting r at the smallest power of two that is at least
     * FLAT_GRID_INI (100 gives 128) and halving it while it is at least FLAT_GRID_MIN. Grid points
     * are r/2 apart, so the cubes of side 2r overlap. When a mixed cube passes the mean and
     * deviation tests, each of its eight side-r sub-cubes whose minimum and maximum both fall
     * inside mean ± COEF_SIGMA·SD is flagged. Passes repeat until no voxel is newly flagged.
     */
    public void RegionGrowingMainCube(int width,int height,int nSlices,short[][] pixels, boolean [][]FlagExt2, boolean [][]FlagExt3){

   	 IJ.log("PIX_AVE:"+PIX_AVE);
   	 IJ.log("RG_TH_SD:"+RG_TH_SD);

	int dx,dy,dz;

	    double[] result = new double[5];
   	 double[] sub_stat = new double[5];

    	int loop_x,loop_y,loop_z;

    int r_temp = 1;
   	 int cnt_fill = 1;

    	while(r_temp < FLAT_GRID_INI){r_temp *=2;}		//FLAT_GRID_INI以上の最小の2のべき乗から開始

    	for (loop_z=0;loop_z<nSlices;loop_z++){		//初期化
   			for (loop_y=0;loop_y<height;loop_y++){
   				for (loop_x=0;loop_x<width;loop_x++){
   					FlagExt3[loop_z][loop_y*width+loop_x] = FlagExt2[loop_z][loop_y*width+loop_x];			//前段階のFlagExt2をFlagExt3にコピー

   			}
   		}
   	}

    while(r_temp>=FLAT_GRID_MIN){

	    	    cnt_fill = 1;

   		 IJ.log("半径："+r_temp+"開始");

    while(cnt_fill > 0){
    		cnt_fill = 0;

   			// The step r_temp/2 is 0 when r_temp is 1, so FLAT_GRID_MIN must be at least 2 for
   			// these loops to advance.
   			for(int z=0;z<nSlices;z +=r_temp/2){
   				for(int y=0;y<height;y +=r_temp/2){
   					for(int x=0;x<width;x +=r_temp/2){

   		if(checkCube(x,y,z,r_temp,width,height,nSlices,FlagExt3)){		//立方体中に抽出領域と非抽出領域が混在する場合のみに対応

   					MeasureCubeSD(x,y,z,r_temp,width,height,nSlices,pixels,result);		//平均値・標準偏差・最大・最小値を算出

   			if (result[1]<RG_TH_SD && result[0] > PIX_AVE-TH_PIX && result[0] < PIX_AVE+TH_PIX){		//平均値・標準偏差条件を満たせば拡張処理を行う
                    	IJ.log("拡張処理候補："+"("+(x)+", "+(y)+", "+(z)+"), R="+r_temp);

					for(dz=-r_temp; dz<r_temp ; dz+=r_temp){				//隣接８個を下位近傍とみなして、8個の下位近傍で所属基準を評価
							for(dy=-r_temp; dy<r_temp ; dy+=r_temp){
									for(dx=-r_temp; dx<r_temp ; dx+=r_temp){

						MeasureSubCubeSD(x+dx,y+dy,z+dz,r_temp,width,height,nSlices,pixels, sub_stat);                                     //平均値・標準偏差・最大・最小値を算出

							// Example: mean 1100 and standard deviation 20 give bounds 1050 and
							// 1150, so a sub-cube needs its minimum above 1050 and its maximum
							// below 1150.
							if(sub_stat[4] > result[0] - COEF_SIGMA*result[1] ){
						    	if(sub_stat[3] < result[0] + COEF_SIGMA*result[1] ){           //下位近傍の最大・最小値レベルでも所属判定条件を満たす場合

								int count = FillSubCube_Boolean_count(x+dx,y+dy,z+dz,r_temp,width,height,nSlices, FlagExt3);

								// cnt_fill counts only voxels that turn from false to true, so the
								// pass loop ends as soon as a full pass leaves FlagExt3 unchanged.
								cnt_fill = cnt_fill + count;		//下位近傍のボクセルを領域に帰属させる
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

    		r_temp = r_temp / 2;

    }

   	  //２値画像の表示
   		ImageStack New_Stack = new ImageStack(width,height); // 新しくスタックを作る
   		for(int i=0; i<nSlices; i++){
   	    	ImageProcessor temp_ip = new ByteProcessor(width, height);
   	    	byte[] temp_ip_pixels = (byte[])temp_ip.getPixels();

   	    	for(int y=0; y<height; y++){
   			for(int x=0; x<width; x++){
   		    		int idx = (y*width)+x;

   		    		if(FlagExt3[i][idx]){
   					temp_ip_pixels[idx]=WHITE;
	   			}
	    		}
			}

	    	New_Stack.addSlice("Processed Images LiverArea"  , temp_ip);
		}

		ImagePlus final_imp = new ImagePlus("Processed Images LiverArea" , New_Stack);
		final_imp.show();

    }

    /**
     * Overload for byte volumes: true only when the voxel is WHITE and at least one of its 26
     * neighbours is BLACK. Offsets are not bounds-checked, so it suits interior voxels only.
     */
    public boolean checkNeighbour26(int nx, int ny, int nz, int width, int height, int nSlices, byte[][] pixels){

		int i,j,k;
		int cnt = 0;

		if (pixels[nz][ny*width+nx]==WHITE){		//既追跡ボクセルのみ評価
			for(k=-1;k<=1;k++){
				for(j=-1;j<=1;j++){
					for(i=-1;i<=1;i++){		// k=0（中間層）：（i,j）=(0,0)：さらにスキップ

					if(k==0 && j==0 && i==0){continue;}

					if(pixels[nz+k][(ny+j)*width+nx+i]==BLACK ){
					//非追跡（真に未抽出、抽出された結果背景に置き換えられたものを含む）

		    				cnt++;

		    			}
				   	}
				}
		  	}
		}

		if(cnt>0){return true;}else{return false;}
    }

    /**
     * True when the centre is flagged and the ball of radius r around it, clipped to the image,
     * holds any unflagged voxel; an unflagged centre always gives false.
     */
    public boolean checkSphere(int center_x, int center_y, int center_z, int r, int width, int height, int nSlices, boolean[][] FlagExt){

	int dx,dy,dz;
	int cnt = 0;

	if (FlagExt[center_z][center_y*width+center_x]){

		for(dz=-r; dz<=r; dz++){

			for(dy=-r; dy<=r; dy++){

				for(dx=-r; dx<=r; dx++){

		    if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
		    if(center_z+dz>=nSlices || center_y+dy>=height || center_x+dx>=width) {continue;}
		    //画像サイズを超える場合はスキップ

		    if(Math.sqrt(Math.pow(dz,2)+Math.pow(dy,2)+Math.pow(dx,2)) <= r){
			    boolean value = FlagExt[center_z+dz][(center_y+dy)*width+center_x+dx];
					if(!value){cnt++;}			//抽出されなかったもの（非平坦領域など）があれば真とする
				}//球体
			}//x
		}//y
	}//z

	}

		if (cnt>0){
			return true;
		}else{
		return false;
		}
    }

    /**
     * Over the half-open cube [-r, r) on each axis, clipped to the image, returns true only when
     * both flagged and unflagged voxels occur.
     */
    public boolean checkCube(int center_x, int center_y, int center_z, int r, int width, int height, int nSlices, boolean[][] FlagExt){

		int dx,dy,dz;

		int cnt_false = 0;
		int cnt_true = 0;

		for(dz=-r; dz<r; dz++){

		  	for(dy=-r ;dy<r ;dy++){

		  		for(dx=-r; dx<r; dx++){

		      	if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
		      	if(center_z+dz>=nSlices || center_y+dy>=height || center_x+dx>=width) {continue;}
			    //画像サイズを超える場合はスキップ

			    	boolean value = FlagExt[center_z+dz][(center_y+dy)*width+center_x+dx];
					if(!value){cnt_false++;}			//抽出されなかったもの（非平坦領域など）
					else if(value){cnt_true++;}			//既拡張領域

		 		}//x
		    }//y
		}//z

		if (cnt_false>0 && cnt_true>0){
			return true;
		}
		else{
			return false;
		}
    }

    /**
     * Measures voxels at offsets -r to r-1 on each axis, skipping any outside the image, and
     * writes mean, population standard deviation, a slice-difference term, maximum and minimum to
     * result[0..4]. The difference term adds voxels with dz > 0, subtracts those with dz < 0 and
     * divides by the voxel count. Max and min start at -2048 and 2048, so result[3] never drops
     * below -2048 and result[4] never exceeds 2048. If no voxel is inside the image, the divisions
     * give NaN.
     */
    public boolean MeasureCubeSD(int center_x, int center_y, int center_z, int r, int width, int height, int slices, short[][] pixels, double[] result){

		int idx;

		double temp_max = -2048.0;
		double temp_min = 2048.0;

		double sum = 0.0;
		double square_sum = 0.0;
		double sub = 0.0;
		double sub_per_vox = 0.0;

		int dx,dy,dz;
		int num_vox = 0;


		for(dz=-r;dz<r;dz++){
			for(dy=-r;dy<r;dy++){
				for(dx=-r;dx<r;dx++){

					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
					//画像サイズを超える場合はスキップ

					idx = pixels[center_z+dz][(center_y+dy)*width+center_x+dx];

					// idx is the voxel as a signed short widened to int, so stored 16-bit values
					// above 32767 arrive negative.
					if (idx > temp_max){temp_max = idx;}
					if (idx < temp_min){temp_min = idx;}
			        	sum += idx;
	                                num_vox ++;
				}
			}
		}

		double average = (sum/num_vox);

		for(dz=-r;dz<r;dz++){
			for(dy=-r;dy<r;dy++){
				for(dx=-r;dx<r;dx++){
					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
					//画像サイズを超える場合はスキップ

					idx = pixels[center_z+dz][(center_y+dy)*width+center_x+dx];

					if (dz<0){sub = sub - idx;}
					else if (dz>0){sub = sub + idx;}

					square_sum += Math.pow(idx-average,2);

				}
			}
		}

		double st_dev = Math.sqrt(square_sum/num_vox);

		sub_per_vox = sub/num_vox;
		result[0] = average;		//平均値
		result[1] = st_dev;			//標準偏差
		result[2] = sub_per_vox;	//Z方向・上下に1スライスあたりの差分

		result[3] = temp_max;			//最大値
		result[4] = temp_min;			//最小値

		return true;

    }

    /**
     * Same statistics as MeasureCubeSD over the side-r cube whose lowest corner is the given
     * point, at offsets 0 to r-1.
     */
    public boolean MeasureSubCubeSD(int center_x, int center_y, int center_z, int r, int width, int height, int slices, short[][] pixels, double[] result){

   		int idx;

   		double temp_max = -2048.0;
   		double temp_min = 2048.0;

   		double sum = 0.0;
   		double square_sum = 0.0;
   		double sub = 0.0;
   		double sub_per_vox = 0.0;

   		int dx,dy,dz;
   		int num_vox = 0;


   		// dz is never negative here, so the difference term only adds the voxels with dz > 0.
   		for(dz=0;dz<r;dz++){
   			for(dy=0 ;dy<r;dy++){
   				for(dx=0 ;dx<r;dx++){

   		      		if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
		      		if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
			      	//画像サイズを超える場合はスキップ

   					idx = pixels[center_z+dz][(center_y+dy)*width+center_x+dx];

   					if (idx > temp_max){temp_max = idx;}
   					if (idx < temp_min){temp_min = idx;}
   			       	sum += idx;
   	                                num_vox ++;

   			}
   		}
   	}

   	double average = (sum/num_vox);

   	for(dz=0;dz<r;dz++){
   		for(dy=0 ;dy<r;dy++){
   			for(dx=0;dx<r;dx++){

   	      		if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
   		      	if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
   			    //画像サイズを超える場合はスキップ

   				idx = pixels[center_z+dz][(center_y+dy)*width+center_x+dx];

   				if (dz<0){sub = sub - idx;}
   				else if (dz>0){sub = sub + idx;}

   				square_sum += Math.pow(idx-average,2);

   			}
   		}
   	}

   	double st_dev = Math.sqrt(square_sum/num_vox);

   	sub_per_vox = sub/num_vox;
   	result[0] = average;		//平均値
   	result[1] = st_dev;			//標準偏差
   	result[2] = sub_per_vox;	//Z方向・上下に1スライスあたりの差分

   	result[3] = temp_max;			//最大値
   	result[4] = temp_min;			//最小値

   	return true;

       }

    /**
     * Statistics over the ball of radius r, boundary included, clipped to the image; only
     * result[0..2] are written, and result[3] and result[4] keep their previous contents.
     */
    public boolean MeasureSphereSD(int center_x, int center_y, int center_z, int r, int width, int height, int slices, short[][] pixels, double[] result){

		int idx;

		double temp_max = -2048.0;
		double temp_min = 2048.0;

		double sum = 0.0;
		double square_sum = 0.0;
		double sub = 0.0;
		double sub_per_vox = 0.0;

		int dx,dy,dz;
		int num_vox = 0;


		for(dz=-r; dz<=r; dz++){
			for(dy=-r; dy<=r; dy++){
				for(dx=-r; dx<=r; dx++){

					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
					//画像サイズを超える場合はスキップ

					if(Math.sqrt(Math.pow(dz,2)+Math.pow(dy,2)+Math.pow(dx,2)) <= r){		//球体

						idx = pixels[center_z+dz][(center_y+dy)*width+center_x+dx];

						if (idx > temp_max){temp_max = idx;}
						if (idx < temp_min){temp_min = idx;}
			        		sum += idx;
	                                        num_vox ++;
					}//球体
				}//x
			}//y
		}//z

		double average = (sum/num_vox);

		for(dz=-r; dz<=r; dz++){
			for(dy=-r; dy<=r; dy++){
				for(dx=-r; dx<=r; dx++){
					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
					//画像サイズを超える場合はスキップ

					if(Math.sqrt(Math.pow(dz,2)+Math.pow(dy,2)+Math.pow(dx,2)) <= r){		//球体
						idx = pixels[center_z+dz][(center_y+dy)*width+center_x+dx];

						if (dz<0){sub = sub - idx;}
						else if (dz>0){sub = sub + idx;}

						square_sum += Math.pow(idx-average,2);

					}//球体
				}//x
			}//y
		}//z

		double st_dev = Math.sqrt(square_sum/num_vox);

		sub_per_vox = sub/num_vox;
		result[0] = average;		//平均値
		result[1] = st_dev;			//標準偏差
		result[2] = sub_per_vox;	//Z方向・上下に1スライスあたりの差分

		return true;

    }

    /**
     * Like MeasureSphereSD, but for a ball that does not fit the image it zeroes result[0..2] and
     * returns false. The bounds test runs before the ball test, so any voxel of the enclosing cube
     * [-r, r] outside the image is enough; with r = 30, a centre at x = 20 fails, because 20 - 30
     * is negative.
     */
    public boolean MeasureSphereSD_Outcheck(int center_x, int center_y, int center_z, int r, int width, int height, int slices, short[][] pixels, double[] result){
		int idx;

		double temp_max = -2048.0;
		double temp_min = 2048.0;

		double sum = 0.0;
		double square_sum = 0.0;
		double sub = 0.0;
		double sub_per_vox = 0.0;

		int dx,dy,dz;
		int num_vox = 0;


		for(dz=-r; dz<=r; dz++){
			for(dy=-r; dy<=r; dy++){
				for(dx=-r; dx<=r; dx++){

					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {result[0]=0.0;	result[1]=0.0;	result[2]=0.0;	return false;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {result[0]=0.0;	result[1]=0.0;	result[2]=0.0;	return false;}
					//画像サイズを超える場合は評価しない

					if(Math.sqrt(Math.pow(dz,2)+Math.pow(dy,2)+Math.pow(dx,2)) <= r){		//球体

						idx = pixels[center_z+dz][(center_y+dy)*width+center_x+dx];

						if (idx > temp_max){temp_max = idx;}
						if (idx < temp_min){temp_min = idx;}
				        	sum += idx;
	                                        num_vox ++;
					}//球体
				}//x
			}//y
		}//z

		double average = (sum/num_vox);

		for(dz=-r; dz<=r; dz++){
			for(dy=-r; dy<=r; dy++){
				for(dx=-r; dx<=r; dx++){
					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
					//画像サイズを超える場合はスキップ

					if(Math.sqrt(Math.pow(dz,2)+Math.pow(dy,2)+Math.pow(dx,2)) <= r){		//球体
						idx = pixels[center_z+dz][(center_y+dy)*width+center_x+dx];

						if (dz<0){sub = sub - idx;}
						else if (dz>0){sub = sub + idx;}

						square_sum += Math.pow(idx-average,2);

					}//球体
				}//x
			}//y
		}//z

		double st_dev = Math.sqrt(square_sum/num_vox);

		sub_per_vox = sub/num_vox;
		result[0] = average;		//平均値
		result[1] = st_dev;			//標準偏差
		result[2] = sub_per_vox;	//Z方向・上下に1スライスあたりの差分

		return true;

    }


	/**
	 * Writes WHITE into every voxel of the ball of radius r, boundary included and clipped to the
	 * image.
	 */
	public void FillSphere(int center_x, int center_y, int center_z, int r, int width, int height, int slices, byte[][] pixels){			//基準球内を白色化

		int dx,dy,dz;

		for(dz=-r; dz<=r; dz++){
			for(dy=-r; dy<=r; dy++){
				for(dx=-r; dx<=r; dx++){
					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
					//画像サイズを超える場合はスキップ

					if(Math.sqrt(Math.pow(dz,2)+Math.pow(dy,2)+Math.pow(dx,2)) <= r){		//球体
						pixels[center_z+dz][(center_y+dy)*width+center_x+dx] = WHITE;
					}//球体
				}//x
			}//y
		}//z
	}

	/**
	 * Writes WHITE over the half-open cube [-r, r), clipped to the image, the same range
	 * MeasureCubeSD reads.
	 */
	public void FillCube(int center_x, int center_y, int center_z, int r, int width, int height, int slices, byte[][] pixels){			//基準立方体内を白色化

		int dx,dy,dz;

		for(dz=-r; dz<r; dz++){

			for(dy=-r; dy<r; dy++){

				for(dx=-r; dx<r; dx++){

					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
						//画像サイズを超える場合はスキップ

					pixels[center_z+dz][(center_y+dy)*width+center_x+dx] = WHITE;

				}//x
			}//y
		}//z

	}


	/**
	 * Boolean counterpart of FillSphere: sets every flag in the clipped ball of radius r.
	 */
	public void FillSphere_Boolean(int center_x, int center_y, int center_z, int r, int width, int height, int slices, boolean[][] result){			//基準球内を抽出済みフラグON

		int dx,dy,dz;

		for(dz=-r; dz<=r; dz++){
			for(dy=-r; dy<=r; dy++){
				for(dx=-r; dx<=r; dx++){
					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
					//画像サイズを超える場合はスキップ

					if(Math.sqrt(Math.pow(dz,2)+Math.pow(dy,2)+Math.pow(dx,2)) <= r){		//球体
						result[center_z+dz][(center_y+dy)*width+center_x+dx] = true;
					}//球体
				}//x
			}//y
		}//z
	}

    /**
     * Sets every flag in the clipped half-open cube [-r, r), as used by RegionGrowingMain.
     */
    public void FillCube_Boolean(int center_x, int center_y, int center_z, int r, int width, int height, int slices, boolean[][] result){			//基準正方体内を抽出済みフラグON

		int dx,dy,dz;

		for(dz=-r; dz<r; dz++){
			for(dy=-r; dy<r; dy++){
				for(dx=-r; dx<r; dx++){
					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
					//画像サイズを超える場合はスキップ

				    	result[center_z+dz][(center_y+dy)*width+center_x+dx] = true;

				}//x
			}//y
		}//z
	}

    /**
     * Sets the flags of the side-r cube whose lowest corner is the given point, clipped to the
     * image.
     */
    public void FillSubCube_Boolean(int center_x, int center_y, int center_z, int r, int width, int height, int slices, boolean[][] result){	//基準正方体内を抽出済みフラグON

	int dx,dy,dz;

		for(dz=0; dz<r; dz++){
			for(dy=0; dy<r; dy++){
				for(dx=0; dx<r; dx++){
					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
					//画像サイズを超える場合はスキップ

				      result[center_z+dz][(center_y+dy)*width+center_x+dx] = true;

				}//x
			}//y
		}//z
	}

    /**
     * Flags the clipped cube [-r, r) and returns how many voxels were newly switched on; voxels
     * already flagged are left alone and not counted.
     */
    public int FillCube_Boolean_count(int center_x, int center_y, int center_z, int r, int width, int height, int slices, boolean[][] result){	//セルカウント時同時評価用（同期処理）

	int dx,dy,dz;

	int count = 0;

		for(dz=-r; dz<r; dz++){
			for(dy=-r; dy<r; dy++){
				for(dx=-r; dx<r; dx++){
					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
					//画像サイズを超える場合はスキップ

	    				if(result[center_z+dz][(center_y+dy)*width+center_x+dx] == false){
	    			    		result[center_z+dz][(center_y+dy)*width+center_x+dx] = true;

	    					count++;							//真に抽出された場合のみカウント
	    				}
				}//x
			}//y
		}//z

	return count;
	}

    /**
     * Same for the side-r cube with its lowest corner at the given point, so calls at offsets -r
     * and 0 tile a cube of side 2r; r = 8 fully inside the image with 100 voxels already flagged
     * returns 512 - 100 = 412.
     */
    public int FillSubCube_Boolean_count(int center_x, int center_y, int center_z, int r, int width, int height, int slices, boolean[][] result){	//セルカウント時同時評価用（同期処理）

	int dy,dx,dz;

	int count = 0;

		for(dz=0; dz<r; dz++){
			for(dy=0; dy<r; dy++){
				for(dx=0; dx<r; dx++){
					if(center_z+dz<0 || center_y+dy<0 || center_x+dx<0) {continue;}
					if(center_z+dz>=slices || center_y+dy>=height || center_x+dx>=width) {continue;}
					//画像サイズを超える場合はスキップ

	    				if(result[center_z+dz][(center_y+dy)*width+center_x+dx] == false){
	    			    		result[center_z+dz][(center_y+dy)*width+center_x+dx] = true;

	    					count++;							//真に抽出された場合のみカウント
	    				}
				}//x
			}//y
		}//z

	return count;
	}

    /**
     * Counts voxels with positive labels, leaving out 0 (flagged but unlabeled) and -1
     * (unflagged); MeasureRegion uses the total to stop early.
     */
    public int CountLabeledPixel(int nx, int ny, int nSlices, short[][] hd){		//ラベル済みボクセル数

	int i,j,k;
	int count = 0;
	
	for(k=0; k<nSlices; k++){
		for(j=0; j<ny; j++){
			for(i=0; i<nx; i++){

				if(hd[k][j*nx+i] > 0){			//ラベル済みボクセルは正値

					count++;
			        }
			}
		}
	}

	return count;

    }

}
