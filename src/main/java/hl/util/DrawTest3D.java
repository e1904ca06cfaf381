/*
 * Supplies DrawGraph3D with the paraboloid z = 0.02x² + 0.1y², where f is zero on the surface.
 */
package hl.util;

class DrawTest3D extends DrawGraph3D {
	double function(double x,double y,double z){
		return(0.02*x*x+0.1*y*y-z);
	}
}
