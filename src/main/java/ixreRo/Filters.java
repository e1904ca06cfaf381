/*
 * Thresholds voxel data held as one short array per slice, with a voxel addressed as
 * [z][y*Width+x]. Each routine walks every voxel of the given size and marks those whose value is
 * >= 1.
 */
package ixreRo;

public class Filters {
	public void Filters(){
	}
	/**
	 * The first pass maps values >= 1 to 255 and the second maps 255 to 5, so a voxel with value
	 * 300 ends as 5 and a voxel with 0 stays 0.
	 */
	public void LiverBinaryFilter(int LiverSliceNum,int LiverHeight,int LiverWidth,short[][] Liverdstdata,short[][] Liveroriginal){
		for(int z=0;z<LiverSliceNum;z++){
			for(int y=0;y<LiverHeight;y++){
				for(int x=0;x<LiverWidth;x++){
					if(Liveroriginal[z][y*LiverWidth+x]>=1) {
						Liverdstdata[z][y*LiverWidth+x]=255;
					}else{
						Liverdstdata[z][y*LiverWidth+x]=0;
					    }
					}
				}
			}

		for(int z=0;z<LiverSliceNum;z++){
			for(int y=0;y<LiverHeight;y++){
				for(int x=0;x<LiverWidth;x++){
					if(Liverdstdata[z][x+y*LiverWidth]==255) {
						Liverdstdata[z][x+y*LiverWidth]=5;
					}else{
						Liverdstdata[z][y*LiverWidth+x]=0;
					    }
					}
				}
			}



		}


	/**
	 * Writes 1 or 0 into the destination array and leaves the source unchanged.
	 */
	public void VesselBinaryFilter(int VesselSliceNum,int VesselHeight,int VesselWidth,short[][] Vesseldstdata,short[][] Vesseloriginal){
		for(int z=0;z<VesselSliceNum;z++){
			for(int y=0;y<VesselHeight;y++){
				for(int x=0;x<VesselWidth;x++){
					if(Vesseloriginal[z][y*VesselWidth+x]>=1) {
						Vesseldstdata[z][y*VesselWidth+x]=1;
					}else{
						Vesseldstdata[z][y*VesselWidth+x]=0;
						}
					}
				}
			}
	}


	/**
	 * Works in place: with binary = 70000, the cast turns the marked value into 4464, and stored
	 * negative shorts fall to 0.
	 */
	public void BinaryFilter(int SliceNum,int Height,int Width,int binary,short[][] cut){
		for(int z=0;z<SliceNum;z++){
			for(int y=0;y<Height;y++){
				for(int x=0;x<Width;x++){
					if(cut[z][y*Width+x]>=1) {
						cut[z][y*Width+x]=(short)binary;
					}else{
						cut[z][y*Width+x]=0;
						}
					}
				}
			}
	}
}
