/*
 * Computes a 6-connected, city-block 3D distance transform by peeling layers. Voxels equal to 0
 * are background, and each pass labels every unreached foreground voxel that has an already
 * reached face neighbour, using the pass number as its distance. The byte and short overloads run
 * the same algorithm. Passes repeat until one labels nothing, so a foreground region containing no
 * background voxel stays 0, and the volume border never counts as background.
 */
package weldeZa.MyFilter;

import ij.IJ;

public final class DistTransform {
    /**
     * Labels are stored as bytes, so distances above 127 show as 128 to 255 in ImageJ's unsigned
     * view and wrap to 0 at 256. Example along the row 0 1 1 1 1 1 0: pass 1 labels both ends 1,
     * pass 2 the next pair 2, pass 3 the centre 3, and pass 4 changes nothing and stops.
     */
    public static void Transform3D(byte[][] srcimg,byte[][] dstimg,int height,int width,int depth){
        byte loop = 0;
        boolean Change = false;
        // Marks voxels already reached: background from the start, and foreground voxels once they
        // are labelled.
        boolean[][] CheckedVox = new boolean[depth][height*width];
        boolean[][] CheckedThisLoop;
        final byte BACKGROUND = 0;
        
        for(int i = 0;i < depth;i++)
            for(int j = 0;j < dstimg[i].length;j++) dstimg[i][j] = BACKGROUND;
        for(int i = 0;i < depth;i++){
            for(int j = 0;j < dstimg[i].length;j++){
                // Indexed y*width+x within each slice, with sizes taken from dstimg[i].length, so
                // every slice of dstimg must hold exactly height*width values.
                if(srcimg[i][j] == 0) CheckedVox[i][j] = true;
            }
        }
        
        // peel the foreground one 6-connected layer per iteration
        while(true){
            // Logs the pass number before it is incremented, so the logged passes are numbered
            // from 0.
            IJ.log("iteration:"+loop);
            loop++;
            // New marks go to a separate array and are merged only after the full scan. Marking
            // CheckedVox directly would let a voxel labelled earlier in the same scan count as
            // reached, pushing labels too deep along the scan direction.
            CheckedThisLoop = new boolean[depth][height*width];
            Change = false;
            for(int z = 0;z < depth;z++){
                for(int y = 0;y < height;y++){
                    for(int x = 0;x < width;x++){
                        if(srcimg[z][y*width+x] != 0 && (CheckedVox[z][y*width+x]) != true){
                            for(int dz = -1;dz <= 1;dz++){
                                for(int dy = -1;dy <= 1;dy++){
                                    for(int dx = -1;dx <= 1;dx++){
                                        // Only the six face neighbours pass this test; edge and
                                        // corner neighbours give a sum of 2 or 3.
                                        if(Math.abs(dx)+Math.abs(dy)+Math.abs(dz) == 1){
                                            int cx = x+dx;
                                            int cy = y+dy;
                                            int cz = z+dz;

                                            // Neighbours outside the volume are skipped rather
                                            // than treated as background.
                                            if(cx < 0 || cx >= width || cy < 0 || cy >= height || cz < 0 || cz >= depth){
                                            }else if(CheckedVox[cz][cy*width+cx]){
                                                CheckedThisLoop[z][y*width+x] = true;
                                                // If several neighbours are already reached, the
                                                // same label is simply written again.
                                                dstimg[z][y*width+x] = loop;
                                                Change = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            for(int i = 0;i < depth;i++){
                for(int j = 0;j < dstimg[i].length;j++){
                    if(CheckedThisLoop[i][j])
                        CheckedVox[i][j] = true;
                }
            }
            
            // Stops after the first pass that labels nothing, so the number of passes is the
            // largest distance plus one.
            if(!Change) break;
        }
    }
    
    /**
     * Same algorithm for short stacks. The counter is a short, so labels wrap only after 32767
     * here.
     */
    public static void Transform3D(short[][] srcimg,short[][] dstimg,int height,int width,int depth){
        short loop = 0;
        boolean Change = false;
        boolean[][] CheckedVox = new boolean[depth][height*width];
        boolean[][] CheckedThisLoop;
        final byte BACKGROUND = 0;
        
        for(int i = 0;i < depth;i++)
            for(int j = 0;j < dstimg[i].length;j++) dstimg[i][j] = BACKGROUND;
        for(int i = 0;i < depth;i++){
            for(int j = 0;j < dstimg[i].length;j++){
                if(srcimg[i][j] == 0) CheckedVox[i][j] = true;
            }
        }
        
        while(true){
            IJ.log("iteration:"+loop);
            loop++;
            CheckedThisLoop = new boolean[depth][height*width];
            Change = false;
            for(int z = 0;z < depth;z++){
                for(int y = 0;y < height;y++){
                    for(int x = 0;x < width;x++){
                        if(srcimg[z][y*width+x] != 0 && (CheckedVox[z][y*width+x]) != true){
                            for(int dz = -1;dz <= 1;dz++){
                                for(int dy = -1;dy <= 1;dy++){
                                    for(int dx = -1;dx <= 1;dx++){
                                        if(Math.abs(dx)+Math.abs(dy)+Math.abs(dz) == 1){
                                            int cx = x+dx;
                                            int cy = y+dy;
                                            int cz = z+dz;

                                            if(cx < 0 || cx >= width || cy < 0 || cy >= height || cz < 0 || cz >= depth){
                                            }else if(CheckedVox[cz][cy*width+cx]){
                                                CheckedThisLoop[z][y*width+x] = true;
                                                dstimg[z][y*width+x] = loop;
                                                Change = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            for(int i = 0;i < depth;i++){
                for(int j = 0;j < dstimg[i].length;j++){
                    if(CheckedThisLoop[i][j])
                        CheckedVox[i][j] = true;
                }
            }
            
            if(!Change) break;
        }
    }
}
