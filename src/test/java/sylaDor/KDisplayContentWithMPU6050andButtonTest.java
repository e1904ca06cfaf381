package sylaDor;

import static org.junit.Assert.assertTrue;

import dorroTec.Devices;

import javax.vecmath.Matrix3d;

import org.junit.Test;

import testutil.ImageJTest;

public class KDisplayContentWithMPU6050andButtonTest extends ImageJTest {
	private final Devices devices = new Devices();

	@Test
	public void turnsTheViewByTheSensorRollAndDropsJumps() throws Exception {
		for (String folder : new String[] { "PV", "HV", "LiverVolume" })
			devices.writeSequence("/Users/user/Documents/DICOM_IMG/20131028_\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf/" + folder);
		// quaternions w x y z, one packet each 200 ms: level, rolled 0.3 rad about X, then 1.3 rad
		devices.startDevice("mpu6050", "1 0 0 0\n0.9887711 0.1494381 0 0\n0.7960838 0.6051864 0 0\n", "200");
		devices.runMain(K_Display_Content_with_MPU6050andButton.class);
		// the roll of 0.3 turns the upright view by -0.3 about X; the jump of 1.0 is over the 0.628 limit
		final Matrix3d expected = Devices.turns('X', -Math.PI / 2 - 0.3);
		devices.await("view turned by the roll", () -> Devices.near(Devices.view(), expected, 1e-3), 30);
		Thread.sleep(1000);
		assertTrue(Devices.near(Devices.view(), expected, 1e-3));
	}
}
