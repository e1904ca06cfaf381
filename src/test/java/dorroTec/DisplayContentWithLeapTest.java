package dorroTec;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.vecmath.Matrix3d;

import org.junit.Test;

import testutil.ImageJTest;

public class DisplayContentWithLeapTest extends ImageJTest {
	static final String CASE_A = "/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA/";
	// one hand a line: palm normal, direction. Pitch 20° and roll 30°, no hand, then pitch 23° and roll 32°
	static final String FRAMES = "0.5 -0.8660254 0  0 0.3420201 -0.9396926\n\n0.5299193 -0.8480481 0  0 0.3907311 -0.9205049\n";

	private final Devices devices = new Devices();

	static File leapFrames(String frames) throws Exception {
		File file = File.createTempFile("leap", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), frames.getBytes(StandardCharsets.UTF_8));
		System.setProperty("leap.frames", file.getPath());
		return file;
	}

	@Test
	public void turnsTheViewByPitchAndRollAboveFiveDegrees() throws Exception {
		for (String folder : new String[] { "PV", "HV", "LiverVolume" }) devices.writeSequence(CASE_A + folder);
		leapFrames(FRAMES);
		devices.runMain(Display_Content_with_Leap.class);
		// the first hand turns the upright view by -roll about Z and -pitch about X; the last one
		// moved less than 5° and is ignored
		final Matrix3d expected = Devices.turns('X', -Math.PI / 2, 'Z', Math.toRadians(-30), 'X', Math.toRadians(-20));
		devices.await("view turned by the hand", () -> Devices.near(Devices.view(), expected, 1e-4), 30);
		Thread.sleep(500);
		assertTrue(Devices.near(Devices.view(), expected, 1e-4));
	}
}
