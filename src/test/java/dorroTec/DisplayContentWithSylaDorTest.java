package dorroTec;

import javax.vecmath.Matrix3d;

import org.junit.Test;

import testutil.ImageJTest;

public class DisplayContentWithSylaDorTest extends ImageJTest {
	static final String SAMPLE_A = "/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleA/";

	private final Devices devices = new Devices();

	@Test
	public void easesTheViewToTheStickAngle() throws Exception {
		for (String folder : new String[] { "PV", "HV", "LiverVolume" }) devices.writeSequence(SAMPLE_A + folder);
		// z 100 above rest is asin(0.5) = 30°
		devices.startDevice("sylador", "510 510 610\n");
		devices.runMain(Display_Content_with_SylaDor.class);
		final Matrix3d expected = Devices.turns('X', -Math.PI / 6);
		devices.await("view eased to -30° about X", () -> Devices.near(Devices.view(), expected, 1e-4), 30);
	}
}
