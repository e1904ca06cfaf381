/*
 * ImageJ plugin that samples the paraboloid z = 0.05x² + 0.02y² with Parabola.GetPoints and shows
 * the points as a green point mesh in a 3D viewer. It then calls setTransform ten times with angle
 * π/6·i.
 */
package hl.util;

import customnode.CustomPointMesh;

import ij.IJ;
import ij.ImageJ;
import ij.plugin.PlugIn;

import ij3d.Content;
import ij3d.Image3DUniverse;

import java.util.List;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

public class Plot3Dfunction implements PlugIn {
	public static void main(String[] args){
		new ImageJ();
		IJ.runPlugIn("hl.util.Plot3Dfunction", "");

	}

	public void run(String arg) {
		
		Image3DUniverse univ = new Image3DUniverse();
		univ.show();
		Parabola parabola = new Parabola();
		parabola.Set(0.05,0.02);
		
		// The grid has 150 × 150 × 100 = 2.25 million sample points, and each one costs four
		// function calls.
		List<Point3f> plist= parabola.GetPoints(-150,150, -150, 150, -100,100, 2, 2, 2);
		
		CustomPointMesh cm = new CustomPointMesh(plist);
		Content c_pt = univ.addCustomMesh(cm, "points");
		cm.setPointSize(2);
		cm.setColor(new Color3f(0.0f,1.0f,0.0f));
		c_pt.setTransparency(0.8f);
				
		// Transformation
		int count=10;
		for (int i=0;i<count;i++){
			c_pt.setTransform(Math.PI/6*i, 0, 0, 0, 0, 0);
			Etc.sleep(2);
		}
		

	}
	


}
