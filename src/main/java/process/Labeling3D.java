/*
 * Labels the connected 255-valued objects of a binary stack in 3D and keeps only those whose voxel
 * count falls within a range taken from a dialog. run scans the voxels in z, y, x order. Each
 * foreground voxel not yet flagged seeds a region grown by a RegionGrowing_3D_LM instance, which
 * init sets up as a 16-bit image titled after the input. Regions out of range are grown again with
 * label 0. Accepted objects get a record of label, count, bounding box and seed, used for logging
 * and, in MAX mode, for erasing all but the largest object before the result is shown.
 */
package process;

import base.Bound3D;
import base.point3Di;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Iterator;

public class Labeling3D implements PlugInFilter{
	
	protected ImagePlus image;
	ImagePlus PointArray_imp;
	
	static final int DONE = -1;

	int Width, Height, Depth;
	
	ImageStack inputStack;
	   
	/**
	 * Accepts only a binary image; getDimensions lists width, height, channels, slices and frames,
	 * so index 3 is the slice count used as Depth.
	 */
	public int setup(String arg, ImagePlus imp) {
		if(imp != null)
		{
			if(imp.getProcessor().isBinary())
			{
				image = imp;
				if(imp.getStack() != null)
				{
					int [] dimensions = new int[5];
					dimensions = image.getDimensions();
					Width = dimensions[0];
					Height = dimensions[1];
					Depth = dimensions[3];
					
					return PlugInFilter.DOES_ALL;
				}
				else
				{
					IJ.error("This plugin requires 8-bit-binary Stack");
					return DONE;
				}
			}
			else
			{
				IJ.error("This plugin requires 8-bit binary Stack");
				return DONE;
			}
			
		}
		else
		{	
			return DONE;
		}
		
	}

	public void run(ImageProcessor ip) {
		GenericDialog gd = new GenericDialog("Parameters");
		gd.addMessage("Size(voxel^2)");
		gd.addStringField("          from", "0");
		gd.addStringField("          upto", "infinity");
		
		String [] choices = {"ALL", "MAX"};
		gd.addChoice("Output_Objects:", choices, "");
		
		String [] choices2 = {"Binary Image", "Label Image", "NONE"};
		gd.addChoice("Output Type:", choices2, "");
		
		gd.addCheckbox("Log_Window", false);
		
		gd.showDialog();
		
		if (gd.wasCanceled()) {
			IJ.error("PlugIn canceled!");
			return;
		}
		
	  	int VC_Low = 0;
	  	int VC_High = Integer.MAX_VALUE;
		
		// An empty from field means 0, and an empty upto field or the word infinity in any case
		// means Integer.MAX_VALUE, so the defaults accept every object.
		String str = gd.getNextString();
		if(str.equals("")) {
			VC_Low = 0;
		} else {			
			try {
				VC_Low = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				IJ.error("Wrong format at [from]");
				return;
			}	
		}
		
		
		str = gd.getNextString();
		if(str.equals("") || str.equalsIgnoreCase("infinity")) {
			VC_High = Integer.MAX_VALUE;
		} else {
			try {
				VC_High = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				IJ.error("Wrong format at [upto]");
				return;
			}
		}
		
		int CH_OutObj = gd.getNextChoiceIndex();

		int CH_OutType = gd.getNextChoiceIndex();

		boolean CB_Log = gd.getNextBoolean();

		
		inputStack = image.getStack();
		
		// setup and then init prepare the region grower on the same image before the scan begins.
		RegionGrowing_3D_LM RG = new RegionGrowing_3D_LM();
		RG.setup("", image);
		
		String title = "Label3D_";
		title = title + image.getTitle();
		RG.init(title, "16-bit");	//16-bit
		
		ArrayList<ObjectFeatures3D> objFeat = new ArrayList<ObjectFeatures3D>();
      
		// Labels start at 1 and only advance for accepted objects, so they stay consecutive: with
		// counts 50, 5 and 80 and from = 10, the first object gets 1, the second is dropped, and
		// the third gets 2.
		int label = 1;
		
    	int label_max, vc_max;
    	
    	// Largest accepted object so far; the strict > keeps the first one found on ties, and both
    	// values stay 0 if nothing is accepted.
    	label_max = 0; vc_max = 0;
    	
		for(int z = 0; z < Depth; z++){
			for(int y = 0; y < Height; y++){
				for(int x = 0; x < Width; x++){
					
					int value = (int)(inputStack.getVoxel(x, y, z));
					
					if(value==255){
						
						/* Search  */
						if(RG.getFlag(x, y, z)==0){
							RG.setLabel(label);
							RG.process(x, y, z, 255, 255);
							int vc = RG.getVoxelNumber();
							
							if(VC_Low<=vc && vc<=VC_High){
								ObjectFeatures3D objF = new ObjectFeatures3D();
								objF.setLabel(label);
								objF.setVoxelCount(vc);
								objF.setBound(RG.getBound());
								objF.setSeed(new point3Di(x, y, z));
								
								objFeat.add(objF);
								
								if(vc > vc_max){
									vc_max = vc;
									label_max = label;
								}
								
								label++;
							}
							else{	//Delete the out of range Object
								// A rejected object is grown again from the same seed with label 0
								// and an open value range, and label is not advanced.
								RG.setLabel(0);
								RG.process_wo_ExtFlagChk(x, y, z, 0, Integer.MAX_VALUE);
							}
						}
						
					}
					
				}
			}
			
		}
		
		/* LOG Output */
		if(CB_Log)
		{
			// Logs the largest label and count, then each accepted record through its toString.
			IJ.log("Label of the largest Object:"+label_max);
			IJ.log("VC_MAX:"+vc_max);

			Iterator iter = objFeat.iterator();
			
			while(iter.hasNext()){
				Object tmp = iter.next();
				IJ.log(tmp.toString());
			}
		}
		
		/* Keep only the largest Object */
		if(CH_OutObj==1){
			Iterator iter = objFeat.iterator();
			while(iter.hasNext()){
				ObjectFeatures3D tmp = (ObjectFeatures3D)iter.next();
			
				if(label_max!=tmp.getLabel()){
					point3Di seed = tmp.getSeed();
					RG.setLabel(0);
					RG.process_wo_ExtFlagChk(seed.getX(), seed.getY(), seed.getZ(), 0, Integer.MAX_VALUE);
				}
			}

		}
		
		/* Show the result */
		if(CH_OutType == 0){
			RG.show_binary_image(1);
		}
		else if(CH_OutType == 1){
			RG.show();
		}
	}
	
	public void process(){
		
		
	}
	
	public void show()
	{
		
	}
	
	
	/**
	 * Record for one accepted object, filled once during the scan; its seed lets the object be
	 * found again later.
	 */
	class ObjectFeatures3D{
		/* Object ID of the Label Processed Image */
		int Label;
		/* Voxel Count of the Object */
		int VoxelCount;
		/* Bounding Box */		
		Bound3D bound;
		/* Seed = Starting Point */
		point3Di seed;
		
		public ObjectFeatures3D(){
			
		}
		
		public void setLabel(int Label){
			this.Label = Label;
		}
		
		public int getLabel(){
			return this.Label;
		}
		
		public void setVoxelCount(int VoxelCount){
			this.VoxelCount = VoxelCount;
		}
		
		public void setBound(Bound3D bound){
			this.bound = bound;
		}
		
		public void setSeed(point3Di seed){
			this.seed = seed;
		}
		
		public point3Di getSeed(){
			return this.seed;
		}
		
		public String toString(){
			String str = "Label "+Label+": \n"+"  VC: "+VoxelCount;
			return str;
		}
	}

	/**
	 * Starts ImageJ, opens an image sequence as a stack, makes sure an image is current and runs
	 * this plugin on it.
	 */
	public static void main(String[] args) {
		// set the plugins.dir property to make the plugin appear in the Plugins menu
		String pluginsDir = "/Users/user/Dropbox/Program/Fiji/fiji/";
		System.setProperty("plugins.dir", pluginsDir);
		String macrosDir = "/Users/user/Dropbox/Program/Fiji/fiji/";
		System.setProperty("macros.dir", macrosDir);
		
		// start ImageJ
		new ImageJ();
		
		IJ.run(
				"Image Sequence...",
				"open=/Users/user/Dropbox/Program/Fiji/SampleImages/3DPrimitivesBinary2 number=5 starting=1 increment=1 scale=100 file=[] or=[] sort"
		);
		IJ.getImage();
		IJ.runPlugIn("process.Labeling3D", "");
	}

}
