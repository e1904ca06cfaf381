// Stand-in for com.leapmotion.leap.Listener of the Leap Motion SDK: a Controller calls onFrame
// for each frame it tracks.
package com.leapmotion.leap;

public class Listener
{
	public void onFrame(Controller controller)
	{
	}
}
