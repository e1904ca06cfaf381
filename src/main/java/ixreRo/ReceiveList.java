/*
 * Collects short values in one list, in the order ListAdd is called.
 */
package ixreRo;

import java.util.ArrayList;
import java.util.List;

public class ReceiveList {
	List<Short> r_point = new ArrayList<Short>();
	public void ReceiveList(){
	
	}
	public void ListAdd(short point){
		r_point.add(point);
	}
}
