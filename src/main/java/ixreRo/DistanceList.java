/*
 * Collects short values in a list that callers can append to or empty.
 */
package ixreRo;

import java.util.ArrayList;
import java.util.List;

public class DistanceList {
	List<Short> d_point = new ArrayList<Short>();

	public void DistanceList(){
	}


	public void ListAdd(short point){
		this.d_point.add(point);
	}
	public void ListClear(){
		this.d_point.clear();
	}
}
