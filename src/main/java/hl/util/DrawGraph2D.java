package hl.util;

/**
 * Base for drawing an implicit curve f(x,y)=0, the 2-D twin of DrawGraph3D.
 */
abstract public class DrawGraph2D {
	// 陰関数　ｆ（ｘ，ｙ）＝０
	abstract double function(double x, double y);
}
