/*
 * Keeps voxels as four parallel lists (x, y, z and an index), addressed by position. The
 * four-argument AddCoordinates keeps them the same length. The three-argument form appends no
 * index, so Index then holds fewer entries than the coordinate lists.
 */
package weldeZa.Vessel;

import java.util.ArrayList;

public class VesselVoxel3{
	//***************************************
	//Data Format
	//***************************************
	private ArrayList<Integer> CoordinateX = new ArrayList<Integer>();
	private ArrayList<Integer> CoordinateY = new ArrayList<Integer>();
	private ArrayList<Integer> CoordinateZ = new ArrayList<Integer>();
	private ArrayList<Integer> Index = new ArrayList<Integer>();
	//***************************************
	//Public Voxel
	//***************************************
	//addCoordinate
	public void AddCoordinates(int x,int y,int z){

		CoordinateX.add(new Integer(x));
		CoordinateY.add(new Integer(y));
		CoordinateZ.add(new Integer(z));
	}
	//addCoordinate overload
	public void AddCoordinates(int x,int y,int z,int index){
		AddCoordinates(x,y,z);
		AddIndex(index);
	}
	// Index を追加
	public void AddIndex(int index){Index.add(Integer.valueOf(index));}
	// Voxelをクリア
	public void ClearVoxel(){
		CoordinateX.clear();
		CoordinateY.clear();
		CoordinateZ.clear();
		Index.clear();
	}
	// Voxelを消去
	public Boolean RemoveVoxel(int i){

		if (i >= CoordinateX.size()){return false;}
		else{
		CoordinateX.remove(i);
		CoordinateY.remove(i);
		CoordinateZ.remove(i);
		Index.remove(i);
		return true;
		}
	}

	public int GetCX(int num){return CoordinateX.get(num);} // インデックスで座標を獲得できる   座標 X
	public int GetCY(int num){return CoordinateY.get(num);} // インデックスで座標を獲得できる   座標 Y
	public int GetCZ(int num){return CoordinateZ.get(num);} // インデックスで座標を獲得できる   座標 Z
	public int GetIndex(int num){return Index.get(num);} // インデックスで Index を獲得できる
	public int Size(){return CoordinateX.size();} // voxel Size
	/**
	 * A linear scan that returns the first matching position, or -1 when no entry has those
	 * coordinates.
	 */
	public int CheckExist(int x,int y,int z){
		for(int i=0;i<this.Size();i++){
			if(this.GetCX(i) == x && this.GetCY(i) == y && this.GetCZ(i) == z ){
				return i;
			}
		}
		return -1;
	}
}
