/*
 * Opens the Spindly-GFP sample from ImageJ's sample image location as a volume in a new 3D viewer,
 * plays its time series for about five seconds, then pauses it.
 */
package dorroTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.plugin.PlugIn;

import ij3d.Image3DUniverse;

import view4d.Timeline;

public class Display_4D implements PlugIn {

	public static void main(String[] args) {

		new ImageJ();
		IJ.runPlugIn("dorroTec.Display_4D", "");
	}

	@Override
	public void run(String arg) {

		ImagePlus imp = IJ.openImage(Prefs.getImagesURL()
				+ "Spindly-GFP.zip");
		Image3DUniverse univ = new Image3DUniverse(); 
		univ.show(); univ.addVoltex(imp); 
		Timeline tl = univ.getTimeline(); 
		tl.play();
		try { 
			// Playback runs while this thread waits; an interruption only shortens the wait before
			// pause.
			Thread.sleep(5000); 
		} catch (InterruptedException e) {} 
		tl.pause(); 

	}
}
