package dorroTec;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Image3DUniverse;
import ij3d.ImageCanvas3D;

import java.awt.Frame;

/** <p>This demo opens the window of the universe and also generates a plain frame
* showing a second canvas attached to the same view.</p>
*/
public class Two_Canvasses implements PlugIn
{
	public static void main(String[] args)
	{
		new ij.ImageJ(); 
        IJ.runPlugIn("dorroTec.Two_Canvasses", "");
		
	}
	
	public void run(String arg)
	{
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp = IJ.getImage();
		new StackConverter(imp).convertToRGB(); 
		Image3DUniverse univ = new Image3DUniverse();
		univ.addVoltex(imp);
		univ.show();
		// create a new frame showing the second canvas
		int w = univ.getCanvas().getWidth();
		int h = univ.getCanvas().getHeight();
		// The second canvas takes the size of the first. The size is read after show(), so the
		// first canvas has been laid out.
		ImageCanvas3D canvas2 = new ImageCanvas3D(w, h, null);
		// Adding it to the same View makes both canvases draw the same scene from one viewpoint.
		univ.getViewer().getView().addCanvas3D(canvas2);
		Frame f = new Frame();
		f.add(canvas2);
		f.pack();
		f.setVisible(true);
	}

}
