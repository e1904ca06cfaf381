package base;

/**
 * An integer pixel coordinate (x, y).
 */
public class point2Di {
	int x;
	int y;

	public point2Di(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
