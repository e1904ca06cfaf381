package dorroTec;

import javax.vecmath.Matrix3d;

import org.junit.Test;

import testutil.ImageJTest;

public class DisplayContentWithAirMouseTest extends ImageJTest {
	private final Devices devices = new Devices();

	@Test
	public void turnsTheViewAboutXInStepsOfTheEasedZ() throws Exception {
		devices.writeSequence("/Users/researcher/Dropbox/LAB/WORK_DB/Research/Medical/"
				+ "20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleData/LiverVolume");
		devices.startDevice("sylador", "0 0 86\n");
		devices.runMain(Display_Content_with_AirMouse.class);
		// the eased z goes from 0 to 85.5, and 170 turns by 126°; the last step under 2 is not taken.
		// The listener writes z a byte at a time, so the loop may read a part of it and turn back
		// for a while: the view is awaited in the band rather than read once.
		devices.await("view turned about X by 83.5 to 85.5 of 170 x 126°",
				() -> Math.abs(angleAboutX(Devices.view()) - 2.199114857512855 * 84.5 / 170) < 2.199114857512855 * 1.01 / 170, 30);
	}

	/** The angle of a rotation about X, or NaN for any other rotation. */
	static double angleAboutX(Matrix3d m) {
		double angle = Math.atan2(m.m21, m.m22);
		Matrix3d x = Devices.turns('X', angle);
		return Devices.near(m, x, 1e-6) ? angle : Double.NaN;
	}
}
