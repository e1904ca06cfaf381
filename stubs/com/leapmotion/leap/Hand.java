// Stand-in for com.leapmotion.leap.Hand of the Leap Motion SDK: a tracked hand, here the palm
// normal and the direction read from one line of the frames file (see Controller).
package com.leapmotion.leap;

public class Hand
{
	private final Vector palmNormal;
	private final Vector direction;

	public Hand(Vector palmNormal, Vector direction)
	{
		this.palmNormal = palmNormal;
		this.direction = direction;
	}

	public Vector palmNormal()
	{
		return palmNormal;
	}

	public Vector direction()
	{
		return direction;
	}
}
