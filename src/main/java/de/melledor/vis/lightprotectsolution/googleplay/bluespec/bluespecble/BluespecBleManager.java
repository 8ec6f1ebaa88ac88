/*
 * Drives a Bluetooth LE light-sensor device that comes in two models. It scans for the device by
 * name and signal strength, binds a local GATT service, and finds the write and notify
 * characteristics. It then sends commands and turns the replies into values for a listener. Model
 * 1.0 notification bytes go into a queue; a 5 ms timer drains it through a framing state machine
 * (procQueueData) and a packet parser (procSensorData). Model 1.1 replies are ASCII lines parsed
 * one at a time on a single-thread executor, while a one-second ping timer keeps both models
 * polled and a 100 ms timer runs the two-phase LED calibration. Most state lives in plain fields
 * shared by the main thread, the Timer threads and the executor; only the sensor queue and
 * calibrationArray are touched under a lock.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.ByteArrayBuffer;

/**
 * One instance owns one connection at a time: the scan callback, service connection and broadcast
 * receiver below hand control to each other in that order.
 */
public class BluespecBleManager {
	private static final String TAG = BluespecBleManager.class.getSimpleName();
	
	public static final boolean DEBUG_LOG = false;
	
	public static final int REQUEST_ENABLE_BT = 1;
	
	public static final int BYTE_OP_AND_VALUE = 255;
	public static final int BYTE_OP_SHIFT_VALUE = 8;
	
	/**
	 * A scan that finds no accepted device within 10 s is ended by mLeStopScanRunnable, which
	 * reports onLeScanError.
	 */
	private static final long SCAN_PERIOD = 10000;
	/**
	 * Period in ms of the model 1.0 queue-draining timer; each tick handles at most one queued
	 * byte.
	 */
	private static final long SENSOR_PERIOD = 5;
	/**
	 * Serves both as the minimum gap between repeated sensor-off commands while a sensor is
	 * disabled and, halved, as the 500 ms period of the sensor-on and version-check retry timers.
	 */
	private static final long SENSOR_OFF_PERIOD = 1 * 1000;
	/**
	 * Ping ticks, about one per second, counted while bCheckPingCount is set; once the count
	 * passes 300, a model 1.0 device is powered off once and a model 1.1 ping task stops sending.
	 */
	private static final int SENSOR_PING_CHECK_COUNT = 300;
	
	/**
	 * Single ASCII bytes used to assemble the model 1.1 text commands below.
	 */
	private static final byte COMMA = 0x2C;
	private static final byte SPACE = 0x20;
	
	private static final byte C_1 = 0x31;
	private static final byte C_2 = 0x32;
	
	private static final byte C_F = 0x46;
	private static final byte C_O = 0x4F;
	private static final byte C_N = 0x4E;
	private static final byte C_S = 0x53;
	private static final byte C_T = 0x54;
	private static final byte C_L = 0x4C;
	private static final byte C_G = 0x47;
	private static final byte C_A = 0x41;
	private static final byte C_B = 0x42;
	private static final byte C_P = 0x50;
	
	/**
	 * Command bytes that follow SEND_FIRST_C in model 1.1 commands; a reply starting with
	 * GET_FIRST_C echoes the command byte at index 1, and centralClientDidUpdateValueWithNewDevice
	 * branches on it.
	 */
	private static final byte ALL_SENSOR_CONTROL = (byte)0x53;
	private static final byte SET_BOARD_SEND_SPEED = (byte)0x52;
	private static final byte BOARD_CALIBRATION = (byte)0x43;
	private static final byte VERSION_CHECK = (byte)0x56;
	private static final byte GET_BATTERY = (byte)0x42;
	private static final byte GET_DATA = (byte)0x45;
	private static final byte GET_FIRST_C = (byte)0x3E;
	private static final byte SEND_FIRST_C = (byte)0x3C;
	
	// packet type for Device 1.0 model
	public static final byte EQUIPMENT_RUN_START = (byte)0x80;
	public static final byte EQUIPMENT_RUN_STOP = (byte)0x81;
	public static final byte EQUIPMENT_POWER_OFF = (byte)0x82;
	public static final byte EQUIPMENT_PING = (byte)0x83;
	public static final byte EQUIPMENT_TX_COUNT = (byte)0x84;
	public static final byte EQUIPMENT_CHECK_SUCCESS = (byte)0x80;
	public static final byte EQUIPMENT_URGENT_PING = (byte)0x86;
	
	/**
	 * Two-byte model 1.0 commands, sent as given by write(); the combined LED/UV helpers instead
	 * wrap several of them in 0x02 ... 0x03 frames. RUN_START and EQUIPMENT_CHECK carry the same
	 * bytes.
	 */
	private static final byte[] RUN_START = { 0x70, (byte)0x80 };
	private static final byte[] RUN_STOP = { 0x70, (byte)0x81 };
	private static final byte[] POWER_OFF = { 0x70, (byte)0x82 };
	private static final byte[] PING = { 0x70, (byte)0x83 };
	private static final byte[] TX_COUNT = { 0x70, (byte)0x84 };
	private static final byte[] EQUIPMENT_CHECK = { 0x70, (byte)0x80 };
	private static final byte[] UV1_SENSOR_ON = { 0x79, (byte)0x84 };
	private static final byte[] UV1_SENSOR_OFF = { 0x79, (byte)0x80 };
	private static final byte[] UV2_SENSOR_ON = { 0x7A, (byte)0x84 };
	private static final byte[] UV2_SENSOR_OFF = { 0x7A, (byte)0x80 };
	private static final byte[] LED1_ON = { (byte)0x90, 0x61 };
	private static final byte[] LED1_OFF = { (byte)0x90, 0x62 };
	private static final byte[] LED2_ON = { (byte)0x90, 0x63 };
	private static final byte[] LED2_OFF = { (byte)0x90, 0x64 };
	
	/**
	 * Values of mSensorStatusCheck in procSensorData, also used as the DATA_TYPE extra of value
	 * intents; in both STATE_DEFAULT and STATE_ERROR the next byte is read as a packet header.
	 */
	public static final byte STATE_DEFAULT = 0x00;
	public static final byte STATE_ERROR = (byte)0x63;
	
	public static final byte STATE_SENSOR_EQUIPMENT_CHECK = 0x01;
	
	public static final byte STATE_SENSOR_UV_VALUE = 0x08;
	public static final byte STATE_SENSOR_UV2_VALUE = 0x09;
	public static final byte STATE_SENSOR_UV_DUMMY_VALUE = 0x0A; // Data length 2 bytes
	public static final byte STATE_SENSOR_UV2_DUMMY_VALUE = 0x0B; // Data length 2 bytes
	
	public static final byte STATE_SENSOR_BATTERY = 0x05;
	
	public static final byte STATE_MEMORY_STATE_VALUE = 0x0C;
	public static final byte STATE_MEMORY_READ_VALUE = 0x0D;
	public static final byte STATE_MEMORY_WRITE_VALUE = 0x0E;
	
	/**
	 * BLUELIGHT1 and BLUELIGHT2 are stored in sensorName and pick which LED is driven and
	 * calibrated; BLUELIGHT and UV are the keys accepted by setPauseMode and isPauseMode.
	 */
	public static final int SENSOR_MODE_NONE = 0;
	public static final int SENSOR_MODE_BLUELIGHT1 = 1;
	public static final int SENSOR_MODE_BLUELIGHT2 = 2;
	public static final int SENSOR_MODE_BLUELIGHT = 100;
	public static final int SENSOR_MODE_UV = 101;
	
	public static final byte RESULT_MEMORY_SUCCESS = 0x00;
	public static final byte RESULT_MEMORY_ERROR_NORMAL = (byte)0xFF;
	public static final byte RESULT_MEMORY_ERROR_PARAM = (byte)0xFE;
	
	/**
	 * Values for receiveStatusType, which callers set; checkCalibrateTimer3 prompts through
	 * onLeCheckCalibration only when the phase matches CONNECTED or CALIBRATE1.
	 */
	public static final byte RECEIVE_STATUS_TYPE_DEFAULT = 0x00;
	public static final byte RECEIVE_STATUS_TYPE_FINDING = 0x01;
	public static final byte RECEIVE_STATUS_TYPE_CONNECTED = 0x02;
	public static final byte RECEIVE_STATUS_TYPE_RUNNING = 0x03;
	public static final byte RECEIVE_STATUS_TYPE_CALIBRATE1 = 0x04;
	public static final byte RECEIVE_STATUS_TYPE_CALIBRATE2 = 0x05;
	public static final byte RECEIVE_STATUS_TYPE_DISCONNECTED = 0x06;
	
	/**
	 * Codes passed to onLeNotifyCalibrate: COUNT comes with the countdown nCount, STOP with 100
	 * and ERROR with 0.
	 */
	public static final byte CALIBRATE_STATE_START = 0x00;
	public static final byte CALIBRATE_STATE_COUNT = 0x01;
	public static final byte CALIBRATE_STATE_CONTINUES = 0x02;
	public static final byte CALIBRATE_STATE_STOP = 0x03;
	public static final byte CALIBRATE_STATE_ERROR = 0x04;
	
	/**
	 * Starting value of nCount, which is reported and then decremented once for each LED-on
	 * sample, so six samples report 4, 3, 2, 1, 0 and -1.
	 */
	private static final int CALIBRATE_COUNT = 4;
	/**
	 * An LED-on minimum below 10 at the end of calibration is reported as CALIBRATE_STATE_ERROR
	 * and is not saved.
	 */
	private static final int CALIBRATE_MIN_VALUE = 10;
	private static final float CALIBRATE_TIME = 2f;
	private static final float CALIBRATE_COUNT_TIME = 0.5f;
	/**
	 * Extra keys of the intents passed to onLeUpdateValue: DATA_TYPE holds a STATE_SENSOR_* code
	 * as an int, DATA1 the value and DATA2 the battery level.
	 */
	public static final String DATA_TYPE_EXTRA_STRING = "DATA_TYPE";
	public static final String DATA_VALUE1_EXTRA_STRING = "DATA1_STRING";
	public static final String DATA_VALUE2_EXTRA_STRING = "DATA2_STRING";
	
	/**
	 * ALERT and URGENT shorten the gap between pings to 5 and 3 timer ticks instead of 10. PAUSE
	 * also restarts the inactivity count, drops model 1.1 blue-light values and stops the model
	 * 1.0 packet replay.
	 */
	public static final byte SEND_PING_TYPE_DEFAULT = 0x00;
	public static final byte SEND_PING_TYPE_ALERT = 0x01;
	public static final byte SEND_PING_TYPE_URGENT = 0x02;
	public static final byte SEND_PING_TYPE_PAUSE = 0x03;
	
	/**
	 * During a scan, a matching device heard weaker than -75 dBm is ignored; for example, rssi -70
	 * is accepted and -80 is not.
	 */
	private static final int CHECK_LIMIT_RSSI = -75;
	
	/**
	 * The ping timer first fires 3 s after startPingTimer and then every second; a ping or speed
	 * command goes out on every DEFAULT, ALERT or URGENT count of ticks.
	 */
	private static final long PING_PERIOD = 1000;
	private static final long PING_DELAY = 3000;
	private static final int DEFAULT_PING_SEND_COUNT = 10;
	private static final int ALERT_PING_SEND_COUNT = 5;
	private static final int URGENT_PING_SEND_COUNT = 3;
	
	/**
	 * Which model 1.0 packet body procSensorData is collecting, as a STATE_* value.
	 */
	private byte mSensorStatusCheck;
	
	/**
	 * Write indexes into arrUVValue, arrUV2Value, arrBatteryValue and arrMemoryReadValue; index 0
	 * holds the header byte, so data starts at 1.
	 */
	private byte nUV, nUV2, nBattery, nMemoryRead;
	
	private Context mContext;
	
	private UtilPrefs mPrefs;
	
	/**
	 * Set once both characteristics are found; scanLeDevice(true) does nothing while it is set,
	 * and close() clears it.
	 */
	private boolean mConnected = false;
	private boolean mScanning;
	private BluetoothAdapter mBluetoothAdapter;
	private BluespecBleService mService;
	/**
	 * Address of the accepted scan result; onServiceConnected connects to it once the service is
	 * bound.
	 */
	private String mFoundDeviceAddress;
	
	private BluetoothGattCharacteristic mWriteCharacteristic = null;
	private BluetoothGattCharacteristic mNotifyCharacteristic = null;
	
	/**
	 * Guards mSensorDataQueue and arrLastPacket: the broadcast receiver fills them on the main
	 * thread, and the sensor timer reads them on its own thread.
	 */
	private Object mSensorDataQueueLock = new Object();
	private Timer mPingTimer = null;
	private Timer mSensorTimer = null;
	private Timer mVersionCheckTimer = null;
	private Timer mSensorOnTimer = null;
	/**
	 * The chosen LED mode; it decides which LED is switched on after version and speed replies and
	 * whether calibration stores samples.
	 */
	public int sensorName = SENSOR_MODE_NONE;
	private int receiveStatusType = RECEIVE_STATUS_TYPE_DEFAULT;
	
	/**
	 * Set when the device answers the equipment or version check; speed replies refresh the LED
	 * only while it is set.
	 */
	private boolean bDeviceCheck = false;
	private boolean bPauseBLMode = false, bPauseUVMode = false;
	
	private BluespecBleListener mListener;
	
	/**
	 * Cleared, and the send time recorded, each time checkPing sends a ping.
	 */
	private boolean bEquipmentPing = false;
	private long lTimeEquipmentPing = 0;
	
	/**
	 * While false, readings for that sensor are dropped and its off command is re-sent at most
	 * once per SENSOR_OFF_PERIOD.
	 */
	private boolean bOnBlueLightSensor = false, bOnUvSensor = false;
	
	/**
	 * Multipliers applied to readings; nUvGainValue scales the UV value in uvValue().
	 */
	private float nBlueLightGainValue = 1.0f, nUvGainValue = 1.0f;
	
	/**
	 * blueLightValue is the last raw blue-light reading, which the calibration timer samples;
	 * uvValue is twice the last raw UV reading.
	 */
	private int blueLightValue = 0, uvValue = 0;
	private int currBluelightAdValue = 0, currUvAdValue = 0;
	
	/**
	 * Framing state of procQueueData: 2 waits for STX, 3 is inside a frame, and 16 means the
	 * previous byte was DLE.
	 */
	private byte mDataState;
	
	/**
	 * Time of the last accepted reading or the last off command for each sensor, used to space off
	 * commands SENSOR_OFF_PERIOD apart.
	 */
	private long ulUV1OffTick = 0, ulUV2OffTick = 0;
	
	/**
	 * blueLightCalibrateValue is the lowest reading with the LED on and blueLightCalibrateValue2
	 * the lowest with it off; bluelightValue maps readings between the two onto 0-100.
	 */
	private int blueLightCalibrateValue = 0, blueLightCalibrateValue2 = 0, uvCalibrateValue = 0;
	/**
	 * The two blue-light flags are true while a calibration with LED1 or LED2 runs, and readings
	 * are then reported as -1; bUVCalibrate is only loaded and saved.
	 */
	private boolean bBlueLightCalibrate = false, bBlueLightCalibrate2 = false, bUVCalibrate = false;
	
	/**
	 * nCalibrateCountNum counts calibration ticks within one phase; nCount is the countdown shown
	 * to the user.
	 */
	private int nCalibrateCountNum = 0, nCount = 0;
	/**
	 * False during the LED-on phase of calibration and true during the LED-off phase.
	 */
	private boolean bHighCheck = false;
	
	/**
	 * calibrationArray collects UV samples while bCalibration is set, under its own monitor;
	 * calibrationArray2 holds the blue-light samples of the current calibration phase.
	 */
	private ArrayList<Integer> calibrationArray = new ArrayList<Integer>();
	private ArrayList<Integer> calibrationArray2 = new ArrayList<Integer>();
	private boolean bCalibration = false;
	
	/**
	 * The last model 1.0 value packet: a type byte, then a 16-bit big-endian value, then a zero.
	 * funcSensorTimerTask replays it while no new data arrives; a zero at index 0 means there is
	 * nothing to replay.
	 */
	private byte[] arrLastPacket = new byte[4];
	/**
	 * Receive buffers, one per model 1.0 packet type; index 0 holds the header byte.
	 */
	private byte[] arrSensorEquipmentValue = new byte[4];
	private byte[] arrBatteryValue = new byte[4];
	private byte[] arrUVValue = new byte[4];
	private byte[] arrUV2Value = new byte[4];
	private byte[] arrMemoryStateValue = new byte[4];
	private byte[] arrMemoryReadValue = new byte[4];
	private byte[] arrMemoryWriteValue = new byte[4];
	
	/**
	 * sendPingCount counts ping ticks since the last ping or speed command and is reset whenever
	 * the ping type changes.
	 */
	private int sendPingType = SEND_PING_TYPE_DEFAULT;
	private int sendPingCount = 0;
	
	/**
	 * When set, version replies no longer start a session and speed replies no longer request the
	 * battery.
	 */
	private boolean bBatteryDischarged = false;
	
	/**
	 * Window sizes are set in the constructor: 3 for the means, 5 for the battery median and 15
	 * for the blue-light average and both 15-wide medians.
	 */
	private UtilMedian1D blueLightMean, uvMean;
	private UtilMedian2D batteryMedian;
	private UtilMedian1D blueLightAvg;
	private UtilMedian2D blueLightMedian, uvMedian;
	
	/**
	 * Counts model 1.1 speed replies; starting from 0, every fourth reply re-sends the LED-on
	 * command and resets it.
	 */
	private int checkPingCountM1 = 0;
	/**
	 * checkPingCount counts ticks only while bCheckPingCount is set; bStopDeviceNoAct records a
	 * power-off for inactivity, so it happens only once until the count is reset.
	 */
	private boolean bCheckPingCount = false;
	private int checkPingCount = 0;
	private boolean bStopDeviceNoAct = false;
	
	private Timer calibrateTimer = null;
	
	/**
	 * Raw model 1.0 notification bytes waiting for the sensor timer; guarded by
	 * mSensorDataQueueLock.
	 */
	private UtilQueue mSensorDataQueue = new UtilQueue();
	
	// Model 1.1 replies are handled here in turn, off the main thread: the commands they send wait 200 ms each.
	private final ExecutorService mReplyExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	/**
	 * Values for nDeviceName; the scan callback sets MODEL1_0 on a name-prefix match and MODEL1_1
	 * on an exact name match.
	 */
	private final int MODEL_NONE = 0;
	
	public final int MODEL1_0 = 1;
	public final int MODEL1_1 = 2;
	
	/// 디바이스 버전 체크용
	public static final String NEW_DEVICE_VERSION_101_INFO = ">V1.01";
	public static final String NEW_DEVICE_VERSION_111_INFO = ">V1.11";
	
	/**
	 * Many send and parse paths branch on this, and with MODEL_NONE they send or parse nothing.
	 */
	public int nDeviceName = MODEL_NONE; // 0: none, 1: 이전 모델, 2: 신형 모델
	
	/**
	 * Names matched during a scan, model 1.0 by prefix and model 1.1 exactly; the setters change
	 * them and take effect on the next scan result.
	 */
	private String BLUESPEC_BLE_DEVICE_NAME_MODEL_1_0 = BluespecGattAttributes.BLUESPEC_BLE_DEVICE_NAME_STRING;
	private String BLUESPEC_BLE_DEVICE_NAME_MODEL_1_1 = BluespecGattAttributes.BLUESPEC_BLE_DEVICE_NAME_STRING_NEW;
	
	public void setDeviceNameModel_1_0(String name) {
		BLUESPEC_BLE_DEVICE_NAME_MODEL_1_0 = name;
	}
	
	public void setDeviceNameModel_1_1(String name) {
		BLUESPEC_BLE_DEVICE_NAME_MODEL_1_1 = name;
	}
	
	/**
	 * With a null context, the adapter, preferences and filters all stay null. A null util falls
	 * back to UtilPrefs.getInstance, and calibration is loaded from it before the filters are
	 * built.
	 */
	public BluespecBleManager(Context context, BluespecBleListener listener, UtilPrefs util) {
		mListener = listener;
		mContext = context;

		if(mContext != null) {
			mPrefs = util;
			if(mPrefs == null) {
				mPrefs = UtilPrefs.getInstance(mContext);
			}
			
			final BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			
			initCalibration();
			
			blueLightMean = new UtilMedian1D(3);
			blueLightMean.reset();
			uvMean = new UtilMedian1D(3);
			uvMean.reset();
			
			batteryMedian = new UtilMedian2D(5);

			blueLightAvg = new UtilMedian1D(15);
			blueLightAvg.reset();
			blueLightMedian = new UtilMedian2D(15);
			uvMedian = new UtilMedian2D(15);
		}
	}

	/**
	 * Stops the scan, detaches the receiver and service, and stops the sensor, ping and
	 * calibration timers, then clears mConnected; onLeDisconnect is reported only when disconnect
	 * is true.
	 */
	public void close(boolean disconnect) {
		scanLeDevice(false);
		
		if(mContext != null) {
			try {
				// Both calls throw IllegalArgumentException when nothing is registered or bound,
				// which is caught so close() can run more than once.
				mContext.unregisterReceiver(mGattUpdateReceiver);
			} catch (IllegalArgumentException e) {

			}
			try {
				mContext.unbindService(mServiceConnection);
			} catch (IllegalArgumentException e) {
			
			}
		}
		
		if(mService != null) {
			mService = null;
		}
		
		stopSensorTimer();
		stopPingTimer();
		stopCalibrateTimer3();
		
		mConnected = false;
		if(disconnect) {
			if(mListener != null) mListener.onLeDisconnect();
		}
	}
	
	/**
	 * Runs SCAN_PERIOD after a scan starts unless scanLeDevice(false) removes it first, which the
	 * scan callback does on accepting a device; reaching it means the scan timed out.
	 */
	private Runnable mLeStopScanRunnable = new Runnable() {
		@Override
		public void run() {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			
			if(mListener != null) mListener.onLeScanError();
		}
	};

	/**
	 * A start request is ignored while a scan runs or a device is connected. The timeout is posted
	 * on the main-looper handler before scanning starts, and stopping first clears any scan left
	 * registered with the same callback.
	 */
	public void scanLeDevice(boolean enable) {
		if(enable) {
			if(!mScanning && !mConnected) {
				mHandler.postDelayed(mLeStopScanRunnable, SCAN_PERIOD);
				mScanning = true;

				if(mBluetoothAdapter != null) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mBluetoothAdapter.startLeScan(mLeScanCallback);
				}
			}
		} else {
			mHandler.removeCallbacks(mLeStopScanRunnable);
			mScanning = false;

			if(mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	public String getIntentString() {
		return BluetoothAdapter.ACTION_REQUEST_ENABLE;
	}
	
	public boolean isScanning() {
		return mScanning;
	}
	
	public boolean isConnecting() {
		return mConnected;
	}
	
	public boolean isBluetoothAdapter() {
		return (mBluetoothAdapter != null);
	}
	
	/**
	 * Call only after isBluetoothAdapter() returns true, since the adapter is null when the
	 * manager was built without a context.
	 */
	public boolean isBluetoothEnabled() { 
		return mBluetoothAdapter.isEnabled();
	}

	/**
	 * Accepts a named device that matches a model name and is at least CHECK_LIMIT_RSSI strong: it
	 * stops the scan, records the address, rebinds the service and re-registers the receiver.
	 * nDeviceName is set on any name match, even when the signal is too weak. Binding is
	 * asynchronous, so the connection continues in onServiceConnected.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = 
		new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String strDeviceName = device.getName();

			if (strDeviceName != null) {
				boolean bFound = false;
				String strDeviceAddress = "";
				
				if (strDeviceName.startsWith(BLUESPEC_BLE_DEVICE_NAME_MODEL_1_0)) {
					bFound = true;
					strDeviceAddress = device.getAddress();
					
					nDeviceName = MODEL1_0;
				} else if (strDeviceName.equals(BLUESPEC_BLE_DEVICE_NAME_MODEL_1_1)) {
					bFound = true;
					strDeviceAddress = device.getAddress();
					
					nDeviceName = MODEL1_1;
				}
				
				if (bFound && strDeviceAddress != null) {
					if(rssi >= CHECK_LIMIT_RSSI) {
						scanLeDevice(false);
						
						mFoundDeviceAddress = strDeviceAddress;
			
						// Unbinding and unregistering first keeps a second accepted result from
						// leaving a duplicate binding or registration.
						try {
							mContext.unbindService(mServiceConnection);
						} catch (IllegalArgumentException e) { }
						
						final Intent gattServiceIntent = new Intent(mContext, BluespecBleService.class);
						mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

						try {
							mContext.unregisterReceiver(mGattUpdateReceiver);
						} catch (IllegalArgumentException e) { }
						
						mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
					}
				}
			}
		}
	};
	
	/**
	 * When initialize() returns false, no connection is attempted and nothing further is reported.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mService = ((BluespecBleService.LocalBinder)service).getService();
			if (!mService.initialize()) return;
			
			mService.connect(mFoundDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}
	};
	
	/**
	 * Connected broadcasts are ignored and setup waits for service discovery; a disconnect closes
	 * and reports, and the disconnecting action is ignored.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if(!BluespecBleService.ACTION_GATT_CONNECTED.equals(action)) {
				if(BluespecBleService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    close(true);
                } else if(!"de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.ACTION_GATT_DISCONNECTING".equals(action)) {
                    if(BluespecBleService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    	// Both characteristics are cleared so a repeated discovery starts fresh.
                    	// The model check is sent as soon as the write characteristic is seen,
                    	// which can come before notifications are enabled, depending on list
                    	// order.
                    	mWriteCharacteristic = null;
                    	mNotifyCharacteristic = null;
                    	
                    	List<BluetoothGattService> gattServices = mService.getSupportedGattServices();

		                for(BluetoothGattService gattService : gattServices) {
		                    String uuid = gattService.getUuid().toString();
		                    
		                    if(uuid.equals(BluespecGattAttributes.BLUESPEC_BLE_SERVICE_UUID)) {
		                    	List<BluetoothGattCharacteristic> gattCharacteristics =
			                        	gattService.getCharacteristics();

			                    for(BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
			                    	uuid = gattCharacteristic.getUuid().toString();
			                    	
			                    	if(uuid.equals(BluespecGattAttributes.BLUESPEC_BLE_WRITE_CHARACTERISTIC_UUID)) {
			                    	    mWriteCharacteristic = gattCharacteristic;

                                        if (nDeviceName == MODEL1_0){
                                            sensorEquipCheck();
                                        } else if(nDeviceName == MODEL1_1) {
                                            versionCheck();
                                        }
			                    	} else if(uuid.equals(BluespecGattAttributes.BLUESPEC_BLE_NOTIFY_CHARACTERISTIC_UUID)) {
			                    		mNotifyCharacteristic = gattCharacteristic;

                                        mService.setCharacteristicNotification(mNotifyCharacteristic, true);
			                    	}
			                    }
		                    }
		                }

	                    // The link counts as connected only with both characteristics found. Model
	                    // 1.0 also clears stale queued bytes and the replay packet, then starts
	                    // its sensor and ping timers; model 1.1 starts its ping timer later, from
	                    // the version reply.
	                    if(mWriteCharacteristic != null && mNotifyCharacteristic != null) {
                            if(nDeviceName == MODEL1_0) {
                                synchronized (mSensorDataQueueLock) {
                                    mSensorDataQueue.clear();

                                    arrLastPacket[0] = arrLastPacket[1] = arrLastPacket[2] = 0;
                                }
                                mConnected = true;
                                startSensorTimer();
                                startPingTimer();
                            } else if(nDeviceName == MODEL1_1) {
                                mConnected = true;
                            }

                            if (mListener != null) mListener.onLeConnect();
	                    } else {
                            close(true);
	                    }
                    } else if(BluespecBleService.ACTION_DATA_AVAILABLE.equals(action)) {
	                    // Model 1.0 bytes are queued for the 5 ms sensor timer. Model 1.1 replies
	                    // go to the executor, which parses them in arrival order and keeps the 200
	                    // ms sleeps in writeCommand off the main thread.
	                    final byte[] data = intent.getByteArrayExtra(BluespecBleService.EXTRA_DATA);

                        if(nDeviceName == MODEL1_0) {
                            synchronized(mSensorDataQueueLock) {
                                mSensorDataQueue.push(data);
                            }
                        } else if(nDeviceName == MODEL1_1) {
                            mReplyExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    centralClientDidUpdateValueWithNewDevice(data);
                                }
                            });
                        }
                    }
                }
			}
		}
	};
	
	/**
	 * Sends nothing until the service is bound and the write characteristic is found.
	 */
	public void write(byte[] bValue) {
		if(mService != null && mWriteCharacteristic != null) {
			mService.writeCharacteristic(mWriteCharacteristic, bValue);
		}
	}

	/**
	 * Passes rebuild through to the service; the combined LED helpers use this with false and
	 * bytes they framed themselves.
	 */
	public void write(byte[] bValue, boolean rebuild) {
		if(mService != null && mWriteCharacteristic != null) {
			mService.writeCharacteristic(mWriteCharacteristic, bValue, rebuild);
		}
	}
	
	public void hijackOpen() {
		write(RUN_START);
	}

	public void hijackClose() {
		write(RUN_STOP);
	}
	
	public void powerOff() {
		write(POWER_OFF);
	}
	
	/**
	 * Clears the ping flag and records the send time before writing.
	 */
	public void checkPing() {
		bEquipmentPing = false;
		lTimeEquipmentPing = System.currentTimeMillis();
		write(PING);
	}
	
	/**
	 * Counts below 1 become 1; values above 255 wrap in the byte cast, so 300 sends 44.
	 */
	public void setTxCount(int count) {
		if(count < 1) count = 1;
		
		byte[] arrWriteBytes = new byte[] { TX_COUNT[0], TX_COUNT[1], (byte)count };
		write(arrWriteBytes);
	}
	
	public void sensorEquipCheck() {
		write(EQUIPMENT_CHECK);
	}
	
	/**
	 * For model 1.1 this switches the all-sensor data stream rather than a single sensor;
	 * uv1SensorOff does the same in reverse.
	 */
	public void uv1SensorOn() {
		if(nDeviceName == MODEL1_0) {
            write(UV1_SENSOR_ON);
        } else if(nDeviceName == MODEL1_1) {
            allSensorDataSendOn();
        }
	}
	
	public void uv1SensorOff()	{
		if(nDeviceName == MODEL1_0) {
            write(UV1_SENSOR_OFF);
        } else if(nDeviceName == MODEL1_1) {
            allSensorDataSendOff();
        }
	}
	
	/**
	 * Sends the model 1.0 bytes whatever nDeviceName is.
	 */
	public void uv2SensorOn() {
		write(UV2_SENSOR_ON);
	}
	
	public void uv2SensorOff()	{
		write(UV2_SENSOR_OFF);
	}

    /**
     * Power is clamped to 1-100 and sent as a third byte; for example, 150 sends 100 and 0 sends
     * 1.
     */
    public void led1On(int iPower) {
        if(iPower < 1) iPower = 1;
        if(iPower > 100) iPower = 100;
        
        byte[] arrWriteBytes = new byte[] { LED1_ON[0], LED1_ON[1], (byte)iPower };
        write(arrWriteBytes);
    }

    public void led1Off() {
        write(LED1_OFF);
    }

    /**
     * Sends two commands in one write, each between 0x02 and 0x03, with rebuild false: LED1 at the
     * clamped power, then LED2 off.
     */
    public void led1On_led2Off(int iPower) {
        if(iPower < 1) iPower = 1;
        if(iPower > 100) iPower = 100;

        byte[] arrWriteBytes = new byte[] { (byte)0x02,
                LED1_ON[0], LED1_ON[1], (byte)iPower, (byte)0x03, (byte)0x02,
                LED2_OFF[0], LED2_OFF[1], (byte)0x03 };
        write(arrWriteBytes, false);
    }

    public void led2On(int iPower) {
        if(iPower < 1) iPower = 1;
        if(iPower > 100) iPower = 100;

        byte[] arrWriteBytes = new byte[] { LED2_ON[0], LED2_ON[1], (byte)iPower };
        write(arrWriteBytes);
    }

    public void led2Off() {
        write(LED2_OFF);
    }

    public void led2On_led1Off(int iPower) {
        if(iPower < 1) iPower = 1;
        if(iPower > 100) iPower = 100;

        byte[] arrWriteBytes = new byte[] { (byte)0x02,
                LED2_ON[0], LED2_ON[1], (byte)iPower, (byte)0x03, (byte)0x02,
                LED1_OFF[0], LED1_OFF[1], (byte)0x03 };
        write(arrWriteBytes, false);
    }

    public void led1_led2_off() {
        byte[] arrWriteBytes = new byte[] { (byte)0x02,
                LED1_OFF[0], LED1_OFF[1], (byte)0x03, (byte)0x02,
                LED2_OFF[0], LED2_OFF[1], (byte)0x03 };
        write(arrWriteBytes, false);
    }

    public void led1_led2_uv1_off() {
        byte[] arrWriteBytes = new byte[] { (byte)0x02,
                LED1_OFF[0], LED1_OFF[1], (byte)0x03, (byte)0x02,
                LED2_OFF[0], LED2_OFF[1], (byte)0x03,
                (byte)0x02, UV1_SENSOR_OFF[0], UV1_SENSOR_OFF[1], (byte)0x03 };
        write(arrWriteBytes, false);
    }

    /**
     * Model 1.0 always uses power 80 and turns LED2 off with it. Model 1.1 first turns LED2 off,
     * then flashes LED1 at lucidity 200 for duration 0xffff, which writeCommand spaces out as two
     * 200 ms waits.
     */
    public void setLED1Power(boolean power) {
        if (nDeviceName == MODEL1_0) {
            if (power) {
                led1On_led2Off(80);
            } else {
                led1_led2_off();
            }
        } else if (nDeviceName == MODEL1_1) {
            setFlashLED2OFF();
            if (power) {
                setFlashLED1Lucidity(200, 0xffff);
            } else {
                setFlashLED1OFF();
            }
        }
    }

    /**
     * Frames LED1 on at power 80 together with the UV1 sensor-on command in one write.
     */
    public void led1_uv1_on() {
        byte[] arrWriteBytes = new byte[] { (byte)0x02,
                LED1_ON[0], LED1_ON[1], (byte)80, (byte)0x03, (byte)0x02,
                UV1_SENSOR_ON[0], UV1_SENSOR_ON[1], (byte)0x03 };
        write(arrWriteBytes, false);
    }

    /**
     * Mirror of setLED1Power for LED2; model 1.1 uses lucidity 120.
     */
    public void setLED2Power(boolean power) {
        if (nDeviceName == MODEL1_0) {
            if (power) {
                led2On_led1Off(80);
            } else {
                led1_led2_off();
            }
        } else if (nDeviceName == MODEL1_1) {
            setFlashLED1OFF();
            if (power) {
                setFlashLED2Lucidity(120, 0xffff);
            } else {
                setFlashLED2OFF();
            }
        }
    }

    public void led2_uv1_on() {
        byte[] arrWriteBytes = new byte[] { (byte)0x02,
                LED2_ON[0], LED2_ON[1], (byte)80, (byte)0x03, (byte)0x02,
                UV1_SENSOR_ON[0], UV1_SENSOR_ON[1], (byte)0x03 };
        write(arrWriteBytes, false);
    }
	
    /**
     * Sends allSensorOn at once and then every 500 ms, stopping itself after the 20th send, about
     * 10 s later; each send also sleeps 200 ms in writeCommand on the Timer thread.
     */
    public void startSensorOnTimer() {
    	stopSensorOnTimer();
    	
		TimerTask sensorOnTimerTask = new TimerTask() {
			int iCount = 0;
			@Override
			public void run() {
                iCount ++;
				allSensorOn();

				// Cancelling from inside the task lets the current run finish and stops later
				// runs.
				if(iCount >= 20) stopSensorOnTimer();
			}	
		};
		
		mSensorOnTimer = new Timer();
		// Delay 0s, Repeat every 500ms
		mSensorOnTimer.schedule(sensorOnTimerTask, 0, SENSOR_OFF_PERIOD / 2);
	}
	
	public void stopSensorOnTimer() {
		if(mSensorOnTimer != null) {
			try {
    			mSensorOnTimer.cancel();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		mSensorOnTimer = null;
        }
	}

    /**
     * Repeats versionCheck every 500 ms, up to 20 times; a version reply stops it earlier through
     * stopVersionCheckTimer.
     */
    public void startVersionCheckTimer() {
        stopVersionCheckTimer();

        TimerTask versionCheckTimerTask = new TimerTask() {
            int iCount = 0;
            @Override
            public void run() {
                iCount ++;
                versionCheck();

                if(iCount >= 20) stopVersionCheckTimer();
            }
        };

        mVersionCheckTimer = new Timer();
        // Delay 0s, Repeat every 500ms
        mVersionCheckTimer.schedule(versionCheckTimerTask, 0, SENSOR_OFF_PERIOD / 2);
    }

    public void stopVersionCheckTimer() {
        if(mVersionCheckTimer != null) {
            try {
                mVersionCheckTimer.cancel();
            } catch(Exception e) {
                e.printStackTrace();
            }
            mVersionCheckTimer = null;
        }
    }
	
	/**
	 * Replaces any running sensor timer; since each tick handles at most one byte, throughput is
	 * at most about 200 bytes per second.
	 */
	public void startSensorTimer() {
		stopSensorTimer();
		
		TimerTask sensorTimerTask = new TimerTask() {
			@Override
			public void run() {
				funcSensorTimerTask();
			}	
		};
		
		mSensorTimer = new Timer();
		// Delay 0s, Repeat every 5ms
		mSensorTimer.schedule(sensorTimerTask, 0, SENSOR_PERIOD);
	}
	
	public void stopSensorTimer() {
    	if(mSensorTimer != null) {
    		try {
    			mSensorTimer.cancel();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		mSensorTimer = null;
    	}
    }
	
	/**
	 * Resets the tick counter so the new interval starts from zero; entering PAUSE also restarts
	 * the inactivity count.
	 */
	public void setSendPingType(int iType) {
        sendPingType = iType;
        sendPingCount = 0;

        if(sendPingType == SEND_PING_TYPE_PAUSE) {
        	checkPingCount = 0;
        }
    }

    /**
     * Turns inactivity counting on or off, restarting it and allowing a new power-off.
     */
    public void setPingCheckCount(boolean bCheck) {
        bCheckPingCount = bCheck;
        checkPingCount = 0;
        
        bStopDeviceNoAct = false;
    }
    
    public int getPingType() {
        return sendPingType;
    }
	
	/**
	 * Replaces any running ping timer and resets the ping type to DEFAULT; model 1.0 also sends
	 * one ping at once.
	 */
	public void startPingTimer() {
	    stopPingTimer();
        setSendPingType(SEND_PING_TYPE_DEFAULT);
	    
		if(nDeviceName == MODEL1_0) {
            checkPing();
        }
		
		TimerTask pingTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Each tick adds to the inactivity count. After more than 300 ticks, model 1.0
				// powers off once and keeps counting, while model 1.1 returns here on every later
				// tick, so no more speed commands are sent.
				if(bCheckPingCount) {
					if(checkPingCount > SENSOR_PING_CHECK_COUNT && !bStopDeviceNoAct) {
						if(nDeviceName == MODEL1_0) {
                            checkPingCount = 0;
                            bStopDeviceNoAct = true;
                            powerOff();
                        } else if(nDeviceName == MODEL1_1) {
                            return;
                        }
					} else {
						checkPingCount ++;
					}
				}
				
				int sendCount = DEFAULT_PING_SEND_COUNT;
				if(sendPingType == SEND_PING_TYPE_ALERT) {
					sendCount = ALERT_PING_SEND_COUNT;
				} else if(sendPingType == SEND_PING_TYPE_URGENT) {
					sendCount = URGENT_PING_SEND_COUNT;
				}
                
                // Every sendCount-th tick sends and restarts the count; for example, with ALERT
                // the fifth tick sends a ping (model 1.0) or speed 10 (model 1.1).
                sendPingCount ++;
                if(sendPingCount >= sendCount) {
                    sendPingCount = 0;
                    
                    if(nDeviceName == MODEL1_0) {
                        checkPing();
                    } else if(nDeviceName == MODEL1_1) {
                        setSendSpeed(10);
                    }
                }
			}	
		};
		
		mPingTimer = new Timer();
		// Delay 3s, Repeat every 1s
		mPingTimer.schedule(pingTimerTask, PING_DELAY, PING_PERIOD);
	}

    /**
     * Restarts the inactivity count and allows another power-off without changing whether counting
     * is on.
     */
    public void initPingCount() {
        checkPingCount = 0;
        bStopDeviceNoAct = false;
    }

    public void setStateStopDevice(boolean bSet)
    {
        bStopDeviceNoAct = bSet;
    }

    public boolean getStateStopDevice()
    {
        return bStopDeviceNoAct;
    }
	
	public void stopPingTimer() {
    	if(mPingTimer != null) {
    		try {
    			mPingTimer.cancel();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		mPingTimer = null;
    	}
    }
    
    /// Read sensor data from queue; re-queues the last value packet while no new data arrives
    private void funcSensorTimerTask() {
		boolean bSensorData = false;
		byte cSensorData = 0;

		synchronized(mSensorDataQueueLock) {
            if (nDeviceName == MODEL1_0) {
                if (mPingTimer != null && getPingType() != SEND_PING_TYPE_PAUSE && mSensorDataQueue.isEmpty() && arrLastPacket[0] != 0) {

                    ByteArrayBuffer byteBuffer = new ByteArrayBuffer(0);
                    byteBuffer.append(0x02);

                    for (int i = 0; i < arrLastPacket.length; ++i) {
                        // STX, DLE and ETX bytes are sent as DLE followed by the byte plus 0x20,
                        // the inverse of the minus 32 in procQueueData; for example, 0x03 becomes
                        // 0x10 0x23.
                        if (arrLastPacket[i] == 0x02 || arrLastPacket[i] == 0x10 || arrLastPacket[i] == 0x03) {
                            byteBuffer.append(0x10);
                            byteBuffer.append(arrLastPacket[i] + 0x20);
                        } else {
                            byteBuffer.append(arrLastPacket[i]);
                        }
                    }

                    byteBuffer.append(0x03);

                    byte[] dummyBytes = byteBuffer.toByteArray();
                    mSensorDataQueue.insert(dummyBytes);
                }

                if (!mSensorDataQueue.isEmpty()) {
                    cSensorData = mSensorDataQueue.pop();
                    bSensorData = true;
                }
            }
		}
		
		if(bSensorData) {
			procQueueData(cSensorData);
		}
	}
    
    /**
     * Loads the LED-on blue-light value, the UV value and both enable flags;
     * blueLightCalibrateValue2 is kept only in memory and starts at 0.
     */
    public void initCalibration() {
        if(mPrefs != null) {
            blueLightCalibrateValue = mPrefs.getCalibrationValue();
            uvCalibrateValue = mPrefs.getUVCalibrationValue();

            bBlueLightCalibrate = mPrefs.getCalibrationEnable();
            bUVCalibrate = mPrefs.getUVCalibrationEnable();
        }
    }

    public void saveCalibration() {
        if(mPrefs != null) {
            mPrefs.setCalibrationValue(blueLightCalibrateValue, true);
            mPrefs.setUVCalibrationValue(uvCalibrateValue, true);

            mPrefs.setCalibrationEnable(bBlueLightCalibrate, true);
            mPrefs.setUVCalibrationEnable(bUVCalibrate, true);
        }
    }

    /**
     * Both blue-light modes clear both values and flags; any other mode changes nothing but still
     * persists the current values.
     */
    public void clearCalibration(int nMode) {
        if (nMode == SENSOR_MODE_BLUELIGHT1 || nMode == SENSOR_MODE_BLUELIGHT2) {
            blueLightCalibrateValue2 = blueLightCalibrateValue = 0;
            bBlueLightCalibrate2 = bBlueLightCalibrate = false;
        }

        saveCalibration();
    }

    public int getCalibration(int nMode) {
        if (nMode == SENSOR_MODE_BLUELIGHT1 || nMode == SENSOR_MODE_BLUELIGHT2) {
            return blueLightCalibrateValue;
        } else {
            return 0;
        }
    }

    public boolean isCalibration(int nMode) {
        if (nMode == SENSOR_MODE_BLUELIGHT1 || nMode == SENSOR_MODE_BLUELIGHT2) {
            return bBlueLightCalibrate;
        } else {
            return false;
        }
    }

    public void setReceiveStatusType(int _statusType)
    {
        receiveStatusType = _statusType;
    }

    /**
     * Only cancels the timer; the overload below also resets the tick count and moves calibration
     * on to its next step.
     */
    public void stopCalibrateTimer3() {
        if(calibrateTimer != null) {
            try {
                calibrateTimer.cancel();
            } catch(Exception e) {
                e.printStackTrace();
            }
            calibrateTimer = null;
        }
    }

    /**
     * With false after the LED-on phase, bHighCheck is already true, so the timer restarts for the
     * LED-off phase. With true it ends calibration, reports STOP with 100 and clears both running
     * flags. After an error bHighCheck is false, so the timer just stops and the flags stay set.
     */
    public void stopCalibrateTimer3(boolean bNotiStop) {
        stopCalibrateTimer3();
        nCalibrateCountNum = 0;

        if((bBlueLightCalibrate || bBlueLightCalibrate2) && bHighCheck && !bNotiStop) {
            startCalibrateTimer3(false);
        }

        if(bNotiStop) {
            if(mListener != null) mListener.onLeNotifyCalibrate(CALIBRATE_STATE_STOP, 100);
            bBlueLightCalibrate = bBlueLightCalibrate2 = false;
        }
    }

    /**
     * resetBlueLight zeroes blueLightValue so a phase waits for a fresh reading; the task then
     * runs at once and every 100 ms. With false, the caller has already cancelled the old timer.
     */
    public void startCalibrateTimer3(boolean bTimerStop) {
        if(bTimerStop) {
            stopCalibrateTimer3();
        }

        TimerTask calibrateTimerTask = new TimerTask() {
            @Override
            public void run() {
                checkCalibrateTimer3();
            }
        };

        resetBlueLight();

        calibrateTimer = new Timer();
        calibrateTimer.schedule(calibrateTimerTask, 0, 100);
    }

    /**
     * One 100 ms tick of a phase; LED on when bHighCheck is false, LED off when it is true.
     */
    public void checkCalibrateTimer3() {
        // On the first tick of a phase, the listener is prompted with 1 or 2 if receiveStatusType
        // matches that phase.
        if(!bHighCheck && nCalibrateCountNum == 0) {
            if(receiveStatusType == RECEIVE_STATUS_TYPE_CONNECTED && mListener != null)
            {
                mListener.onLeCheckCalibration(1);
            }
        }
        else if(bHighCheck && nCalibrateCountNum == 0) {
            if(receiveStatusType == RECEIVE_STATUS_TYPE_CALIBRATE1 && mListener != null)
            {
                mListener.onLeCheckCalibration(2);
            }
        }

        // Ticks 0-14 only count, giving about 1.5 s to settle; ticks 15-20 sample; tick 21 ends
        // the phase.
        if(nCalibrateCountNum < 15) nCalibrateCountNum ++;
        else if(!bHighCheck && nCalibrateCountNum > 20) {
            bHighCheck = true;
            calibrationArray2.clear();

            if(bBlueLightCalibrate) setLED1Power(false);
            else if(bBlueLightCalibrate2) setLED2Power(false);

            stopCalibrateTimer3(false);
        }
        else if(bHighCheck && nCalibrateCountNum > 20) {
            bHighCheck = false;
            calibrationArray2.clear();

            if(blueLightCalibrateValue < CALIBRATE_MIN_VALUE)
            {
                if(mListener != null) mListener.onLeNotifyCalibrate(CALIBRATE_STATE_ERROR, 0);

                stopCalibrateTimer3(false);
            }
            else
            {
                saveCalibration();
                stopCalibrateTimer3(true);
            }
        }
        else {
            // An LED-on sample is taken only once a nonzero reading has arrived; each one reports
            // the countdown and updates the running minimum.
            if(blueLightValue != 0 && !bHighCheck) {
                if(sensorName == SENSOR_MODE_BLUELIGHT1 || sensorName == SENSOR_MODE_BLUELIGHT2) calibrationArray2.add(blueLightValue);

                if(mListener != null) {
                    mListener.onLeNotifyCalibrate(CALIBRATE_STATE_COUNT, nCount);
                    nCount --;
                }

                // The minimum is taken over all samples of the phase; for example, samples 820,
                // 790 and 805 give 790.
                int valueCount = calibrationArray2.size();
                int minValue = calibrationArray2.get(0);

                // keep the lowest measured value
                for(int i = 0; i < valueCount; i ++) {
                    int curValue = calibrationArray2.get(i);
                    if(minValue > curValue) minValue = curValue;
                }

                blueLightCalibrateValue = minValue;
                nCalibrateCountNum ++;
            }
            else if(bHighCheck) {
                if(sensorName == SENSOR_MODE_BLUELIGHT1 || sensorName == SENSOR_MODE_BLUELIGHT2) calibrationArray2.add(blueLightValue);

                int valueCount = calibrationArray2.size();
                int minValue = calibrationArray2.get(0);

                for(int i = 0; i < valueCount; i ++) {
                    int curValue = calibrationArray2.get(i);
                    if(minValue > curValue) minValue = curValue;
                }

                blueLightCalibrateValue2 = minValue;
                nCalibrateCountNum ++;
            }
            else {
                // No reading yet in the LED-on phase: the LED-on command is sent again and the
                // tick still counts.
                if(bBlueLightCalibrate) {
                    setLED1Power(true);
                }
                else if(bBlueLightCalibrate2) {
                    setLED2Power(true);
                }
                nCalibrateCountNum ++;
            }
        }
    }

    /**
     * Starts the two-phase LED1 calibration: marks it running, resets the phase, countdown and
     * samples, turns LED1 on and restarts the timer.
     */
    public void setCalibrateLED1(int _sensorName) {
        bBlueLightCalibrate = true;
        sensorName = _sensorName;

        nCalibrateCountNum = 0;
        bHighCheck = false;
        nCount = CALIBRATE_COUNT;

        if(calibrationArray2.size() > 0) calibrationArray2.clear();
        setLED1Power(true);
        startCalibrateTimer3(true);
    }

    public int getCalibrateLED1(int _sensorName) {
        return blueLightCalibrateValue;
    }

    public boolean isCalibrateLED1() {
        return bBlueLightCalibrate;
    }

    /**
     * Same as setCalibrateLED1, for LED2.
     */
    public void setCalibrateLED2(int _sensorName) {
        bBlueLightCalibrate2 = true;
        sensorName = _sensorName;

        nCalibrateCountNum = 0;
        bHighCheck = false;
        nCount = CALIBRATE_COUNT;

        if(calibrationArray2.size() > 0) calibrationArray2.clear();
        setLED2Power(true);
        startCalibrateTimer3(true);
    }

    public int getCalibrateLED2(int _sensorName) {
        return blueLightCalibrateValue2;
    }

    public boolean isCalibrateLED2() {
        return bBlueLightCalibrate2;
    }
	
    public void setOnBlueLightSensor(boolean onoff) {
        bOnBlueLightSensor = onoff;
    }

    public void setOnUvSensor(boolean onoff) {
        bOnUvSensor = onoff;
    }

    public boolean isOnBlueLightSensor() {
        return bOnBlueLightSensor;
    }

    public boolean isOnUvSensor() {
        return bOnUvSensor;
    }
	
	/**
	 * Returns the stored flag; any other mode changes nothing and returns false.
	 */
	public boolean setPauseMode(int iMode, boolean pause) {
		boolean isPause = false;

        switch (iMode) {
            case SENSOR_MODE_BLUELIGHT:
                bPauseBLMode = pause;
                isPause = bPauseBLMode;
                break;

            case SENSOR_MODE_UV:
                bPauseUVMode = pause;
                isPause = bPauseUVMode;
                break;
        }
        
        return isPause;
	}
	
	public boolean isPauseMode(int iMode) {
		boolean isPause = false;

        switch (iMode) {
            case SENSOR_MODE_BLUELIGHT:
                isPause = bPauseBLMode;
                break;

            case SENSOR_MODE_UV:
                isPause = bPauseUVMode;
                break;
        }
        
        return isPause;
	}

    /**
     * Clears the in-memory blue-light calibration without saving it.
     */
    public void hijackInstanceReset() {
        bBlueLightCalibrate = bBlueLightCalibrate2 = false;
        blueLightCalibrateValue = blueLightCalibrateValue2 = 0;
    }
	
	/**
	 * Clears the blue-light filters and zeroes the last reading, which checkCalibrateTimer3 treats
	 * as no reading yet.
	 */
	public void resetBlueLight() {
		blueLightMean.clear();

        blueLightMean.reset();
        blueLightMedian.clear();
        blueLightAvg.clear();
        blueLightAvg.reset();
		blueLightValue = 0;
        currBluelightAdValue = 0;
	}
	
	public void resetUV() {
		uvMean.clear();
		
		uvMean.reset();
        uvMedian.clear();
		uvValue = 0;
        currUvAdValue = 0;
	}
	
	public void resetBattery() {
		batteryMedian.clear();
	}
	
	public void setDeviceCheck(boolean bCheck) {
		bDeviceCheck = bCheck;
	}

	public boolean isDeviceCheck() {
		return bDeviceCheck;
	}
	
	public void setBlueLightGainValue(float value) {
		nBlueLightGainValue = value;
	}

	public void setUvGainValue(float value) {
		nUvGainValue = value;
	}
	
	public float getBlueLightGainValue() {
		return nBlueLightGainValue;
	}
	
	public float getUvGainValue() {
		return nUvGainValue;
	}
	
	/**
	 * Uses the median once batteryMedian.Push returns true, and the raw reading before that. The
	 * ratio maps to level 1 below 30 %, 2 below 70 % and 3 otherwise; for example, model 1.0 raw
	 * 2375 gives (2375-2190)/370 = 0.5, that is 50 %, level 2.
	 */
	public void batteryValue(int bValue) {
        int iBattery = bValue;

        if(batteryMedian.Push(bValue)) {
            iBattery = batteryMedian.m_uOutValue;
        }

        float fBatteryCheck = batteryRemainingAmountCheck(iBattery);
        int batteryRatio = (int)(fBatteryCheck * 100);
        if(batteryRatio < 0) batteryRatio = 0;

        int iBatteryLevel;

        if(batteryRatio < 30) iBatteryLevel = 1;
        else if(batteryRatio < 70) iBatteryLevel = 2;
        else iBatteryLevel = 3;

        if(mListener != null) {
            Intent intent = new Intent();
            intent.putExtra(DATA_TYPE_EXTRA_STRING, (int)STATE_SENSOR_BATTERY);
            intent.putExtra(DATA_VALUE1_EXTRA_STRING, batteryRatio);
            intent.putExtra(DATA_VALUE2_EXTRA_STRING, iBatteryLevel);

            mListener.onLeUpdateValue(intent);
        }
	}
	
	/**
	 * Clamps the reading to the model's range (2190-2560 for 1.0, 328-396 for 1.1) and returns a
	 * fraction from 0 to 1; for example, model 1.1 reading 362 gives (362-328)/68 = 0.5.
	 */
	public float batteryRemainingAmountCheck(int nBatteryAmount) {
		int nMax = 0, nMin = 0;
		
		if(nDeviceName == MODEL1_0) {
            nMax = 2560;
            nMin = 2190;
        } else if(nDeviceName == MODEL1_1) {
            nMax = 396;
            nMin = 328;
        }

        float fGap = nMax - nMin;

		if(nBatteryAmount > nMax) nBatteryAmount = nMax;
		if(nBatteryAmount <= nMin) nBatteryAmount = nMin;

		float fBatteryCheck = (nBatteryAmount - nMin) / fGap;
		
		return fBatteryCheck;
	}
	
	/**
	 * While the sensor is off, the reading is dropped and an off command is sent at most once a
	 * second. During calibration, the raw value is only stored for the timer and -1 is reported.
	 * Otherwise the reading is scaled between the LED-off and LED-on values, and the median output
	 * is reported.
	 */
	public void bluelightValue(int bValue) {
		if(!bOnBlueLightSensor) {
            if(System.currentTimeMillis() - ulUV1OffTick >= SENSOR_OFF_PERIOD) {
                uv1SensorOff();
                ulUV1OffTick = System.currentTimeMillis();
            }

            return;
        }

        ulUV1OffTick = System.currentTimeMillis();
		blueLightValue = bValue;

        if(bBlueLightCalibrate || bBlueLightCalibrate2) {
            if(mListener != null) {
                Intent intent = new Intent();
                intent.putExtra(DATA_TYPE_EXTRA_STRING, (int)STATE_SENSOR_UV_VALUE);
                intent.putExtra(DATA_VALUE1_EXTRA_STRING, -1);

                mListener.onLeUpdateValue(intent);
            }

            return;
        }

        // For example, LED-off 100, LED-on 1100 and reading 600 give 500/1000*100 = 50. Above 96
        // becomes 100, and 7 or less becomes 0, which also catches readings below the LED-off
        // value.
        float div = (float)blueLightCalibrateValue - blueLightCalibrateValue2;
        float value = (float)bValue - blueLightCalibrateValue2;

        if(value > div) value = div;
		else if(bValue < 0) value = 0;
		
		value = (value / div)*100;
        if(value > 96) {
            value = 100;
        }
        if(value <= 7) {
            value = 0;
        }

        blueLightMedian.Push((int)value);

        if(mListener != null)
        {
            Intent intent = new Intent();
            intent.putExtra(DATA_TYPE_EXTRA_STRING, (int)STATE_SENSOR_UV_VALUE);
            intent.putExtra(DATA_VALUE1_EXTRA_STRING, blueLightMedian.m_uOutValue);

            mListener.onLeUpdateValue(intent);
        }
	}
	
	/**
	 * The raw reading is doubled, the UV calibration is subtracted, the gain is applied and
	 * negatives become 0; for example, raw 300, calibration 100 and gain 1.5 give (600-100)*1.5 =
	 * 750.
	 */
	public void uvValue(int bValue) {
        if(!bOnUvSensor) {
            if(System.currentTimeMillis() - ulUV2OffTick >= SENSOR_OFF_PERIOD) {
                uv2SensorOff();
                ulUV2OffTick = System.currentTimeMillis();
            }

            return;
        }

        ulUV2OffTick = System.currentTimeMillis();
		currUvAdValue = bValue;
		uvValue = bValue * 2;

        float fValue = (uvValue-uvCalibrateValue)*nUvGainValue;
        if(fValue < 0) fValue = 0;

        int iValue = (int)fValue;

        if(mListener != null)
        {
            Intent intent = new Intent();
            intent.putExtra(DATA_TYPE_EXTRA_STRING, (int)STATE_SENSOR_UV2_VALUE);
            intent.putExtra(DATA_VALUE1_EXTRA_STRING, iValue);

            mListener.onLeUpdateValue(intent);
        }

        synchronized (calibrationArray) {
            if (bCalibration) {
                calibrationArray.add(uvValue);
            }
        }
	}

    /**
     * Outside a frame, bytes other than STX are dropped, and STX resets the packet parser. Inside
     * a frame, ETX closes it and DLE marks the next byte as escaped; other bytes go to
     * procSensorData. In the initial state 0, a byte is passed on directly and the state becomes
     * 3.
     */
    public void procQueueData(byte bSensorData)
    {
        if(nDeviceName == MODEL1_0)
        {
            if(mDataState == 2 /* STX */)
            {
                if(bSensorData == 2 /* STX */)
                {
                    mDataState = 3;
                    mSensorStatusCheck = STATE_DEFAULT;
                }
            }
            else
            {
                if(mDataState == 3)
                {
                    if(bSensorData == 3 /* ETX */)
                    {
                        mDataState = 2;
                        return;
                    }
                    else if(bSensorData == 16 /* DLE */)
                    {
                        mDataState = 16;
                        return;
                    }
                }
                else if(mDataState == 16)
                {
                    // Undoes the escape; for example, 0x22 after DLE gives back 0x02.
                    bSensorData -= 32;
                }

                procSensorData(bSensorData);

                mDataState = 3;
            }
        }
    }

    /**
     * In DEFAULT or ERROR state the byte is read as a header that picks the packet type and resets
     * its index, and later bytes fill that packet's buffer. An unknown header sets ERROR, so the
     * next byte is tried as a header.
     */
    private void procSensorData(byte bData) {
        if (mSensorStatusCheck != STATE_DEFAULT && mSensorStatusCheck != STATE_ERROR) {
			int readFirst = 0, readSecond = 0, readThird = 0, readValue = 0;
			
			switch(mSensorStatusCheck) {
			// A one-byte body; the success value turns on the device check and inactivity
			// counting, then notifies the listener.
			case STATE_SENSOR_EQUIPMENT_CHECK:
				arrSensorEquipmentValue[1] = bData;
				
				mSensorStatusCheck = STATE_DEFAULT;

				if(arrSensorEquipmentValue[1] == EQUIPMENT_CHECK_SUCCESS) {
                    setDeviceCheck(true);
                    setPingCheckCount(true);

					if(mListener != null) mListener.onLeEquipmentCheckSuccess();
				}
				break;
				
			// Two data bytes follow the header and are combined big-endian; the index returns to 1
			// after the packet so the buffer is reused.
			case STATE_SENSOR_BATTERY:
				arrBatteryValue[nBattery] = bData;
				
				if(nBattery == 2) {
					readFirst = arrBatteryValue[1] & 0xFF;
					readSecond = arrBatteryValue[2] & 0xFF;
					readValue = (readFirst << 8) + readSecond;

                    batteryValue(readValue);
					
					nBattery = 0;
					mSensorStatusCheck = STATE_DEFAULT;
				}
				nBattery++;
				break;

			// Header 0x55 then 0x01 0x2C gives 300. The dummy type, header 0x21, is the replay
			// packet: it is reported the same way but does not overwrite arrLastPacket.
			case STATE_SENSOR_UV_VALUE:
			case STATE_SENSOR_UV_DUMMY_VALUE:
				arrUVValue[nUV] = bData;
				
				if(nUV == 2) {
					readFirst = arrUVValue[1] & 0xFF;
					readSecond = arrUVValue[2] & 0xFF;
					readValue = (readFirst << 8) + readSecond;

                    bluelightValue(readValue);

                    if(mSensorStatusCheck == STATE_SENSOR_UV_VALUE) {
                        arrLastPacket[0] = 0x21;
                        arrLastPacket[1] = (byte)((readValue >> 8) & 0xFF);
                        arrLastPacket[2] = (byte)(readValue & 0xFF);
                    }
					
					nUV = 0;
					mSensorStatusCheck = STATE_DEFAULT;
				}
				nUV++;
				break;
				
			case STATE_SENSOR_UV2_VALUE:
			case STATE_SENSOR_UV2_DUMMY_VALUE:
				arrUV2Value[nUV2] = bData;
				
				if(nUV2 == 2) {
					readFirst = arrUV2Value[1] & 0xFF;
					readSecond = arrUV2Value[2] & 0xFF;
					readValue = (readFirst << 8) + readSecond;
					
					uvValue(readValue);

                    if(mSensorStatusCheck == STATE_SENSOR_UV2_VALUE) {
                        arrLastPacket[0] = 0x40;
                        arrLastPacket[1] = (byte)((readValue >> 8) & 0xFF);
                        arrLastPacket[2] = (byte)(readValue & 0xFF);
                    }
					
					nUV2 = 0;
					mSensorStatusCheck = STATE_DEFAULT;
				}
				nUV2++;
				break;
				
			case STATE_MEMORY_STATE_VALUE:
				arrMemoryStateValue[1] = bData;
				
				mSensorStatusCheck = STATE_DEFAULT;
				break;
				
			// Takes three data bytes before returning to DEFAULT.
			case STATE_MEMORY_READ_VALUE:
				arrMemoryReadValue[nMemoryRead] = bData;
				
				if(nMemoryRead == 3) {
					readFirst = arrMemoryReadValue[1] & 0xFF;
					readSecond = arrMemoryReadValue[2] & 0xFF;
					readThird = arrMemoryReadValue[3] & 0xFF;
					readValue = (readSecond << 8) + readThird;
					
					nMemoryRead = 0;
					mSensorStatusCheck = STATE_DEFAULT;
				}
				nMemoryRead++;
				break;
				
			case STATE_MEMORY_WRITE_VALUE:
				arrMemoryWriteValue[1] = bData;
				
				mSensorStatusCheck = STATE_DEFAULT;
				break;
				
			default:
				mSensorStatusCheck = STATE_ERROR;
				break;
			}
		} else {
			// Header bytes 0x21 and 0x40 are the types funcSensorTimerTask writes into
			// arrLastPacket for replay.
			if(bData == 0x41) {
				mSensorStatusCheck = STATE_SENSOR_EQUIPMENT_CHECK;
				
				arrSensorEquipmentValue[0] = bData;
			} else {
				if(bData == 0x55) {
					mSensorStatusCheck = STATE_SENSOR_UV_VALUE;
					
					arrUVValue[0] = bData;
					nUV = 1;
				} else if(bData == 0x56) {
					mSensorStatusCheck = STATE_SENSOR_UV2_VALUE;
					
					arrUV2Value[0] = bData;
					nUV2 = 1;
				} else if(bData == 0x21) {
					mSensorStatusCheck = STATE_SENSOR_UV_DUMMY_VALUE;
					
					arrUVValue[0] = bData;
					nUV = 1;
				} else if(bData == 0x40) {
					mSensorStatusCheck = STATE_SENSOR_UV2_DUMMY_VALUE;
					
					arrUV2Value[0] = bData;
					nUV2 = 1;
				} else {
					if(bData == 0x42) {
						mSensorStatusCheck = STATE_SENSOR_BATTERY;
						
						arrBatteryValue[0] = bData;
						nBattery = 1;
					} else {
						if(bData == 0x4D) {
							mSensorStatusCheck = STATE_MEMORY_READ_VALUE;
							
							arrMemoryReadValue[0] = bData;
							nMemoryRead = 1;
						} else if(bData == 0x6D) {
							mSensorStatusCheck = STATE_MEMORY_WRITE_VALUE;
							
							arrMemoryWriteValue[0] = bData;
						} else {
							// Three different header bytes share the one-byte memory-state packet.
							if(bData == 0x46 || bData == 0x66 || bData == 0x43) {
								mSensorStatusCheck = STATE_MEMORY_STATE_VALUE;
								
								arrMemoryStateValue[0] = bData;
							} else {
								mSensorStatusCheck = STATE_ERROR;
							}
						}
					}
				}
			}
		}
	}
    
    /**
     * The disconnecting action is included so the receiver sees it and can ignore it explicitly.
     */
    private IntentFilter makeGattUpdateIntentFilter() { 
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluespecBleService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluespecBleService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction("de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.ACTION_GATT_DISCONNECTING");
        intentFilter.addAction(BluespecBleService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluespecBleService.ACTION_DATA_AVAILABLE);
        
        return intentFilter;
    }

	/**
	 * Main-looper handler for the scan timeout; as a field initializer it exists before the
	 * constructor body runs.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/* NEW DEVICE BLUESPEC */
    public void saveSensorCheckInterval() {
        if(mPrefs != null) {
            mPrefs.saveSensorCheckInterval();
        }
    }

    /**
     * Returns false when no preferences are available.
     */
    public boolean calcSensorCheckInterval() {
        if(mPrefs != null) {
            return mPrefs.calcSensorCheckInterval();
        }

        return false;
    }
	
	/**
	 * Turns 0-15 into an uppercase hex digit; for example, 9 gives 0x39 ('9') and 12 gives 0x43
	 * ('C'), while values of 16 or more give bytes past 'F'.
	 */
	private int convertASCII(int iNum) {
        int iASCII;

        if (iNum < 0x0A)
            iASCII = iNum + 0x30;
        else
            iASCII = iNum + 0x37;

        return iASCII;
    }
	
	/**
	 * The inverse for upper- or lower-case hex digits; any other byte gives 0.
	 */
	private int convertNumber(int iASCII) {
        int iNum = 0;

        if (iASCII >= 0x30 && iASCII <= 0x39)
            iNum = iASCII - 0x30;
        else if (iASCII >= 0x41 && iASCII <= 0x46)
            iNum = iASCII - 0x37;
        else if (iASCII >= 0x61 && iASCII <= 0x66)
            iNum = iASCII - 0x57;

        return iNum;
    }

    /**
     * Keeps the low 8 bits of the value.
     */
    private byte INT_TO_CHAR(int nV) {
		return (byte)(nV & 0xFF);
	}

    /**
     * The reply, '>' 'V' and a version, is handled in centralClientDidUpdateValueWithNewDevice and
     * starts the model 1.1 session.
     */
    public void versionCheck() {
		byte bytes[] = { SEND_FIRST_C, VERSION_CHECK };
		writeCommand(bytes);
	}

	/**
	 * Sends the speed as two ASCII decimal digits after 'R' and a space, so 5 sends '0''5' and 25
	 * sends '2''5'. A negative speed sends the single digit '1'; 0 and values above 30 send
	 * nothing.
	 */
	public void setSendSpeed(int nSpeed) {		//	SEND '<'	'R'	nSpeed
		if (nSpeed < 0) {
			byte bytes[] = { SEND_FIRST_C, SET_BOARD_SEND_SPEED,
					SPACE, INT_TO_CHAR(convertASCII(1)) };
			writeCommand(bytes);
		} else if (nSpeed > 0 && nSpeed < 10) {
			byte bytes[] = { SEND_FIRST_C, SET_BOARD_SEND_SPEED,
					SPACE, INT_TO_CHAR(convertASCII(0)),
					INT_TO_CHAR(convertASCII(nSpeed)) };
			writeCommand(bytes);
		} else if (nSpeed >= 10 && nSpeed <= 30) {
			// Tens and units digits; for example, 10 gives 1 and 0.
			int _10num = nSpeed / 10;
			int _1num = nSpeed % 10;
			byte bytes[] = { SEND_FIRST_C, SET_BOARD_SEND_SPEED,
					SPACE, INT_TO_CHAR(convertASCII(_10num)),
					INT_TO_CHAR(convertASCII(_1num)) };
			writeCommand(bytes);
		}
	}

	/**
	 * 'S' with ON or OFF switches all sensors.
	 */
	public void allSensorOn() {
		byte bytes[] = { SEND_FIRST_C, ALL_SENSOR_CONTROL,
				SPACE, C_O, C_N };
		writeCommand(bytes);
	}

	public void allSensorOff() {
		byte bytes[] = { SEND_FIRST_C, ALL_SENSOR_CONTROL,
				SPACE, C_O, C_F, C_F };
		writeCommand(bytes);
	}

	/**
	 * 'E' with ON or OFF switches the value stream that produces '$' replies.
	 */
	public void allSensorDataSendOn() {
		byte bytes[] = { SEND_FIRST_C, GET_DATA,
				SPACE, C_O, C_N };
		writeCommand(bytes);
	}

	public void allSensorDataSendOff() {
		byte bytes[] = { SEND_FIRST_C, GET_DATA,
				SPACE, C_O, C_F, C_F };
		writeCommand(bytes);
	}

	/**
	 * Only levels 0-9 are sent, as one digit; anything else sends nothing.
	 */
	public void setGain(int nGain) {		//	SEND '<' 'L' 'S' 'G' ' ' Level
		if (nGain >= 0 && nGain < 10) {
			byte bytes[] = { SEND_FIRST_C, C_L, C_S, C_G,
					SPACE, INT_TO_CHAR(convertASCII(nGain)) };
			writeCommand(bytes);
		}
	}

	/**
	 * Lucidity goes out as two hex digits and duration as four, each digit taken in base 16; for
	 * example, 200 = 0xC8 gives 'C''8' and 0xffff gives 'F''F''F''F'. Larger values make the top
	 * digit exceed 15.
	 */
	public void setFlashLED1Lucidity(int nLucidity, int nDuration) {	//	SEND '< "F" "L" "1" ' ' 'O' 'N' "," LucidityHigh LucidityLow "," DurationHigh  | DurationMidH  | DurationMidL  | DurationLow '/
		int l10num = nLucidity / 16;
		int l1num = nLucidity % 16;
		int t1000num = nDuration / (16 * 16 * 16);
		int t100num = (nDuration % (16 * 16 * 16)) / (16 * 16);
		int t10num = (nDuration % (16 * 16)) / 16;
		int t1num = nDuration % 16;
		byte bytes[] = { SEND_FIRST_C, C_F, C_L, C_1, SPACE, C_O, C_N,
				COMMA, INT_TO_CHAR(convertASCII(l10num)),
				INT_TO_CHAR(convertASCII(l1num)), COMMA,
				INT_TO_CHAR(convertASCII(t1000num)),
				INT_TO_CHAR(convertASCII(t100num)),
				INT_TO_CHAR(convertASCII(t10num)),
				INT_TO_CHAR(convertASCII(t1num)) };
		
		writeCommand(bytes);
	}

	/**
	 * Same encoding for LED 2; for example, lucidity 120 = 0x78 gives '7''8'.
	 */
	public void setFlashLED2Lucidity(int nLucidity, int nDuration) {	//	SEND '< "F" "L" "2" ' ' 'O' 'N' "," LucidityHigh LucidityLow "," DurationHigh  | DurationMidH  | DurationMidL  | DurationLow '/
		int l10num = nLucidity / 16;
		int l1num = nLucidity % 16;
		int t1000num = nDuration / (16 * 16 * 16);
		int t100num = (nDuration % (16 * 16 * 16)) / (16 * 16);
		int t10num = (nDuration % (16 * 16)) / 16;
		int t1num = nDuration % 16;
		byte bytes[] = { SEND_FIRST_C, C_F, C_L, C_2, SPACE, C_O, C_N,
				COMMA, INT_TO_CHAR(convertASCII(l10num)),
				INT_TO_CHAR(convertASCII(l1num)), COMMA,
				INT_TO_CHAR(convertASCII(t1000num)),
				INT_TO_CHAR(convertASCII(t100num)),
				INT_TO_CHAR(convertASCII(t10num)),
				INT_TO_CHAR(convertASCII(t1num)) };
		 
		writeCommand(bytes);
	}

	/**
	 * Same encoding with 'B' in place of 'F'.
	 */
	public void setBlueLightLED1Lucidity(int nLucidity, int nDuration) {	//	SEND '< "B" "L" "1" ' ' 'O' 'N' "," LucidityHigh LucidityLow "," DurationHigh  | DurationMidH  | DurationMidL  | DurationLow '/
		int l10num = nLucidity / 16;
		int l1num = nLucidity % 16;
		int t1000num = nDuration / (16 * 16 * 16);
		int t100num = (nDuration % (16 * 16 * 16)) / (16 * 16);
		int t10num = (nDuration % (16 * 16)) / 16;
		int t1num = nDuration % 16;
		byte bytes[] = { SEND_FIRST_C, C_B, C_L, C_1, SPACE, C_O, C_N,
				COMMA, INT_TO_CHAR(convertASCII(l10num)),
				INT_TO_CHAR(convertASCII(l1num)), COMMA,
				INT_TO_CHAR(convertASCII(t1000num)),
				INT_TO_CHAR(convertASCII(t100num)),
				INT_TO_CHAR(convertASCII(t10num)),
				INT_TO_CHAR(convertASCII(t1num)) };
		
		writeCommand(bytes);
	}

	public void setBlueLightLED2Lucidity(int nLucidity, int nDuration) {	//	SEND '< "B" "L" "2" ' ' 'O' 'N' "," LucidityHigh LucidityLow "," DurationHigh  | DurationMidH  | DurationMidL  | DurationLow '/
		int l10num = nLucidity / 16;
		int l1num = nLucidity % 16;
		int t1000num = nDuration / (16 * 16 * 16);
		int t100num = (nDuration % (16 * 16 * 16)) / (16 * 16);
		int t10num = (nDuration % (16 * 16)) / 16;
		int t1num = nDuration % 16;
		byte bytes[] = { SEND_FIRST_C, C_B, C_L, C_2, SPACE, C_O, C_N,
				COMMA, INT_TO_CHAR(convertASCII(l10num)),
				INT_TO_CHAR(convertASCII(l1num)), COMMA,
				INT_TO_CHAR(convertASCII(t1000num)),
				INT_TO_CHAR(convertASCII(t100num)),
				INT_TO_CHAR(convertASCII(t10num)),
				INT_TO_CHAR(convertASCII(t1num)) };
		
		writeCommand(bytes);
	}

	/**
	 * Turns off the LED driven by setFlashLED1Lucidity.
	 */
	public void setFlashLED1OFF() {
		byte bytes[] = { SEND_FIRST_C, C_F, C_L, C_1, SPACE, C_O, C_F, C_F };
		writeCommand(bytes);
	}

	public void setFlashLED2OFF() {
		byte bytes[] = { SEND_FIRST_C, C_F, C_L, C_2, SPACE, C_O, C_F, C_F };
		writeCommand(bytes);
	}

	public void setBlueLightLED1OFF() {
		byte bytes[] = { SEND_FIRST_C, C_B, C_L, C_1, SPACE, C_O, C_F, C_F };
		writeCommand(bytes);
	}

	public void setBlueLightLED2OFF() {
		byte bytes[] = { SEND_FIRST_C, C_B, C_L, C_2, SPACE, C_O, C_F, C_F };
		writeCommand(bytes);
	}

	/**
	 * The reply '>' 'B' carries the level as decimal digits.
	 */
	public void batteryCheck() {
		byte bytes[] = { SEND_FIRST_C, GET_BATTERY };
		writeCommand(bytes);
	}
	
	/**
	 * Sends '<' followed by STOP.
	 */
	public void allStop() {
		byte bytes[] = { SEND_FIRST_C, C_S, C_T, C_O, C_P };
		writeCommand(bytes);
	}
	
	/**
	 * Sends through the service's command write, then sleeps 200 ms on the calling thread to space
	 * commands out, so a caller sending n commands blocks for about n × 200 ms. Before the
	 * connection is set up, nothing is sent and there is no wait.
	 */
	public void writeCommand(byte bytes[]) {
		if(mService != null && mWriteCharacteristic != null) {
			mService.writeCharacteristicCmd(mWriteCharacteristic, bytes);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses one model 1.1 reply. A 19-byte reply starting with '$' carries the value as four hex
	 * digits at indexes 15-18; for example, '0''1''2''C' gives 300. Replies starting with '>' echo
	 * the command byte at index 1.
	 */
	public void centralClientDidUpdateValueWithNewDevice(byte bData[]) {
		int nLength = bData.length;
		
		if(bData[0] == 0x24 && nLength == 19) {	// '$' + data, value in the last four hex digits
			int nValue = 0;
			nValue += convertNumber(bData[15]) * 16;
			nValue += convertNumber(bData[16]);
			nValue *= 16;
			nValue += convertNumber(bData[17]);
			nValue *= 16;
			nValue += convertNumber(bData[18]);

			// While paused, the value is parsed but dropped.
			if(getPingType() == SEND_PING_TYPE_PAUSE) return;

			bluelightValue(nValue);
		} else if(bData[0] == GET_FIRST_C) {
			// Any version reply stops the retries, but only an exact match of the whole reply with
			// one of the two version strings starts the session, and only while the battery is not
			// flagged discharged. Starting it sends up to six commands, about 1.2 s of sleeps on
			// the executor.
			if(bData[1] == VERSION_CHECK) {
                stopVersionCheckTimer();

                String strVer = new String(bData);
                boolean bCheckVersion = strVer.equals(NEW_DEVICE_VERSION_101_INFO) || strVer.equals(NEW_DEVICE_VERSION_111_INFO);
                
                if(bCheckVersion && !bBatteryDischarged) {
                    batteryCheck();
                    setSendSpeed(10);

                    startPingTimer();
                    setDeviceCheck(true);

                    if(getPingType() != SEND_PING_TYPE_PAUSE) {
                        if(!bBlueLightCalibrate && !bBlueLightCalibrate2) {
                            if(sensorName == SENSOR_MODE_BLUELIGHT1) setLED1Power(true);
                            else if(sensorName == SENSOR_MODE_BLUELIGHT2) setLED2Power(true);
                        }
                    }

                    setPingCheckCount(true);
                    allSensorOn();

                    setOnBlueLightSensor(true);
                    allSensorDataSendOn();

                    if(mListener != null) mListener.onLeEquipmentCheckSuccess();
                }
			} else if(bData[1] == SET_BOARD_SEND_SPEED) {
                // Each speed reply requests the battery; after the device check, every fourth
                // reply re-sends the LED-on command unless pinging is paused or a calibration
                // runs.
                if(!bBatteryDischarged) {
                    batteryCheck();
                }

                if(isDeviceCheck()) {
                    if(checkPingCountM1 == 3) {
                        if(getPingType() != SEND_PING_TYPE_PAUSE) {
                            if(!bBlueLightCalibrate && !bBlueLightCalibrate2) {
                                if(sensorName == SENSOR_MODE_BLUELIGHT1) setLED1Power(true);
                                else if(sensorName == SENSOR_MODE_BLUELIGHT2) setLED2Power(true);
                            }
                        }
                        checkPingCountM1 = 0;
                    } else checkPingCountM1 ++;
                }
            } else if(bData[1] == GET_DATA) {
                // data response needs no handling here
			} else if(bData[1] == GET_BATTERY) {
                // Reply lengths 4, 5 and 6 hold one to three decimal digits starting at index 3,
                // and length 19 holds four; any other length reads as 0. For example, digits
                // '3''6''2' give 362, which for model 1.1 is 50 %.
                int iBattery = 0;

                if (nLength == 4)
                {
                    iBattery = bData[3] - 0x30;
                }
                else if (nLength == 5)
                {
                    iBattery = (bData[3] - 0x30) * 10;
                    iBattery += (bData[4] - 0x30);
                }
                else if (nLength == 6)
                {
                    iBattery = (bData[3] - 0x30) * 100;
                    iBattery += (bData[4] - 0x30) * 10;
                    iBattery += (bData[5] - 0x30);
                }
                else if (nLength == 19)
                {
                    iBattery = (bData[3] - 0x30) * 1000;
                    iBattery += (bData[4] - 0x30) * 100;
                    iBattery += (bData[5] - 0x30) * 10;
                    iBattery += (bData[6] - 0x30);
                }

                int iBatteryValue = iBattery;

                // Same median, percent and level steps as batteryValue().
                if(batteryMedian.Push(iBattery)) iBatteryValue = batteryMedian.m_uOutValue;
                float fBatteryCheck = batteryRemainingAmountCheck(iBatteryValue);
                int batteryRatio = (int)(fBatteryCheck * 100);
                if(batteryRatio < 0) batteryRatio = 0;

                int iBatteryLevel;
                if(batteryRatio < 30) iBatteryLevel = 1;
                else if(batteryRatio < 70) iBatteryLevel = 2;
                else iBatteryLevel = 3;

                if(mListener != null) {
                    Intent intent = new Intent();
                    intent.putExtra(DATA_TYPE_EXTRA_STRING, (int)STATE_SENSOR_BATTERY);
                    intent.putExtra(DATA_VALUE1_EXTRA_STRING, batteryRatio);
                    intent.putExtra(DATA_VALUE2_EXTRA_STRING, iBatteryLevel);

                    mListener.onLeUpdateValue(intent);
                }
            } else if(bData[1] == BOARD_CALIBRATION) {
                // calibration response needs no handling here
            }
		}
	}
}
