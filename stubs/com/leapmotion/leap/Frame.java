// Stand-in for com.leapmotion.leap.Frame of the Leap Motion SDK: one tracking frame, holding the
// hands seen in it.
package com.leapmotion.leap;

public class Frame
{
	private final HandList hands = new HandList();

	Frame(Hand hand)
	{
		if (hand != null) hands.add(hand);
	}

	public HandList hands()
	{
		return hands;
	}
}
