package dorroTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testutil.ImageJTest;

public class DisplayContentWithAirMouse3Test extends ImageJTest {
	private final Devices devices = new Devices();

	@Test
	public void turnsTheViewAtTheSpeedOfTheTilt() throws Exception {
		for (String folder : new String[] { "PV", "HV", "LiverVolume" })
			devices.writeSequence(DisplayContentWithSylaDorTest.SAMPLE_A + folder);
		// y 150 from rest is a tilt of asin(0.75) = 48.6°: one 30° step, so -0.2 rad about X each pass
		devices.startDevice("sylador", "510 660 510\n");
		devices.runMain(Display_Content_with_AirMouse3.class);
		devices.await("view turning", () -> {
			double a = DisplayContentWithAirMouseTest.angleAboutX(Devices.view());
			return !Double.isNaN(a) && Math.abs(a) > 1e-6 && Math.abs(a + Math.PI / 2) > 1e-6;
		}, 30);
		// the view is upright (-90° about X) and has turned by whole steps since
		double turned = -Math.PI / 2 - DisplayContentWithAirMouseTest.angleAboutX(Devices.view());
		turned = (turned % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI);
		long steps = Math.round(turned / 0.2);
		assertTrue("turned by " + turned, steps >= 1);
		assertEquals(steps * 0.2, turned, 1e-6);
	}
}
