/*
 * Thresholds a grey image into a 255/0 mask, then smooths it with one 3×3 opening followed by one
 * closing.
 */
package weldeZa.MyFilter;

public class Tumor {
    public static void Extraction(short[] srcimg, short[] dstimg, int Th, int height, int width) {

        for (int i = 0; i < srcimg.length; i++) {
            // Strict test: with Th 100, a value of 100 gives 0 and 101 gives 255.
            if(srcimg[i]>Th){
                dstimg[i]=255;
            }
            else{
                dstimg[i]=0;
            }
        }

        Morphology mor = new Morphology(1);
        mor.Opening(dstimg,dstimg,height,width);
        mor.Closing(dstimg,dstimg,height,width);
    }

}
