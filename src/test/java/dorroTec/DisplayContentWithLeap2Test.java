package dorroTec;

import javax.vecmath.Matrix3d;

import org.junit.Test;

import testutil.ImageJTest;

public class DisplayContentWithLeap2Test extends ImageJTest {
	private final Devices devices = new Devices();

	@Test
	public void turnsTheViewByTheListenersAngles() throws Exception {
		for (String folder : new String[] { "PV", "HV", "LiverVolume" })
			devices.writeSequence(DisplayContentWithLeapTest.CASE_A + folder);
		// pitch 20° and roll 30°, then a frame with no hand, which keeps them
		DisplayContentWithLeapTest.leapFrames("0.5 -0.8660254 0  0 0.3420201 -0.9396926\n\n");
		devices.runMain(Display_Content_with_Leap2.class);
		final Matrix3d expected = Devices.turns('X', -Math.PI / 2, 'Z', Math.toRadians(-30), 'X', Math.toRadians(-20));
		devices.await("view turned by the hand", () -> Devices.near(Devices.view(), expected, 1e-4), 30);
	}
}
