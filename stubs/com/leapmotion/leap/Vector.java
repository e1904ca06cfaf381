// Stand-in for com.leapmotion.leap.Vector of the Leap Motion SDK (not served by any registry):
// a direction with its angles in radians, as the SDK defines them from the components.
package com.leapmotion.leap;

public class Vector
{
	private final float x, y, z;

	public Vector(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Angle above the horizontal: the y component against -z. */
	public float pitch()
	{
		return (float) Math.atan2(y, -z);
	}

	/** Angle from the vertical: the x component against -y. */
	public float roll()
	{
		return (float) Math.atan2(x, -y);
	}

	/** Angle to the right of -z in the horizontal plane. */
	public float yaw()
	{
		return (float) Math.atan2(x, -z);
	}
}
