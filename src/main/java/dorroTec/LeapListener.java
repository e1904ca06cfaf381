package dorroTec;

import com.leapmotion.leap.Controller;
import com.leapmotion.leap.Frame;
import com.leapmotion.leap.Hand;
import com.leapmotion.leap.Listener;
import com.leapmotion.leap.Vector;

/**
 * Keeps the orientation of the first hand the controller sees, in degrees: pitch and yaw of the
 * hand direction, roll of the palm normal. A frame with no hand leaves the last angles.
 */
public class LeapListener extends Listener
{
    // Written by the controller's frame callbacks and read by the display loop.
    private volatile double pitch = 0;
    private volatile double roll = 0;
    private volatile double yaw = 0;

    @Override
    public void onFrame(Controller controller)
    {
        Frame frame = controller.frame();
        if (!frame.hands().isEmpty())
        {
            Hand hand = frame.hands().get(0);
            Vector normal = hand.palmNormal();
            Vector direction = hand.direction();

            pitch = Math.toDegrees(direction.pitch());
            roll = Math.toDegrees(normal.roll());
            yaw = Math.toDegrees(direction.yaw());
        }
    }

    public double getPitch()
    {
        return pitch;
    }

    public double getRoll()
    {
        return roll;
    }

    public double getYaw()
    {
        return yaw;
    }
}
