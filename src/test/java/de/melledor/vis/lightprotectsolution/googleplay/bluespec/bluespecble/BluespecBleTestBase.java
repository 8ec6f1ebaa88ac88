package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import bluespecsensor.BluespecSensorStandIn;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Plays Unity: an activity, a binding on it and a sensor stand-in, with the messages Unity gets.
 */
public abstract class BluespecBleTestBase {
	protected static final String ADDRESS = "00:11:22:33:44:55";

	protected Activity activity;
	protected BluespecBleBinding binding;
	protected BluespecSensorStandIn sensor;

	@Before
	public void setUpHost() throws Exception {
		// Each test starts as a new app process would: no binding, no prefs instance, no messages.
		BluespecBleBinding.releaseInstance();
		// Reflection clears the static instance, so the next getInstance builds a new one.
		setStatic(UtilPrefs.class, "prefs", null);
		UnityPlayer.clearMessages();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDownHost() throws Exception {
		// The static field is read directly, so manager() runs only when a binding exists.
		BluespecBleBinding current = (BluespecBleBinding)getStatic(BluespecBleBinding.class, "gBluespecBleBinding");
		if(current != null && manager() != null) {
			// Timers run on their own threads: those that releaseInstance leaves stop here, so
			// none reaches the next test.
			manager().stopVersionCheckTimer();
		}
		BluespecBleBinding.releaseInstance();
	}

	protected BluespecBleBinding bind() {
		binding = BluespecBleBinding.getInstance(activity, activity);
		return binding;
	}

	protected BluespecSensorStandIn sensor(boolean model11) {
		return sensor(model11, model11 ? BluespecGattAttributes.BLUESPEC_BLE_DEVICE_NAME_STRING_NEW
				: BluespecGattAttributes.BLUESPEC_BLE_DEVICE_NAME_STRING + "-01");
	}

	protected BluespecSensorStandIn sensor(boolean model11, String name) {
		sensor = new BluespecSensorStandIn(activity.getApplication(), model11, name, ADDRESS);
		return sensor;
	}

	protected BluespecBleManager manager() throws Exception {
		Field field = BluespecBleBinding.class.getDeclaredField("mBluespecBleManager");
		field.setAccessible(true);
		return (BluespecBleManager)field.get(BluespecBleBinding.getInstance());
	}

	protected static List<String> messages() {
		return UnityPlayer.getMessages();
	}

	/** Whether Unity got method(value), on whichever object. */
	protected static boolean received(String method, String value) {
		// An empty value matches method(), as in hijackEquipmentCheckSuccess().
		return messages().stream().anyMatch(m -> m.endsWith("." + method + "(" + value + ")"));
	}

	protected static int count(String method) {
		return (int)messages().stream().filter(m -> m.contains("." + method + "(")).count();
	}

	/** Runs the main looper and the real clock together until the condition holds. */
	protected static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while(System.currentTimeMillis() < end) {
			// Each round advances the looper 10 ms and sleeps at least 10 ms, so looper time never
			// runs ahead of the real clock; the condition is tested once more after the deadline.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if(condition.getAsBoolean()) return true;
			sleep(10);
		}
		return condition.getAsBoolean();
	}

	protected static void run(long ms) {
		waitFor(() -> false, ms);
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Shows the stand-in to the scan that a start began. */
	protected void advertise() {
		shadowOf(Looper.getMainLooper()).idle();
		sensor.advertise();
	}

	/** Starts the sensor and shows the stand-in to the scan, until the equipment check passes. */
	protected void connect() {
		binding.startSensor();
		advertise();
		waitFor(() -> received("hijackEquipmentCheckSuccess", ""), 5000);
	}

	protected static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
