/*
 * Resamples a stack of 16-bit slices with linear interpolation so the voxel spacing changes,
 * reading pixel arrays from a source ImageStack and appending new slices to a destination stack.
 * Interpolation adds slices only along Z, while Interpolation2 resizes all three axes in separate
 * passes (X, then Y, then Z), each pass reading the buffer the previous pass filled. Both read
 * pixels as unsigned 16-bit values and take the source stack size to equal Depth.
 */
package weldeZa.MyFilter.Interpolation;

import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

/**
* ボリュームデータの線形補間を行うクラス
*/
public class Interpolation {
	
	/**
	 * ボリュームデータを補完する(スライス厚方向に対してだけ補完を実施しZ軸方向のボクセルサイズをX軸方向のボクセルサイズと等しくする)
	 * @param Src 補完などしてないスライスデータ
	 * @param Dst 補完処理された後のスライスデータ
	 * @param ZVoxelSize Z軸方向のボクセルサイズ
	 * @param XVoxelSize X軸方向のボクセルサイズ
	 * @param Depth ボリュームデータの奥行き
	 * @param Height ボリュームデータの高さ
	 * @param Width ボリュームデータの幅
	 */	
	public void Interpolation(ImageStack Src, ImageStack Dst,
			double XVoxelSize, double ZVoxelSize, int Depth, int Height, int Width)
	{
		short[][] pixels = new short[Depth][Width*Height];
		for(int i=0; i < Depth; i++)
			pixels[i] = (short[])Src.getPixels(i+1);
		
		//X方向とY方向のボクセルサイズが同じという前提になってる！
		double ZXrate = ZVoxelSize/XVoxelSize;
		short[] tempdata = new short[Width*Height];
		
		//スライス厚方向の補完を行う（スライス厚方向だけ補完するのでX軸とY軸方向のボクセルサイズは不要）
		//まず最初のスライス
		for(int x=0; x<Width; x++)
			for(int y=0; y<Height; y++) 
				tempdata[y*Width+x] = pixels[0][y*Width+x];	
		// Slice 0 is copied as is, so the output starts exactly on the first source slice.
		Dst.addSlice(null, tempdata);
		
		//二番目以降のスライス
		for(int n=1; n<Math.floor(Src.getSize()*ZXrate)-1; n++) 
		{
			ImageProcessor temp_slice = new ShortProcessor(Width, Height);
			short[] temp_slice_pixels = ((short[]) temp_slice.getPixels());
	
			// Source position is n/ZXrate. With ZVoxelSize 2.5 and XVoxelSize 0.5 the rate is 5,
			// so n=7 lands at 1.4, giving index1 1, index2 2 and rate 0.4, and the result is 0.6
			// of slice 1 plus 0.4 of slice 2. When n/ZXrate is whole, both indices match and the
			// slice is copied.
			int index1=(int)Math.floor(n/ZXrate);
			int index2=(int)Math.ceil(n/ZXrate);
			
			// Stops once the sample reaches the last source slice. The last slice is then
			// appended below as a plain copy, once.
			if (index1 >= Src.getSize()-1) break;
			
			double coordinatez = n /ZXrate;
			double rate = coordinatez-index1;
			
	
			for(int x = 0; x<Width; x++)
			{
				// &0xffff reads each short as unsigned 0..65535 before blending, so values above
				// 32767 are not taken as negative. The cast back keeps the low 16 bits.
				for(int y = 0; y<Height; y++)
					temp_slice_pixels[y*Width+x] = (short)((pixels[index1][y*Width+x]&0xffff)*(1-rate) + (pixels[index2][y*Width+x]&0xffff)*rate);
			}
			
			Dst.addSlice(null, temp_slice);
		}
			
		//最後のスライス
		short[] tempdata2 = new short[Width*Height];
		int z=Src.getSize()-1;
		for(int x=0; x<Width; x++) 
		{
			for(int y=0; y<Height; y++)
				tempdata2[y*Width+x] = pixels[z][y*Width+x];
		}
		Dst.addSlice(null, tempdata2);
	}
	
	/**
	 * ボリュームデータを補完する(X,Y,Z軸方向の順に線形補完し，各軸の長さをボクセルサイズ倍にする)
	 * @param Src 補完などしてないスライスデータ
	 * @param Dst 補完処理された後のスライスデータ
	 * @param XVoxelSize X軸方向のボクセルサイズ
	 * @param YVoxelSize Y軸方向のボクセルサイズ
	 * @param ZVoxelSize Z軸方向のボクセルサイズ
	 * @param Depth ボリュームデータの奥行き
	 * @param Height ボリュームデータの高さ
	 * @param Width ボリュームデータの幅
	 */	
	public void Interpolation2(ImageStack Src, ImageStack Dst,
			 double XVoxelSize,  double YVoxelSize, double ZVoxelSize, int Depth, int Height, int Width)
	{
		short[][] srcpixels = new short[Depth][Width*Height];
		// Each output length is the input count times the voxel size, truncated. Width 512 with
		// XVoxelSize 0.7 gives 358 columns, and output column x samples source position x/0.7. Dst
		// must be built with these same truncated sizes.
		int Width2 = (int) (Width * XVoxelSize);
		int Height2 = (int) (Height * YVoxelSize);
		int Depth2 = (int) (Depth * ZVoxelSize);
		
		short[][] temppixels1 = new short[Depth][Width2*Height];
		short[][] temppixels2 = new short[Depth][Width2*Height2];
		short[][] dstpixels = new short[Depth2][Width2*Height2];
		
		for(int i=0; i < Depth; i++)
			srcpixels[i] = (short[])Src.getPixels(i+1);
		
		for(int z=0; z<Depth; z++)
		{
			for(int y=0; y<Height; y++)
			{
				for(int x=0; x<Width2; x++)
				{
					//X方向についての補完を行う
					int indexX1=(int)Math.floor(x/XVoxelSize);
					int indexX2=(int)Math.ceil(x/XVoxelSize);
					// At the far edge the ceiling index can pass the last column. It then falls
					// back to indexX1, so the sample just copies that column. The Y and Z passes
					// use the same guard.
					if (indexX2 > Width-1) indexX2 = indexX1;
					double coordinatex = x/XVoxelSize;
					double rate = coordinatex-indexX1;
					temppixels1[z][y*Width2+x] = (short)((srcpixels[z][y*Width+indexX1]&0xffff)*(1-rate) + (srcpixels[z][y*Width+indexX2]&0xffff)*rate);
				}
			}
		}
		
		for(int z=0; z<Depth; z++)
		{
			for(int y=0; y<Height2; y++)
			{
				for(int x=0; x<Width2; x++)
				{
					//Y方向についての補完を行う
					int indexY1=(int)Math.floor(y/YVoxelSize);
					int indexY2=(int)Math.ceil(y/YVoxelSize);
					if (indexY2 > Height-1) indexY2 = indexY1;
					double coordinatey = y/YVoxelSize;
					double rate = coordinatey-indexY1;	
					temppixels2[z][y*Width2+x] = (short)((temppixels1[z][indexY1*Width2+x]&0xffff)*(1-rate) + (temppixels1[z][indexY2*Width2+x]&0xffff)*rate);
				}
			}
		}
		
		for(int z=0; z<Depth2; z++)
		{
			for(int y=0; y<Height2; y++)
			{
				for(int x=0; x<Width2; x++)
				{
					//Z方向についての補完を行う
					int indexZ1=(int)Math.floor(z/ZVoxelSize);
					int indexZ2=(int)Math.ceil(z/ZVoxelSize);
					if (indexZ2 > Depth-1) indexZ2 = indexZ1;
					double coordinatey = z /ZVoxelSize;
					double rate = coordinatey-indexZ1;
					dstpixels[z][y*Width2+x] = (short)((temppixels2[indexZ1][y*Width2+x]&0xffff)*(1-rate) + (temppixels2[indexZ2][y*Width2+x]&0xffff)*rate);
				}
			}
		}	
		
		for(int i=0; i<Depth2; i++)
			Dst.addSlice(null, dstpixels[i]);
	}
}
