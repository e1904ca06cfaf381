/*
 * Declares a function of two variables that returns one value through getValue.
 */
package hl.util;

public interface function2D {

	
	public abstract double getValue(double x,double y);

}
