/*
 * Loads an image sequence, converts it to RGB, shows it as a volume in a 3D viewer, then rotates
 * the view about X once a second, ten times.
 */
package dorroTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Image3DUniverse;

public class Display_Content implements PlugIn {

	
	public static void main(String[] args) {

		new ImageJ();
		IJ.runPlugIn("dorroTec.Display_Content", "");
	}
	
	
	
	@Override
	public void run(String arg) {
		
		
		//Load Image as Liver
		IJ.run("Image Sequence...", "open=/Users/researcher/Dropbox/LAB/WORK_DB/Research/Medical/"
				+ "20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleData/LiverVolume number=200 "
				+ "starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp_Liver = IJ.getImage();
		new StackConverter(imp_Liver).convertToRGB(); //RGBに変換
		
		

		Image3DUniverse univ = new Image3DUniverse();
		univ.show();
		
		univ.addVoltex(imp_Liver);

		// The step angle grows by 0.1 radian per pass, from 0 on the first pass to 0.9 on the
		// last.
		for (int i = 0; i < 10; i++) {
			sleep(1);
			univ.rotateX(0.1 * i);
		}

	}

	/**
	 * Converts seconds to milliseconds; an interruption prints its message and ends the wait
	 * early.
	 */
	private static void sleep(int sec) {
		try {
			Thread.sleep(1000 * sec); // Thread.sleep(msec)
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}	

}
