/*
 * Holds an integer voxel position; the fields have package access, so other classes in package
 * base may read or change them directly.
 */
package base;

/**
 * An integer voxel coordinate (x, y, z).
 */
public class point3Di {
	int x;
	int y;
	int z;

	public point3Di(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	@Override
	public String toString() {
		return new StringBuilder("(").append(x).append(", ").append(y).append(", ").append(z).append(")").toString();
	}
}
