/*
 * Labels 26-connected groups of nonzero voxels in a 16-bit image stack. Groups are numbered 1, 2,
 * 3 in raster order of each group's first voxel, with z outermost, then y, then x. The constructor
 * does all the work with a depth-first flood fill on an explicit stack. Afterwards GetLabel reads
 * the finished label volume and GetNumOfBlob returns the group count.
 */
package weldeZa.Graph;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.Stack;

public class Blob3D {
	private short[][] Label; 
	private int width,height;
	private int depth;
	private short NumOfBlob;	

	public Blob3D(ImagePlus Img) {

		IJ.log("Start Labeling");
		ImageStack ImgStack = Img.getStack();
		width = Img.getWidth();
		height = Img.getHeight();
		depth = ImgStack.getSize();
		NumOfBlob = 0;
		// Label and flag are indexed [z][y*width+x]; voxels left at 0 in Label are background.
		Label = new short[depth][width * height];
		short[][] InputData = new short[depth][height*width];

		for(int i = 0; i < depth; i++)
			InputData[i] = (short[])ImgStack.getPixels(i+1);

		// marks voxels already assigned to a blob
		boolean[][] flag = new boolean[depth][height*width];

		int CurrentBlob;
		for( int z = 0; z < depth; z++) {
			for( int y = 0; y < height; y++) {
				for( int x = 0; x < width; x++) {
					if(InputData[z][y*width+x] != 0) {
						if(!flag[z][y*width+x]) {
							Label[z][y*width+x] = (short) (NumOfBlob+1);
							CurrentBlob = NumOfBlob+1;
							int cx = x, cy = y, cz = z;
							boolean AddRegion = false;
							Stack<Point3D> region = new Stack<Point3D>();
							region.push(new Point3D(cx,cy,cz));
							// A voxel is flagged when it is pushed, not when it is popped, so each
							// voxel enters the stack at most once.
							flag[z][y*width+x] = true;
							Point3D tempp;
							// flood fill over the 26-neighbourhood
							BBB:while(true) {
								AddRegion = false;
								tempp = region.pop();
								cx = tempp.GetX();
								cy = tempp.GetY();
								cz = tempp.GetZ();

								for(int dz = -1; dz <= 1; dz++)
									for(int dy = -1; dy <= 1; dy++)
										for(int dx = -1; dx <= 1; dx++)
											if(dx+cx < 0 | dx+cx >= width | dy+cy < 0 | dy+cy >= height | dz+cz < 0 | dz+cz >= depth) {
											} else if(InputData[cz+dz][(cy+dy)*width+cx+dx] != 0 && !flag[cz+dz][(cy+dy)*width+cx+dx]) {
												region.push(new Point3D(cx+dx,cy+dy,cz+dz));
												Label[cz+dz][(cy+dy)*width+cx+dx] = (short) CurrentBlob;
												flag[cz+dz][(cy+dy)*width+cx+dx] = true;
												AddRegion = true;
											}

								// The fill ends only when a pop added nothing and the stack is
								// empty. The count is raised only then, so CurrentBlob equals
								// NumOfBlob+1 for the whole fill.
								if(!AddRegion) {
									if(region.empty()) {
										NumOfBlob++;
										break BBB;
									}
								}
							}


						}

					}

				}
			}

		}


	}

	public short GetLabel(int x, int y, int z) {
		return Label[z][y*width + x];
	}

	public short GetNumOfBlob(){
		return NumOfBlob;
	}

}
