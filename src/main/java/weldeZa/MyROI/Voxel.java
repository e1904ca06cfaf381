/*
 * Holds an integer 3D position and provides static geometry helpers on positions: Euclidean
 * distance, the distance between two lines each given by two points, and the angle in degrees
 * between two direction vectors. All of them work on coordinate differences taken as floats.
 */
package weldeZa.MyROI;

public class Voxel
{
	private short X;
	private short Y;
	private short Z;
	
	public Voxel(short x, short y, short z)
	{
		X = x;
		Y = y;
		Z = z;
	}

	public void SetX (short x)
	{
		X = x;
	}
	
	public void SetY (short y)
	{
		Y = y;
	}

	public void SetZ (short z)
	{
		Z = z;
	}

	public short GetX ()
	{
		return X;
	}
	
	public short GetY ()
	{
		return Y;
	}
	
	public short GetZ ()
	{
		return Z;
	}

	/**
	 * (0,0,0) and (3,4,0) give 5.
	 */
	public static float CalcDistance (Voxel v1, Voxel v2)
	{
		float dx = v1.GetX ()-v2.GetX ();
		float dy = v1.GetY ()-v2.GetY ();
		float dz = v1.GetZ ()-v2.GetZ ();

		return (float) Math.sqrt (dx*dx+dy*dy+dz*dz);
	}
	
	/**
	 * The lines run through v1,v2 and v3,v4; the cross product of their directions is normal to
	 * both, and projecting v3-v1 onto it gives the gap. Lines along x at z=0 and along y at z=2
	 * give n=(0,0,1), v=(0,0,2), so 2.
	 */
	public static float Distance_2line(Voxel v1, Voxel v2, Voxel v3, Voxel v4)
	{
		float [] v12 = new float [3];
		float [] v34 = new float [3];
		float [] n = new float [3];
		float Mag_n;
		float [] v = new float [3];
		float dist=0.0f;

		v12[0] = v2.X - v1.X;
		v12[1] = v2.Y - v1.Y;
		v12[2] = v2.Z - v1.Z;
		
		v34[0] = v4.X - v3.X;
		v34[1] = v4.Y - v3.Y;
		v34[2] = v4.Z - v3.Z;
		
		n[0] = v12[1]*v34[2] - v12[2]*v34[1];
		n[1] = v12[2]*v34[0] - v12[0]*v34[2];
		n[2] = v12[0]*v34[1] - v12[1]*v34[0];
		
		Mag_n = (float) Math.sqrt(n[0]*n[0] + n[1]*n[1] + n[2]*n[2]);
		
		v[0] = v3.X - v1.X;
		v[1] = v3.Y - v1.Y;
		v[2] = v3.Z - v1.Z;
		
		// Normalizes n and forms the component products in one pass; they are summed into the dot
		// product afterwards.
		for(int i=0;i<3;i++)
		{
			n[i] = n[i]/Mag_n;
			v[i] = v[i]*n[i];
		}
		
	    dist = Math.abs(v[0] + v[1] + v[2]);
	    
		return dist;
	}
	
	/**
	 * Angle between steps v1→v2 and v2→v3, 0 for a straight path; (0,0,0),(1,0,0),(1,1,0) gives
	 * 90.
	 */
	public static float CalcDeg(Voxel v1, Voxel v2, Voxel v3)
	{
		float [] v12 = new float [3];
		float [] v23 = new float [3];
		float bunsi;
		float bunbo;
		float rad;
		float deg;

		v12[0] = v2.X - v1.X;
		v12[1] = v2.Y - v1.Y;
		v12[2] = v2.Z - v1.Z;
		
		v23[0] = v3.X - v2.X;
		v23[1] = v3.Y - v2.Y;
		v23[2] = v3.Z - v2.Z;
	
		bunsi = v12[0]*v23[0] + v12[1]*v23[1] + v12[2]*v23[2]; 
		bunbo = (float) (Math.sqrt(v12[0]*v12[0] + v12[1]*v12[1] + v12[2]*v12[2]) *
						 Math.sqrt(v23[0]*v23[0] + v23[1]*v23[1] + v23[2]*v23[2]));
		
		// acos yields 0 to π, which is converted to 0 to 180 degrees.
		rad = (float) Math.acos(bunsi/bunbo);
		
		deg = (float)(rad * 180.0f/Math.PI);
		
		return deg;
	}

	/**
	 * Angle between segment directions v1→v2 and v3→v4, from dot product over product of lengths.
	 */
	public static float CalcDeg(Voxel v1, Voxel v2, Voxel v3, Voxel v4)
	{
		float [] v12 = new float [3];
		float [] v34 = new float [3];
		float bunsi;
		float bunbo;
		float rad;
		float deg;

		v12[0] = v2.X - v1.X;
		v12[1] = v2.Y - v1.Y;
		v12[2] = v2.Z - v1.Z;
		
		v34[0] = v4.X - v3.X;
		v34[1] = v4.Y - v3.Y;
		v34[2] = v4.Z - v3.Z;
	
		bunsi = v12[0]*v34[0] + v12[1]*v34[1] + v12[2]*v34[2]; 
		bunbo = (float) (Math.sqrt(v12[0]*v12[0] + v12[1]*v12[1] + v12[2]*v12[2]) *
						 Math.sqrt(v34[0]*v34[0] + v34[1]*v34[1] + v34[2]*v34[2]));
		
		rad = (float) Math.acos(bunsi/bunbo);
		
		deg = (float)(rad * 180.0f/Math.PI);
		
		return deg;
	}
}
