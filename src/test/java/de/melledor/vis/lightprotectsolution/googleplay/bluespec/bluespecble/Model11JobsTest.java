package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Model11JobsTest extends BluespecBleTestBase {

	private void start(int mode, String version) {
		bind();
		sensor(true).version = version;
		sensor.litReading = 0x1F4;
		sensor.darkReading = 20;
		sensor.battery = 372;
		binding.setSensorMode(mode);
		binding.startSensor();
		advertise();
	}

	@Test
	public void measurementChecksTheVersionAndReportsBlueLightUntilPaused() throws Exception {
		UtilPrefs.getInstance(activity).setCalibrationValue(1000, true);
		start(1, BluespecBleManager.NEW_DEVICE_VERSION_101_INFO);

		assertTrue(waitFor(() -> count("blueLightValue") >= 2, 8000));
		assertEquals("BluespecBLE.hardwareAttached()", messages().get(0));
		assertTrue(received("hijackEquipmentCheckSuccess", ""));
		// containsAll accepts the whole start-up sequence in any order.
		assertTrue(sensor.received().containsAll(Arrays.asList(
				"<V", "<B", "<R 10", "<FL2 OFF", "<FL1 ON,C8,FFFF", "<S ON", "<E ON")));
		// '$' frames carry 0x1F4 = 500, half of the calibrated 1000.
		assertTrue(received("blueLightValue", "50"));

		binding.hijackStop(false);
		// As with model 1.0, the count must not change during the 500 ms after the pause settles.
		assertTrue(sensor.received().contains("<E OFF"));
		run(300);
		int values = count("blueLightValue");
		run(500);
		assertEquals(values, count("blueLightValue"));
	}

	@Test
	public void versionReplyLeavesTheMainThreadFree() throws Exception {
		start(1, BluespecBleManager.NEW_DEVICE_VERSION_101_INFO);
		assertTrue(waitFor(() -> received("hijackEquipmentCheckSuccess", ""), 8000));

		int checks = count("hijackEquipmentCheckSuccess");
		manager().versionCheck();
		long before = System.currentTimeMillis();
		// idle runs only what is queued on the main looper now, and it must return in under a
		// second even though the reply sets off six spaced commands.
		shadowOf(Looper.getMainLooper()).idle();
		// The reply's six commands wait 200 ms each: on the main thread they would hold it 1.2 s.
		assertTrue(System.currentTimeMillis() - before < 1000);
		assertTrue(waitFor(() -> count("hijackEquipmentCheckSuccess") > checks, 3000));
	}

	@Test
	public void modeTwoLightsFlashLed2() {
		start(2, BluespecBleManager.NEW_DEVICE_VERSION_111_INFO);

		assertTrue(waitFor(() -> sensor.received().contains("<E ON"), 8000));
		// Mode 2 turns LED1 off and flashes LED2 with 78 instead of C8.
		assertTrue(sensor.received().containsAll(Arrays.asList("<FL1 OFF", "<FL2 ON,78,FFFF")));
	}

	@Test
	public void batteryAnswerGivesRatioAndLevel() {
		start(1, BluespecBleManager.NEW_DEVICE_VERSION_101_INFO);

		// (372 - 328) / 68 is 64 %.
		assertTrue(waitFor(() -> received("sendBatteryValue", "64/2"), 8000));
	}

	@Test
	public void stopSensorSwitchesDataSendingOff() throws Exception {
		start(1, BluespecBleManager.NEW_DEVICE_VERSION_101_INFO);
		assertTrue(waitFor(() -> count("blueLightValue") >= 1, 8000));

		binding.stopSensor();

		assertTrue(sensor.received().contains("<E OFF"));
		assertFalse(manager().isConnecting());
	}

	@Test
	public void deviceNameSetForModel11FindsADeviceWithExactlyThatName() {
		bind();
		binding.setDeviceNameModel_1_1("LIGHTTAG 2");
		// The name matches exactly and does not start with BLSPEC, so only the configured name can
		// have found it.
		sensor(true, "LIGHTTAG 2").version = BluespecBleManager.NEW_DEVICE_VERSION_111_INFO;
		binding.setSensorMode(1);
		binding.startSensor();
		advertise();

		assertTrue(waitFor(() -> received("hijackEquipmentCheckSuccess", ""), 8000));
		assertTrue(sensor.received().contains("<V"));
	}

	@Test
	public void plainCommandsReachTheSensorAsAscii() throws Exception {
		start(1, BluespecBleManager.NEW_DEVICE_VERSION_101_INFO);
		assertTrue(waitFor(() -> received("hijackEquipmentCheckSuccess", ""), 8000));

		manager().allStop();
		manager().setBlueLightLED1OFF();
		manager().setBlueLightLED2OFF();
		manager().allSensorOff();
		manager().setGain(5);
		// Both numbers go out in hex: 200 becomes C8 and 0x1A2B stays 1A2B.
		manager().setBlueLightLED1Lucidity(200, 0x1A2B);

		assertTrue(sensor.received().containsAll(Arrays.asList(
				"<STOP", "<BL1 OFF", "<BL2 OFF", "<S OFF", "<LSG 5", "<BL1 ON,C8,1A2B")));
	}

	@Test
	public void unknownVersionLeavesTheDeviceUncheckedAndUnmeasured() throws Exception {
		start(1, ">V0.99");

		assertTrue(waitFor(() -> received("hardwareAttached", ""), 5000));
		// The extra time after attach gives any check that would follow the version reply a chance
		// to happen; none may.
		run(1500);
		assertTrue(sensor.received().contains("<V"));
		assertFalse(sensor.received().contains("<E ON"));
		assertFalse(manager().isDeviceCheck());
		assertEquals(0, count("hijackEquipmentCheckSuccess"));
		assertEquals(0, count("blueLightValue"));
	}
}
