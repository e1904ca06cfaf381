package weldeZa.Graph;

/**
 * An integer voxel position, compared by value.
 */
public class Point3D {
	private int x;
	private int y;
	private int z;

	public Point3D(int x, int y, int z) {
		Set(x, y, z);
	}

	public int GetX() {
		return x;
	}

	public int GetY() {
		return y;
	}

	public int GetZ() {
		return z;
	}

	public void Set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// Euclidean distance between two points
	public static double Distance(Point3D a, Point3D b) {
		double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	// Second difference (c-b)-(b-a): how much the path a-b-c bends at b
	public static Point3D VectorDif(Point3D a, Point3D b, Point3D c) {
		return new Point3D(c.x - 2 * b.x + a.x, c.y - 2 * b.y + a.y, c.z - 2 * b.z + a.z);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point3D)) return false;
		Point3D p = (Point3D) o;
		return x == p.x && y == p.y && z == p.z;
	}

	@Override
	public int hashCode() {
		return (x * 31 + y) * 31 + z;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}
}
