/*
 * Performs a multi-level 2D Haar transform on a row-major short image, its inverse, and a
 * denoising step built from the two. Each forward level replaces pixel pairs by their truncated
 * average and by half their difference offset by Mean, first along rows and then along columns.
 * The next level works only on the top-left average block. The inverse starts from the coarsest
 * block size and doubles it at each level, and NoiseReduction chains forward transform,
 * coefficient shrinking and inverse.
 */
package weldeZa.MyFilter;

public class DWT {
    /**
     * Offset added to every detail coefficient, so differences are stored around this value
     * instead of around 0.
     */
    private short Mean = 1150;
    private short LoopNum = 2;
    
    public void SetLoopNum(short loop){
        if(loop < 1) loop = 1;
        LoopNum = loop;
    }
    
    /**
     * Sums in an int and divides two ints, so the mean is truncated before it is returned as a
     * double.
     */
    private double CalcMean(short[] srcimg,int height,int width){
        int sum = 0;
        int size = height*width;
        for(int i = 0;i < size;i++){
            sum += srcimg[i];
        }
        return sum/size;
    }
    
    public void SetMean(short mean){
        Mean = mean;
    }
    
    public void HaarWaveletT2D(short[] srcimg,short[] dstimg,int height,int width){
        // Mean is reset to 1150 on every forward call, so a value given to SetMean is replaced
        // before either transform uses it.
        Mean = 1150;
        int HalfHeight = height;
        int HalfWidth = width;
        short[] temp = new short[srcimg.length];
        short[] tempsrc = new short[srcimg.length];
        for(int i = 0;i < srcimg.length;i++) tempsrc[i] = srcimg[i];
        for(int n = 0;n < this.LoopNum;n++){
            HalfHeight = HalfHeight/2;
            HalfWidth = HalfWidth/2;        
        
            for(int j = 0;j < HalfHeight*2;j++){
                for(int i = 0;i < HalfWidth;i++){
                    // Example for the pair 100, 104: the average is 102 and the detail is 4/2 +
                    // 1150 = 1152. For 100, 103 truncation gives 101 and 1151, and the inverse
                    // returns 100, 102, so odd differences lose 1.
                    temp[j*width+i] = (short)((tempsrc[j*width+(i*2+1)]+tempsrc[j*width+(i*2)])/2);
                    temp[j*width+(i+HalfWidth)] = (short)((tempsrc[j*width+(i*2+1)]-tempsrc[j*width+(i*2)])/2+Mean);
                }
            }    
            // Columns are processed across the full 2*HalfWidth width, so the row-detail half is
            // transformed vertically as well. With an odd size, the last row or column is left
            // untouched at this level.
            for(int i = 0;i < HalfWidth*2;i++){
                for(int j = 0;j < HalfHeight;j++){
                    tempsrc[j*width+i] = (short)((temp[(j*2+1)*width+i]+temp[(j*2)*width+i])/2);
                    tempsrc[(j+HalfHeight)*width+i] = (short)((temp[(j*2+1)*width+i]-temp[(j*2)*width+i])/2+Mean);
                }
            }
        }
        for(int i = 0;i < srcimg.length;i++){
            dstimg[i] = tempsrc[i];
        }
    }
    
    public void HaarWaveletIT2D(short[] srcimg,short[] dstimg,int height,int width){
        int HalfHeight = height;
        int HalfWidth = width;
        // start from the size of the coarsest level
        for(int n = 0;n < LoopNum;n++){
            HalfHeight = HalfHeight/2;
            HalfWidth = HalfWidth/2;
        }
        short[] temp = new short[srcimg.length];
        short[] tempsrc = new short[srcimg.length];
        for(int i = 0;i < srcimg.length;i++) tempsrc[i] = srcimg[i];
        for(int n = 0;n < LoopNum;n++){
            for(int j = 0;j < HalfHeight*2;j++){
                for(int i = 0;i < HalfWidth;i++){
                    // Undoes the row step as average minus (detail minus Mean) and average plus
                    // it; 102 and 1152 give back 100 and 104.
                    temp[j*width+i*2] = (short)(tempsrc[j*width+i] - tempsrc[j*width+(i+HalfWidth)]+Mean);
                    temp[j*width+(i*2+1)] = (short)(tempsrc[j*width+i] + tempsrc[j*width+(i+HalfWidth)]-Mean);
                }
            }       
            for(int i = 0;i < HalfWidth*2;i++){
                for(int j = 0;j < HalfHeight;j++){
                    tempsrc[j*2*width+i]  =  (short)(temp[j*width+i] - temp[(j+HalfHeight)*width+i]+Mean);
                    tempsrc[(j*2+1)*width+i] =  (short)(temp[j*width+i] + temp[(j+HalfHeight)*width+i]-Mean);
                    // Negative results are clamped to 0 at every level.
                    if(tempsrc[j*2*width+i] < 0) tempsrc[j*2*width+i] = 0;
                    if(tempsrc[(j*2+1)*width+i] < 0) tempsrc[(j*2+1)*width+i] = 0;
                }
            }
            HalfHeight = HalfHeight*2;
            HalfWidth = HalfWidth*2;
        }
        for(int i = 0;i < srcimg.length;i++){
            dstimg[i] = tempsrc[i];
        }
    }
    
    /**
     * The LoopNum parameter shadows the field: both transforms use the field, and the parameter
     * only sizes the low-frequency block that is left intact. That block matches the transform's
     * average block only when the two values agree.
     */
    public void NoiseReduction(short[] srcimg,short[] dstimg,int height,int width,int LoopNum){
        HaarWaveletT2D(srcimg, dstimg, height, width);
        int Lwidth = width;
        int Lheight = height;
        for(int n = 0;n < LoopNum;n++){
            Lwidth = Lwidth/2;
            Lheight = Lheight/2;
        }
        
        // shrink small detail coefficients outside the low-frequency block
        for(int x = 0;x < width;x++){
            for(int y = 0;y < height;y++){
                if(x >= Lwidth || y >= Lheight){
                    // Example with Mean 1150: 1170 is within 30, so it becomes 20/2 + 1150 = 1160,
                    // while 1190 is left unchanged.
                    if(Math.abs(dstimg[y*width+x]-Mean) <= 30){
                        dstimg[y*width+x] = (short) ((dstimg[y*width+x]-Mean)/2+Mean);
                    }
                }
            }
        }
        // The inverse copies srcimg into its own buffer before writing, so the same array can be
        // passed for both arguments.
        HaarWaveletIT2D(dstimg, dstimg, height, width);
    }

}
