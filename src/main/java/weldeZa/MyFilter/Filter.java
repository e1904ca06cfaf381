/*
 * Provides 2D and 3D smoothing and median filters on 16-bit pixel arrays stored row-major (index
 * y*width+x, one array per z slice), plus multi-scale line and sphere responses built on Hessian.
 * The multi-scale filters call Gaussian3D once per scale and evaluate a Hessian object at interior
 * voxels of the smoothed volume. They keep each voxel's maximum of response times scale in a
 * zero-initialised buffer, then copy that buffer to the destination. The overloads that take Mean
 * and Sigma first pass the source through Contrast.ChangeGaussContrast and then delegate. No state
 * is kept between calls.
 */
package weldeZa.MyFilter;

import ij.IJ;

import java.util.Arrays;

import weldeZa.MyFilter.Contrast.Contrast;
import weldeZa.MyFilter.Matrix.Hessian;

public class Filter {
	
	public void GaussianFilter(short[] srcimg, short[] dstimg, int height, int width, double sigma){

		// The window width is 3σ+1 rounded, made odd by OR-ing in 1 so there is a centre tap: σ=1
		// gives 4|1=5 taps at offsets -2..2, and σ=1.5 gives round(5.5)=6, then 6|1=7.
		int WindowSize = (((int)Math.round(3*sigma+1)) | 1);
		// s is the exponent factor -1/(2σ²); sum first totals the raw weights and is later reused
		// as the per-pixel accumulator.
		double gauss[] = new double[WindowSize], sum=0, s = -1/(2*sigma*sigma), n;
		
		for(int i=0; i<WindowSize; i++){
			n = ((i-WindowSize/2)*(i-WindowSize/2));
			gauss[i] = Math.exp(n*s);
			sum += gauss[i];
		}
		// Dividing by the total makes the weights add up to 1, so a flat image keeps its level.
		for(int i=0; i<WindowSize; i++){
			gauss[i] /= sum;
		}
		
		
		/*-------x方向のフィルタ実行---------*/
		short tempx[] = new short[width*height];
		
		// In the horizontal pass into tempx, a neighbour past the left or right edge is replaced
		// by the centre pixel, so its weight is not dropped.
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				sum=0;
				for(int dx=-WindowSize/2; dx<=WindowSize/2; dx++){
					if(x+dx >= 0 && x+dx < width){
						sum += gauss[dx+WindowSize/2] * srcimg[y*width + (x+dx)];
					}else{
						sum += gauss[dx+WindowSize/2] * srcimg[y*width + x];
					}	
				}
				// The cast truncates toward zero, so 99.7 becomes 99.
				tempx[y*width + x] = (short)sum;
			}
		}
		
		/*---------------------------------*/
		
		/*-------y方向のフィルタ実行---------*/
		
		for(int y=0; y<height; y++){
			// The vertical pass reads the horizontally smoothed tempx, which completes the
			// separable blur; rows out of range again contribute the centre value.
			for(int x=0; x<width; x++){
				sum=0.0;
				for(int dy=-WindowSize/2; dy<=WindowSize/2; dy++){
					if(y+dy >= 0 && y+dy < height){
						sum += gauss[dy+WindowSize/2]*tempx[(y+dy)*width + x];
					}else{
						sum += gauss[dy+WindowSize/2]*tempx[y*width + x];
					}	
				}
				dstimg[y*width + x] = (short)sum;
			}
		}
		/*---------------------------------*/
	}
	
	
	public void MedianFilter(short srcimg[], short dstimg[], int height, int width){
		
		// temp collects the results so that every window reads unfiltered srcimg values; data
		// holds the 3×3 window.
		short temp[] = new short[srcimg.length], data[] = new short[9];
		/*---配列コピー用---*/
		for(int j=0; j<temp.length; j++){
			temp[j] = srcimg[j];
			dstimg[j] = srcimg[j];
		}
		
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				for(int dx=-1; dx<=1; dx++){
					for(int dy=-1; dy<=1; dy++){
						// Neighbours outside the image take the centre value, so at a corner the
						// centre fills six of the nine slots and the median equals the centre
						// pixel.
						if(x+dx >= 0 && x+dx < width && y+dy >= 0 && y+dy < height){
							data[(dx+1)+(dy+1)*3] = srcimg[(y+dy)*width + (x+dx)];
						}else{
							data[(dx+1)+(dy+1)*3] = srcimg[y*width + x];
						}						
					}
				}
				Arrays.sort(data);
				// After nine values are sorted, index 4 holds the median.
				temp[y*width + x] = data[4];
			}
		}
		// Writing only after the loop means the method still works when dstimg is the same array
		// as srcimg.
		for(int j=0; j<temp.length; j++) dstimg[j] = temp[j];
	}
	
	public void FastMedianFilter(short srcimg[], short dstimg[], int height, int width){
		
		short temp[] = new short[srcimg.length], data[] = new short[5];
		/*---配列コピー用---*/
		for(int j=0; j<temp.length; j++){
			temp[j] = srcimg[j];
			dstimg[j] = srcimg[j];
		}
		
		// Only interior pixels are filtered; the one-pixel border keeps the source values copied
		// above.
		for(int y=1; y<height-1; y++){
			for(int x=1; x<width-1; x++){
				// The window is a five-point cross of the pixel and its four edge neighbours;
				// after sorting, data[2] is their median.
				data[0] = srcimg[(y-1)*width + x];
				data[1] = srcimg[y*width + (x-1)];
				data[2] = srcimg[y*width + x];
				data[3] = srcimg[(y+1)*width + x];
				data[4] = srcimg[y*width + (x+1)];
				
				Arrays.sort(data);
				temp[y*width + x] = data[2];
			}
		}
		for(int j=0; j<temp.length; j++) dstimg[j] = temp[j];
	}
	
	public void Gaussian3D(short[][] srcimg, short[][] dstimg, 
							int height, int width, int depth,
							double sigma){
		
		// The same odd-window rule as GaussianFilter applies.
		int WindowSize = (((int)Math.round(3*sigma+1)) | 1);
		double gauss[] = new double[WindowSize], sum=0, s, n;
		
		short tempx[][] = new short[depth][height*width];
		/*-------データのコピー---------*/
		for(int x=0; x<width; x++){
			for(int y=0; y<height; y++){
				for(int z=0; z<depth; z++){
					tempx[z][y*width + x] = srcimg[z][y*width + x];
				}
			}
		}
		/*----------------------------*/
		s = -1/(2*sigma*sigma);
		sum = 0;
		for(int i=0; i<WindowSize; i++){
			n = ((i-WindowSize/2)*(i-WindowSize/2));
			gauss[i] = Math.exp(n*s);
			sum += gauss[i];
		}
		for(int i=0; i<WindowSize; i++){
			gauss[i] /= sum;
		}
		
		/*-------x方向のフィルタ実行---------*/
		for(int x=0; x<width; x++){
			for(int y=0; y<height; y++){
				for(int z=0; z<depth; z++){
					sum=0.0;
					for(int dx=-WindowSize/2; dx<=WindowSize/2; dx++){
						if(x+dx >= 0 && x+dx < width){
							sum += gauss[dx+WindowSize/2] * srcimg[z][y*width + (x+dx)];
						}else{
							sum += 0;
						}	
					}
					tempx[z][y*width + x] = (short)sum;
				}
			}
		}
		
		/*-------y方向のフィルタ実行---------*/
		
		for(int x=0; x<width; x++){
			for(int y=0; y<height; y++){
				for(int z=0; z<depth; z++){
					sum=0.0;
					for(int dy=-WindowSize/2; dy<=WindowSize/2; dy++){
						if(y+dy >= 0 && y+dy < height){
							sum += gauss[dy+WindowSize/2]*tempx[z][(y+dy)*width + x];
						}else{
							sum += 0;
						}	
					}
					dstimg[z][y*width + x] = (short)sum;
				}
			}
		}
		
		/*-------z方向のフィルタ実行---------*/
		for(int x=0; x<width; x++){
			for(int y=0; y<height; y++){
				for(int z=0; z<depth; z++){
					sum=0.0;
					for(int dz=-WindowSize/2; dz<=WindowSize/2; dz++){
						if(z+dz >= 0 && z+dz < depth){
							sum += gauss[dz+WindowSize/2]*dstimg[z+dz][y*width + x];
						}else{
							sum += 0;
						}	
					}
					tempx[z][y*width + x] = (short)sum;
				}
			}
		}
		
		/*-------データのコピー---------*/
		for(int x=0; x<width; x++){
			for(int y=0; y<height; y++){
				for(int z=0; z<depth; z++){
					dstimg[z][y*width + x] = tempx[z][y*width + x];
				}
			}
		}
		/*-----------------------------*/
	}
	
	/**
	 * Same passes limited to x in [xs,xe), y in [ys,ye) and z in [zs,ze), clipped to the volume;
	 * voxels outside keep their source values, since tempx starts as a copy of srcimg and the
	 * final copy takes tempx.
	 */
	public void Gaussian3D(short[][] srcimg, short[][] dstimg, 
							int height, int width, int depth,
							double sigma, int xs, int xe, int ys, int ye, int zs, int ze){
		
		int WindowSize = (((int)Math.round(3*sigma+1)) | 1);
		double gauss[] = new double[WindowSize], sum=0, s, n;
		
		short tempx[][] = new short[depth][height*width];
		/*-------データのコピー---------*/
		for(int x=0; x<width; x++){
			for(int y=0; y<height; y++){
				for(int z=0; z<depth; z++){
					tempx[z][y*width + x] = srcimg[z][y*width + x];
				}
			}
		}
		/*----------------------------*/
		s = -1/(2*sigma*sigma);
		sum = 0;
		for(int i=0; i<WindowSize; i++){
			n = ((i-WindowSize/2)*(i-WindowSize/2));
			gauss[i] = Math.exp(n*s);
			sum += gauss[i];
		}
		for(int i=0; i<WindowSize; i++){
			gauss[i] /= sum;
		}
		
		/*-------x方向のフィルタ実行---------*/
		for(int x=Math.max(0, xs); x<width && x<xe; x++){
			for(int y=Math.max(0, ys); y<height && y<ye; y++){
				for(int z=Math.max(0, zs); z<depth && z<ze; z++){
					sum=0.0;
					for(int dx=-WindowSize/2; dx<=WindowSize/2; dx++){
						if(x+dx >= 0 && x+dx < width){
							sum += gauss[dx+WindowSize/2] * srcimg[z][y*width + (x+dx)];
						}else{
							sum += 0;
						}	
					}
					tempx[z][y*width + x] = (short)sum;
				}
			}
		}
		
		/*-------y方向のフィルタ実行---------*/
		
		for(int x=Math.max(0, xs); x<width && x<xe; x++){
			for(int y=Math.max(0, ys); y<height && y<ye; y++){
				for(int z=Math.max(0, zs); z<depth && z<ze; z++){
					sum=0.0;
					for(int dy=-WindowSize/2; dy<=WindowSize/2; dy++){
						if(y+dy >= 0 && y+dy < height){
							sum += gauss[dy+WindowSize/2]*tempx[z][(y+dy)*width + x];
						}else{
							sum += 0;
						}	
					}
					dstimg[z][y*width + x] = (short)sum;
				}
			}
		}
		
		/*-------z方向のフィルタ実行---------*/
		for(int x=Math.max(0, xs); x<width && x<xe; x++){
			for(int y=Math.max(0, ys); y<height && y<ye; y++){
				for(int z=Math.max(0, zs); z<depth && z<ze; z++){
					sum=0.0;
					for(int dz=-WindowSize/2; dz<=WindowSize/2; dz++){
						if(z+dz >= 0 && z+dz < depth){
							sum += gauss[dz+WindowSize/2]*dstimg[z+dz][y*width + x];
						}else{
							sum += 0;
						}	
					}
					tempx[z][y*width + x] = (short)sum;
				}
			}
		}
		
		/*-------データのコピー---------*/
		for(int x=0; x<width; x++){
			for(int y=0; y<height; y++){
				for(int z=0; z<depth; z++){
					dstimg[z][y*width + x] = tempx[z][y*width + x];
				}
			}
		}
		/*-----------------------------*/
		
	}
	
	
	public void LineFilter(short[][] srcimg, short[][] dstimg, 
							int height, int width, int depth,
							double StartScale, double AddScale, int Repeat,
							double gamma23, double gamma12, double alpha
							){
		// One Hessian object is reused for all voxels and scales, with its probability parameters
		// set once here.
		Hessian hes = new Hessian();
		hes.SetProbabilityParam(gamma23, gamma12, alpha);
		// tempdata starts at zero and only rises, so it keeps the largest response×scale over all
		// scales and never holds a negative value.
		short[][] tempdata = new short[depth][width*height];
		
		double scale = StartScale;
		// Scales run StartScale, StartScale+AddScale and so on: StartScale 1, AddScale 0.5 and
		// Repeat 3 give σ = 1, 1.5 and 2. A Repeat of 0 or less leaves the output all zero.
		for(int n=0; n<Repeat; n++){
			short[][] GaussImg = new short[depth][width*height];
			IJ.log("Calculate 3DGaussian scale"+n+" = "+scale);
			Gaussian3D(srcimg, GaussImg, height, width, depth, scale);
			
			IJ.log("Calculate Line Filter"+n);
			// A one-voxel border on every axis is skipped, so border voxels stay 0.
			for(int x=1; x<width-1; x++){
				for(int y=1; y<height-1; y++){
					for(int z=1; z<depth-1; z++){
						double ramda123 = 0.0;
						
						hes.CalcHessian(GaussImg, width, x, y, z);
						ramda123 = hes.CalcProbability();
						
						// Multiplying by scale gives more weight to responses at larger scales;
						// each voxel keeps the best value seen so far.
						if(tempdata[z][y*width + x] < ramda123*scale){
							tempdata[z][y*width + x] = (short)(ramda123*scale);
						}
						
					}
				}
			}
			scale += AddScale;
		}
			
		for(int z=0; z<depth; z++){
			for(int x=0; x<width; x++){
				for(int y=0; y<height; y++){
					dstimg[z][y*width + x] = tempdata[z][y*width + x];
				}
			}
		}
		
	}
	
	public void LineFilter_input512(short[][] srcimg, short[][] dstimg, 
			int height, int width, int depth,
			double StartScale, double AddScale, int Repeat,
			double gamma23, double gamma12, double alpha
			){
		Hessian hes = new Hessian();
		hes.SetProbabilityParam(gamma23, gamma12, alpha);
		short[][] tempdata = new short[depth][width*height];
		
		double scale = StartScale;
		for(int n=0; n<Repeat; n++){
			short[][] GaussImg = new short[depth][width*height];
			IJ.log("Calculate 3DGaussian scale"+n+" = "+scale);
			// Smoothing covers x 40..width-101 and y 40..height-141; evaluation covers x 41..width-102 and y
			// 41..height-142, and everything outside stays 0.
			Gaussian3D(srcimg, GaussImg, height, width, depth, scale, 40, width-100, 40, height-140, 0, depth);
			
			IJ.log("Calculate Line Filter"+n);
			for(int x=41; x<width-101; x++){
				for(int y=41; y<height-141; y++){
					for(int z=1; z<depth-1; z++){
						double ramda123 = 0.0;
						
						hes.CalcHessian(GaussImg, width, x, y, z);
						ramda123 = hes.CalcProbability();
						
						if(tempdata[z][y*width + x] < ramda123*scale){
							tempdata[z][y*width + x] = (short)(ramda123*scale);
						}
						
					}
				}
			}
			scale += AddScale;
		}
			
		for(int z=0; z<depth; z++){
			for(int x=0; x<width; x++){
				for(int y=0; y<height; y++){
					dstimg[z][y*width + x] = tempdata[z][y*width + x];
				}
			}
		}
		
	}
	
	public void LineFilter(short[][] srcimg, short[][] dstimg, 
			int height, int width, int depth,
			double StartScale, double AddScale, int Repeat,
			double gamma23, double gamma12, double alpha,
			int Mean, double Sigma
			){
		
		Contrast cont = new Contrast();
		short[][] tempdata = new short[depth][width*height];
		// Mean is narrowed to short; the contrast-adjusted copy in tempdata then goes to the plain
		// overload.
		cont.ChangeGaussContrast(srcimg, tempdata, depth, height, width, (short)Mean, Sigma);
		LineFilter(tempdata, dstimg, height, width, depth, StartScale, AddScale, Repeat, gamma23, gamma12, alpha);
		
	}
	
	public void LineFilter(short[][] srcimg, short[][] dstimg, 
			float[][] scaledata, 
			int height, int width, int depth,
			double StartScale, double AddScale, int Repeat,
			double gamma23, double gamma12, double alpha,
			int Mean, double Sigma
			){
		
		Contrast cont = new Contrast();
		short[][] tempdata = new short[depth][width*height];
		// The same contrast step as above, then delegation to the overload that records scales.
		cont.ChangeGaussContrast(srcimg, tempdata, depth, height, width, (short)Mean, Sigma);
		LineFilter(tempdata, dstimg, scaledata, height, width, depth, StartScale, AddScale, Repeat, gamma23, gamma12, alpha);
		
	}
	
	public void LineFilter(short[][] srcimg, short[][] dstimg, 
			float[][] scaledata,
			int height, int width, int depth,
			double StartScale, double AddScale, int Repeat,
			double gamma23, double gamma12, double alpha
			){
		Hessian hes = new Hessian();
		hes.SetProbabilityParam(gamma23, gamma12, alpha);
		short[][] tempdata = new short[depth][width*height];
		
		double scale = StartScale;
		for(int n=0; n<Repeat; n++){
			short[][] GaussImg = new short[depth][width*height];
			IJ.log("Calculate 3DGaussian scale"+n+" = "+scale);
			Gaussian3D(srcimg, GaussImg, height, width, depth, scale);
			
			IJ.log("Calculate Line Filter"+n);
			// Here the evaluation covers x 11..width-12, y 11..height-32 and z 1..depth-2; voxels
			// outside this region stay 0 in dstimg and are untouched in scaledata.
			for(int x=11; x<width-11; x++){
				for(int y=11; y<height-31; y++){
					for(int z=1; z<depth-1; z++){
						double ramda123 = 0.0;
						
						hes.CalcHessian(GaussImg, width, x, y, z);
						ramda123 = hes.CalcProbability();
						
						if(tempdata[z][y*width + x] < ramda123*scale){
							tempdata[z][y*width + x] = (short)(ramda123*scale);
							// scaledata records the scale at which the voxel's current maximum was
							// reached; with scales 1, 1.5 and 2, a voxel whose best product comes
							// at 1.5 ends with 1.5.
							scaledata[z][y*width + x] = (float)scale;
						}
						
					}
				}
			}
			scale += AddScale;
		}
					
		for(int z=0; z<depth; z++){
			for(int x=0; x<width; x++){
				for(int y=0; y<height; y++){
					dstimg[z][y*width + x] = tempdata[z][y*width + x];
				}
			}
		}
		
	}
	
	public void SphereFilter(short[][] srcimg, short[][] dstimg, 
			int height, int width, int depth,
			double StartScale, double AddScale, int Repeat, 
			double gamma ){
		// No probability parameters are set; the response is computed here from the eigenvalues.
		Hessian hes = new Hessian();
		short[][] tempdata = new short[depth][width*height];
		
		double scale = StartScale;
		for(int n=0; n<Repeat; n++){
			short[][] GaussImg = new short[depth][width*height];
			Gaussian3D(srcimg, GaussImg, height, width, depth, scale);
			
			for(int x=1; x<width-1; x++){
				for(int y=1; y<height-1; y++){
					for(int z=1; z<depth-1; z++){
						double ramda123 = 0.0;
						
						hes.CalcHessian(GaussImg, width, x, y, z);
						// GetEigenVal indices 2, 1 and 0 are bound to ramda1, ramda2 and ramda3
						// respectively.
						double ramda1 = hes.GetEigenVal(2);
						double ramda2 = hes.GetEigenVal(1);
						double ramda3 = hes.GetEigenVal(0);
						
						// A response is formed only when ramda1 ≤ 0; otherwise it stays 0 and the
						// voxel is not raised. A NaN from Math.pow with a negative base and
						// fractional gamma fails the comparison below, so the voxel also keeps its
						// earlier value.
						if(ramda1<=0){
							ramda123 = -ramda3*Math.pow((ramda1*ramda2/(ramda3*ramda3)), gamma);
						}
						
						if(tempdata[z][y*width + x] < ramda123*scale){
							tempdata[z][y*width + x] = (short)(ramda123*scale);
						}
						
					}
				}
			}
			scale += AddScale;
		}
		
		// The loop order here does not matter; every voxel, border included, is copied from
		// tempdata.
		for(int z=0; z<depth; z++){
			for(int x=0; x<width; x++){
				for(int y=0; y<height; y++){
					dstimg[z][y*width + x] = tempdata[z][y*width + x];
				}
			}
		}
		
	}
}
