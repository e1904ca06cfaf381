/*
 * Stores two integer corner points, a start (xs, ys, zs) and an end (xe, ye, ze), set by the
 * constructor and read through getters; nothing checks that start is below end.
 */
package base;

public class Bound3D {
	int xs;
	int ys;
	int zs;
	int xe;
	int ye;
	int ze;
	
	public Bound3D(int xs, int ys, int zs, int xe, int ye, int ze) {
		this.xs = xs;
		this.ys = ys;
		this.zs = zs;
		this.xe = xe;
		this.ye = ye;
		this.ze = ze;
	}
	
	@Override
	public String toString() {
		// Example: new Bound3D(1, 2, 3, 4, 5, 6) gives "(1, 2, 3)-(4, 5, 6)".
		String str = new StringBuilder("(").append(this.xs).append(", ")
		.append(this.ys).append(", ").append(this.zs).append(")-")
		.append("(").append(this.xe).append(", ")
		.append(this.ye).append(", ").append(this.ze).append(")")
		.toString();
		return str;
	}
	public int getXs() {
		return xs;
	}
	public int getYs() {
		return ys;
	}
	public int getZs() {
		return zs;
	}
	public int getXe() {
		return xe;
	}
	public int getYe() {
		return ye;
	}
	public int getZe() {
		return ze;
	}
}
