// Stand-in for toxi.geom.Quaternion of toxiclibs (not served by any registry): a rotation
// quaternion w + xi + yj + zk with the members the MPU6050 program uses.
package toxi.geom;

public class Quaternion
{
	public float w, x, y, z;

	public Quaternion(float w, float x, float y, float z)
	{
		set(w, x, y, z);
	}

	public Quaternion set(float w, float x, float y, float z)
	{
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	/**
	 * The rotation as {angle in radians (0..2π), axis x, axis y, axis z} with a unit axis. The
	 * quaternion is normalized first; with no rotation the axis is the (zero) vector part.
	 */
	public float[] toAxisAngle()
	{
		double norm = Math.sqrt(w * w + x * x + y * y + z * z);
		if (norm == 0) return new float[] { 0, 0, 0, 0 };
		double qw = w / norm, qx = x / norm, qy = y / norm, qz = z / norm;
		double angle = 2 * Math.acos(Math.max(-1, Math.min(1, qw)));
		double s = Math.sqrt(qx * qx + qy * qy + qz * qz);
		if (s < 1e-9) s = 1;
		return new float[] { (float) angle, (float) (qx / s), (float) (qy / s), (float) (qz / s) };
	}
}
