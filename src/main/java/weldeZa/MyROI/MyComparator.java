/*
 * Orders CrossSection objects by ascending surface area, turning Float.compare's result into -1, 0
 * or 1.
 */
package weldeZa.MyROI;

import java.util.Comparator;

class MyComparator implements Comparator{

	/** Ascending by surface area
	 * 
	 */
	@Override
	public int compare(Object O1, Object O2){
		int floatDiff=Float.compare(((CrossSection)O1).GetSurfaceArea(), ((CrossSection)O2).GetSurfaceArea() );
		
		if(floatDiff>0) return 1;
		else if(floatDiff<0) return -1;
		else return 0;
	}

}
