/*
 * Applies 3×3 maximum and minimum filters, and a 3×3×3 maximum, to row-major images stored as one
 * flat array per slice, for both short grey values and boolean masks, and builds opening, closing
 * and a morphological gradient from them. Loop, set by the constructor or SetLoop, is how many
 * passes each 2D dilation and erosion makes, each pass reading the previous pass's result. The 3D
 * dilations make a single pass. Each dilation and erosion copies its source into the destination
 * first and works through its own buffer, so source and destination may be the same array.
 * Neighbours outside the image are left out, not padded.
 */
package weldeZa.MyFilter;

public class Morphology {
    /**
     * Number of passes; 0 or less leaves 2D results as plain copies of the source.
     */
    private int Loop;

    public Morphology(int Loop){
        this.Loop = Loop;
    }

    public void SetLoop(int Loop){
        this.Loop = Loop;
    }

    // Dilation
    public void Dilation(short[] srcimg, short[] dstimg, int height, int width){
        short Max=0;
        int idx;
        // Arrays are assumed to hold at least height × width elements, indexed as y × width + x.
        short[] temp = new short[srcimg.length];

        //Initialize
        for (int j = 0; j < temp.length; j++) {
            temp[j] = srcimg[j];
            dstimg[j] = srcimg[j];
        }


        // Each pass reads dstimg, the previous result, and writes temp, so values changed earlier
        // in a pass do not feed later pixels; temp is copied back at the end of the pass.
        for (int i = 0; i < Loop; i++) {
            for(int y=0;y<height;y++){
                for(int x=0;x<width;x++){
                    // Dilationの処理
                    Max=0;
                    for(int dx=-1;dx<=1;dx++){
                        for(int dy=-1;dy<=1;dy++){
                            // Non-positive pixels are skipped, so with Max starting at 0 every
                            // result is at least 0.
                            if((x+dx>=0)&&(x+dx<width)&&(y+dy>=0)&&(y+dy<height)&&(dstimg[(y+dy)*width+x+dx]>0)){
                                idx = (y+dy)*width+x+dx;
                                if ( Max < dstimg[idx] ) {
                                    Max = dstimg[idx];
                                }
                            }
                        }
                    }

                    // Example: a window holding -5, 0 and 7 gives 7; a window holding only 0 and
                    // negative values gives 0.
                    temp[y*width+x]=Max;
                }

            }
            for (int j = 0; j < temp.length; j++) {
                dstimg[j] = temp[j];
            }
        }
    }

    public void Dilation(boolean[] srcimg, boolean[] dstimg, int height, int width){
        boolean flag=false;
        boolean[] temp = new boolean[srcimg.length];

        //Initialize
        for (int j = 0; j < temp.length; j++) {
            temp[j] = srcimg[j];
            dstimg[j] = srcimg[j];
        }

        for (int i = 0; i < Loop; i++) {
            for(int y=0;y<height;y++){
                for(int x=0;x<width;x++){
                    // Dilationの処理
                    flag=false;
                    for(int dx=-1;dx<=1;dx++){
                        for(int dy=-1;dy<=1;dy++){
                            if((x+dx>=0)&&(x+dx<width)&&(y+dy>=0)&&(y+dy<height)){
                                if ( (dstimg[(y+dy)*width+x+dx]==true) ) {
                                    flag=true;
                                }
                            }
                        }
                    }

                    // True if any in-bounds pixel of the 3×3 window, the pixel itself included, is
                    // true.
                    temp[y*width+x]=flag;
                }

            }
            for (int j = 0; j < temp.length; j++) {
                dstimg[j] = temp[j];
            }
        }
    }

    // Dilation3D
    public void Dilation3D(short[][] srcimg, short[][] dstimg, int depth, int height, int width){
        short Max=0;
        int idx;
        // One buffer per slice, each sized height × width.
        short[][] temp = new short[depth][height*width];

        //Initialize
        for (int i=0; i<depth; i++){
            for (int j = 0; j < temp[i].length; j++) {
                temp[i][j] = srcimg[i][j];
                dstimg[i][j] = srcimg[i][j];
            }
        }

        // This makes a single pass regardless of Loop.
        for (int z = 0; z < depth; z++) {
            for(int y=0;y<height;y++){
                for(int x=0;x<width;x++){
                    // Dilationの処理
                    Max=0;
                    for(int dx=-1;dx<=1;dx++){
                        for(int dy=-1;dy<=1;dy++){
                            // Here non-positive neighbours are not skipped, but Max still starts
                            // at 0, so a window with only negative values still yields 0.
                            for(int dz=-1;dz<=1;dz++){
                            if((x+dx>=0)&&(x+dx<width)&&(y+dy>=0)&&(y+dy<height)&&(z+dz>=0)&&(z+dz<depth)){
                                // idx is the offset inside a slice; the slice is picked by z + dz.
                                idx = (y+dy)*width+x+dx;
                                if ( Max < dstimg[z+dz][idx] ) {
                                    Max = dstimg[z+dz][idx];
                                }
                                }
                            }
                        }
                    }

                    idx = y*width+x;
                    temp[z][idx]=Max;
                }

            }
        }
        // This hands over temp's row arrays instead of copying values, so afterwards each
        // dstimg[z] is a new array and other references to the old rows still hold the source copy
        // made above.
        for (int j = 0; j < temp.length; j++) {
            dstimg[j] = temp[j];
        }
    }

    public void Dilation3D(boolean[][] srcimg, boolean[][] dstimg, int depth, int height, int width){
        boolean flag=false;
        boolean[][] temp = new boolean[depth][height*width];

        //Initialize
        for (int i=0; i<depth; i++){
            for (int j = 0; j < temp[i].length; j++) {
                temp[i][j] = srcimg[i][j];
                dstimg[i][j] = srcimg[i][j];
            }
        }

        for (int z = 0; z < depth; z++) {
            for(int y=0;y<height;y++){
                for(int x=0;x<width;x++){
                    // Dilation3Dの処理
                    flag=false;
                    for(int dx=-1;dx<=1;dx++){
                        for(int dy=-1;dy<=1;dy++){
                            for (int dz = -1; dz <= 1; dz++) {
                                if ((x + dx >= 0) && (x + dx < width) && (y + dy >= 0) && (y + dy < height) && (z + dz >= 0) && (z + dz < depth)) {
                                    if ((dstimg[z + dz][(y + dy) * width + x + dx])) {
                                        flag = true;
                                    }
                                }
                            }
                        }
                    }

                    // True if any in-bounds voxel of the 3×3×3 block is true; only one pass is
                    // made.
                    temp[z][y*width+x]=flag;
                }

            }
        }
        // As above, rows are replaced by reference, not copied.
        for (int j = 0; j < temp.length; j++) {
            dstimg[j] = temp[j];
        }
    }

	// Erosion
  public void Erosion(short[] srcimg, short[] dstimg, int height, int width){
      short Min=32767;
      int idx;
      short[] temp = new short[srcimg.length];

      //Initialize
      for (int j = 0; j < temp.length; j++) {
          temp[j] = srcimg[j];
          dstimg[j] = srcimg[j];
      }

      for (int i = 0; i < Loop; i++) {
          for(int y=0;y<height;y++){
              for(int x=0;x<width;x++){
                  // Erosionの処理
                  Min = 32767;
                  for(int dx=-1;dx<=1;dx++){
                      for(int dy=-1;dy<=1;dy++){
                          if((x+dx>=0)&&(x+dx<width)&&(y+dy>=0)&&(y+dy<height)){
                              idx = (y+dy)*width+x+dx;
                              if ( Min > dstimg[idx] ) {
                                  Min = dstimg[idx];
                              }
                          }
                      }
                  }

                  // Min starts at the largest short and the window always contains the pixel
                  // itself, so the result is the smallest in-bounds value; e.g. 4, 9 and -2 give
                  // -2.
                  idx = y*width+x;
                  temp[idx]=Min;
              }

          }
          for (int j = 0; j < temp.length; j++) {
              dstimg[j] = temp[j];
          }
      }
  }

    public void Erosion(boolean[] srcimg, boolean[] dstimg, int height, int width){
        boolean flag=true;
        boolean[] temp = new boolean[srcimg.length];

        //Initialize
        for (int j = 0; j < temp.length; j++) {
            temp[j] = srcimg[j];
            dstimg[j] = srcimg[j];
        }

        for (int i = 0; i < Loop; i++) {
            for(int y=0;y<height;y++){
                for(int x=0;x<width;x++){
                    // Erosionの処理 (stops at the first false neighbour)
                    flag=true;
                    for(int dx=-1;(dx<=1) && flag;dx++){
                        for(int dy=-1;(dy<=1) && flag;dy++){
                            if((x+dx>=0)&&(x+dx<width)&&(y+dy>=0)&&(y+dy<height)){
                                if ( (dstimg[(y+dy)*width+x+dx]==false) ) {
                                    flag=false;
                                }
                            }
                        }
                    }

                    // Out-of-bounds neighbours are ignored, so a pixel on the image edge stays
                    // true when its in-bounds window is all true.
                    temp[y*width+x]=flag;
                }

            }
            for (int j = 0; j < temp.length; j++) {
                dstimg[j] = temp[j];
            }
        }
    }

    // Closing
    public void Closing(short[] srcimg, short[] dstimg, int height, int width){
        short[] temp = new short[srcimg.length];

        // Dilation then erosion, each with Loop passes, through temp, so srcimg and dstimg may be
        // the same array.
        Dilation(srcimg,temp,height,width);
        Erosion(temp,dstimg,height,width);
    }

    public void Closing(boolean[] srcimg, boolean[] dstimg, int height, int width){
        boolean[] temp = new boolean[srcimg.length];

        // Same order as the short version, with any-true and all-true in place of max and min.
        Dilation(srcimg,temp,height,width);
        Erosion(temp,dstimg,height,width);
    }

   // Opening
    public void Opening(short[] srcimg, short[] dstimg, int height, int width){
        short[] temp = new short[srcimg.length];

        // Erosion then dilation, the reverse of Closing, again through a private buffer so
        // in-place calls work.
        Erosion(srcimg,temp,height,width);
        Dilation(temp,dstimg,height,width);
    }

    public void Opening(boolean[] srcimg, boolean[] dstimg, int height, int width){
        boolean[] temp = new boolean[srcimg.length];

        // Same order for masks: all-true shrink, then any-true grow.
        Erosion(srcimg,temp,height,width);
        Dilation(temp,dstimg,height,width);
    }

    // Gradient
    public void Gradient(short[] srcimg, short[] dstimg, int height, int width){
        short[] temp1 = new short[srcimg.length];
        short[] temp2 = new short[srcimg.length];

        // Both operations read the untouched srcimg, one pass count each.
        Erosion(srcimg,temp1,height,width);
        Dilation(srcimg,temp2,height,width);

        for(int i=0;i<height*width;i++){
            // Computed in int and narrowed to short, so a difference above 32767 wraps; e.g.
            // dilation 10 and erosion 3 give 7.
            dstimg[i] = (short) Math.abs(temp2[i]-temp1[i]);
        }
    }

}
