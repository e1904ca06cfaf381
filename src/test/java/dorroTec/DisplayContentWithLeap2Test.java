package dorroTec;

import javax.vecmath.Matrix3d;

import org.junit.Test;

import testutil.ImageJTest;

public class DisplayContentWithLeap2Test extends ImageJTest {
	private final Devices devices = new Devices();

	@Test
	public void turnsTheViewByEachHandInTurn() throws Exception {
		for (String folder : new String[] { "PV", "HV", "LiverVolume" })
			devices.writeSequence(DisplayContentWithLeapTest.CASE_A + folder);
		// roll 30°, frames with no hand, which keep it, then pitch 20° too (one angle changes at a
		// time, as the loop may read a new pitch beside an old roll)
		StringBuilder frames = new StringBuilder("0.5 -0.8660254 0  0 0 -1\n");
		for (int i = 0; i < 60; i++) frames.append('\n');
		DisplayContentWithLeapTest.leapFrames(frames.append("0.5 -0.8660254 0  0 0.3420201 -0.9396926\n").toString());
		devices.runMain(Display_Content_with_Leap2.class);
		final Matrix3d first = Devices.turns('X', -Math.PI / 2, 'Z', Math.toRadians(-30));
		devices.await("view turned by the first hand", () -> Devices.near(Devices.view(), first, 1e-4), 30);
		final Matrix3d second = Devices.turns('X', -Math.PI / 2, 'Z', Math.toRadians(-30), 'X', Math.toRadians(-20));
		devices.await("view turned by the second hand", () -> Devices.near(Devices.view(), second, 1e-4), 10);
	}
}
