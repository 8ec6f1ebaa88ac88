package bluespecsensor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.BluespecBleService;
import de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.BluespecGattAttributes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the sensor, a device that is not rebuilt, on Robolectric's shadowed Bluetooth. It
 * advertises to the LE scan, offers its GATT service on connection, reads what the plug-in writes
 * and answers by notification: model 1.0 in STX/DLE/ETX framed packets, model 1.1 in ASCII. Its
 * readings are the input given to it. It also does the host's part of bindService for the
 * plug-in's service.
 */
public class BluespecSensorStandIn {
	private static final byte STX = 0x02, ETX = 0x03, DLE = 0x10;
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final long READING_PERIOD_MS = 100;

	// Input: the reading while an LED is lit, the reading with both LEDs off, the battery value,
	// model 1.1's answer to the version check, and whether model 1.0 answers its equipment check.
	public volatile int litReading = 0;
	public volatile int darkReading = 0;
	public volatile int battery = 0;
	public volatile String version = "";
	public volatile boolean answersEquipmentCheck = true;

	private final boolean model11;
	private final String address;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> received = new ArrayList<String>();

	private BluetoothGatt gatt;
	private BluetoothGattCallback serviceCallback;
	private BluetoothGattCharacteristic notifyCharacteristic;
	private volatile boolean notifying, led1, led2, sending;
	private ByteArrayOutputStream packet = null;
	private boolean escaped = false;

	public BluespecSensorStandIn(Application app, boolean model11, String name, String address) {
		this.model11 = model11;
		this.address = address;

		BluespecBleService service = Robolectric.setupService(BluespecBleService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluespecBleService.class),
				new ComponentName(app, BluespecBleService.class), service.onBind(null));

		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
	}

	/** Shows the device to every LE scan running now. */
	public void advertise() {
		for(BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, new byte[0]);
		}
	}

	/** Drops the connection. */
	public void drop() {
		sending = false;
		if(gatt != null) shadowOf(gatt).notifyDisconnection(address);
	}

	/** Sends the battery value: model 1.0 as 0x42 hi lo, model 1.1 as ">B" answer. */
	public void sendBattery() {
		if(model11) sendNotification((">B " + battery).getBytes(StandardCharsets.US_ASCII));
		else sendNotification(frame(new byte[] { 0x42, (byte)(battery >> 8), (byte)battery }));
	}

	/** What the plug-in wrote, a command each: model 1.0 in hex without framing, model 1.1 as text. */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	private void onNewGattConnection(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
		serviceCallback = shadowGatt.getGattCallback();

		BluetoothGattService service = new BluetoothGattService(UUID.fromString(BluespecGattAttributes.BLUESPEC_BLE_SERVICE_UUID),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(BluespecGattAttributes.BLUESPEC_BLE_WRITE_CHARACTERISTIC_UUID),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(BluespecGattAttributes.BLUESPEC_BLE_NOTIFY_CHARACTERISTIC_UUID),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(writeCharacteristic);
		service.addCharacteristic(notifyCharacteristic);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(notifyCharacteristic);

		// Sits between Robolectric and the plug-in's callback to read what is written.
		shadowGatt.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				serviceCallback.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				serviceCallback.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				serviceCallback.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				receive(characteristic.getValue());
				serviceCallback.onCharacteristicWrite(g, characteristic, status);
			}
		});

		handler.post(() -> shadowGatt.notifyConnection(address));
	}

	private synchronized void receive(byte[] bytes) {
		if(model11) {
			String command = new String(bytes, StandardCharsets.US_ASCII);
			received.add(command);
			onCommand(command);
			return;
		}
		for(byte b : bytes) {
			if(b == STX) {
				packet = new ByteArrayOutputStream();
				escaped = false;
			} else if(packet == null) {
				continue;
			} else if(b == ETX) {
				byte[] command = packet.toByteArray();
				packet = null;
				received.add(hex(command));
				onCommand(command);
			} else if(b == DLE) {
				escaped = true;
			} else {
				packet.write(escaped ? b - 0x20 : b);
				escaped = false;
			}
		}
	}

	private void onCommand(byte[] command) {
		int type = ((command[0] & 0xFF) << 8) | (command[1] & 0xFF);
		switch(type) {
		case 0x7080: // equipment check
			if(answersEquipmentCheck) sendNotification(frame(new byte[] { 0x41, (byte)0x80 }));
			break;
		case 0x7083: // ping
			sendBattery();
			break;
		case 0x7984: setSending(true); break;
		case 0x7980: setSending(false); break;
		case 0x9061: led1 = true; break;
		case 0x9062: led1 = false; break;
		case 0x9063: led2 = true; break;
		case 0x9064: led2 = false; break;
		default: break;
		}
	}

	private void onCommand(String command) {
		if(command.equals("<V")) sendNotification(version.getBytes(StandardCharsets.US_ASCII));
		else if(command.equals("<B")) sendBattery();
		else if(command.startsWith("<R")) sendNotification(">R".getBytes(StandardCharsets.US_ASCII));
		else if(command.equals("<E ON")) setSending(true);
		else if(command.equals("<E OFF")) setSending(false);
		else if(command.startsWith("<FL1 ")) led1 = command.startsWith("<FL1 ON");
		else if(command.startsWith("<FL2 ")) led2 = command.startsWith("<FL2 ON");
	}

	private void setSending(boolean on) {
		boolean wasSending = sending;
		sending = on;
		if(on && !wasSending) handler.post(sendReading);
	}

	private final Runnable sendReading = new Runnable() {
		@Override
		public void run() {
			if(!sending) return;
			int reading = (led1 || led2) ? litReading : darkReading;
			if(model11) sendNotification(String.format("$%014d%04X", 0, reading).getBytes(StandardCharsets.US_ASCII));
			else sendNotification(frame(new byte[] { 0x55, (byte)(reading >> 8), (byte)reading }));
			handler.postDelayed(this, READING_PERIOD_MS);
		}
	};

	private void sendNotification(byte[] value) {
		handler.post(() -> {
			if(gatt == null || !notifying || !shadowOf(gatt).isConnected()) return;
			notifyCharacteristic.setValue(value);
			serviceCallback.onCharacteristicChanged(gatt, notifyCharacteristic, value);
		});
	}

	private static byte[] frame(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STX);
		for(byte b : data) {
			if(b == STX || b == ETX || b == DLE) {
				out.write(DLE);
				out.write(b + 0x20);
			} else {
				out.write(b);
			}
		}
		out.write(ETX);
		return out.toByteArray();
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for(byte b : bytes) sb.append(String.format("%02X", b));
		return sb.toString();
	}
}
