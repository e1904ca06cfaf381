package dorroTec;

import customnode.CustomLineMesh;
import customnode.CustomPointMesh;
import customnode.CustomQuadMesh;
import customnode.CustomTriangleMesh;
import customnode.Mesh_Maker;

import ij.IJ;
import ij.ImageJ;
import ij.plugin.PlugIn;

import ij3d.Content;
import ij3d.Image3DUniverse;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

/**
 * This example shows how to create a custom mesh. CustomTriangleMesh-s can be
 * shown in the 3D viewer by specifying the number of points forming the mesh
 * by 3 (a triangle is formed by 3 points). CustomPointMesh can be used for
 * showing a shape by cloud of points. CustomLineMesh can be used 
 * for showing connected lines by some points.
 */
public class Custom_Surface2 implements PlugIn{


	@SuppressWarnings("javadoc")
	public static void main(String[] args) {
		ImageJ ij = new ImageJ();
		IJ.runPlugIn("dorroTec.Custom_Surface2","");

	}
	
	/**
	 * Plugin entry point
	 */
	@Override
	public void run(String arg) {
		// Six points: two triangles for the triangle mesh, six dots for the point mesh, and a path
		// for the line mesh.
		List<Point3f> mesh = new ArrayList<Point3f>();
		mesh.add(new Point3f(-100, -100, 50));
		mesh.add(new Point3f( 100, -100, 50));
		mesh.add(new Point3f(   0,  100, 50));
		mesh.add(new Point3f(   0,    0,  0));
		mesh.add(new Point3f(  50,   50, 50));
		mesh.add(new Point3f(  50,  0,  0));
		

		Image3DUniverse univ= new Image3DUniverse();
		univ.showAttribute(1, false);
		univ.show();
		
		// Point cloud
		CustomPointMesh cm = new CustomPointMesh(mesh);
		cm.setColor(new Color3f(0,1,0));
		// Content displays clouds of points by spheres.
		Content c_pt = univ.addCustomMesh(cm, "points");
		cm.setPointSize(10);
		
		// forms a triangle mesh by every 3 points:
		CustomTriangleMesh tm = new CustomTriangleMesh(mesh);
		tm.setColor(new Color3f(0,0,1));
		
		Content c =univ.addCustomMesh(tm,"triangle");
		
		
		System.out.println("Start");
		Transform3D tr = new Transform3D();
		Transform3D tt = new Transform3D();
		c.getLocalRotate(tr);
		c.getLocalTranslate(tt);
		System.out.println(tr.toString());
		System.out.println(tt.toString());

		// forms a polygon (red line) by every point:
		mesh.add(new Point3f(mesh.get(0)));
		CustomLineMesh lm = new CustomLineMesh(mesh, 1);	
		lm.setColor(new Color3f(1,0,0));
		univ.addCustomMesh(lm, "lines");
		lm.setLineWidth(5f);
		lm.setPattern(1);
		

		c.setTransparency(0.5f);

		// a sphere can be added with the Mesh_Maker class:
		double x = 0d, y = 0d, z = 30d, // center
			   r = 50d; // radius
		// More meridians and parallels give a smoother sphere with more triangles.
		int meridians = 24, parallels = 24;
		
		mesh = Mesh_Maker.createSphere(x, y, z, r, meridians, parallels);
		Color3f color = null;
		
		univ.addTriangleMesh(mesh, color, "sphere");
		c_pt.setColor(new Color3f(1,0,1));
		
		
		// 2nd pointcloud
		int W = 50;
		int H=50;
		ArrayList<Point3f> pts2= new ArrayList<Point3f>();
		pts2.add(new Point3f(0,0,100));
		pts2.add(new Point3f(W*2,0,130));
		pts2.add(new Point3f(W*2,H*2,150));
		pts2.add(new Point3f(0,H*2,200));
		pts2.add(new Point3f(0,W/2,130));

		CustomPointMesh cm2 = new CustomPointMesh(pts2);
		cm2.setColor(new Color3f(0,1,1));
		// Content displays clouds of points by spheres.
		univ.addCustomMesh(cm2, "points2");
		cm2.setPointSize(15);

		// Lines (Make a Polygon)
		pts2.add(pts2.get(0));
		CustomLineMesh lm2= new CustomLineMesh(pts2, 1);
		lm2.setLineWidth(10f);
		lm2.setColor(new Color3f(1,1,0));
		univ.addCustomMesh(lm2, "LineTest");
		sleep(3);
		
		// Lines (2)
		pts2.remove(5);
		pts2.remove(4);
		lm2= new CustomLineMesh(pts2, 1);
		lm2.setLineWidth(10f);
		lm2.setColor(new Color3f(1,1,0));
		// The closed outline is dropped, and the open path is added under a new name, LineTest2.
		univ.removeContent("LineTest");
		univ.addCustomMesh(lm2, "LineTest2");
		
		// Quadmesh test
		int W1 = 100;
		int H1= 80;
		// Rectangle 2*W1 by 2*H1, that is 200 by 160, centered on the origin in the z = 0 plane,
		// listed counter-clockwise from (100, 80).
		ArrayList<Point3f> pts_quad1 = new ArrayList<Point3f>();
		pts_quad1.add(new Point3f(W1,H1,0));
		pts_quad1.add(new Point3f(-W1,H1,0));
		pts_quad1.add(new Point3f(-W1,-H1,0));
		pts_quad1.add(new Point3f(W1,-H1,0));
		CustomQuadMesh qm = new CustomQuadMesh(pts_quad1);
		qm.setColor(new Color3f(1,0,0));
		Content c_quad = univ.addCustomMesh(qm,"quad");
		
		
		// Never returns: each second it prints the quad's local rotation and translation, so mouse
		// changes can be followed.
		while(true){
			c_quad.getLocalRotate(tr);
			c_quad.getLocalTranslate(tt);
			System.out.println("Rotation");
			System.out.println(tr.toString());
			System.out.println("Translation");
			System.out.println(tt.toString());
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
