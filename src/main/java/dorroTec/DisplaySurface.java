/*
 * Opens an image sequence, converts it to RGB and adds it to a new 3D universe as a yellowish
 * mesh. It then switches display modes, changes colour, and steps the transparency up and back
 * down at one-second intervals.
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

import javax.vecmath.Color3f;

/**
 * Example to display a Content as surface.
 */
public class DisplaySurface implements PlugIn {
	private Executer executer;

	@SuppressWarnings("javadoc")
	public static void main(String[] args) {
		ImageJ ij = new ImageJ();
		
		IJ.runPlugIn("dorroTec.DisplaySurface","");
	}
	/**
	 * Plugin entry point
	 */
	@Override
	public void run(String arg){
		IJ.run("Image Sequence...", "open=/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp = IJ.getImage();

		// Convert the stack of imp to RGB
		StackConverter sc = new StackConverter(imp);
		// The stack is converted before it is handed to addMesh, so the mesh is built from the RGB
		// data.
		sc.convertToRGB();
		
		
		Image3DUniverse univ = new Image3DUniverse();
		univ.show();
		// The arguments are the image, colour, content name "name", threshold 0, all three RGB
		// channels enabled, and a resampling factor of 2.
		Content c = univ.addMesh(imp,new Color3f(0.8f,0.8f,0.0f),"name",0,new boolean[]{true, true, true},2);
		c.displayAs(0);
		c.setTransparency(0.99f);
		c.displayAs(2);
		c.setTransparency(1.0f);
		sleep(1);
		c.setColor(new Color3f(0,1,1));
				
		// i takes the values 0, 3, 6 and 9, giving transparencies of about 0, 0.3, 0.6 and 0.9.
		for(int i=0; i<=10; i+=3){
			c.setTransparency(0.1f*i);
			sleep(1);
		}

		// i takes the values 10, 7, 4 and 1, giving about 1.0, 0.7, 0.4 and 0.1; together the two
		// loops last about eight seconds.
		for(int i=10; i>0; i-=3){
			c.setTransparency(0.1f*i);
			sleep(1);
		}
	}
	
	private static void sleep(int sec){
		try{
			Thread.sleep(sec*1000);
		}catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}

}
