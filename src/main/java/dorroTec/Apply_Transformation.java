package dorroTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;

import javax.media.j3d.Transform3D;

/*
Rotates a content by a fixed angle
 */
public class Apply_Transformation implements PlugIn{
	@SuppressWarnings("javadoc")
	public static void main(String[] args) {
		ImageJ ij = new ImageJ();
		IJ.runPlugIn("dorroTec.Apply_Transformation","");

	}

	@Override
	public void run(String arg) {
		// Opens 200 files from a fixed local folder as one stack, starting at the first file;
		// IJ.getImage() then returns that stack.
		IJ.run("Image Sequence...", "open=/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_Sample/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp = IJ.getImage();

		// Convert the stack of imp to 8-bit
		StackConverter sc = new StackConverter(imp);
		sc.convertToGray8();

		Image3DUniverse univ = new Image3DUniverse();
		univ.show();
		// The stack is shown as a volume rendering.
		Content c = univ.addVoltex(imp);

		System.out.println("Start");
		Transform3D t = new Transform3D();
		c.getLocalRotate(t);
		System.out.println(t.toString());

		// Each pause keeps one state on screen long enough to be seen.
		sleep(5);

		Transform3D t3d = new Transform3D();
		// 45 degrees in radians: 45*pi/180, about 0.785.
		t3d.rotY(45.0*Math.PI/180.0);
		c.applyTransform(t3d);


		System.out.println("After RotY with 45deg");
		t = new Transform3D();
		c.getLocalRotate(t);
		System.out.println(t.toString());

		sleep(5);

		c.applyTransform(t3d);
		sleep(5);
		// setTransform replaces the current transform instead of adding to it, so this shows 45
		// degrees again.
		c.setTransform(t3d);
		sleep(5);
		// This will return the transformation to the original one
		t3d.setIdentity();
		c.setTransform(t3d);
		sleep(5);
		univ.removeAllContents();
		univ.close();
	}
	
	/**
	 * Make thread sleep by the second "sec"
	 * 
	 * @param sec Time to sleep
	 */
	private static void sleep(int sec){
		try{
			// An interrupt is only printed, and the rest of the wait is skipped.
			Thread.sleep(sec*1000);
		}catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}

}
