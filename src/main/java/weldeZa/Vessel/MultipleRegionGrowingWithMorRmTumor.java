package weldeZa.Vessel;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;

import weldeZa.Graph.Point3D;

/**
 * The competitive portal/hepatic growth of MultipleRegionGrowingWithMor, kept out of the tumour.
 * The growth runs on a copy of the input in which every voxel where TumorData is non-zero holds
 * the lowest short value, so no threshold lets either vessel grow into it. The closing that
 * follows the growth may still fill such voxels, so they are cleared from PVstack and HVstack
 * afterwards. TumorData is indexed [z][y*width+x] like the input.
 */
public class MultipleRegionGrowingWithMorRmTumor extends MultipleRegionGrowingWithMor {

	MultipleRegionGrowingWithMorRmTumor(ArrayList<Point3D> PVseeds, ArrayList<Point3D> HVseeds,
			ImagePlus Inimg, ImageStack PVstack, ImageStack HVstack, short[][] TumorData)
	{
		super(PVseeds, HVseeds, RemoveTumor(Inimg, TumorData), PVstack, HVstack);

		//腫瘍領域を抽出結果から除く
		for(int i = 0; i < PVstack.getSize(); ++i) {
			short[] PVData = (short[])PVstack.getPixels(i+1);
			short[] HVData = (short[])HVstack.getPixels(i+1);
			for(int j = 0; j < PVData.length; ++j) {
				if(TumorData[i][j] != 0) {
					PVData[j] = 0;
					HVData[j] = 0;
				}
			}
		}
	}

	/**
	 * A 16-bit copy of Inimg with the tumour voxels set to Short.MIN_VALUE; Inimg is left as it
	 * was.
	 */
	private static ImagePlus RemoveTumor(ImagePlus Inimg, short[][] TumorData) {
		ImageStack InimgStack = Inimg.getStack();
		ImageStack RemovedStack = new ImageStack(Inimg.getWidth(), Inimg.getHeight());
		for(int i = 0; i < Inimg.getStackSize(); ++i) {
			short[] data = ((short[])InimgStack.getPixels(i+1)).clone();
			for(int j = 0; j < data.length; ++j) {
				if(TumorData[i][j] != 0)
					data[j] = Short.MIN_VALUE;
			}
			RemovedStack.addSlice("", data);
		}
		return new ImagePlus(Inimg.getTitle(), RemovedStack);
	}
}
