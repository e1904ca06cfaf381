/*
 * Holds the voxels of one cross-section together with shape measures computed from them. The
 * constructor sets the area to the voxel count and picks a representative voxel G. It also derives
 * the radius of a circle with that area. Setting the circumference recomputes circularity as
 * 4πA/C². The remaining fields carry flags and a parent link that callers set and read.
 */
package weldeZa.MyROI;

import java.util.ArrayList;

public class CrossSection{
	
	/*	SubCS = false means CrossSection doesn't use Sub-ROI
	 */
	
	public static enum ErrCase{Struct,MinArea,TooLarge,TooSmall};
	
	private float SurfaceArea;
	private Voxel G;
	private ArrayList<Voxel> CSVoxels;
	private CrossSection ParentCS;
	private float MinPastArea ;
	private float Circumference;
	private boolean ReachBorder;
	private float Circulality;
	private boolean SubCS;
	private boolean ErrorCS;
	/**
	 * Radius of the circle with the same area as the section, rounded up.
	 */
	private short Rad;
	
	ErrCase errcase;

	
	public boolean GetReachBorder(){return ReachBorder;}
	public float GetCirculality(){return Circulality;}

	
	public Voxel GetG(){return G;}

	public CrossSection GetParentCS(){return ParentCS;}
	public boolean GetSubCS(){return SubCS;}
	public boolean GetErrorCS(){return ErrorCS;}
	public ErrCase GetCSErrorCase(){return errcase;}
	
	public float GetMinPastArea(){ return MinPastArea;}

	public void SetMinPastArea(float Area){ MinPastArea=Area;}
	public void SetReachBorder(boolean flag){ReachBorder=flag;}
	public void SetCircumference(float circumference){Circumference=circumference; CalcCirculality();}

	public void SetParentCS(CrossSection p){ParentCS=p;}
	public void SetSubCS(boolean use_subroi){SubCS=use_subroi;}
	public void SetErrorCS(boolean error){ErrorCS=error;}
	public void SetErrorCS(boolean error, ErrCase e){ErrorCS=error; errcase=e;}
	
	public void SetSurfaceArea(float surface_area){SurfaceArea= surface_area;}
	
	/**
	 * The count is cast to short, so lists longer than 32767 wrap around.
	 */
	public short GetCSVoxelSize(){return (short) CSVoxels.size();}
	public float GetSurfaceArea(){return SurfaceArea;}
	public Voxel GetCSVoxel(int index){return CSVoxels.get(index);}
	public float GetCircumference(){return Circumference;}
	
	public short GetRad(){	return Rad;}

	public CrossSection(ArrayList<Voxel> voxels){
		CSVoxels=voxels;
		CalcG();
		// The area is the voxel count, passed through a short cast.
		SurfaceArea=(short)CSVoxels.size();
		this.Rad=CalcRad();
	}
	private void CalcCirculality(){
		// A circle gives 1. A 4×4 square with area 16 and circumference 16 gives 4π·16/256 ≈
		// 0.785. A zero circumference gives infinity or NaN.
		this.Circulality=(float)(12.566370614359172 * SurfaceArea / ( this.Circumference*Circumference ));
	}
	private void CalcG(){
		int size=CSVoxels.size();
		int gx=0,gy=0,gz=0;
		for(int i=0;i<size;i++){
			gx+=CSVoxels.get(i).GetX();
			gy+=CSVoxels.get(i).GetY();
			gz+=CSVoxels.get(i).GetZ();
		}
		// The mean uses integer division and truncates, and an empty voxel list throws
		// ArithmeticException here.
		Voxel tempg=new Voxel((short)(gx/size),(short)(gy/size),(short)(gz/size));
		float mindistance=Float.MAX_VALUE;
		int index=0;
		// G is the listed voxel nearest the mean, so it is always one of the section's own voxels.
		for(int i=0;i<size;i++){
			float dist=Voxel.CalcDistance(tempg, CSVoxels.get(i));
			if(dist<mindistance){
				index=i;
				mindistance=dist;
			}
		}
		this.G=CSVoxels.get(index);
	}
	
	private short CalcRad(){
		float rad= (float) Math.sqrt(SurfaceArea/(Math.PI) );
		// Example: area 10 gives √(10/π) ≈ 1.78, which rounds up to 2.
		return (short) (Math.ceil(rad));
	}

}
