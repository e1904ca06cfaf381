package process;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

/*
 * This program do dilate, erode, open and close.
 */
public class Morphology3D implements PlugInFilter {

    /**
     * Set in setup; run works on the whole stack held here, not on the single processor ImageJ
     * passes in.
     */
    protected ImagePlus image_original;
    
    /**
     * ImageJ calls this before run. The flags limit input to 8-bit grayscale stacks, which every
     * (byte[]) cast on getPixels below relies on.
     */
    public int setup(String arg, ImagePlus imp) {
        image_original = imp;
        return DOES_8G + STACK_REQUIRED;  //STACK_REQUIRED means the input must be a 3D image
    }//setup method

    /**
     * Applies the chosen operation to the whole stack and shows the result in a new window; ip is
     * not used. With Iterations 0 or less, every operation returns the original stack itself, so
     * the new window shares it.
     */
    public void run(ImageProcessor ip) {
        
        //==== parameters ====
        GenericDialog gd = new GenericDialog("Parameters");
        // The index order here is what Operation is tested against below; any index past 2 runs
        // Close.
        String[] choices={"Dilate", "Erode", "Open", "Close"};
        gd.addChoice("Operation:",choices,"");
        gd.addStringField("Radius(in Voxel):","1");
        gd.addStringField("Iterations:","1");
        gd.showDialog();
        if(gd.wasCanceled()){
            IJ.error("PlugIn canceled!");
            return;
        }
        int Operation=gd.getNextChoiceIndex();
        String str=gd.getNextString();
        int R;
        try{
            R=Integer.parseInt(str);
        }catch(NumberFormatException e){
            IJ.error("Wrong format at [Radius]");
            return;
        }
        str=gd.getNextString();
        int Iterations;
        try{
            Iterations=Integer.parseInt(str);
        }catch(NumberFormatException e){
            IJ.error("Wrong format at [Iter.]");
            return;
        }
        String title;
        ImageStack output;
        if(Operation==0){  //Operation==0 ==> dilation operation
            title="Dilate(R="+Integer.toString(R)+", Iter.="+Integer.toString(Iterations)+") ";
            output=image_original.getImageStack(); //input image (original)
            output=DilateSphere(output,R,Iterations);
        } else if(Operation==1){  //Operation==1 ==> erosion operation
            title="Erode(R="+Integer.toString(R)+", Iter.="+Integer.toString(Iterations)+") ";
            output=image_original.getImageStack(); //input image (original)
            output=ErodeSphere(output, R, Iterations);
        } else if(Operation==2){  //Operation==2 ==> open operation
            title="Open(R="+Integer.toString(R)+", Iter.="+Integer.toString(Iterations)+") ";
            output=OpenSphere(image_original.getImageStack(), R, Iterations);
        } else{
            title="Close(R="+Integer.toString(R)+", Iter.="+Integer.toString(Iterations)+") ";
            output=CloseSphere(image_original.getImageStack(), R, Iterations);
        }
        title+=image_original.getTitle();
        ImagePlus imp_out=new ImagePlus(title,output);
        imp_out.show();
        long time=System.currentTimeMillis();
        
    }//run
    
    /**
     * Repeats the single pass Iterations times, each pass reading the previous output.
     */
    public ImageStack DilateSphere(ImageStack img,int R,int Iterations){
        ImageStack output=img;
        for(int i=0;i<Iterations;i++){
            output=DilateSphere(output,R);
        }
        return output;
    }//DilateSphere
    
    public ImageStack ErodeSphere(ImageStack img,int R,int Iterations){
        ImageStack output=img;
        for(int i=0;i<Iterations;i++){
            output=ErodeSphere(output,R);
        }
        return output;
    }//ErodeSphere
    
    /**
     * Single pass: every voxel equal to 255 stamps the mask, centred on itself, into a fresh
     * stack. Only exactly 255 counts as foreground, so other input values become 0 unless a stamp
     * covers them.
     */
    public ImageStack DilateSphere(ImageStack img,int R) {
        //This method execute [Dilate Operation]. This operation uses 3D binary mask(spherical structuring element) 
        //whose radius is R. The mask is made by FillSphere method. 
        IJ.showStatus("Dilate");
        
        // Side is 2R+1 in every axis. For example, R=1 gives 3x3x3 holding the centre and its six
        // face neighbours.
        ImageStack H=FillSphere(R);  //making 3D spherical structuring element mask whose radius is R.
        int H_width=H.getWidth();
        int H_height=H.getHeight();
        int H_depth=H.getSize();
        byte [] Hstack[]=new byte[H_depth][];
        for(int k=0;k<H_depth;k++) Hstack[k]=(byte[])H.getPixels(k+1);
                
        int img_width=img.getWidth();
        int img_height=img.getHeight();
        int img_depth=img.getSize();
        byte [] input_data[]=new byte[img_depth][];
        for(int k=0;k<img_depth;k++) input_data[k]=(byte[])img.getPixels(k+1);
        
        // New ByteProcessors start at 0, so the output only ever needs 255 written into it.
        ImageStack outStack=new ImageStack(img_width,img_height);
        for(int i=0;i<img_depth;i++) outStack.addSlice(new ByteProcessor(img_width,img_height));

        byte [] output_data[]=new byte[img_depth][];
        for(int k=0;k<img_depth;k++) output_data[k]=(byte[])outStack.getPixels(k+1);

        int Xc,Yc,Zc; //The center point of the mask(spherical structuring element)
        // Mask sides are odd, so width/2 is the exact centre: R=2 gives side 5 and centre 2.
        Xc=H_width/2;
        Yc=H_height/2;
        Zc=H_depth/2;

        // loop for image dilation operation
        for(int z=0;z<img_depth;z++){
            IJ.showProgress(z, img_depth);
            for(int y=0;y<img_height;y++){
                int offset=y*img_width;
                for(int x=0;x<img_width;x++){
                    // & 0xff turns the signed Java byte into 0..255.
                    int pixel_val=((int)(input_data[z][offset+x])) & 0xff; //input image pixel value
                    if(pixel_val==255){//if the pixel value is foreground(white)
                        for(int H_z=0;H_z<H_depth;H_z++){ //loop inside structuring element
                          for(int H_y=0;H_y<H_height;H_y++){
                            int offset_H=H_y*H_width;
                            for(int H_x=0;H_x<H_width;H_x++){
                                int H_val=((int)(Hstack[H_z][offset_H+H_x])) & 0xff;  //mask pixel value
                                if(H_val==255){
                                    int hx,hy,hz;    //output image address to be processed
                                    // Mask index H_x lands at x - Xc + H_x, so with Xc=1, H_x=0 is
                                    // one voxel left of x.
                                    hx=x-Xc+H_x;
                                    hy=y-Yc+H_y;
                                    hz=z-Zc+H_z;
                                    // Stamp voxels outside the stack are dropped instead of
                                    // wrapping into the next row or slice.
                                    if(hx>=0 && hx<img_width && hy>=0 && hy<img_height && hz>=0 && hz<img_depth){
                                        int address=hy*img_width+hx;
                                        output_data[hz][address]=-1;  //-1 means 255 in byte
                                    }//if
                                }//if
                            }//for H_x
                          }//for H_y
                        }//for H_z
                    }//if
                }//for x
            }//for y
        }//for z
        return outStack;
    }//DilateSphere method
    
    /**
     * All erosion passes come first, then the same number of dilation passes, with the same mask.
     */
    public ImageStack OpenSphere(ImageStack img, int R, int Iterations){
        ImageStack output=img;
        for(int i=0;i<Iterations;i++){
            output=ErodeSphere(output, R);
        }
        for(int i=0;i<Iterations;i++){
            output=DilateSphere(output, R);
        }
        return output;
    }//OpenSphere method

    /**
     * The reverse of OpenSphere: dilations first, then erosions.
     */
    public ImageStack CloseSphere(ImageStack img, int R, int Iterations){
        ImageStack output=img;
        for(int i=0;i<Iterations;i++){
            output=DilateSphere(output, R);
        }
        for(int i=0;i<Iterations;i++){
            output=ErodeSphere(output, R);
        }
        return output;
    }//CloseSphere method

    /**
     * A 255 voxel stays 255 only if every in-stack voxel under the mask is nonzero; everything
     * else is 0 in the fresh output. The centre must be exactly 255, but neighbours count as
     * background only when 0.
     */
    public ImageStack ErodeSphere(ImageStack img, int R) {
        //This method execute [Erode Operation]. This operation uses 3D binary mask(spherical structuring element) 
        //whose radius is R. The mask is made by FillSphere method. 
        IJ.showStatus("Erode");
        
        ImageStack H=FillSphere(R);  //making 3D spherical structuring element mask whose radius is R.
        int H_width=H.getWidth();
        int H_height=H.getHeight();
        int H_depth=H.getSize();
        byte [] Hstack[]=new byte[H_depth][];
        for(int k=0;k<H_depth;k++) Hstack[k]=(byte[])H.getPixels(k+1);
                
        int img_width=img.getWidth();
        int img_height=img.getHeight();
        int img_depth=img.getSize();
        byte [] input_data[]=new byte[img_depth][];
        for(int k=0;k<img_depth;k++) input_data[k]=(byte[])img.getPixels(k+1);
        
        ImageStack outStack=new ImageStack(img_width,img_height);
        for(int i=0;i<img_depth;i++) outStack.addSlice(new ByteProcessor(img_width,img_height));

        byte [] output_data[]=new byte[img_depth][];
        for(int k=0;k<img_depth;k++) output_data[k]=(byte[])outStack.getPixels(k+1);

        int Xc,Yc,Zc; //The center point of the mask(spherical structuring element)
        Xc=H_width/2;
        Yc=H_height/2;
        Zc=H_depth/2;

        // loop for image erosion operation
        for(int z=0;z<img_depth;z++){
            IJ.showProgress(z, img_depth);
            for(int y=0;y<img_height;y++){
                int offset=y*img_width;
                for(int x=0;x<img_width;x++){
                    int pixel_val=((int)(input_data[z][offset+x])) & 0xff; //input image pixel value
                    if(pixel_val==255){//if the pixel value is foreground(white)
                        boolean flag=true;
                        for(int H_z=0;H_z<H_depth;H_z++){ //loop inside structuring element
                          for(int H_y=0;H_y<H_height;H_y++){
                            int offset_H=H_y*H_width;
                            for(int H_x=0;H_x<H_width;H_x++){
                                int H_val=((int)(Hstack[H_z][offset_H+H_x])) & 0xff;  //mask pixel value
                                if(H_val==255){
                                    int hx,hy,hz;    //input image address to be checked
                                    hx=x-Xc+H_x;
                                    hy=y-Yc+H_y;
                                    hz=z-Zc+H_z;
                                    // Mask voxels outside the stack are skipped, not treated as
                                    // background, so foreground touching the stack edge is not
                                    // eroded by the edge.
                                    if(hx>=0 && hx<img_width && hy>=0 && hy<img_height && hz>=0 && hz<img_depth){
                                        int address=hy*img_width+hx;
                                        int pixel_val2=((int)(input_data[hz][address])) & 0xff;  //input image
                                        if(pixel_val2==0){
                                            // One background neighbour settles the voxel; flag
                                            // carries the break out of all three mask loops.
                                            flag=false;
                                            break;
                                        }//if
                                    }//if
                                }//if
                            }//for H_x
                            if(flag==false) break;
                          }//for H_y
                            if(flag==false) break;
                        }//for H_z
                        // Decisions read input_data only, so voxels cleared earlier in this pass
                        // do not affect later ones.
                        if(flag==true) output_data[z][offset+x]=-1;
                    }//if
                }//for x
            }//for y
        }//for z
        return outStack;
    }//ErodeSphere method

    /**
     * Maps 0 to 255 and every nonzero value to 0, so grey input values count as foreground.
     */
    public ImageStack Invert(ImageStack img){
        //This method invert image that is binary(white or black) image.
        int img_width=img.getWidth();
        int img_height=img.getHeight();
        int img_depth=img.getSize();
        byte [] input_data[]=new byte[img_depth][];
        for(int k=0;k<img_depth;k++) input_data[k]=(byte[])img.getPixels(k+1);
        
        ImageStack outStack=new ImageStack(img_width,img_height);
        for(int i=0;i<img_depth;i++) outStack.addSlice(new ByteProcessor(img_width,img_height));

        byte [] output_data[]=new byte[img_depth][];
        for(int k=0;k<img_depth;k++) output_data[k]=(byte[])outStack.getPixels(k+1);

        for(int z=0;z<img_depth;z++){
            for(int y=0;y<img_height;y++){
                int offset=y*img_width;
                for(int x=0;x<img_width;x++){
                    int pixel=((int)(input_data[z][offset+x])) & 0xff; //input image pixel value
                    if(pixel==0) output_data[z][offset+x]=-1;  //-1 means 255 in byte (white)
                    else output_data[z][offset+x]=0; // 0 means 0 in byte (black)
                }//for x
            }//for y
        }//for z
        return outStack;
    }//Invert method

    /**
     * Same stamping as DilateSphere, with the caller's mask H. With an even side, width/2 is off
     * the middle: side 4 gives centre 2, so the stamp reaches 2 voxels one way and 1 the other.
     */
    public ImageStack Dilate4(ImageStack img,ImageStack H){
        //This method execute [Dilate Operation]. This operation uses the given 3D binary mask H
        //as structuring element.

        int H_width=H.getWidth();
        int H_height=H.getHeight();
        int H_depth=H.getSize();
        byte [] Hstack[]=new byte[H_depth][];
        for(int k=0;k<H_depth;k++) Hstack[k]=(byte[])H.getPixels(k+1);
                
        int img_width=img.getWidth();
        int img_height=img.getHeight();
        int img_depth=img.getSize();
        byte [] input_data[]=new byte[img_depth][];
        for(int k=0;k<img_depth;k++) input_data[k]=(byte[])img.getPixels(k+1);
        
        ImageStack outStack=new ImageStack(img_width,img_height);
        for(int i=0;i<img_depth;i++) outStack.addSlice(new ByteProcessor(img_width,img_height));

        byte [] output_data[]=new byte[img_depth][];
        for(int k=0;k<img_depth;k++) output_data[k]=(byte[])outStack.getPixels(k+1);

        int Xc,Yc,Zc; //The center point of the mask(structuring element)
        Xc=H_width/2;
        Yc=H_height/2;
        Zc=H_depth/2;
        // loop for image dilation operation
        for(int z=0;z<img_depth;z++){
            IJ.log("Z="+z);
            for(int y=0;y<img_height;y++){
                int offset=y*img_width;
                for(int x=0;x<img_width;x++){
                    int pixel_val=((int)(input_data[z][offset+x])) & 0xff; //input image pixel value
                    if(pixel_val==255){//if the pixel value is foreground(white)
                        for(int H_z=0;H_z<H_depth;H_z++){ //loop inside structuring element
                          for(int H_y=0;H_y<H_height;H_y++){
                            int offset_H=H_y*H_width;
                            for(int H_x=0;H_x<H_width;H_x++){
                                int H_val=((int)(Hstack[H_z][offset_H+H_x])) & 0xff;  //mask pixel value
                                if(H_val==255){
                                    int hx,hy,hz;    //output image address to be processed
                                    hx=x-Xc+H_x;
                                    hy=y-Yc+H_y;
                                    hz=z-Zc+H_z;
                                    if(hx>=0 && hx<img_width && hy>=0 && hy<img_height && hz>=0 && hz<img_depth){
                                        int address=hy*img_width+hx;
                                        output_data[hz][address]=-1;  // means 255 of byte
                                    }//if
                                }//if
                            }//for H_x
                          }//for H_y
                        }//for H_z
                    }//if
                }//for x
            }//for y
        }//for z
        return outStack;
    }//Dilate4 method

    /**
     * Same result as Dilate4, read and written through getVoxel and setVoxel. getVoxel returns a
     * float, hence the 255.0 comparisons.
     */
    public ImageStack Dilate2(ImageStack img,ImageStack H) {
        
        int img_width=img.getWidth();
        int img_height=img.getHeight();
        int img_depth=img.getSize();
        ImageStack outStack=new ImageStack(img_width,img_height);
        for(int i=0;i<img_depth;i++) outStack.addSlice(new ByteProcessor(img_width,img_height));

        int H_width=H.getWidth();
        int H_height=H.getHeight();
        int H_depth=H.getSize();
        int Xc,Yc,Zc; //The center point of the mask(structuring element)
        Xc=H_width/2;
        Yc=H_height/2;
        Zc=H_depth/2;
        // loop for image dilation operation
        for(int z=0;z<img_depth;z++){
            IJ.log("Z="+z);
            for(int y=0;y<img_height;y++){
                for(int x=0;x<img_width;x++){
                    if(img.getVoxel(x, y, z)==255.0){//if the pixel value is foreground(white)
                        for(int H_z=0;H_z<H_depth;H_z++){ //loop inside structuring element
                          for(int H_y=0;H_y<H_height;H_y++){
                            for(int H_x=0;H_x<H_width;H_x++){
                                if(H.getVoxel(H_x, H_y, H_z)==255.0){
                                    int hx,hy,hz;    //output image address to be processed
                                    hx=x+H_x-Xc;
                                    hy=y+H_y-Yc;
                                    hz=z+H_z-Zc;
                                    if(hx>=0 && hx<img_width && hy>=0 && hy<img_height && hz>=0 && hz<img_depth){
                                        outStack.setVoxel(hx, hy, hz, 255.0);
                                    }//if
                                }//if
                            }//for H_x
                          }//for H_y
                        }//for H_z
                    }//if
                }//for x
            }//for y
        }//for z
        return outStack;
    }//Dilate2 method

    /**
     * Loops over mask voxels instead of image voxels: each 255 mask voxel copies every slice,
     * shifted by its offset from the centre, into the output with copyBits mode MAX. Cost grows
     * with mask size times slice count, not with the amount of foreground.
     */
    public ImageStack Dilate(ImageStack img,ImageStack H) {
        
        int img_width=img.getWidth();
        int img_height=img.getHeight();
        int img_depth=img.getSize();
        ImageStack outStack=new ImageStack(img_width,img_height);
        for(int i=0;i<img_depth;i++) outStack.addSlice(new ByteProcessor(img_width,img_height));

        int H_width=H.getWidth();
        int H_height=H.getHeight();
        int H_depth=H.getSize();
        int Xc,Yc,Zc; //The center point of the mask(structuring element)
        Xc=H_width/2;
        Yc=H_height/2;
        Zc=H_depth/2;
        // loop over the structuring element, blitting shifted copies of the image
        for(int z=0;z<H_depth;z++){
            IJ.log("Z="+z);
            for(int y=0;y<H_height;y++){
                for(int x=0;x<H_width;x++){
                    if(H.getVoxel(x, y, z)==255.0){
                        int shiftX=x-Xc;
                        int shiftY=y-Yc;
                        int shiftZ=z-Zc;
                        ImageProcessor ip1, ip2;
                        if(shiftZ<0){
                            // Output slice i takes input slice i-shiftZ; for example shiftZ=-1
                            // puts input slice 2 into output slice 1. The last |shiftZ| output
                            // slices get nothing from this offset.
                            for(int i=0;i<(img_depth+shiftZ);i++){
                                // in the case of negative shiftZ
                                ip1=img.getProcessor(i-shiftZ+1);
                                ip2=outStack.getProcessor(i+1);
                                ip2.copyBits(ip1,shiftX,shiftY,Blitter.MAX);
                            }//for(i)
                            // Without this, the loop below would also run with a negative shift
                            // and ask for a slice past the end.
                            continue;
                        }// if
                        // Output slice i+shiftZ takes input slice i; slice numbers are 1-based,
                        // hence +1. When shiftZ is at least the depth, nothing is copied.
                        for(int i=0;i<( img_depth-shiftZ);i++){
                            // in the case of non-negative shiftZ
                            ip1=img.getProcessor(i+1);
                            ip2=outStack.getProcessor(i+shiftZ+1);
                            ip2.copyBits(ip1,shiftX,shiftY,Blitter.MAX);
                        }// for
                    }// if
                }// for x
            }// for y
        }// for z
        return outStack;
    }//Dilate method

    /**
     * Builds a (2R+1)^3 stack with 255 inside a digital ball of radius R and 0 elsewhere. It walks
     * one octant of the circle of radius R with the integer midpoint method (d is the decision
     * value). For each point (x, y) it fills YZ disks of radius y at column offsets ±x and of
     * radius x at offsets ±y. R=0 gives a single voxel, so both operations keep 255 voxels and
     * zero the rest.
     */
    public ImageStack FillSphere(int R){
        //This method makes 3D spherical structuring element mask whose radius is R.
        int diameter=2*R+1;
        ImageStack outStack=new ImageStack(diameter,diameter);
        int Xc=R;  //The center point of the mask(spherical structuring element)
        int Yc=R;
        int Zc=R;
        final int max_val=255;
        for(int i=0;i<2*R+1;i++) outStack.addSlice(new ByteProcessor(diameter,diameter));
        
        //The following codes build spherical mask using Circle-Filer method  
        int x=0;
        int y=R;
        int z=0;
        int d=1-R;
        // Central disk of full radius plus single-voxel poles at offsets ±R; the loop covers the
        // offsets in between.
        FillCircleYZ(R, outStack, 0);
        FillCircleYZ(0, outStack, R);
        FillCircleYZ(0, outStack, -R);

        while(y>x){
            // d<0 keeps y; otherwise y steps down too. With R=1, d starts at 0, so the first step
            // goes to (1,0) and the loop ends.
            if(d<0){
                d=d+2*x+3;
                x++;
            } else {
                d=d+2*(x-y)+5;
                x++;
                y--;
            }
            // The same offset can be filled again when y stays put; that is harmless because only
            // 255 is ever written.
            FillCircleYZ(y, outStack, x);
            FillCircleYZ(x, outStack, y);
            FillCircleYZ(y, outStack, -x);
            FillCircleYZ(x, outStack, -y);
        }//while y>x
        return outStack;
    }// FillSphere method

    /**
     * Fills a disk of radius R in the row-slice plane at column Xc+X, centred on the stack centre,
     * with the same midpoint walk. For each octant point (y, z) it fills slice runs of half-length
     * z at rows ±y and half-length y at rows ±z. R=1 yields a plus of 5 voxels.
     */
    protected void FillCircleYZ(int R,ImageStack outStack,int X) {
        //Method for making spherical mask using circle-filer method
        int Xc,Yc,Zc; //The center point of the mask(spherical structuring element)
        int x,y,z;
        x=X;
        y=0;
        z=R;
        int d=1-R;
        Xc=outStack.getWidth()/2;
        Yc=outStack.getHeight()/2;
        Zc=outStack.getSize()/2;

        // Full-height run in the centre row; the two tips at rows ±R in the centre slice are the
        // only other voxels set before the loop.
        for(int zp=z;zp>=-z;zp--) outStack.setVoxel(x+Xc, y+Yc, zp+Zc, 255);
        outStack.setVoxel(x+Xc, z+Yc, y+Zc, 255);
        outStack.setVoxel(x+Xc, -z+Yc, y+Zc, 255);

        while(z>y){
            if(d<0){
                d=d+2*y+3;
                y++;
            } else {
                d=d+2*(y-z)+5;
                y++;
                z--;
            }

            for(int zp=z;zp>=-z;zp--) outStack.setVoxel(x+Xc, y+Yc, zp+Zc, 255);
            for(int zp=y;zp>=-y;zp--) outStack.setVoxel(x+Xc, z+Yc, zp+Zc, 255);
            for(int zp=z;zp>=-z;zp--) outStack.setVoxel(x+Xc, -y+Yc, zp+Zc, 255);
            for(int zp=y;zp>=-y;zp--) outStack.setVoxel(x+Xc, -z+Yc, zp+Zc, 255);
        }//while(z>y)
    }// FillCircleYZ method
    
     /**
      * Development entry point: starts ImageJ, opens an image sequence as a stack and runs this
      * plugin on it through runPlugIn, which calls setup and then run.
      */
     public static void main(String[] args) {
        String pluginsDir="/Users/user/Fiji/fiji/";
        // Set before new ImageJ() so ImageJ reads these folders at startup.
        System.setProperty("plugins.dir", pluginsDir);
        String macrosDir="/Users/user/Fiji/fiji/";
        System.setProperty("macros.dir", macrosDir);
        new ImageJ();
        IJ.run("Image Sequence...", "open=/Users/user/data/OP_Data/Liver/Liver03 number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");

        Object obj;
        obj=IJ.runPlugIn("process.Morphology3D", "");
      }//main method
}//Morphology3D class
