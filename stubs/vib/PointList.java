// Stand-in for vib.PointList of Fiji's VIB-lib: a list of named points (landmarks).
package vib;

import java.util.ArrayList;
import java.util.List;

public class PointList {
	/** One named point. */
	public static class NamedPoint {
		public String name;
		public double x, y, z;

		NamedPoint(String name, double x, double y, double z) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override
		public String toString() {
			return name + " (" + x + ", " + y + ", " + z + ")";
		}
	}

	private final List<NamedPoint> points = new ArrayList<NamedPoint>();
	private int added;

	/** Adds a point named "point" followed by a running number. */
	public synchronized void add(double x, double y, double z) {
		added++;
		points.add(new NamedPoint("point" + added, x, y, z));
	}

	public synchronized void remove(int index) {
		points.remove(index);
	}

	public synchronized NamedPoint get(int index) {
		return points.get(index);
	}

	public synchronized int size() {
		return points.size();
	}

	public synchronized void rename(NamedPoint point, String name) {
		point.name = name;
	}

	public synchronized void placePoint(NamedPoint point, double x, double y, double z) {
		point.x = x;
		point.y = y;
		point.z = z;
	}
}
