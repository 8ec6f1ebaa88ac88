/*
 * Owns one GATT client for the sensor and turns its callbacks into broadcasts. A connection event
 * starts service discovery, a successful discovery is re-sent as an intent, and each notification
 * goes out as its raw byte array in EXTRA_DATA. Callers bind, call initialize, then connect with
 * an address; after discovery they enable notifications and send commands through the write
 * methods. Model 1.0 payloads are byte-stuffed into an STX…ETX frame here, while model 1.1
 * commands pass through unchanged. All writes funnel into one synchronized method, which does
 * nothing while no GATT is open.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to the sensor and broadcasts its events to
 * BluespecBleManager's mGattUpdateReceiver.
 */
public class BluespecBleService extends Service {
	public static final String ACTION_GATT_CONNECTED = "de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.EXTRA_DATA";

	/**
	 * Standard Client Characteristic Configuration descriptor; writing it is what makes the
	 * peripheral actually send notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Model 1.0 framing
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte DLE = 0x10;

	/**
	 * Every onBind returns this object, so all clients reach the same service instance.
	 */
	private final IBinder mBinder = new LocalBinder();

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	public class LocalBinder extends Binder {
		public BluespecBleService getService() {
			return BluespecBleService.this;
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if(newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// Discovery starts only after the connected broadcast has gone out; the status
				// argument is not checked, only the new state.
				gatt.discoverServices();
			} else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if(status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
		}

		// Newer Android versions set the value and call this through the byte[] overload.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
			sendBroadcast(intent);
		}
	};

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding drops the GATT, so a later client must connect again.
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		// Returns false when there is no Bluetooth service or adapter; connect then refuses every
		// address because the adapter stays null.
		if(bluetoothManager == null) return false;

		mBluetoothAdapter = bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if(mBluetoothAdapter == null || address == null) return false;

		// Any earlier GATT is closed first, so at most one connection is held; the true result
		// only means the request was made, and the outcome arrives later in mGattCallback.
		close();
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return true;
	}

	private void close() {
		if(mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null until connect has run; before discovery finishes the platform returns an empty
		// list.
		if(mBluetoothGatt == null) return null;

		return mBluetoothGatt.getServices();
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if(mBluetoothGatt == null) return;

		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if(descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			// Without a config descriptor only the local flag changes, and the sensor is never
			// told to notify.
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Sends a model 1.0 packet: STX, each STX, ETX or DLE byte as DLE then the byte plus 0x20, ETX.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] bValue) {
		writeCharacteristic(characteristic, bValue, true);
	}

	/**
	 * With rebuild false the bytes are framed already and go out as they are.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] bValue, boolean rebuild) {
		if(!rebuild) {
			writeCharacteristicCmd(characteristic, bValue);
			return;
		}

		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(STX);
		for(byte b : bValue) {
			// Example: payload 41 03 becomes 02 41 10 23 03, since 0x03 + 0x20 is 0x23; write(int)
			// keeps the low eight bits, and no escaped byte can itself be STX, ETX or DLE.
			if(b == STX || b == ETX || b == DLE) {
				packet.write(DLE);
				packet.write(b + 0x20);
			} else {
				packet.write(b);
			}
		}
		packet.write(ETX);

		writeCharacteristicCmd(characteristic, packet.toByteArray());
	}

	/**
	 * Sends the bytes as they are (model 1.1's ASCII commands).
	 */
	public synchronized void writeCharacteristicCmd(BluetoothGattCharacteristic characteristic, byte[] bValue) {
		// Synchronized because the value is stored on the shared characteristic object before the
		// write, so two threads could otherwise send each other's bytes.
		if(mBluetoothGatt == null) return;

		characteristic.setValue(bValue);
		mBluetoothGatt.writeCharacteristic(characteristic);
	}
}
