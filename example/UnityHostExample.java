import de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.BluespecBleBinding;
import de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.BluespecBleManager;
import de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble.BluespecBleTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part against the sensor stand-in: a calibration, a measurement, then stop. Each
 * message Unity would get is printed as object.method(value). The stand-in's input can be set:
 * -Dsensor.model=1.1, -Dsensor.lit, -Dsensor.dark, -Dsensor.measured (the lit reading while measuring),
 * -Dsensor.battery and, for 1.1, -Dsensor.version.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample extends BluespecBleTestBase {
	@Test
	public void calibrateThenMeasure() {
		boolean model11 = "1.1".equals(System.getProperty("sensor.model", "1.0"));
		binding = BluespecBleBinding.getInstance(activity, activity);
		binding.setUnitySendMessageObjectName("SensorController");
		sensor(model11).litReading = Integer.getInteger("sensor.lit", 800);
		sensor.darkReading = Integer.getInteger("sensor.dark", 100);
		sensor.battery = Integer.getInteger("sensor.battery", model11 ? 372 : 2450);
		sensor.version = System.getProperty("sensor.version", BluespecBleManager.NEW_DEVICE_VERSION_101_INFO);
		System.out.println("-- sensor model " + (model11 ? "1.1" : "1.0") + ": lit " + sensor.litReading
				+ ", dark " + sensor.darkReading + ", battery " + sensor.battery);

		System.out.println("-- connect");
		binding.setSensorMode(1);
		binding.startSensor();
		advertise();
		// Either a first light value or a detach ends the wait; after a timeout the script simply
		// goes on.
		waitFor(() -> count("blueLightValue") > 0 || count("hardwareDetached") > 0, 10000);

		System.out.println("-- calibrate LED1");
		binding.setReceiveStatusType(BluespecBleManager.RECEIVE_STATUS_TYPE_CONNECTED);
		binding.setCalibrateLED1(1);
		// 3/100 marks a finished calibration and 4/0 a failed one, so the wait ends on either
		// outcome.
		waitFor(() -> received("calibrateStateWithCountNum", "3/100") || received("calibrateStateWithCountNum", "4/0"), 8000);

		sensor.litReading = Integer.getInteger("sensor.measured", 450);
		System.out.println("-- measure, lit " + sensor.litReading);
		binding.setSensorMode(1);
		binding.startSensor();
		// Long enough for the manager's median to settle on the lit reading.
		run(3000);

		System.out.println("-- stop");
		binding.stopSensor();
		run(500);
	}
}
