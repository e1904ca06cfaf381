package dorroTec;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;

import vib.PointList;

/** <p>This example demonstrates how points can be added to a Content
* in the universe and how this can be changed.
*/
public class Highlight_Points implements PlugIn
{
	public static void main(String[] args)
	{
		new ij.ImageJ();
		IJ.runPlugIn("dorroTec.Highlight_Points", "");
	}
	
	/**
	 * PlugIn entry point
	 */	 
	public void run(String arg)
	{
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp = IJ.getImage();
		// Converted to 8-bit in place before addVoltex.
		new StackConverter(imp).convertToGray8();
		Image3DUniverse univ = new Image3DUniverse();
		univ.show();
		Content c = univ.addVoltex(imp);
		// add a point
		sleep(2);
		PointList pl = c.getPointList();
		pl.add(190., 450.,170.);
		sleep(2);
		// add another
		pl.add(330., 370., 300.);
		sleep(2);
		// add another
		pl.add(430., 90., 150.);
		sleep(2);
		// add using the picker
		univ.getPicker().addPoint(c, 256, 256);
		// increase point size
		sleep(2);
		float curr = c.getLandmarkPointSize();
		c.setLandmarkPointSize(curr * 2f);
		// remove a point
		sleep(2);
		// Removes the first point added. Index 0 then refers to the former second point at (330,
		// 370, 300).
		pl.remove(0);
		// rename a point label
		sleep(5);
		pl.rename(pl.get(0), "newName");
		// move a point
		sleep(5);
		// Moves that point to where the removed first point was.
		pl.placePoint(pl.get(0), 190., 450.,170.);
		sleep(5);
	}

	/**
	 * The argument is in seconds: 2 sleeps 2000 ms.
	 */
	private static void sleep(int sec) {
		try {
			Thread.sleep(sec * 1000);
		}
		catch(InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}
	
}
