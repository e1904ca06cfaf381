/*
 * Builds a 3×3 symmetric Hessian of a 16-bit volume at one voxel and turns its eigenvalues into a
 * vessel-likeness score. CalcHessian takes finite differences of the raw voxels, while
 * CalcHessianGauss first rebuilds a Gaussian kernel and smooths each of its 19 sample points,
 * optionally weighting voxels by closeness to Mean. Both write the six components into the
 * inherited matrix and call CalcEigenVal, which CalcProbability then reads, so one of them must
 * run before CalcProbability. The kernel, its cut-off and the contrast settings are fields shared
 * by SetGauss and Gauss.
 */
package weldeZa.MyFilter.Matrix;

public class Hessian extends Matrix
{
	//Hessian成分を格納する
	private double Dxx, Dxy, Dxz, Dyy, Dyz, Dzz;
	
	//コンストラクタ
	public Hessian()
	{
		super(3);
	}
	
    /**
     * 対称行列（ヘシアン行列）を生成する
     * @param srcdata スライスデータ（スライス数×スライスのピクセル数）
     * @param Width ボリュームデータの幅
     * @param X ボリュームデータのX座標値（左上が原点）
     * @param Y ボリュームデータのY座標値（左上が原点）
     * @param Z ボリュームデータのZ座標値（左上が原点）
     */	
	public void CalcHessian(short[][] srcdata, int Width, int X, int Y, int Z)
	{
		// X, Y and Z must each lie at least one voxel inside the volume, since the neighbor reads
		// are not clamped. Second differences use unit spacing: neighbors 10 and 14 around a
		// center of 11 give Dxx = 10 + 14 − 22 = 2.
		double CenterVal = srcdata[Z][Y*Width+X]; 
		
		//Dxx ： x軸に対し２回微分、その他の変数に対しては変化しないので、二回微分のみ
		Dxx = srcdata[Z][Y*Width+X-1] + srcdata[Z][Y*Width+X+1] - CenterVal*2.0;
		
		//Dyy ： y軸に対し２回微分、その他の変数に対しては変化しないので、二回微分のみ
		Dyy = srcdata[Z][(Y-1)*Width+X] + srcdata[Z][(Y+1)*Width+X] - CenterVal*2.0;
		
		//Dzz ： z軸に対し２回微分、その他の変数に対しては変化しないので、二回微分のみ
		Dzz = srcdata[Z-1][Y*Width+X] + srcdata[Z+1][Y*Width+X] - CenterVal*2.0;
		
		//Dxy ： x・y軸に対し微分、その他の変数に対しては変化しないので、二変数のみ
		Dxy = ((srcdata[Z][(Y+1)*Width+X+1] - srcdata[Z][(Y-1)*Width+X+1]) + (srcdata[Z][(Y-1)*Width+X-1] - srcdata[Z][(Y+1)*Width+X-1])) /4.0;
		
		//Dxz ： x・z軸に対し微分、その他の変数に対しては変化しないので、二変数のみ
		Dxz = ((srcdata[Z+1][Y*Width+X+1] - srcdata[Z-1][Y*Width+X+1]) + (srcdata[Z-1][Y*Width+X-1] - srcdata[Z+1][Y*Width+X-1])) /4.0;
		
		//Dyz ： y・z軸に対し微分、その他の変数に対しては変化しないので、二変数のみ
		Dyz = ((srcdata[Z+1][(Y+1)*Width+X] - srcdata[Z-1][(Y+1)*Width+X]) + (srcdata[Z-1][(Y-1)*Width+X] - srcdata[Z+1][(Y-1)*Width+X])) /4.0;
		
        // The matrix is symmetric, so each mixed term is written to both off-diagonal cells and
        // the argument order of SetVal does not change the result.
        super.SetVal(0, 0, Dxx); super.SetVal(1, 0, Dxy);	super.SetVal(2, 0, Dxz);
        super.SetVal(0, 1, Dxy); super.SetVal(1, 1, Dyy);	super.SetVal(2, 1, Dyz);
        super.SetVal(0, 2, Dxz); super.SetVal(1, 2, Dyz);	super.SetVal(2, 2, Dzz);	
        
        super.CalcEigenVal();
	}
	
    /**
     * 対称行列（ヘシアン行列）をガウス平滑化処理後に計算しなおす
     * @param srcdata スライスデータ（スライス数×スライスのピクセル数）
     * @param Width ボリュームデータの幅
     * @param Height ボリュームデータの高
     * @param Depth ボリュームデータの奥行き
     * @param X ボリュームデータのX座標値（左上が原点）
     * @param Y ボリュームデータのY座標値（左上が原点）
     * @param Z ボリュームデータのZ座標値（左上が原点）
     * @param scale ガウス平滑化のσ
     */		
	public void CalcHessianGauss(short[][] srcdata, int Width, int Height, int Depth, int X, int Y, int Z, double scale)
	{
		// The kernel is rebuilt from scale on every call, which also resets the cut-off that Gauss
		// uses.
		SetGauss(scale);
		
		// Gauss clamps coordinates, so unlike CalcHessian this works on edge voxels too.
		double CenterVal = Gauss(srcdata, Width, Height, Depth, X, Y, Z);
		
		//周辺値ガウス平滑化
		double ValW = Gauss(srcdata, Width, Height, Depth,  X-1, Y,   Z);	//W:West
		double ValE = Gauss(srcdata, Width, Height, Depth,  X+1, Y,   Z);	//E:East
		double ValN = Gauss(srcdata, Width, Height, Depth,  X,   Y-1, Z);	//N:North
		double ValS = Gauss(srcdata, Width, Height, Depth,  X,   	Y+1, Z);	//S:South
		double ValU = Gauss(srcdata, Width, Height, Depth,  X,   	Y, Z+1);	//U:Up
		double ValB = Gauss(srcdata, Width, Height, Depth,  X,   	Y, Z-1);	//B:Back
		double ValSE = Gauss(srcdata, Width, Height, Depth, X+1, 	Y+1, Z);	//SE:Southeast
		double ValNE = Gauss(srcdata, Width, Height, Depth, X+1, 	Y-1, Z);	//NE:Northeast
		double ValNW = Gauss(srcdata, Width, Height, Depth, X-1, 	Y-1, Z);	//NW:Northwest
		double ValSW = Gauss(srcdata, Width, Height, Depth, X-1, 	Y+1, Z);	//SW:Southwest	
		double ValUE = Gauss(srcdata, Width, Height, Depth, X+1, 	Y, Z+1);	//UE:UpEast		
		double ValBE = Gauss(srcdata, Width, Height, Depth, X+1, 	Y, Z-1);	//BE:BackEast
		double ValBW = Gauss(srcdata, Width, Height, Depth, X-1, 	Y, Z-1);	//BW:BackWest
		double ValUW = Gauss(srcdata, Width, Height, Depth, X-1, 	Y, Z+1);	//UW:UpWest
		double ValUS = Gauss(srcdata, Width, Height, Depth, X  , 	Y+1, Z+1); //US:UpSouth
		double ValBS = Gauss(srcdata, Width, Height, Depth, X  ,	Y+1, Z-1); //BS:BackSouth
		double ValBN = Gauss(srcdata, Width, Height, Depth, X,		Y-1, Z-1); //BN:BackNorth
		double ValUN = Gauss(srcdata, Width, Height, Depth, X  ,	Y-1, Z+1); //UN:UpNorth
		
		
		Dxx = ValW + ValE - CenterVal*2.0;
		Dyy = ValN + ValS - CenterVal*2.0;
		Dzz = ValB + ValU - CenterVal*2.0;

		// Mixed terms come from the four diagonal neighbors in each plane: (SE − NE + NW − SW)/4
		// is the central difference in x of the central difference in y.
		Dxy = (ValSE - ValNE + (ValNW - ValSW)) /4.0;
		Dxz = (ValUE - ValBE + (ValBW - ValUW)) /4.0;
		Dyz = (ValUS - ValBS + (ValBN - ValUN)) /4.0;
		
        super.SetVal(0, 0, Dxx); super.SetVal(1, 0, Dxy);	super.SetVal(2, 0, Dxz);
        super.SetVal(0, 1, Dxy); super.SetVal(1, 1, Dyy);	super.SetVal(2, 1, Dyz);
        super.SetVal(0, 2, Dxz); super.SetVal(1, 2, Dyz);	super.SetVal(2, 2, Dzz);	
		
        super.CalcEigenVal();
	}	
	
	//血管抽出確率に関するガンマ係数と調節パラメータ
	private double gamma23 = 0.5;
	private double gamma12 = 0.5;
	private double alpha   = 0.25;
	//ガウスマトリックスの一辺の大きさ
	private int WindowSize;
	
    /**
     * 血管抽出確率に関する各パラメータを設定する
     * @param gamma23 血管抽出確率のガンマ係数
     * @param gamma12 血管抽出確率のガンマ係数
     * @param alpha   血管抽出確率の調整パラメータ
     */		
	public void SetProbabilityParam(double gamma23, double gamma12, double alpha)
	{
		this.gamma23 = gamma23;
		this.gamma12 = gamma12;
		this.alpha = alpha;
	}
	
    /**
     * ヘシアン行列の固有値から血管抽出確率を計算する
     * @return 血管抽出確率
     */		
	public double CalcProbability()
	{
		// λ1 is read from eigenvalue index 2 and λ3 from index 0. Which order CalcEigenVal stores
		// them in decides this mapping.
		double ramda1 = super.GetEigenVal(2);
		double ramda2 = super.GetEigenVal(1);
		double ramda3 = super.GetEigenVal(0);
		
		// Voxels that match no branch, such as λ1 > 0 with λ2 ≥ 0, score 0. The second branch also
		// needs λ1 below −λ2/alpha, so with alpha 0.25 and λ2 = −4, λ1 must lie in (0, 16). Alpha
		// 0 takes the third branch instead, which drops the last factor.
		double ramda123 = 0.0;

		//球状組織(λ1 ≦ 0)
		if (ramda1 <= 0.0)
			ramda123 = -ramda3*Math.pow((ramda2/ramda3),gamma23)*Math.pow((1-ramda1/ramda2),gamma12);
		//線状組織(λ1 > 0, λ2 < 0))
		else if (alpha != 0 && ramda2 < 0 && ramda1 < -ramda2/alpha && ramda1 > 0)
			ramda123 = -ramda3*Math.pow((ramda2/ramda3),gamma23)*Math.pow((1+alpha*ramda1/ramda2),gamma12);
		else if (alpha == 0 && ramda2 < 0 && ramda1 > 0)
			ramda123 = -ramda3*Math.pow((ramda2/ramda3),gamma23);
		
		return ramda123;
	}
	
	//平滑化の周辺画素スムージングに使われるガウスマトリックス(WindowSize*WindowSize*WindowSize)
	private double[][][] gauss = new double[WindowSize][WindowSize][WindowSize];
	//コントラスト変換をガウス平滑化処理に含める
	private boolean Contrast = false;
	//コントラストのガウス平滑化演出で使う各パラメータ
	private double Mean = 1180;
	private double Var = 50;
	private double s = -2.0*Var*Var;
	//ガウスマトリックスでこの値未満の値は丸められる（≒0）
	private double GaussOmitVal = 0.05;
	
    /**
     * コントラスト演出を含むガウス平滑化を適用するための関数（SetGauss()，Gauss()，CalcHessianGauss()）内で使用される
     * @param mean スライス値のヒストグラムの中央付近をあらわす値
     * @param var  スライス値のヒストグラムの分布の広がり具合を表す値
     * @param contrast true:コントラスト演出加える false：演出しない
     */		
	public void CalcProbContrast(double mean, double var, boolean contrast)
	{
		// s is derived from Var, so it is recomputed here. The one-argument overload keeps the
		// stored Mean, Var and s.
		this.Contrast = contrast;
		this.Mean = mean;
		this.Var = var;
		s = -2.0*Var*Var;
	}
	
    /**
     * コントラスト演出を含むガウス平滑化を適用するための関数（SetGauss()，Gauss()，CalcHessianGauss()）内で使用される
     * @param contrast true:コントラスト演出加える false：演出しない
     */		
	public void CalcProbContrast(boolean contrast)
	{
		Contrast = contrast;
	}
	
	/**
     * スムージングに使うガウスマトリックスを作成する
     * @param sigma 標準偏差
     */	
	private void SetGauss(double sigma)
	{
		//ガウスマトリックスの閾値リセット
		GaussOmitVal = 0.05;
		
		//ガウスマトリックス生成
		double s = -1.0/(2*sigma*sigma);
		// The local s shadows the contrast field s, which this method leaves unchanged.
		double sum = 0.0;

		//２つの計算をする(ガウスマトリックスを作るのと割合を求めるためのガウスマトリックスの総和)
		WindowSize = ((int)Math.round(2.5*sigma + 1.0))|1;
		//メモリ解放も試しておく
		gauss = null;
		gauss = new double[WindowSize][WindowSize][WindowSize];
		for(int i=0;i<WindowSize;i++)
		{
			for(int j=0;j<WindowSize;j++)
			{
				for(int k=0;k<WindowSize;k++)
				{
					int n = (i-WindowSize/2)*(i-WindowSize/2) + (j-WindowSize/2)*(j-WindowSize/2) + (k-WindowSize/2)*(k-WindowSize/2);
					// Weights depend only on the squared distance n from the center. With sigma 1,
					// n = 0, 1, 4 and 5 give 1, 0.607, 0.135 and 0.082, while n = 6 gives 0.0498,
					// which is below 0.05 and zeroed along with the farther corners.
					gauss[i][j][k] = Math.exp(n*s);
					//ガウス正規化曲線の値を考えてこの値以下は計算省略
					if(gauss[i][j][k] < GaussOmitVal)
						gauss[i][j][k] = 0.0;
					sum += gauss[i][j][k];
				}
			}
		}
		//総和で除する
		for(int i=0;i<WindowSize;i++)
		{
			for(int j=0;j<WindowSize;j++)
			{
				for(int k=0;k<WindowSize;k++)
				{
					// Dividing by the sum of the kept weights makes them add to 1, so plain
					// smoothing keeps a uniform region's value. The cut-off is scaled the same
					// way, so zeroed cells stay below it and are skipped.
					gauss[i][j][k] /= sum;		
				}
			}
		}
		
		//GaussOmitValも正規化しておく
		GaussOmitVal /= sum;
	}
	
	/**
     * 周辺画素をスムージングする，またコントラスト演出処理も含まれる
     * @param srcimg スライスデータ（スライス数×スライスのピクセル数）
     * @param Width ボリュームデータの幅
     * @param Height ボリュームデータの高
     * @param Depth ボリュームデータの奥行き
     * @param X ボリュームデータのX座標値（左上が原点）
     * @param Y ボリュームデータのY座標値（左上が原点）
     * @param Z ボリュームデータのZ座標値（左上が原点）
     */	
	private double Gauss(short[][] srcimg, int Width, int Height, int Depth, int X, int Y, int Z)
	{
		double sum = 0.0;

		//はみ出るガウスマトリックスは端点の値で重ねることで実装する
      	if(X < 0) X = 0;
      	// The center is clamped into the volume first, so a neighbor request one voxel outside
      	// reads the same window as the edge voxel.
      	if(X >= Width) X = Width - 1;
      	if(Y < 0) Y = 0;
      	if(Y >= Height) Y = Height - 1;
      	if(Z < 0) Z = 0;
      	if(Z >= Depth) Z = Depth - 1;
		
          sum = 0;
          for (int dx = -WindowSize/2; dx <= WindowSize/2; dx++)
          {
              for (int dy = -WindowSize/2; dy <= WindowSize/2; dy++)
              {
              	for (int dz = -WindowSize/2; dz <= WindowSize/2; dz++)
            	{
	              	//一定値以下計算省略
	                if(gauss[dx + WindowSize/2][dy + WindowSize/2][dz + WindowSize/2] < GaussOmitVal)
	                	continue;      		
              	
	                //エッジは端点の値でガウスマトリックスを重ねるので座標が不正な時は変換する  
	                int CoodinateX;
	                // An offset that leaves the volume on an axis falls back to the clamped center
	                // coordinate on that axis, not to the nearest edge voxel.
	                if (X+dx >= 0 && X+dx < Width)
	                    CoodinateX = X + dx;
	                else
	                	CoodinateX = X;
	                int CoodinateY;
	                if (Y+dy >= 0 && Y+dy < Height)
	                	CoodinateY = Y + dy;
	                else
	                	CoodinateY = Y;
	                int CoodinateZ;
	                if (Z+dz >= 0 && Z+dz < Depth)
	                    CoodinateZ = Z + dz;
	                else
	                	CoodinateZ = Z;
	                
	                //コントラスト変換と平滑化は一つのマトリックスで行う
	                //コントラスト変換は意味のある値を持つ点が強まるように平滑化の重みを調整
	                if (!Contrast)	//コントラスト変換しないなら通常ガウス平滑化
	                	sum += gauss[dx + WindowSize/2][dy + WindowSize/2][dz + WindowSize/2]*srcimg[CoodinateZ][CoodinateY*Width + CoodinateX];
	                else			//コントラスト加える場合は数値がMeanに近いほど係数を大きくする
	                {
	                	// With contrast on, each voxel's weight is scaled by exp((v − Mean)²/s)
	                	// and the sum is not renormalized. With the defaults Mean 1180 and Var 50,
	                	// s is −5000, so a value of 1230 gets a factor of exp(−0.5) ≈ 0.607.
	                	double a = (srcimg[CoodinateZ][CoodinateY*Width + CoodinateX] - Mean)*(srcimg[CoodinateZ][CoodinateY*Width + CoodinateX] - Mean);
	                	double weight = Math.exp(a/s);
	                	sum += gauss[dx + WindowSize/2][dy + WindowSize/2][dz + WindowSize/2]*srcimg[CoodinateZ][CoodinateY*Width + CoodinateX]*weight;
	                }
            	}
              }      
          }
    	
		return sum;
	}
}
