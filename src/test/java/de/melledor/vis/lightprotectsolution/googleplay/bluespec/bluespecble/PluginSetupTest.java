/*
 * Checks, under Robolectric, the plug-in's setup and its byte handling. Binding builds a manager
 * from saved prefs and the default adapter, and the file log keeps timed lines only while it is
 * enabled. The service frames model 1.0 writes, and the manager's decoder drops stray bytes and
 * unescapes DLE pairs. The stack pops last in, first out, and battery values turn into ratio and
 * level per model. Most tests call the inherited bind() first; the decoder and battery tests also
 * build a second manager through recordingManager so they can read each update Intent's
 * DATA_VALUE1 and DATA_VALUE2 extras.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginSetupTest extends BluespecBleTestBase {

	@Test
	public void getInstanceBuildsManagerWithPrefsAndAdapter() throws Exception {
		// Saved before bind(), because the manager built during binding reads the calibration from
		// prefs; the assert below expects the saved 640 back.
		UtilPrefs.getInstance(activity).setCalibrationValue(640, true);

		bind();

		assertTrue(manager().isBluetoothAdapter());
		assertEquals(640, manager().getCalibration(BluespecBleManager.SENSOR_MODE_BLUELIGHT1));
	}

	@Test
	public void fileLogAppendsTimedLinesOnlyWhileEnabled() throws Exception {
		bind();
		File log = new File(activity.getFilesDir(), UtilFileLog.LOG_FILE_NAME);

		// "before" is written while logging is still off and "after" once it is off again, so only
		// two of the four calls may reach the file.
		binding.writeFileLog("before");
		binding.setEnabledWriteFileLog(true);
		binding.writeFileLog("first");
		binding.writeFileLog("second");
		binding.setEnabledWriteFileLog(false);
		binding.writeFileLog("after");

		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(2, lines.size());
		// The pattern is a date, a time with milliseconds, one space and the message; the line
		// itself is the failure message, so a wrong format shows what was written.
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} first"));
		assertTrue(lines.get(1).endsWith(" second"));
	}

	@Test
	public void serviceFramesModel10PacketsAndSendsOthersAsTheyAre() {
		// Built directly rather than through bind(), so the bytes the service writes can be read
		// from the one GATT it opens to ADDRESS.
		BluespecBleService service = Robolectric.setupService(BluespecBleService.class);
		assertTrue(service.initialize());
		assertTrue(service.connect(ADDRESS));
		BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(BluespecGattAttributes.BLUESPEC_BLE_SERVICE_UUID),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(BluespecGattAttributes.BLUESPEC_BLE_WRITE_CHARACTERISTIC_UUID),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		gattService.addCharacteristic(write);

		// STX, ETX and DLE inside a packet go as DLE then the byte plus 0x20.
		service.writeCharacteristic(write, new byte[] { 0x42, 0x02, 0x10, 0x03, 0x55 });
		// Traced: 0x42 stays, 0x02 becomes 10 22, 0x10 becomes 10 30, 0x03 becomes 10 23, 0x55
		// stays, and the whole is wrapped in 0x02 ... 0x03.
		assertArrayEquals(new byte[] { 0x02, 0x42, 0x10, 0x22, 0x10, 0x30, 0x10, 0x23, 0x55, 0x03 },
				shadowOf(gatt).getLatestWrittenBytes());

		byte[] framed = { 0x02, (byte)0x90, 0x62, 0x03 };
		// With false the bytes go out untouched, even though they start with STX and end with ETX.
		service.writeCharacteristic(write, framed, false);
		assertArrayEquals(framed, shadowOf(gatt).getLatestWrittenBytes());

		byte[] command = { 0x3C, 0x56 };
		// Command writes are not framed either.
		service.writeCharacteristicCmd(write, command);
		assertArrayEquals(command, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void decoderIgnoresStrayBytesAndUnescapesDle() throws Exception {
		List<Intent> updates = new ArrayList<Intent>();
		BluespecBleManager manager = recordingManager(updates);
		manager.nDeviceName = manager.MODEL1_0;

		// A stray byte, then a battery packet of 0x0903 = 2307 whose low byte is escaped.
		for(byte b : new byte[] { 0x03, 0x77, 0x02, 0x42, 0x09, 0x10, 0x23, 0x03 }) {
			manager.procQueueData(b);
		}

		// The 0x03 and 0x77 before any STX close nothing and start nothing, so the one packet
		// gives exactly one update.
		assertEquals(1, updates.size());
		// (2307 - 2190) / 370 is 31 %, level 2.
		assertEquals(31, updates.get(0).getIntExtra(BluespecBleManager.DATA_VALUE1_EXTRA_STRING, -1));
		assertEquals(2, updates.get(0).getIntExtra(BluespecBleManager.DATA_VALUE2_EXTRA_STRING, -1));
	}

	@Test
	public void stackPopsLastInFirstOut() {
		UtilStack stack = new UtilStack();
		stack.push((byte)1);
		stack.push(new byte[] { 2, 3 });
		stack.push((byte)4);

		assertEquals(4, stack.pop());
		assertEquals(3, stack.pop());
		assertEquals(2, stack.pop());
		assertEquals(1, stack.pop());
		assertTrue(stack.isEmpty());
	}

	@Test
	public void batteryLevelFollowsRatioBoundsPerModel() throws Exception {
		List<Intent> updates = new ArrayList<Intent>();
		BluespecBleManager manager = recordingManager(updates);

		manager.nDeviceName = manager.MODEL1_0;
		// These cases fit a ratio of (value - 2190) / 370 in whole percent, clamped to 0..100. For
		// example, 2300 gives 110 / 370 = 29.7, which becomes 29, and 3000 would give 218 but is
		// held at 100. Below 30 % gives level 1, 30 to 69 % level 2, and 70 % and above level 3.
		int[][] cases = {
				// value, ratio, level: clamped below and above, and each side of 30 % and 70 %
				{ 2000, 0, 1 }, { 2300, 29, 1 }, { 2302, 30, 2 }, { 2448, 69, 2 }, { 2450, 70, 3 }, { 3000, 100, 3 } };
		for(int[] c : cases) {
			manager.batteryValue(c[0]);
			Intent last = updates.get(updates.size() - 1);
			assertEquals("value " + c[0], c[1], last.getIntExtra(BluespecBleManager.DATA_VALUE1_EXTRA_STRING, -1));
			assertEquals("value " + c[0], c[2], last.getIntExtra(BluespecBleManager.DATA_VALUE2_EXTRA_STRING, -1));
			// Called between cases, so each value starts from the reset battery state.
			manager.resetBattery();
		}

		manager.nDeviceName = manager.MODEL1_1;
		// Model 1.1 is checked through the fraction the check returns, not through an intent; 362
		// must give exactly half.
		assertEquals(0.5f, manager.batteryRemainingAmountCheck(362), 0.0001f);
	}

	/** A manager, beside the binding's, whose value updates land in the list. */
	private BluespecBleManager recordingManager(List<Intent> updates) {
		bind();
		// Built on the bound activity; its listener keeps every value update, in order, for the
		// caller's list.
		return new BluespecBleManager(activity, new RecordingListener(updates), null);
	}

	/**
	 * Only onLeUpdateValue records anything; every other callback is left empty, so connection,
	 * calibration and power events don't reach the list.
	 */
	private static class RecordingListener implements BluespecBleListener {
		private final List<Intent> updates;

		RecordingListener(List<Intent> updates) {
			this.updates = updates;
		}

		public void onLeScanError() { }
		public void onLeConnect() { }
		public void onLeDisconnect() { }
		public void onLeUpdateValue(Intent intent) { updates.add(intent); }
		public void onLeCheckCalibration(int msg) { }
		public void onLeNotifyCalibrate(int status, int countNum) { }
		public void onLeNofityStateError(int state) { }
		public void onLeHardwarePowerOn() { }
		public void onLeHardwarePowerOff() { }
		public void onLeEquipmentCheckSuccess() { }
	}
}
