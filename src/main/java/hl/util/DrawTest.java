/*
 * Supplies DrawGraph2D with the ellipse 4x² + y² = 70², whose half-axes are 35 in x and 70 in y.
 */
package hl.util;

class DrawTest extends DrawGraph2D {
	double function(double x,double y){
		return(4*x*x+y*y-70*70);
	}
}
