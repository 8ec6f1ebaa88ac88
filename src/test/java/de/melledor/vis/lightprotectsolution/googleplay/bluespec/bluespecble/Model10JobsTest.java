package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Model10JobsTest extends BluespecBleTestBase {

	// Commands as the stand-in reads them, unframed.
	private static final String EQUIPMENT_CHECK = "7080";
	private static final String LED1_ON = "906150";
	private static final String LED1_OFF = "9062";
	private static final String LED2_ON = "906350";
	private static final String LED2_OFF = "9064";
	private static final String UV1_ON = "7984";
	private static final String UV1_OFF = "7980";

	private void measure(int mode, int lit, int dark) {
		bind();
		sensor(false).litReading = lit;
		sensor.darkReading = dark;
		binding.setSensorMode(mode);
		// connect returns once the equipment check succeeds or after five seconds, so each test
		// still waits for its own values.
		connect();
	}

	@Test
	public void measurementReportsBlueLightFromReadingsAndStoredCalibration() throws Exception {
		// The calibration is stored before connecting, so the first values are already scaled by
		// it.
		UtilPrefs.getInstance(activity).setCalibrationValue(1000, true);
		measure(1, 500, 20);

		assertTrue(waitFor(() -> count("blueLightValue") >= 3, 5000));
		assertEquals("BluespecBLE.hardwareAttached()", messages().get(0));
		assertTrue(received("hijackEquipmentCheckSuccess", ""));
		assertTrue(sensor.received().contains(EQUIPMENT_CHECK));
		assertTrue(sensor.received().contains(LED1_ON));
		assertTrue(sensor.received().contains(UV1_ON));
		// 500 of a calibrated 1000 is 50 %.
		assertTrue(received("blueLightValue", "50"));
		assertEquals(0, count("hardwareDetached"));
	}

	@Test
	public void modeTwoLightsLed2() {
		measure(2, 500, 20);

		assertTrue(waitFor(() -> count("blueLightValue") >= 1, 5000));
		assertTrue(sensor.received().contains(LED2_ON));
		// The negative check matters: a mode that lit both LEDs would still pass the first one.
		assertFalse(sensor.received().contains(LED1_ON));
	}

	@Test
	public void deviceNameSetForModel10FindsADeviceWhoseNameStartsWithIt() {
		bind();
		binding.setDeviceNameModel_1_0("LIGHTTAG");
		// LIGHTTAG-07 starts with the configured name, so the model 1.0 prefix match accepts it
		// even though it is not BLUESPEC.
		sensor(false, "LIGHTTAG-07").litReading = 500;
		binding.setSensorMode(1);
		connect();

		assertTrue(waitFor(() -> count("blueLightValue") >= 1, 5000));
		assertTrue(sensor.received().contains(LED1_ON));
	}

	@Test
	public void firstFrameAfterStartIsSkippedAndOnlyTheModesValuesPass() {
		bind();
		// No device is involved: the intents below go straight to onLeUpdateValue.
		binding.sensorStart(1);

		// Trace: 30 is the first frame after start and is skipped, 31 passes, -1 is dropped, type
		// 9 is not a mode 1 value, and 0 passes, which gives two blueLightValue messages and no
		// sendUvValue.
		binding.onLeUpdateValue(update(8, 30));
		binding.onLeUpdateValue(update(8, 31));
		binding.onLeUpdateValue(update(8, -1));
		binding.onLeUpdateValue(update(9, 32));
		binding.onLeUpdateValue(update(8, 0));

		assertEquals(2, count("blueLightValue"));
		assertTrue(received("blueLightValue", "31"));
		assertTrue(received("blueLightValue", "0"));
		assertEquals(0, count("sendUvValue"));

		Intent battery = update(5, 40);
		// Without a second value the battery update sends nothing; once DATA_VALUE2_EXTRA_STRING
		// is 2 the same intent goes out as 40/2, so the count ends at 1.
		binding.onLeUpdateValue(battery);
		battery.putExtra(BluespecBleManager.DATA_VALUE2_EXTRA_STRING, 2);
		binding.onLeUpdateValue(battery);
		assertEquals(1, count("sendBatteryValue"));
		assertTrue(received("sendBatteryValue", "40/2"));
	}

	private static Intent update(int type, int value) {
		Intent intent = new Intent();
		intent.putExtra(BluespecBleManager.DATA_TYPE_EXTRA_STRING, type);
		intent.putExtra(BluespecBleManager.DATA_VALUE1_EXTRA_STRING, value);
		return intent;
	}

	@Test
	public void calibrationSavesTheLitLevelAndMeasuresAgainstIt() throws Exception {
		measure(1, 800, 100);
		assertTrue(waitFor(() -> count("blueLightValue") >= 1, 5000));

		binding.setReceiveStatusType(BluespecBleManager.RECEIVE_STATUS_TYPE_CONNECTED);
		binding.setCalibrateLED1(1);
		assertTrue(waitFor(() -> received("checkCalibration3", "1"), 1000));
		binding.setReceiveStatusType(BluespecBleManager.RECEIVE_STATUS_TYPE_CALIBRATE1);

		// Up to eight seconds for the whole run; the steps 1/4 and 1/1 are checked only after
		// 3/100 has arrived, since the list keeps every message.
		assertTrue(waitFor(() -> received("calibrateStateWithCountNum", "3/100"), 8000));
		assertTrue(received("calibrateStateWithCountNum", "1/4"));
		assertTrue(received("calibrateStateWithCountNum", "1/1"));
		assertTrue(received("checkCalibration3", "2"));
		// LED1 lit, then both LEDs off for the dark level.
		assertTrue(sensor.received().contains(LED2_OFF));
		assertTrue(sensor.received().contains(LED1_OFF));
		assertEquals(800, UtilPrefs.getInstance(activity).getCalibrationValue());
		assertTrue(UtilPrefs.getInstance(activity).getCalibrationEnable());

		// 450 between the dark 100 and the lit 800 is 50 %.
		sensor.litReading = 450;
		binding.setSensorMode(1);
		binding.startSensor();
		assertTrue(waitFor(() -> received("blueLightValue", "50"), 5000));
	}

	@Test
	public void calibrationOfTooDimALightEndsInError() {
		// A lit reading of 5 over a dark 0 is too small to calibrate: the run ends in 4/0, never
		// reaches 3/100, and the stored value stays 0.
		measure(1, 5, 0);
		assertTrue(waitFor(() -> count("blueLightValue") >= 1, 5000));

		binding.setCalibrateLED1(1);

		assertTrue(waitFor(() -> received("calibrateStateWithCountNum", "4/0"), 8000));
		assertFalse(received("calibrateStateWithCountNum", "3/100"));
		assertEquals(0, UtilPrefs.getInstance(activity).getCalibrationValue());
	}

	@Test
	public void batteryIsTheMedianOfFiveUntilReset() throws Exception {
		measure(1, 500, 20);
		// The stand-in answers the two pings of the connection with its battery: let them pass.
		assertTrue(waitFor(() -> count("sendBatteryValue") >= 2, 2000));
		// Clearing the filter after the two connection pings means the median below sees only the
		// readings sent here.
		binding.resetMedianBattery();

		// Four readings of 2375 (50 %), then 2560 (100 %): the median keeps 50 %.
		sensor.battery = 2375;
		for(int i = 0; i < 4; i++) sendBattery();
		assertTrue(received("sendBatteryValue", "50/2"));
		sensor.battery = 2560;
		// The window now holds 50, 50, 50, 50, 100; sorted, its middle is still 50.
		sendBattery();
		assertEquals("BluespecBLE.sendBatteryValue(50/2)", lastBattery());

		binding.resetMedianBattery();
		// After the reset a single 2560 reading fills the whole window, so its 100 % goes out at
		// once.
		sendBattery();
		assertEquals("BluespecBLE.sendBatteryValue(100/3)", lastBattery());
	}

	private void sendBattery() {
		int before = count("sendBatteryValue");
		sensor.sendBattery();
		assertTrue(waitFor(() -> count("sendBatteryValue") > before, 2000));
	}

	private static String lastBattery() {
		String last = null;
		for(String message : messages()) {
			if(message.contains("sendBatteryValue")) last = message;
		}
		return last;
	}

	@Test
	public void stopSensorSendsTheOffCommandAndCloses() throws Exception {
		measure(1, 500, 20);
		assertTrue(waitFor(() -> count("blueLightValue") >= 1, 5000));

		binding.stopSensor();

		assertTrue(sensor.received().containsAll(Arrays.asList(LED1_OFF, LED2_OFF, UV1_OFF)));
		assertFalse(manager().isConnecting());
		assertFalse(binding.isSensorStart());
	}

	@Test
	public void hijackStopWhileRunningSwitchesOffAndPausesThePing() throws Exception {
		measure(1, 500, 20);
		assertTrue(waitFor(() -> count("blueLightValue") >= 1, 5000));

		binding.hijackStop(false);

		assertTrue(sensor.received().contains(UV1_OFF));
		assertEquals(BluespecBleManager.SEND_PING_TYPE_PAUSE, manager().getPingType());
		// The first 300 ms let frames already in flight arrive; after that the count must not
		// change for 500 ms.
		run(300);
		int values = count("blueLightValue");
		run(500);
		assertEquals(values, count("blueLightValue"));
	}

	@Test
	public void hijackStopBeforeDataResetsTheLightFilterWhenAsked() throws Exception {
		UtilPrefs.getInstance(activity).setCalibrationValue(1000, true);
		measure(1, 500, 20);
		assertTrue(waitFor(() -> count("blueLightValue") >= 10, 5000));
		// Dropping the link after ten values leaves the filter full of 50s and ends the session
		// with hardwareDetached(1).
		sensor.drop();
		assertTrue(waitFor(() -> received("hardwareDetached", "1"), 2000));

		// Without the reset the median of the old 50s would hide the new 90.
		binding.hijackStop(true);
		sensor.litReading = 900;
		// The messages are cleared so that firstValue finds the first value of the new session
		// rather than an old 50.
		com.unity3d.player.UnityPlayer.clearMessages();
		connect();

		assertTrue(waitFor(() -> count("blueLightValue") >= 1, 5000));
		// 900 of the calibrated 1000 is 90 %, and it shows as the very first value only because
		// the filter was reset.
		assertEquals("BluespecBLE.blueLightValue(90)", firstValue());
	}

	private static String firstValue() {
		for(String message : messages()) {
			if(message.contains("blueLightValue")) return message;
		}
		return null;
	}

	@Test
	public void droppedConnectionWhileStartedReportsDetached() {
		measure(1, 500, 20);

		sensor.drop();

		assertTrue(waitFor(() -> received("hardwareDetached", "1"), 2000));
		assertFalse(binding.isSensorStart());
	}

	@Test
	public void noDeviceFoundRescansOnceThenReportsDetached() throws Exception {
		bind();
		binding.startSensor();

		// idleFor moves only looper time: after ten seconds the scan still runs and nothing has
		// been reported; after twenty it has stopped and hardwareDetached(2) has been sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(manager().isScanning());
		assertEquals(0, count("hardwareDetached"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(received("hardwareDetached", "2"));
		assertFalse(manager().isScanning());
	}

	/** Connects to a stand-in that never answers the equipment check. */
	private void startUnanswered() {
		bind();
		sensor(false).answersEquipmentCheck = false;
		binding.setSensorMode(1);
		binding.startSensor();
		advertise();
	}

	@Test
	public void unansweredEquipmentCheckReportsDetachedAfterTwentyTries() {
		startUnanswered();

		assertTrue(waitFor(() -> received("hardwareAttached", ""), 3000));
		assertTrue(waitFor(() -> received("hardwareDetached", "2"), 12000));
		assertTrue(sensor.received().stream().filter(EQUIPMENT_CHECK::equals).count() >= 20);
		assertFalse(received("hijackEquipmentCheckSuccess", ""));
	}

	@Test
	public void backgroundSendsOneMessagePerChangeAndHoldsBackStateMessages() {
		bind();

		binding.enterBackground();
		binding.enterBackground();
		// These three arrive while the app is in the background: none is sent, and none is
		// replayed on the return to the foreground, as the exact list shows.
		binding.onLeNofityStateError(3);
		binding.onLeHardwarePowerOn();
		binding.onLeHardwarePowerOff();
		binding.enterForeground();
		binding.enterForeground();
		binding.onLeHardwarePowerOff();

		assertEquals(Arrays.asList("BluespecBLE.appEnterBackground()", "BluespecBLE.appEnterForeground()",
				"BluespecBLE.hardwarePoweredOff()"), messages());
	}

	@Test
	public void bluelightAndUvModesCheckTheDeviceThenSwitchOff() {
		bind();
		sensor(false);
		binding.startSensorBluelight();
		advertise();
		// Bluelight mode runs the equipment check, reports success, switches UV off and leaves the
		// sensor not started.
		assertTrue(waitFor(() -> sensor.received().contains(UV1_OFF), 5000));
		assertTrue(received("hijackEquipmentCheckSuccess", ""));
		assertFalse(binding.isSensorStart());

		binding.startSensorUVlight();
		advertise();
		// UV mode ends on the 7A80 command and never sends UV1_ON.
		assertTrue(waitFor(() -> sensor.received().contains("7A80"), 5000));
		assertFalse(sensor.received().contains(UV1_ON));
		assertEquals(0, count("hardwareDetached"));
	}

	@Test
	public void bluetoothHelpersFollowTheAdapterAndStartTheirActivities() {
		bind();

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertFalse(binding.isPowerdOn());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(binding.isPowerdOn());

		binding.requestEnableBluetooth();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		binding.gotoBluetoothSettings();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void sensorCheckIntervalKeepsTwelveHoursAcrossNewInstances() throws Exception {
		bind();
		assertFalse(binding.calcSensorCheckInterval());
		binding.saveSensorCheckInterval();
		// The short sleep lets the clock move past the saved time before the next check.
		sleep(2);
		assertTrue(binding.calcSensorCheckInterval());

		sleep(2);
		long hour = 3600 * 1000L;
		// 11.5 hours ago is still inside the twelve-hour interval; clearing the static prefs makes
		// the check run on a new instance, so the value must come from storage.
		UtilPrefs.getInstance(activity).setSensorCheckInterval(System.currentTimeMillis() - 11 * hour - hour / 2, true);
		setStatic(UtilPrefs.class, "prefs", null);
		assertTrue(UtilPrefs.getInstance(activity).calcSensorCheckInterval());

		UtilPrefs.getInstance(activity).setSensorCheckInterval(System.currentTimeMillis() - 12 * hour, true);
		setStatic(UtilPrefs.class, "prefs", null);
		assertFalse(UtilPrefs.getInstance(activity).calcSensorCheckInterval());
	}

	@Test
	public void releaseInstanceClosesAndTheNextGetInstanceIsFresh() throws Exception {
		startUnanswered();
		assertTrue(waitFor(() -> received("hardwareAttached", ""), 3000));
		BluespecBleManager first = manager();
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from timer threads are collected instead of printed, and the old
		// handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));

		try {
			// Released while the equipment check still runs: none of its timers may go on.
			BluespecBleBinding.releaseInstance();
			// 1.2 seconds of running gives any timer left behind time to fire and fail.
			run(1200);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}

		assertEquals(Collections.emptyList(), crashes);
		assertFalse(first.isConnecting());
		assertNotSame(binding, BluespecBleBinding.getInstance(activity, activity));
	}
}
