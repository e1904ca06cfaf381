/*
 * Loads three image stacks as red, cyan and yellow surface meshes in a 3D universe, the liver mesh
 * 75% transparent, then rotates the scene forever from hand orientation. The angles come from a
 * LeapListener attached to the Leap controller. The endless loop reads its pitch, roll and yaw,
 * ignores moves under a 5-degree dead band and turns accepted changes into rotations about Z
 * (roll) and X (pitch).
 */
package dorroTec;

import com.leapmotion.leap.Controller;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;

import isosurface.SmoothControl;

import javax.vecmath.Color3f;

/**
 * Rotates the displayed contents following the hand orientation
 * reported by a LeapListener.
 */
public class Display_Content_with_Leap2 implements PlugIn
{
        
    public Display_Content_with_Leap2(){}
    
    
    
    
    /**
     * main
     * @param args 
     */
    public static void main(String[] args)
    {
        new ij.ImageJ();
        
        
        
        //load image
        IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
        // IJ.getImage() returns the stack the preceding IJ.run just opened, so each pair must stay
        // in this order.
        ImagePlus imp_PV = IJ.getImage();
        IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA/HV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
        ImagePlus imp_HV = IJ.getImage();
        IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
        ImagePlus imp_Liver = IJ.getImage();   
           
        
        // The stacks become RGB before they are turned into meshes.
        new StackConverter(imp_PV).convertToRGB();        
        new StackConverter(imp_HV).convertToRGB();        
        new StackConverter(imp_Liver).convertToRGB();        
        
        //display universe with contents
        Image3DUniverse univ = new Image3DUniverse();
        

        //PV
        Content c_PV = univ.addMesh(imp_PV,
                                    new Color3f(1f, 0f, 0f),
                                    "name",
                                    0,
                                    new boolean[] {true, true, true}, 2, true);        
        c_PV.setLocked(true);
      
        //HV
        Content c_HV = univ.addMesh(imp_HV,
                                    new Color3f(0f, 1f, 1f),
                                    "HV",
                                    0,
                                    new boolean[] {true, true, true}, 2, true);         
        c_HV.setLocked(true);
        IJ.log("getname:" + c_HV.getName());
        
        //Liver
        Content c_Liver = univ.addMesh(imp_Liver,
                                    new Color3f(1f, 1f, 0f),
                                    "Liver",
                                    0,
                                    new boolean[] {true, true, true}, 2, true);         
        c_Liver.setLocked(true);
               
        
        // smoothing command setting        
        new SmoothControl(univ, 8);

        
        
        //content setting
        c_Liver.setTransparency(0.75f);
        
        
        // Shown before the loop, because the loop never returns.
        univ.show();

        
        
         int count = 0;
         double OneDegree =  Math.PI / 180d;
         double diffRoll;
         double diffPitch;
         double diffYaw;
         
         // Starting at 0, the first listener reading is measured against 0 degrees in each axis.
         double pitch = 0;
         double roll = 0;
         double yaw = 0;

         double pitch_prev = 0;
         double roll_prev = 0;
         double yaw_prev = 0;
         
         //drawing with ease
         double easedValPitch = 0;
         double easedValRoll = 0;
         double easedValYaw = 0;         
         double easing = 0.3;
                 
		
        //Leap
         
        // Create a sample listener and controller
        LeapListener listener = new LeapListener();
        Controller controller = new Controller();        
        // The controller delivers frames to the listener; the loop below only reads the latest
        // angles from it.
        controller.addListener(listener);   
        
        
        //rotate with static hand
        univ.rotateX(-Math.PI/2);

        
        // Rereads the listener on every pass without pausing; the values are treated as degrees,
        // as the 5-degree threshold and OneDegree show.
        while (true){
            
            int hangup_count = 0;
                            
            // Normal operation            
            pitch = listener.getPitch();
            roll  = listener.getRoll();
            yaw   = listener.getYaw();
                
            
            //ignore changes below the threshold
            double angle_th = 5;
            // When all three angles moved under 5 degrees, the reading is dropped and the
            // reference kept, so pitch readings 0, 3, 6 are ignored at 3 and taken at 6 as one
            // 6-degree step.
            if ( Math.abs(pitch - pitch_prev) < angle_th && Math.abs(roll - roll_prev) < angle_th && Math.abs(yaw - yaw_prev) < angle_th ) {
                 
                 pitch = pitch_prev;
                 roll = roll_prev;
                 yaw = yaw_prev;
                 
            }
                
            //calculate diff            
            diffPitch = pitch - pitch_prev;
            diffRoll = roll - roll_prev;     
            diffYaw = yaw - yaw_prev;
            
            //move image
            univ.rotateZ(-diffRoll * OneDegree);
            univ.rotateX(-diffPitch * OneDegree);
                       

            //keep current angle
            pitch_prev = pitch;
            // The accepted angles become the reference for the next pass.
            roll_prev = roll;
            yaw_prev = yaw;                
        
        }        
        
    }




    /**
     * sleep
     * @param msec 
     */
    private static void sleep(int msec) 
    {            
            try 
            {                                
                Thread.sleep(msec);
            }
            catch (InterruptedException e) 
            {
                System.out.println(e.getMessage());
            }
    }


    /**
     * PlugIn entry point; does nothing.
     * @param arg 
     */
    @Override
    public void run(String arg) 
    {
    }




}
