/*
 * Opens one image stack, shows it as a yellow, 75% transparent surface mesh in a 3D universe and
 * calls smoothControl() on the universe's Executer.
 */
package dorroTec;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Executer;
import ij3d.Image3DUniverse;

import javax.vecmath.Color3f;

/** <p>This demonstration adds a marching cubes mesh to the universe.
*/
public class ExecuterTest01 implements PlugIn
{
	/**
	 * Starts ImageJ, then IJ.runPlugIn creates this class by name and calls run with an empty
	 * argument.
	 */
	public static void main(String[] args)
	{
		new ij.ImageJ();		
		IJ.runPlugIn("dorroTec.ExecuterTest01", "");

	}
	
	/**
	 * PlugIn entry point
	 */
	public void run(String arg)
	{
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		// IJ.getImage() returns the stack just opened, so it must directly follow the IJ.run call.
		ImagePlus imp_Liver = IJ.getImage();   
        imp_Liver.getWindow().setSize(500,300);
           
        
        // The stack becomes RGB before addMesh uses it.
        new StackConverter(imp_Liver).convertToRGB();        
        
        //display universe with contents
        Image3DUniverse univ = new Image3DUniverse();
                
        //Liver
        Content c_Liver = univ.addMesh(imp_Liver,
                                    new Color3f(1f, 1f, 0f),
                                    "Liver",
                                    0,
                                    new boolean[] {true, true, true}, 2);         
        c_Liver.setLocked(true);
        
        //smooth
        Executer executer = univ.getExecuter();
        executer.smoothControl();
        
        
        //content setting
        c_Liver.setTransparency(0.75f);
        
        
        univ.show();

        
	}
	
	private static void sleep(int sec) {
		try {
			// Takes whole seconds, so 2 pauses 2000 ms; an interruption ends the pause early and
			// only prints its message.
			Thread.sleep(sec * 1000);
		}
		catch(InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}

}
