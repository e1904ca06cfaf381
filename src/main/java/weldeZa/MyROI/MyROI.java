/*
 * Base for a 3D boolean mask of Depth slices, each Width×Height in row-major order, which
 * subclasses fill through CreateRoi. RegionAND and RegionOR place the mask's box centred on Center
 * and combine it in place into an image laid out the same way. Voxels that fall outside the image
 * are skipped. Image voxels outside the box are left unchanged.
 */
package weldeZa.MyROI;

abstract class MyROI {
	protected short Width;
	protected short Height;
	protected short Depth;	
	protected boolean Roi[][];
	protected Voxel Center;
	
	public MyROI(short depth,short height, short width){
		Width=width;
		Height=height;
		Depth=depth;
		Roi=new boolean[Depth][Width*Height];
		Center=new Voxel((short)0,(short)0,(short)0);
	}
	abstract void CreateRoi();
	/**
	 * Copies the coordinates rather than keeping the caller's Voxel.
	 */
	public void SetCenter(Voxel center){
		Center.SetX(center.GetX());
		Center.SetY(center.GetY());
		Center.SetZ(center.GetZ());
	
	}
	public void RegionAND(boolean [][]InImg,short Indepth,short Inheight,short Inwidth){
		
		// The box runs from Center−size/2 up to Center+size/2, exclusive. For example, Depth=4 and
		// z=10 cover slices 8 to 11.
		short sz= (short) (Center.GetZ()-Depth/2);
		short ez= (short) (Center.GetZ()+Depth/2);
		short sy= (short) (Center.GetY()-Height/2);
		short ey= (short) (Center.GetY()+Height/2);
		short sx= (short) (Center.GetX()-Width/2);
		short ex= (short) (Center.GetX()+Width/2);
		
		
		for(int z=sz;z<ez;z++)
			for(int y=sy;y<ey;y++)
				for(int x=sx;x<ex;x++){
					// Clipping to the image bounds lets a mask near an edge apply only where it
					// overlaps.
					if(z>=0 &&z<Indepth && y>=0 &&  y<Inheight && x>=0 && x<Inwidth)
						InImg[z][y*Inwidth+x]= InImg[z][y*Inwidth+x] & Roi[z-sz][(y-sy)*Width+x-sx];
				}
		
	}
	public void RegionOR(boolean [][]InImg,short Indepth,short Inheight,short Inwidth){
		
		short sz= (short) (Center.GetZ()-Depth/2);
		short ez= (short) (Center.GetZ()+Depth/2);
		short sy= (short) (Center.GetY()-Height/2);
		short ey= (short) (Center.GetY()+Height/2);
		short sx= (short) (Center.GetX()-Width/2);
		short ex= (short) (Center.GetX()+Width/2);
		
		
		for(int z=sz;z<ez;z++)
			for(int y=sy;y<ey;y++)
				for(int x=sx;x<ex;x++){
					if(z>=0 &&z<Indepth && y>=0 &&  y<Inheight && x>=0 && x<Inwidth)
						InImg[z][y*Inwidth+x]= InImg[z][y*Inwidth+x] |Roi[z-sz][(y-sy)*Width+x-sx];
				}
		
	}
	public String toString(){
		int x=Center.GetX();
		int y=Center.GetY();
		int z=Center.GetZ();
		String CenterS="( "+ x + " , "+y+ " , "+ z +" )";
		return CenterS;
	}
}
