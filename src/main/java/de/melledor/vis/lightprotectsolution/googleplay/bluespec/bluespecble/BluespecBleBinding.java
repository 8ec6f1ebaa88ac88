/*
 * Bridges a Bluetooth LE light sensor to Unity. A single process-wide instance owns a
 * BluespecBleManager, forwards start, stop, gain and calibration calls to it, and turns its
 * listener callbacks into UnitySendMessage calls on a configurable object name. Starting either
 * runs the connect path at once or scans. On connect, model 1.0 runs a device check timer, which
 * on success hands over to a sensor-on retry timer for LED modes 1 and 2. Both timers tick every
 * 500 ms on their own threads and give up after 20 ticks with hardwareDetached. The first data
 * frame only marks the sensor as running and cancels the retry timer. Scan errors after one retry,
 * disconnects during a started session and timeouts all end in stopSensor, which closes the
 * manager.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class BluespecBleBinding implements BluespecBleListener {

	/**
	 * Shared instance, volatile so that the double-checked locking in getInstance publishes a
	 * fully built object.
	 */
	private static volatile BluespecBleBinding gBluespecBleBinding = null;
	
	/**
	 * Measure modes. Only modes 1 and 2, which pick a specific LED, continue from the device check
	 * to the sensor-on timer. Modes 100 and 101 are set by the blue light and UV start methods.
	 * Mode 0 means none, and stopSensor sends no off command for it.
	 */
	private final int NONE_MODE = 0;
	private final int BLUELIGHT_MODE1 = 1;
	private final int BLUELIGHT_MODE2 = 2;
	private final int BLUELIGHT_MODE = 100;
	private final int UVLIGHT_MODE = 101;
	
	/**
	 * Codes sent as the hardwareDetached payload: 1 after a disconnect during a started session, 2
	 * after a scan or timer failure.
	 */
	private final int CONNECTION_ERROR = 1;
	private final int EQUIMENT_ERROR = 2;
	
	private Context mContext = null;
	
	private boolean bWriteFileLog = false;

	private int nMeasureMode = NONE_MODE;
	private Timer mDeviceCheckTimer = null; 
	private Timer mSensorOnTimer = null; 
	
	private BluespecBleManager mBluespecBleManager= null;
	
	/**
	 * bSensorStart is set by startSensor and cleared by stopSensor. bSensorRunning turns true on
	 * the first data frame. bDidBackground mutes three hardware callbacks while the app is in the
	 * background.
	 */
	private boolean bSensorStart = false;
	private boolean bSensorRunning = false;
	private boolean bDidBackground = false;

	/**
	 * Scan retries since the last startSensor; onLeScanError allows one.
	 */
	private int nSensorReconnectCount = 0;
	
	/**
	 * Unity GameObject that receives every UnitySendMessage; setUnitySendMessageObjectName
	 * replaces it.
	 */
	private String mStrObjectName = "BluespecBLE";
	
	/**
	 * The first getInstance call decides how the instance is built. Later calls return that
	 * instance and ignore their arguments.
	 */
	public static BluespecBleBinding getInstance(Context context, Activity parentView) {
		if(gBluespecBleBinding == null) {
			synchronized(BluespecBleBinding.class) {
				if(gBluespecBleBinding == null) {
					gBluespecBleBinding = new BluespecBleBinding(context, parentView);
				}
			}
		}
		return gBluespecBleBinding;
	}
	
	/**
	 * Builds the instance without a context, so init does not run and no manager is created.
	 */
	public static BluespecBleBinding getInstance() {
		if(gBluespecBleBinding == null) {
			synchronized(BluespecBleBinding.class) {
				if(gBluespecBleBinding == null) {
					gBluespecBleBinding = new BluespecBleBinding();
				}
			}
		}
		return gBluespecBleBinding;
	}

	/**
	 * Releases the manager and drops the instance, so the next getInstance builds a new one.
	 */
	public static void releaseInstance() {
		if(gBluespecBleBinding != null) {
			synchronized(BluespecBleBinding.class) {
				if(gBluespecBleBinding != null) {
					gBluespecBleBinding.release();
					gBluespecBleBinding = null;
				}
			}
		}		
	}
	
	public BluespecBleBinding() {
	}
	
	public BluespecBleBinding(Context context, Activity parentView) {
		mContext = context;

		init();
	}
	
	 /**
	  * Does nothing without a manager, so a second call has no effect.
	  */
	 public void release() {
		 if(mBluespecBleManager != null) {
			 // The binding's own timers read the manager, so they stop before it goes.
			 stopTimerSensorOn();
			 stopTimerDeviceCheck(false);
			 mBluespecBleManager.close(false);
			 mBluespecBleManager = null;
		 }
	 }
	
	/**
	 * Creates the manager only when a context was given, and passes the binding itself as the
	 * listener.
	 */
	private void init() {
		if(mContext != null) {
			mBluespecBleManager = new BluespecBleManager(mContext, this, null);	
		}
	}

	/**
	 * Reports true without querying any permission.
	 */
	public boolean checkLocationPermission() {
		return true;
	}

	public void gotoBluetoothSettings() {
		if(mContext != null) {
			mContext.startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
		}
	}

	public void requestEnableBluetooth() {
		if(mContext != null) {
			// The manager supplies the intent action used to ask for Bluetooth to be turned on.
			Intent enableBtIntent = new Intent(mBluespecBleManager.getIntentString());
			mContext.startActivity(enableBtIntent);
		}
	}
	
	public void setEnabledWriteFileLog(boolean enabled) {
		// Log setup runs only when enabling. Disabling just clears the flag, so writeFileLog then
		// writes nothing.
		if(enabled) {
			UtilFileLog.initialize(mContext);
		}
		
		bWriteFileLog = enabled;
	}
	
	public void writeFileLog(String strLog) {
		if(bWriteFileLog) 
			UtilFileLog.write(strLog);
	}
	
	public void setUnitySendMessageObjectName(String strobject) {
		mStrObjectName = strobject;
	}
	
	public  void setDeviceNameModel_1_0(String name) {
		mBluespecBleManager.setDeviceNameModel_1_0(name);
	}
	
	public  void setDeviceNameModel_1_1(String name) {
		mBluespecBleManager.setDeviceNameModel_1_1(name);
	}
	
	/**
	 * Sets only the binding's mode, not the manager's sensorName, before starting.
	 */
	public void startSensorBluelight() {
		nMeasureMode = BLUELIGHT_MODE;
		bSensorRunning = false;
		startSensor();
	}
	
	public void startSensorUVlight() {
		nMeasureMode = UVLIGHT_MODE;
		bSensorRunning = false;
		startSensor();
	}
	
	/**
	 * Resets the scan retry budget. If the manager is already connecting, it runs the connect path
	 * directly instead of scanning.
	 */
	public void startSensor() {
		bSensorRunning = false;
		bSensorStart = true;

		nSensorReconnectCount = 0;
		if(mBluespecBleManager.isConnecting()) {
			onLeConnect();
		} else
			mBluespecBleManager.scanLeDevice(true);		
	}

	/**
	 * Modes 1, 2 and 100 send the UV1 off command and mode 101 sends the UV2 off command. The
	 * manager's timers then stop and the connection closes; any other mode only closes.
	 */
	public void stopSensor() {		
		if(nMeasureMode == BLUELIGHT_MODE ||  nMeasureMode == BLUELIGHT_MODE1 || nMeasureMode == BLUELIGHT_MODE2) {
			sendProtocolUV1OnOff(false);
		} else if(nMeasureMode == UVLIGHT_MODE) {
			sendProtocolUV2OnOff(false);
		}
		
		if(mBluespecBleManager != null) {
			mBluespecBleManager.stopSensorTimer();
			mBluespecBleManager.stopPingTimer();
			mBluespecBleManager.close(false);
		}
		
		bSensorStart = false;
	}
	
	/**
	 * Retries switching the sensor on every 500 ms. The first blue light or UV frame in
	 * onLeUpdateValue cancels it. After 20 ticks (0 to 9.5 s) it stops the sensor and reports
	 * EQUIMENT_ERROR.
	 */
	private void startTimerSensorOn() {
		// Cancels a previous retry timer so that only one runs.
		stopTimerSensorOn();
		TimerTask sensorOnTimerTask = new TimerTask() {
			int iCount = 0;
			public void run() {
				// While an LED calibration flag is set, the mode's UV on command is resent.
				// Otherwise the blue light flag is set and only modes 1 and 2 send their LED
				// command, so mode 100 sends nothing on that branch.
				if(mBluespecBleManager.isCalibrateLED1() || mBluespecBleManager.isCalibrateLED2()) {
					if(nMeasureMode == BLUELIGHT_MODE ||  nMeasureMode == BLUELIGHT_MODE1 || nMeasureMode == BLUELIGHT_MODE2) {
						sendProtocolUV1OnOff(true);
					} else if(nMeasureMode == UVLIGHT_MODE) {
						sendProtocolUV2OnOff(true);
					}
				} else {
					mBluespecBleManager.setOnBlueLightSensor(true);

					if(nMeasureMode == BLUELIGHT_MODE1) {
						mBluespecBleManager.led1_uv1_on();
					} else if(nMeasureMode == BLUELIGHT_MODE2) {
						mBluespecBleManager.led2_uv1_on();
					}
				}

				iCount++;
				if(iCount >= 20) {
					stopSensor();
					UnityPlayer.UnitySendMessage(mStrObjectName, "hardwareDetached", "" + EQUIMENT_ERROR);

					stopTimerSensorOn();
				}
			}
		};
		
		// A cancelled Timer cannot be reused, so each start creates a new one; the first tick runs
		// at once.
		mSensorOnTimer = new Timer();
		mSensorOnTimer.schedule(sensorOnTimerTask, 0, 500);
	}
	
	private void stopTimerSensorOn() {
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
	 * Polls the manager every 500 ms until it reports that the device check passed. Only the model
	 * 1.0 connect path starts it.
	 */
	private void startTimerDeviceCheck() {
		stopTimerDeviceCheck(false);
		
		TimerTask deviceCheckTimerTask = new TimerTask() {
			int iCount = 0;
			
			public void run() {

				// On success the check flag is stored as true, pings return to default, and modes
				// 1 and 2 move on to the sensor-on timer. Every other mode, 100 and 101 included,
				// clears the start flag and stops the sensor.
				if(mBluespecBleManager.isDeviceCheck()) {
					stopTimerDeviceCheck(true);
					
					mBluespecBleManager.setSendPingType(BluespecBleManager.SEND_PING_TYPE_DEFAULT);
					
					if(nMeasureMode == BLUELIGHT_MODE1 || nMeasureMode == BLUELIGHT_MODE2) {						
						startTimerSensorOn();
					} else {
						bSensorStart = false;
						stopSensor();
					}
				}
				else {
					// Trace: ticks 1 to 19 each send an equipment check request. Tick 20, about
					// 9.5 s after the start, stops the sensor and reports code 2 instead.
					iCount++;
					if(iCount >= 20) {
						stopSensor();
						UnityPlayer.UnitySendMessage(mStrObjectName, "hardwareDetached", "" + EQUIMENT_ERROR);

						stopTimerDeviceCheck(false);
					} else {
						mBluespecBleManager.sensorEquipCheck();
					}
				}
			}
		};
		
		mDeviceCheckTimer = new Timer();
		mDeviceCheckTimer.schedule(deviceCheckTimerTask, 0, 500);
	}

	/**
	 * Stores the check result in the manager even when no timer exists. Cancelling from inside the
	 * task itself lets the running tick finish.
	 */
	private void stopTimerDeviceCheck(boolean bDeviceCheck) {
		mBluespecBleManager.setDeviceCheck(bDeviceCheck);
		
		if(mDeviceCheckTimer != null) {
			try {
				mDeviceCheckTimer.cancel();	
			} catch(Exception e) {
				e.printStackTrace();
			}
			mDeviceCheckTimer = null;
		} 
	}

	/**
	 * Sets the manager's blue light flag before any command, so the flag follows the request even
	 * when no command goes out.
	 */
	private void sendProtocolUV1OnOff(boolean onoff) {
		mBluespecBleManager.setOnBlueLightSensor(onoff);
		
		if(onoff) {
			mBluespecBleManager.uv1SensorOn();
		} else {
			// The off command depends on the device model: 1.0 switches off both LEDs and UV1, and
			// 1.1 only UV1. Other values send nothing, though the sensor flag is already cleared.
			if(mBluespecBleManager.nDeviceName == mBluespecBleManager.MODEL1_0) {
				mBluespecBleManager.led1_led2_uv1_off();
			} else if(mBluespecBleManager.nDeviceName == mBluespecBleManager.MODEL1_1) {
				mBluespecBleManager.uv1SensorOff();
			}
		}
	}
	
	/**
	 * UV2 counterpart, which sends the same off command for every model.
	 */
	private void sendProtocolUV2OnOff(boolean onoff) {
		mBluespecBleManager.setOnUvSensor(onoff);
		
		if(onoff) {
			mBluespecBleManager.uv2SensorOn();
		} else {
			mBluespecBleManager.uv2SensorOff();
		}
	}
	
	public void setGainBluelight(float value) {
		mBluespecBleManager.setBlueLightGainValue(value);
	}
	
	public void setGainUVlight(float value) {
		mBluespecBleManager.setUvGainValue(value);
	}

	//필수 함수 구현부//
	@Override
	public void onLeScanError() { 
		// Trace: after startSensor the count is 0, so the first scan error rescans and sets it to
		// 1. The second error, or any error while no start is pending, stops the sensor and
		// reports code 2.
		if(bSensorStart && nSensorReconnectCount < 1) {
			mBluespecBleManager.scanLeDevice(true);
			nSensorReconnectCount++;
		} else {
			bSensorRunning = false;
			
			stopSensor();
			UnityPlayer.UnitySendMessage(mStrObjectName, "hardwareDetached", EQUIMENT_ERROR + "");
		}
	}
	
	@Override
	public void onLeConnect() {
		// Model 1.0 starts the sensor and ping timers plus the device check. Model 1.1 only starts
		// the version check. Unity gets hardwareAttached either way.
		if(mBluespecBleManager.nDeviceName == mBluespecBleManager.MODEL1_0) {
			if(mBluespecBleManager != null) {
				mBluespecBleManager.startSensorTimer();
				mBluespecBleManager.startPingTimer();
			}

			startTimerDeviceCheck();
		} else if(mBluespecBleManager.nDeviceName == mBluespecBleManager.MODEL1_1) {
			mBluespecBleManager.startVersionCheckTimer();
		}
		
		UnityPlayer.UnitySendMessage(mStrObjectName, "hardwareAttached", "");
	}
	
	@Override
	public void onLeDisconnect() {
		// Stops scanning and both binding timers. Unity hears of the disconnect only when a start
		// was requested.
		bSensorRunning = false;
		mBluespecBleManager.scanLeDevice(false);
		stopTimerDeviceCheck(false);
		stopTimerSensorOn();
		
		if(bSensorStart) {
			stopSensor();
			UnityPlayer.UnitySendMessage(mStrObjectName, "hardwareDetached", CONNECTION_ERROR + "");
		}
	}
	
	@Override
	public void onLeUpdateValue(Intent intent) {
		// A missing type extra reads as 0.
		int type = intent.getIntExtra(BluespecBleManager.DATA_TYPE_EXTRA_STRING, 0);
		
		switch (type) {
		case BluespecBleManager.STATE_SENSOR_UV_VALUE : {
			// Any UV1 frame, even the skipped first one, ends the sensor-on retries.
			if(mSensorOnTimer != null)
				stopTimerSensorOn();
			
			// the first value after start is skipped
			if(!bSensorRunning) {
				bSensorRunning = true;
				return;
			}
			// A missing value reads as -1 and is dropped. UV1 values reach Unity only in modes 1,
			// 2 and 100.
			int value = intent.getIntExtra(BluespecBleManager.DATA_VALUE1_EXTRA_STRING, -1);
			if(value >= 0) {
				if(nMeasureMode == BLUELIGHT_MODE ||  nMeasureMode == BLUELIGHT_MODE1 || nMeasureMode == BLUELIGHT_MODE2) {
					UnityPlayer.UnitySendMessage(mStrObjectName, "blueLightValue", "" + value);
				}
			}
			break;
		}
		case BluespecBleManager.STATE_SENSOR_UV2_VALUE:
		{
			if(mSensorOnTimer != null)
				stopTimerSensorOn();
			
			// As with blue light, the first frame after start only marks the sensor as running.
			if(!bSensorRunning) {
				bSensorRunning = true;
				return;
			}

			// UV2 values reach Unity only in mode 101.
			int value = intent.getIntExtra(BluespecBleManager.DATA_VALUE1_EXTRA_STRING, -1);
			if(value >= 0) {
				if(nMeasureMode == UVLIGHT_MODE) {
					UnityPlayer.UnitySendMessage(mStrObjectName, "sendUvValue", "" + value);
				}
			}
			break;
		}
		case BluespecBleManager.STATE_SENSOR_BATTERY:
		{ 
			// Both values must be present. For example, 80 and 3 are sent as 80/3.
			int value1 = intent.getIntExtra(BluespecBleManager.DATA_VALUE1_EXTRA_STRING, -1);
			int value2 = intent.getIntExtra(BluespecBleManager.DATA_VALUE2_EXTRA_STRING, -1);

			if(value1 >= 0 && value2 >= 0) {
				UnityPlayer.UnitySendMessage(mStrObjectName, "sendBatteryValue", value1 + "/" + value2);
			}
			break;
		}	
		default:
			break;
		}
	}
	
	//필수 함수 구현부//
	
	//옵션 함수 구현부//
	@Override
	public void onLeEquipmentCheckSuccess() {
		UnityPlayer.UnitySendMessage(mStrObjectName, "hijackEquipmentCheckSuccess", "");
	}
	
	@Override
	public void onLeCheckCalibration(int msg) {
		UnityPlayer.UnitySendMessage(mStrObjectName, "checkCalibration3", msg + "");
	}
	
	@Override
	public void onLeNotifyCalibrate(int status, int countNum) {
		UnityPlayer.UnitySendMessage(mStrObjectName, "calibrateStateWithCountNum", status + "/" + countNum);
	}
	
	@Override
	public void onLeNofityStateError(int state) {
		// Sent only while the app is in the foreground, as are the two power callbacks below.
		if(!bDidBackground)
			UnityPlayer.UnitySendMessage(mStrObjectName, "hardwareStateError", state + "");
	}
	
	@Override
	public void onLeHardwarePowerOn() {
		if(!bDidBackground)
			UnityPlayer.UnitySendMessage(mStrObjectName, "hardwarePoweredOn", "");
	}
	
	@Override
	public void onLeHardwarePowerOff() {
		if(!bDidBackground)
			UnityPlayer.UnitySendMessage(mStrObjectName, "hardwarePoweredOff", "");
	}
	
	public void setReceiveStatusType(int _statusType) {
		mBluespecBleManager.setReceiveStatusType(_statusType);
	}
	
	//옵션 함수 구현부//

	public void setSensorMode(int mode)
    {
		// Resets the manager's blue light first, then sets the mode in both the binding and the
		// manager. The value is not range-checked, so 1 selects LED 1 mode.
		mBluespecBleManager.resetBlueLight();
        nMeasureMode = mBluespecBleManager.sensorName = mode;
    }

    public void sensorStart(int mode)
    {
    	// Unlike startSensorBluelight, this also sets the manager's sensorName.
    	nMeasureMode = mBluespecBleManager.sensorName = mode;
        startSensor();
    }

    public boolean isPowerdOn()
    {
		return mBluespecBleManager.isBluetoothEnabled();
    }

    public boolean isSensorStart()
    {
    	return bSensorStart;
    }

    public boolean calcSensorCheckInterval() {
        return mBluespecBleManager.calcSensorCheckInterval();
    }

    /**
     * Returns the binding's mode, which after startSensorBluelight or startSensorUVlight can
     * differ from the manager's sensorName.
     */
    public int getSensorName()
    {
        return nMeasureMode;
    }

    public void saveSensorCheckInterval()
    {
    	mBluespecBleManager.saveSensorCheckInterval();
    }
    
    public void setCalibrateLED1(int mode)
    {
    	nMeasureMode = mBluespecBleManager.sensorName = mode;
    	mBluespecBleManager.setCalibrateLED1(mode);
    }
    
    public void setCalibrateLED2(int mode)
    {
    	nMeasureMode = mBluespecBleManager.sensorName = mode;
    	mBluespecBleManager.setCalibrateLED2(mode);
    }
    
    public void hijackStop(boolean reset)
    {
    	// Only after data has flowed does it switch the sensor off and pause the ping. Otherwise
    	// it resets the blue light only when asked.
    	if(bSensorRunning)
    	{
	        if(nMeasureMode == BLUELIGHT_MODE ||  nMeasureMode == BLUELIGHT_MODE1 || nMeasureMode == BLUELIGHT_MODE2) {
				sendProtocolUV1OnOff(false);
			} else if(nMeasureMode == UVLIGHT_MODE) {
				sendProtocolUV2OnOff(false);
			}
	           
			// Pauses pings but, unlike stopSensor, does not close the connection.
			mBluespecBleManager.setSendPingType(BluespecBleManager.SEND_PING_TYPE_PAUSE);
    	}
    	else if(reset)
    	{
    		mBluespecBleManager.resetBlueLight();
    	}
    }
    
	 public void stopCalibrateTimer(boolean bNotiStop)
	    {
		 	mBluespecBleManager.stopCalibrateTimer3(bNotiStop);
	    }

    public void resetMedianBattery() {

        mBluespecBleManager.resetBattery();
    }
     
     public void hijackInstanceReset()
     {
    	mBluespecBleManager.hijackInstanceReset(); 	
     }
     
     public boolean getStateDevicebyAct()
     {
    	 return mBluespecBleManager.getStateStopDevice();
     }
     
     public void setStateDevicebyAct(boolean bSet)
     {
    	 mBluespecBleManager.setStateStopDevice(bSet);
     }
     
     /**
      * Sends the background event once per transition. Repeated calls send nothing until
      * enterForeground runs.
      */
     public void enterBackground() {
    	 if(!bDidBackground) {
 			bDidBackground = true;
 			
 			UnityPlayer.UnitySendMessage(mStrObjectName, "appEnterBackground", "");
    	 }
     }
     
     public void enterForeground() {
    	 if(bDidBackground) {
 			bDidBackground = false;

 			UnityPlayer.UnitySendMessage(mStrObjectName, "appEnterForeground", "");
    	 }
     }
	
}
