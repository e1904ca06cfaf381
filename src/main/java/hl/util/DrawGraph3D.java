/*
 * Finds and draws the zero set of an implicit function f(x,y,z) that subclasses supply through
 * function. setTransformation stores a translation and rebuilds the rotation matrix Hrot. Every
 * sample point is shifted by minus the translation, multiplied by Hrot, and only then passed to
 * function. GetPoints collects matching points as Point3f, and both Draw methods set matching
 * voxels of an ImageJ stack to 255. All three keep a point when f is exactly zero there or changes
 * sign towards its +x, +y or +z neighbour.
 */
package hl.util;

import Jama.Matrix;

import base.point3Di;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;

import javax.vecmath.Point3f;

abstract public class DrawGraph3D {
	final static int SAME_SIDE = -1;
	final static int DIFFERENT_SIDE = 0; 
	
	// パラメータ
	double Tx=0,Ty=0,Tz=0;
	/**
	 * Angles are radians fed to Math.cos and Math.sin; GetPoints and Draw read only Hrot, so
	 * setTransformation must be used to change them.
	 */
	double roll=0, pitch=0, yaw=0;
	
	// 回転行列
	Matrix Hrot;

	// 陰関数　ｆ（ｘ，ｙ，ｚ）＝０
	abstract double function(double x, double y, double z);

	
	public DrawGraph3D() {
		Tx=0;
		Ty=0;
		Tz=0;
		roll=0;
		pitch=0;
		yaw=0;
		// With all three angles zero every cosine is 1 and every sine is 0, so this array is the
		// 3x3 identity and points pass through unrotated.
		double[][] array ={	{Math.cos(roll)*Math.cos(pitch), Math.cos(pitch)*Math.sin(roll),-Math.sin(pitch)},
							{Math.cos(roll)*Math.sin(pitch)*Math.sin(yaw)-Math.cos(yaw)*Math.sin(roll),Math.cos(roll)*Math.cos(yaw)+Math.sin(roll)*Math.sin(pitch)*Math.sin(yaw), Math.cos(pitch)*Math.sin(yaw) },
							{Math.sin(roll)* Math.sin(yaw)+Math.cos(roll)*Math.cos(yaw)*Math.sin(pitch) ,
							Math.cos(yaw)*Math.sin(roll)*Math.sin(pitch)-Math.cos(roll)*Math.sin(yaw), Math.cos(pitch)*Math.cos(yaw)}
						  };
		Hrot = new Matrix(array);
	
	}

	// 変換（回転＋並進）のセット
	public void setTransformation(double roll, double pitch, double yaw, double Tx, double Ty, double Tz) {
		this.roll=roll;
		this.pitch=pitch;
		this.yaw=yaw;
		this.Tx=Tx;
		this.Ty=Ty;
		this.Tz=Tz;
		// Same formulas as the constructor; for example pitch=yaw=0 leaves rows (cos r, sin r, 0),
		// (−sin r, cos r, 0), (0, 0, 1), a turn about z by the roll angle.
		Hrot.set(0, 0, Math.cos(roll)*Math.cos(pitch));
		Hrot.set(0, 1, Math.cos(pitch)*Math.sin(roll));
		Hrot.set(0, 2, -Math.sin(pitch));
		Hrot.set(1, 0, Math.cos(roll)*Math.sin(pitch)*Math.sin(yaw)-Math.cos(yaw)*Math.sin(roll));
		Hrot.set(1, 1, Math.cos(roll)*Math.cos(yaw)+Math.sin(roll)*Math.sin(pitch)*Math.sin(yaw));
		Hrot.set(1, 2, Math.cos(pitch)*Math.sin(yaw));
		Hrot.set(2, 0, Math.sin(roll)*Math.sin(yaw)+Math.cos(roll)*Math.cos(yaw)*Math.sin(pitch));
		Hrot.set(2, 1, Math.cos(yaw)*Math.sin(roll)*Math.sin(pitch)-Math.cos(roll)*Math.sin(yaw));
		Hrot.set(2, 2, Math.cos(pitch)*Math.cos(yaw));
		
	}
	
	// 表面のポイントを求める
	public ArrayList<Point3f> GetPoints(float xmin,float xmax,float ymin,float ymax,float zmin,float zmax,float sampleX,float sampleY,float sampleZ) {
		ArrayList<Point3f> plist=new ArrayList<Point3f>();
		
		// Steps must be positive, since a zero step leaves the float counter unchanged. Ranges are
		// half-open: xmin −150, xmax 150, step 2 gives x = −150, −148 … 148, which is 150 values.
		for (float z=zmin;z<zmax;z+=sampleZ){
			for (float y=ymin;y<ymax;y+=sampleY){
				for (float x=xmin;x<xmax;x+=sampleX){
					
					// The point is translated by (−Tx,−Ty,−Tz) and then rotated; the three later
					// evaluations do the same for the neighbour one step further along x, y and z.
					Matrix p = new Matrix(new double[][]{{x-Tx},{y-Ty},{z-Tz}});
					Matrix pp = Hrot.times(p);
					double val=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));
					
					p= new Matrix(new double[][]{{x+sampleX-Tx},{y-Ty},{z-Tz}});
					pp = Hrot.times(p);
					double val2=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));			
	
					p= new Matrix(new double[][]{{x-Tx},{y+sampleY-Ty},{z-Tz}});
					pp = Hrot.times(p);
					double val3=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));
					
					p= new Matrix(new double[][]{{x-Tx},{y-Ty},{z+sampleZ-Tz}});
					pp = Hrot.times(p);
					double val4=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));
					
					// A strict sign change is required, so a neighbour where f is exactly zero
					// does not add this point; that neighbour is added when it is visited itself,
					// if it lies inside the ranges. The else-if chain adds each point at most
					// once.
					if (val==0){
						plist.add(new Point3f(x,y,z));
					} else {
						if (((val>0) && (val2<0)) || ( (val<0) && (val2>0)) ){
							plist.add(new Point3f(x,y,z));
						}else if (((val>0) && (val3<0)) || ( (val<0) && (val3>0)) ){
							plist.add(new Point3f(x,y,z));
						}else if (((val>0) && (val4<0)) || ( (val<0) && (val4>0)) ){
							plist.add(new Point3f(x,y,z));
						}
					}
				}
			}
		}
		
		return(plist);
	}
	
	// あるベクトル値が境界のどちら側か判定（現状は常にDIFFERENT_SIDEを返す）
	public int CheckSide(ArrayList<point3Di> plist,double x,double y,double z){
		function(x,y,z);
		return(DIFFERENT_SIDE);
	}
	
	/**
	 * Voxel indices are used directly as coordinates, one unit per voxel, and the stack is not
	 * cleared, so repeated calls overlay their results.
	 */
	public void Draw(ImagePlus image){
		double val,val2,val3,val4;
		double width=image.getWidth();
		double height=image.getHeight();
		double depth=image.getStackSize();
		Matrix pp,p;
		ImageStack stack =image.getStack();
		// Iterations at index −1 only evaluate the function, because the bounds checks stop them
		// from writing. The neighbour at x+1 = width is still evaluated, so the last voxel in a
		// row can be marked by a sign change just outside the stack.
		for (int z=-1;z<depth;z++){
			for (int y=-1;y<height;y++){
				for (int x=-1;x<width;x++){
					
					p= new Matrix(new double[][]{{x-Tx},{y-Ty},{z-Tz}});
					pp = Hrot.times(p);
					val=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));
						
					p= new Matrix(new double[][]{{x+1-Tx},{y-Ty},{z-Tz}});
					pp = Hrot.times(p);
					val2=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));			
	
					p= new Matrix(new double[][]{{x-Tx},{y+1-Ty},{z-Tz}});
					pp = Hrot.times(p);
					val3=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));
					
					p= new Matrix(new double[][]{{x-Tx},{y-Ty},{z+1-Tz}});
					pp = Hrot.times(p);
					val4=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));
					
					if (val==0){
						if (x<0 || x>=width || y<0 || y>=height || z<0 || z>=depth ) {
						} else {
						stack.setVoxel(x,y,z,255);
						}
					} else {
						if (((val>0) && (val2<0)) || ( (val<0) && (val2>0)) ){
							if (x<0 || x>=width || y<0 || y>=height || z<0 || z>=depth ) {
							} else {
							stack.setVoxel(x,y,z,255);
							}
						}else if (((val>0) && (val3<0)) || ( (val<0) && (val3>0)) ){
							if (x<0 || x>=width || y<0 || y>=height || z<0 || z>=depth ) {
							} else {
							stack.setVoxel(x,y,z,255);
							}
						}else if (((val>0) && (val4<0)) || ( (val<0) && (val4>0)) ){
							if (x<0 || x>=width || y<0 || y>=height || z<0 || z>=depth ) {
							} else {
							stack.setVoxel(x,y,z,255);
							}
						}
					}
				}
			}
		}						
	}

	/**
	 * Opens a new 8-bit stack and marks it with the same test as Draw(ImagePlus); IJ.getImage
	 * returns the current image, which is the one IJ.newImage just opened.
	 */
	public void Draw(String title,int width,int height,int depth){
		double val,val2,val3,val4;
		Matrix pp,p;
		IJ.newImage(title, "8-bit black", width, height, depth);
		ImagePlus image =IJ.getImage();
		ImageStack stack =image.getStack();
		
		// 初期化
		for (int x=0;x<width;x++){
			for (int y=0;y<height;y++){
				for (int z=0;z<depth;z++){
					stack.setVoxel(x,y,z,0);
				}
			}
		}
				
		// 3D-DRAW
		
		for (int z=-1;z<depth;z++){
			for (int y=-1;y<height;y++){
				for (int x=-1;x<width;x++){
					p= new Matrix(new double[][]{{x-Tx},{y-Ty},{z-Tz}});
					pp = Hrot.times(p);
					val=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));
						
					p= new Matrix(new double[][]{{x+1-Tx},{y-Ty},{z-Tz}});
					pp = Hrot.times(p);
					val2=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));			
	
					p= new Matrix(new double[][]{{x-Tx},{y+1-Ty},{z-Tz}});
					pp = Hrot.times(p);
					val3=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));
					
					p= new Matrix(new double[][]{{x-Tx},{y-Ty},{z+1-Tz}});
					pp = Hrot.times(p);
					val4=function(pp.get(0,0),pp.get(1,0),pp.get(2,0));
					
					if (val==0){
						if (x<0 || x>=width || y<0 || y>=height || z<0 || z>=depth ) {
						} else {
						stack.setVoxel(x,y,z,255);
						}
					} else {
						if (((val>0) && (val2<0)) || ( (val<0) && (val2>0)) ){
							if (x<0 || x>=width || y<0 || y>=height || z<0 || z>=depth ) {
							} else {
							stack.setVoxel(x,y,z,255);
							}
						}else if (((val>0) && (val3<0)) || ( (val<0) && (val3>0)) ){
							if (x<0 || x>=width || y<0 || y>=height || z<0 || z>=depth ) {
							} else {
							stack.setVoxel(x,y,z,255);
							}
						}else if (((val>0) && (val4<0)) || ( (val<0) && (val4>0)) ){
							if (x<0 || x>=width || y<0 || y>=height || z<0 || z>=depth ) {
							} else {
							stack.setVoxel(x,y,z,255);
							}
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Each pass turns the DrawTest3D paraboloid about z by π/8·i, from 0 to 9π/8, and places its
	 * vertex at voxel (100,100,0). All passes draw into the same 200³ stack, so all ten poses
	 * remain visible.
	 */
	public static void main(String[] args){
		new ImageJ();
		IJ.newImage("DrawTest 3D", "8-bit black", 200,200,200);
		ImagePlus image =IJ.getImage();
		DrawTest3D graph3d = new DrawTest3D();
		int count=10;
		
		for (int i=0;i<count;i++){
			System.out.println("i="+i);
			graph3d.setTransformation(Math.PI/8*i, 0, 0, 100, 100, 0);
			
			graph3d.Draw(image);
			image.updateAndDraw();
			
			IJ.wait(1);
		}
	}


}
