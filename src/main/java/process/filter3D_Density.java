/*
 * Computes a 3D neighbourhood density for a binary stack: each output voxel gets the number of
 * foreground voxels, or on later passes the sum of values, inside a voxel sphere of the chosen
 * radius centred on it. run reads radius, iterations and a colour option from a dialog, and
 * DensitySphere chains the passes. Each pass builds its spherical mask with FillSphere, which
 * stacks disks drawn by FillCircleYZ. The result is a 16-bit stack shown in a new window, scaled
 * from zero to the stack maximum.
 */
package process;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import ij.process.StackStatistics;

public class filter3D_Density implements PlugInFilter {
    
    protected ImagePlus image_original;

    /**
     * Accepts only images whose processor reports binary content; anything else, or no image,
     * returns DONE so run is never called.
     */
    public int setup(String arg, ImagePlus imp) {
        image_original = imp;
        if (imp == null) {
            return DONE;
        }
        else if (imp.getProcessor().isBinary()) {
            if (imp.getStack() != null){
                image_original  = imp;
                return DOES_ALL;
            }
            else {
                IJ.error("This plugin requires 8-bit-binary Stack");
                return DONE;
            }
        }
        else{
            IJ.error("This plugin requires 8-bit binary Stack");
            return DONE;
        }
    }
    
    
    public void run(ImageProcessor ip) {
        
        GenericDialog gd = new GenericDialog("Parameters");
        gd.addStringField("Radius(in Voxel):", "1");
        gd.addStringField("Iterations:", "1");
        gd.addMessage("         ");
        gd.addCheckbox("Display with Color LUT", true);
        gd.showDialog();
        if(gd.wasCanceled()){
            IJ.error("PlugIn canceled!");
            return;
        }
        
        String text = gd.getNextString();
        int R = 0;
        // The radius is typed as text, so a non-integer entry such as "1.5" ends the plugin with
        // an error before any processing.
        try{
            R = Integer.parseInt(text);
        } catch(NumberFormatException e) {
            IJ.error("Wrong format at [Radius]");
            return;
        }
        text = gd.getNextString();
        int Iterations = 0;
        try{
            Iterations = Integer.parseInt(text);
        } catch(NumberFormatException e) {
            IJ.error("Wrong format at [Iter.]");
            return;
        }
        boolean CB_Color = gd.getNextBoolean();

        // The title records the parameters ahead of the source title appended later, e.g. radius
        // 2, three iterations and source "a" give "3D Density(R=2, Iter.=3) a".
        String title = "3D Density(R=" + Integer.toString(R) + ", Iter.=" + Integer.toString(Iterations) + ") ";
        
        ImageStack output = this.image_original.getImageStack();
        // With zero or negative Iterations the loop in DensitySphere never runs, and the original
        // stack itself is wrapped in the new image.
        output = DensitySphere(output, R, Iterations);
        title = title  + this.image_original.getTitle();
        ImagePlus out_image = new ImagePlus(title, output);
        
        // The display range runs from zero to the highest density in the whole stack, not just the
        // current slice, so all slices share one scale.
        StackStatistics stats = new StackStatistics(out_image);
        out_image.getProcessor().setMinAndMax(0,stats.max);
        
        out_image.show();
        // Fire is applied through IJ.run, which acts on the active image, here the window just
        // shown.
        if(CB_Color == true) IJ.run("Fire");
        
        long end_time = System.currentTimeMillis();
    }
    
    
    /**
     * Passes are chained: the first pass on an 8-bit input yields a 16-bit stack, so every later
     * pass takes the short path and sums the previous densities instead of counting voxels.
     */
    public ImageStack DensitySphere(ImageStack img, int R, int Iterations){
        
        ImageStack output = img;
        for(int i = 0; i < Iterations; i++){
            if(output.getBitDepth() == 8){
                output = DensitySphereByte(output, R);
            }
            else{
                output = DensitySphereShort(output, R);
            }
        }
        return output;
    }
    
	/**
	 * Sums the unsigned 16-bit input values under the sphere mask around each voxel. Mask voxels
	 * that fall outside the stack are skipped, so border voxels get smaller sums. The input is
	 * only read, and a fresh 16-bit stack is returned.
	 */
	public ImageStack DensitySphereShort(ImageStack img, int R){
        
        IJ.showStatus("Density");
        
        //Make Black and White 3D Image of Sphere((2R+1) * (2R+1) * (2R+1))
        ImageStack H = FillSphere(R);
        int H_width = H.getWidth();
        int H_height = H.getHeight();
        int H_depth = H.getSize();
        byte [][] Hstack = new byte[H_depth][];
        for(int k = 0; k < H_depth; k++) Hstack[k] = (byte[])H.getPixels(k + 1);
        
        
        //Prepare an input stack
        int img_width = img.getWidth();
        int img_height = img.getHeight();
        int img_depth = img.getSize();
        short [][] input_data = new short[img_depth][];
        for(int k = 0; k < img_depth; k++) input_data[k] = (short[])img.getPixels(k + 1);

        //Prepare an out stack
        ImageStack outStack = new ImageStack(img_width, img_height);
        for(int i = 0; i < img_depth; i++) outStack.addSlice(new ShortProcessor(img_width,img_height));
        short [][] output_data = new short[img_depth][];
        for(int k = 0; k < img_depth; k++) output_data[k] = (short [])outStack.getPixels(k + 1);
        
        //Count around of neibourhoods
        int Xc = H_width/2;
        int Yc = H_height/2;
        int Zc = H_depth/2;
        
        for(int z = 0; z < img_depth; z++){
            IJ.showProgress(z,img_depth);
            for(int y = 0; y < img_height; y++){
                int offset = y * img_width;
                for(int x = 0; x < img_width; x++){
                    int count = 0;
                    for(int H_z = 0; H_z < H_depth; H_z++){
                        for(int H_y = 0; H_y < H_height; H_y++){
                            int offset_H = H_y * H_width;
                            for(int H_x = 0; H_x < H_width; H_x++){
                                int H_val = (Hstack[H_z][offset_H + H_x] & 0xff);
                                if(H_val == 255){
                                    int hx = x - Xc + H_x;
                                    int hy = y - Yc + H_y;
                                    int hz = z - Zc + H_z;
                                    if(hx >= 0 && hx < img_width && hy >= 0 && hy < img_height && hz >= 0 && hz < img_depth){
                                        int address = hy * img_width + hx;
                                        int pixel_val = (input_data[hz][address] & 0xffff);
                                        count += pixel_val;
                                    }
                                }
                            }
                        }
                    }
                    // Only the low 16 bits are kept, so a sum of 70000 is stored as 4464.
                    output_data[z][offset + x] = (short)(count & 0xFFFF);
                }
            }
        }
        return outStack;
    }
    
    /**
     * Walks the sphere the same way as DensitySphereShort, but counts nonzero voxels instead of
     * summing them. It writes into a 16-bit stack, so the result can feed the short path on later
     * passes. With R = 1 the mask holds 7 voxels, so counts range from 0 to 7.
     */
    public ImageStack DensitySphereByte(ImageStack img, int R){
        
        IJ.showStatus("Density");
        
        //Make Black and White 3D Image of Sphere((2R+1) * (2R+1) * (2R+1))
        ImageStack H = FillSphere(R);
        int H_width = H.getWidth();
        int H_height = H.getHeight();
        int H_depth = H.getSize();
        byte [][] Hstack = new byte[H_depth][];
        for(int k = 0; k < H_depth; k++) Hstack[k] = (byte[])H.getPixels(k + 1);
        
        
        //Prepare an input stack
        int img_width = img.getWidth();
        int img_height = img.getHeight();
        int img_depth = img.getSize();
        byte [][] input_data = new byte[img_depth][];
        for(int k = 0; k < img_depth; k++) input_data[k] = (byte[])img.getPixels(k + 1);
        
        //Prepare an out stack
        ImageStack outStack = new ImageStack(img_width, img_height);
        for(int i = 0; i < img_depth; i++) outStack.addSlice(new ShortProcessor(img_width,img_height));
        short [][] output_data = new short[img_depth][];
        for(int k = 0; k < img_depth; k++) output_data[k] = (short [])outStack.getPixels(k + 1);
        
        //Count around of neibourhoods
        int Xc = H_width/2;
        int Yc = H_height/2;
        int Zc = H_depth/2;
        
        for(int z = 0; z < img_depth; z++){
            IJ.showProgress(z,img_depth);
            for(int y = 0; y < img_height; y++){
                int offset = y * img_width;
                for(int x = 0; x < img_width; x++){
                    int count = 0;
                    for(int H_z = 0; H_z < H_depth; H_z++){
                        for(int H_y = 0; H_y < H_height; H_y++){
                            int offset_H = H_y * H_width;
                            for(int H_x = 0; H_x < H_width; H_x++){
                                int H_val = (Hstack[H_z][offset_H + H_x] & 0xff);
                                if(H_val == 255){
                                    int hx = x - Xc + H_x;
                                    int hy = y - Yc + H_y;
                                    int hz = z - Zc + H_z;
                                    if(hx >= 0 && hx < img_width && hy >= 0 && hy < img_height && hz >= 0 && hz < img_depth){
                                        int address = hy * img_width + hx;
                                        int pixel_val = (input_data[hz][address] & 0xff);
                                        // Any nonzero byte counts as one whatever its value; for a
                                        // binary input that means every 255 voxel.
                                        if(pixel_val > 0) count += 1;
                                    }
                                }
                            }
                        }
                    }
                    output_data[z][offset + x] = (short)(count & 0xFFFF);
                }
            }
        }
        return outStack;
    }
	
    /**
     * Builds a cube stack of side 2R+1 whose sphere voxels are 255. It uses midpoint-circle steps
     * along x: each circle point (x, y) fills YZ disks of radius y at planes plus and minus x, and
     * of radius x at planes plus and minus y. For R = 1 this gives a 5-voxel cross in the middle
     * plane and single voxels in the two outer planes.
     */
    public ImageStack FillSphere(int R){
        
        // Initialization of Sphere
        int Diamiter = 2*R + 1;
        ImageStack outStack = new ImageStack(Diamiter,Diamiter);
        
        int Xc = R;
        int Yc = R;
        int Zc = R;
        int max_val = 255;
        
        for(int i = 0; i < 2 * R + 1; i++) outStack.addSlice(new ByteProcessor(Diamiter,Diamiter));
        
        // The midpoint decision d starts at 1 - R; x climbs from 0 and y falls from R until they
        // meet, covering one octant.
        int x = 0;
        int y = R;
        int z = 0;
        int d = 1 - R;
        
        // The central disk and the two pole voxels are drawn before the loop because the loop only
        // draws after its first step.
        FillCircleYZ(R,outStack,0);
        FillCircleYZ(0,outStack,R);
        FillCircleYZ(0,outStack,-R);
        
        while(y>x){
            if(d < 0){
                d = d + (2 * x + 3);
                x++;
            }
            else{
                d = d + (2 * (x - y) + 5);
                x++;
                y--;
            }
            FillCircleYZ(y,outStack,x);
            FillCircleYZ(x,outStack,y);
            FillCircleYZ(y,outStack,-x);
            FillCircleYZ(x,outStack,-y);
        }
        return outStack;
    }
    
    /**
     * Fills the disk of radius R in the YZ plane at offset X from the stack centre, using the same
     * midpoint steps and drawing z-spans for each (y, z) pair and its mirrored pairs. R = 0 sets
     * only the centre voxel of that plane.
     */
    protected void FillCircleYZ(int R, ImageStack outStack, int X){
        
        int y = 0;
        int z = R;
        int d = 1-R;
        
        // Center of the sphere stack, not of this circle
        int Xc = outStack.getWidth()/2;
        int Yc = outStack.getWidth()/2;
        int Zc = outStack.getWidth()/2;
        
        for(int zp = z; zp >= -z; zp--){
            outStack.setVoxel(X + Xc, y + Yc, zp + Zc, 255);
        }
        
        // Sets the two ends of the horizontal diameter (y = ±R, z = 0), which the z-span drawn at
        // y = 0 does not cover.
        outStack.setVoxel(X + Xc,z + Yc, y + Zc, 255);
        outStack.setVoxel(X + Xc,-z+ Yc, y + Zc, 255);
        
        while(z>y){
            if(d < 0){
                d = d + (2 * y + 3);
                y++;
            }
            else{
                d = d + (2 * (y - z) + 5);
                y++;
                z--;
            }
            // Each step draws four spans, rows ±y from -z to z and rows ±z from -y to y, filling
            // the mirrored octants of the disk.
            for(int zp = z; zp >= -z; zp--){
                outStack.setVoxel(X + Xc,y + Yc,zp + Zc,255);
            }
            for(int zp = y; zp >= -y; zp--){
                outStack.setVoxel(X + Xc,z + Yc,zp + Zc,255);
            }
            for(int zp = z; zp >= -z; zp--){
                outStack.setVoxel(X + Xc,-y+ Yc,zp + Zc,255);
            }
            for(int zp = y; zp >= -y; zp--){
                outStack.setVoxel(X + Xc,-z+ Yc,zp + Zc,255);
            }
        }
        return;
    }
    
    /**
     * Debug entry point: sets the plugin and macro folders as system properties, starts ImageJ,
     * opens a fixed 100-slice image sequence and then runs this filter by class name.
     */
    public static void main(String[] args) {
        
        String pluginsDir = "/Users/someuser/Dropbox/Program/Fiji/fiji/";
        System.setProperty("plugins.dir", pluginsDir);
        String macrosDir = "/Users/someuser/Dropbox/Program/Fiji/fiji/";
        System.setProperty("macros.dir", macrosDir);
        
		//ウィンドウの生成
		new ImageJ();
		//画像の読み込み
        IJ.run("Image Sequence...", "open=/Users/someuser/Dropbox/LAB/WORK_DB/Research/Medical/20130401_Sample\u30aa\u30d8\u309a\u7528\u30c6\u3099\u30fc\u30bf_0035/OP_Data/Liver/Liver03 number=100 starting=1 increment=1 scale=100 file=[] or=[] sort");
        IJ.runPlugIn("process.filter3D_Density", "");
	}
}
