package dorroTec;

import javax.vecmath.Matrix3d;

import org.junit.Test;

import testutil.ImageJTest;

public class DisplayContentWithSylaDorTest extends ImageJTest {
	static final String SAMPLE_A = "/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleA/";

	private final Devices devices = new Devices();

	@Test
	public void easesTheViewToEachStickAngleInTurn() throws Exception {
		for (String folder : new String[] { "PV", "HV", "LiverVolume" }) devices.writeSequence(SAMPLE_A + folder);
		// z 100 above rest is asin(0.5) = 30°, held for 3 s from the first request; then z 100
		// below rest, -30°
		devices.startDevice("sylador", "510 510 610\n510 510 410\n", "3000");
		devices.runMain(Display_Content_with_SylaDor.class);
		final Matrix3d first = Devices.turns('X', -Math.PI / 6), second = Devices.turns('X', Math.PI / 6);
		devices.await("view eased to -30° about X", () -> Devices.near(Devices.view(), first, 1e-4), 30);
		// the second position is read within 2 s of the device sending it
		devices.await("view eased to 30° about X", () -> Devices.near(Devices.view(), second, 1e-4), 5);
	}
}
