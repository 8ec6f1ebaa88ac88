/*
 * Constants only: the advertised names the scan matches for models 1.0 and 1.1, and the sensor's
 * GATT service and characteristic UUIDs.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

/**
 * Advertised names and GATT UUIDs of the sensor. The UUIDs are lower case, as they are compared
 * with UUID.toString().
 */
public class BluespecGattAttributes {
	// Model 1.0 advertises names that start with this.
	public static final String BLUESPEC_BLE_DEVICE_NAME_STRING = "BLUESPEC";
	// Model 1.1 advertises exactly this; it must not start with the 1.0 name.
	public static final String BLUESPEC_BLE_DEVICE_NAME_STRING_NEW = "BLSPEC-1.1";

	/**
	 * All three follow the Bluetooth base UUID form and differ only in their 16-bit part.
	 */
	public static final String BLUESPEC_BLE_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static final String BLUESPEC_BLE_NOTIFY_CHARACTERISTIC_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static final String BLUESPEC_BLE_WRITE_CHARACTERISTIC_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
}
