package weldeZa.MyFilter.Contrast;

/**
 * Every method indexes a voxel as [z][y*Width+x]. Both arrays need Depth rows of Width*Height
 * values.
 */
public class Contrast {
	/**
     * ボリュームデータのコントラストを変更する
     * @param srcdata コントラスト変換されてないデータ
     * @param dstdata コントラスト変換されたデータ
     * @param Depth ボリュームデータの奥行き
     * @param Height ボリュームデータの高さ
     * @param Width ボリュームデータの幅
     * @param RescaleIntercept DICOM補正にもともと入っているスケール値の補正値（オフセット）
     * @param RescaleMag DICOMの信号値に改めて実施されるスケーリング値
     */	
	public void ChangeContrast(short[][] srcdata, short[][] dstdata, int Depth, int Height, int Width, int RescaleIntercept, double RescaleMag)
	{
		for(int x=0; x<Width; x++)
		{
			for(int y=0; y<Height; y++)
			{
				for(int z=0; z<Depth; z++)
				{
					// Example: value 1000, RescaleIntercept -1024 and RescaleMag 1.0 give -24,
					// which the check below clamps to 0. Values above the short range saturate at
					// Short.MAX_VALUE.
					dstdata[z][y*Width+x] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int)(RescaleMag*(srcdata[z][y*Width+x] + RescaleIntercept))));

					//0未満の数値を0にする
					if(dstdata[z][y*Width+x] < 0)
						dstdata[z][y*Width+x] = 0;
				}
			}
		}
	}

	/**
     * ボリュームデータのコントラストを変更する（特定の範囲外の値を0にするだけ）
     * @param srcdata コントラスト変換されてないデータ
     * @param dstdata コントラスト変換されたデータ
     * @param Depth ボリュームデータの奥行き
     * @param Height ボリュームデータの高さ
     * @param Width ボリュームデータの幅
     * @param Min コントラスト演出の補正値の最小値
     * @param Max コントラスト演出の補正値の最大値
     */	
	public void MinMaxCut(short[][] srcdata, short[][] dstdata, int Depth, int Height, int Width, int Min, int Max)
	{
		// Values equal to Min or Max are kept.
		for(int x=0; x<Width; x++)
		{
			for(int y=0; y<Height; y++)
			{
				for(int z=0; z<Depth; z++)
				{
					//特定の範囲外の値を0にするだけ
					if(srcdata[z][y*Width+x] < Min)
						dstdata[z][y*Width+x] = 0;
					else if(srcdata[z][y*Width+x] > Max)
						dstdata[z][y*Width+x] = 0;
					else
						dstdata[z][y*Width+x] = srcdata[z][y*Width+x];
				}
			}
		}
	}

	/**
     * ボリュームデータのコントラストを変更する（Meanに近い値ほど元の値を残し，離れるほど小さくする）
     * @param srcdata コントラスト変換されてないデータ
     * @param dstdata コントラスト変換されたデータ
     * @param Depth ボリュームデータの奥行き
     * @param Height ボリュームデータの高さ
     * @param Width ボリュームデータの幅
     * @param Mean 強調する数値（これに近い値はより強調され，Meanから離れるほど反映されなくなる
     * @param Sigma 強調する数値からの近さの評価範囲（Sigmaを増やすとよりMeanから離れた値も強調される
     */	
	public void ChangeGaussContrast(short[][] srcdata, short[][] dstdata, int Depth, int Height, int Width, short Mean, double Sigma)
	{
		// b is negative, so the factor exp(a/b) lies in (0,1] and is 1 at Mean. Example: Mean 100,
		// Sigma 10 and value 110 give exp(-100/200), about 0.61, so 110 becomes 66.
		double b = -2.0*Sigma*Sigma;
		
		for(int x=0; x<Width; x++)
		{
			for(int y=0; y<Height; y++)
			{
				for(int z=0; z<Depth; z++)
				{
					int a = srcdata[z][y*Width+x];
					a = (a - (int)Mean)*(a - (int)Mean);
					dstdata[z][y*Width+x] = (short)(int)(Math.exp(a/b)*srcdata[z][y*Width+x]);
				}
			}
		}
	}
}
