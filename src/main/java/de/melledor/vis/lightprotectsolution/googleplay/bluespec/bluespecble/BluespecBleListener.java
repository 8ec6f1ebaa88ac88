/*
 * Callbacks that BluespecBleBinding implements for the manager: scan errors, connection changes,
 * data frames carried as Intents, calibration progress, hardware state and power, and equipment
 * check results.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import android.content.Intent;

public interface BluespecBleListener {
	
	public void onLeScanError();
	public void onLeConnect();
	public void onLeDisconnect();
	public void onLeUpdateValue(Intent intent);
	
	public void onLeCheckCalibration(int msg);
	public void onLeNotifyCalibrate(int status, int countNum);
	
	public  void onLeNofityStateError(int state);
	
	public void onLeHardwarePowerOn();
	public void onLeHardwarePowerOff();
	
	public void onLeEquipmentCheckSuccess();
	
}
