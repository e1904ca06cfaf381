/*
 * Holds one mesh cell's grown vessel voxels as three parallel coordinate lists; Add appends to all
 * three, so one index gives one point.
 */
package ixreRo;

import java.util.ArrayList;
import java.util.List;

public class Mesh {

	List<Short> meshpointx = new ArrayList<Short>();
	List<Short> meshpointy = new ArrayList<Short>();
	List<Short> meshpointz = new ArrayList<Short>();
	public void Mesh(){
		
	}
	public void Add(short pointx,short pointy,short pointz){
		meshpointx.add(pointx);
		meshpointy.add(pointy);
		meshpointz.add(pointz);
	}
	
}
