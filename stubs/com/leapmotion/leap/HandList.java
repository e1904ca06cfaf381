// Stand-in for com.leapmotion.leap.HandList of the Leap Motion SDK: the hands of one frame.
package com.leapmotion.leap;

import java.util.ArrayList;
import java.util.List;

public class HandList
{
	private final List<Hand> hands = new ArrayList<Hand>();

	void add(Hand hand)
	{
		hands.add(hand);
	}

	public boolean isEmpty()
	{
		return hands.isEmpty();
	}

	public Hand get(int index)
	{
		return hands.get(index);
	}
}
