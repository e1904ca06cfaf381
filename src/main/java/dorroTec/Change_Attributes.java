/*
 * Opens an image sequence, converts its stack to 8-bit grey and shows it as a mesh in a new 3D
 * universe. It then sets two colours and a threshold in turn, pausing five seconds before each
 * step so the change can be watched, and finally removes the contents and closes the window.
 */
package dorroTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Executer;
import ij3d.Image3DUniverse;

import isosurface.SmoothControl;

import javax.vecmath.Color3f;

/**
 * Example to change the color and the threshold.
 */
public class Change_Attributes implements PlugIn {
	private Executer executer;

	@SuppressWarnings("javadoc")
	public static void main(String[] args) {
		ImageJ ij = new ImageJ();
		IJ.runPlugIn("dorroTec.Change_Attributes","");
	}

	/**
	 * Plugin entry point
	 */
	@Override
	public void run(String arg){
		IJ.run("Image Sequence...", "open=/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		// Takes the active image, which is the stack just opened by the preceding call, so the two
		// calls must stay in this order.
		ImagePlus imp = IJ.getImage();

		// Convert the stack of imp to 8-bit
		StackConverter sc = new StackConverter(imp);
		// The conversion happens before the image is handed to the viewer, so the mesh is built
		// from grey values from 0 to 255.
		sc.convertToGray8();
		
		Image3DUniverse univ = new Image3DUniverse();
		univ.show();
		Content c = univ.addMesh(imp);
		
		sleep(5);
		c.setColor(new Color3f(0.5f,0,0.5f));	
		sleep(5);
		c.setColor(new Color3f(0,1,1));
		sleep(5);
		SmoothControl sControl = new SmoothControl(univ);
		// 50 is read on the 8-bit grey scale set up above.
		c.setThreshold(50);
		sleep(5);
		univ.removeAllContents();
		univ.close();
	}
	
	/**
	 * Wait "sec" second(s).
	 * @param sec The duration of wait.
	 */
	private static void sleep(int sec){
		long second = sec*1000;
		try{
			// The int product is widened to long only after multiplying, so sec 5 gives 5000 ms.
			Thread.sleep(second);
		}catch(InterruptedException e){
			// An interruption only prints its message and returns early, so the demo carries on
			// with a shorter pause.
			System.out.println(e.getMessage());
		}
	}
}
