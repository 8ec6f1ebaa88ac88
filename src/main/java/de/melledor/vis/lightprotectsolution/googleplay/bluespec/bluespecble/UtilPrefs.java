/*
 * Stores device, language, gain, calibration and sensor-check settings in one private
 * SharedPreferences file, reached through a single lazily built shared instance. Getters read the
 * stored file directly. Every setter and remove call only stages a change on one long-lived
 * Editor, so nothing is saved, and getters keep returning the old value, until commit() runs,
 * either directly or through an overload whose flag is true. The two sensor-check timestamps are
 * also cached in fields at construction. saveSensorCheckInterval and calcSensorCheckInterval
 * update the cache and storage together, and their commit also saves any other staged edits.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Editor is kept open as a field and committed later rather than right after edit(), which is
 * the pattern this lint check reports.
 */
@SuppressLint("CommitPrefEdits")
public class UtilPrefs {

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile UtilPrefs prefs;
    private SharedPreferences sharedPreferences;
    /**
     * One editor shared by all setters; staged changes pile up across calls until commit().
     */
    private SharedPreferences.Editor editor;
    /**
     * Cached copies of the two stored timestamps; saveSensorCheckInterval fills them with
     * System.currentTimeMillis(), and zero, the read default, means none was saved.
     */
    private long sensorCheckInterval = 0;
    private long lastSensorCheckInterval = 0;

    private final String DEVICE_NUMBER = "device_number";
    private final String LANGUAGE = "language";
    private final String GAIN = "gain";
    private final String UVGAIN = "uvgain";
    private final String CALIBRATION_VALUE = "calibration_value";
    private final String CALIBRATION_ENABLE = "calibration_enable";
    private final String UV_CALIBRATION_VALUE = "uv_calibration_value";
    private final String UV_CALIBRATION_ENABLE = "uv_calibration_enable";
    private final String SENSOR_CHECK_INTERVAL = "sensor_check_interval";
    private final String LAST_SENSOR_CHECK_INTERVAL = "last_sensor_check_interval";

    private String packageName;

    private UtilPrefs(Context context) {
        packageName = getClass().getPackage().getName();

        // The file is named after this class's package, so every caller shares the same file.
        sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);

        //Editor object
        editor = sharedPreferences.edit();

        // Loaded once here; later setSensorCheckInterval calls change storage but not these
        // fields, so calcSensorCheckInterval keeps using the cached values.
        sensorCheckInterval = getSensorCheckInterval();
        lastSensorCheckInterval = getLastSensorCheckInterval();
    }

    //Singleton
    public static UtilPrefs getInstance(Context context) {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each building an instance; only the context from the call that builds it is used,
        // and later contexts are ignored.
        if (prefs == null) {
            synchronized (UtilPrefs.class) {
                if (prefs == null) {
                    prefs = new UtilPrefs(context);
                }
            }
        }
        return prefs;
    }

    public void commit() {
        // Writes synchronously and saves every edit staged since the last commit, not just the
        // latest one.
        editor.commit();
    }

    public void clear() {
        // Only stages the wipe; on commit the editor applies clear before any puts in the same
        // batch, so values set alongside it survive.
        editor.clear();
    }

    public void clear(boolean is_commit) {
        clear();
        if (is_commit) {
            commit();
        }
    }

    /**
     * Returns 0 when no number has been committed.
     */
    public int getDeviceNumber() {
        return sharedPreferences.getInt(DEVICE_NUMBER, 0);
    }

    public void setDeviceNumber(int Id) {
        editor.putInt(DEVICE_NUMBER, Id);
    }

    public void setDeviceNumber(int Id, boolean is_commit) {
        setDeviceNumber(Id);
        if (is_commit) {
            commit();
        }
    }

    public void removeDeviceNumber() {
        editor.remove(DEVICE_NUMBER);
    }

    public void removeDeviceNumber(boolean is_commit) {
        removeDeviceNumber();
        if (is_commit) {
            commit();
        }
    }


    public int getLanguage() {
        int lan = sharedPreferences.getInt(LANGUAGE, 0);
        // A stored 3 is reported as 0; other values, and the 0 default when unset, pass through
        // unchanged.
        if(lan == 3) lan = 0;
        return lan;
    }

    public void setLanguage(int lan) {
        editor.putInt(LANGUAGE, lan);
    }

    public void setLanguage(int lan, boolean is_commit) {
        setLanguage(lan);
        if (is_commit) {
            commit();
        }
    }

    public void removeLanguage() {
        editor.remove(LANGUAGE);
    }

    public void removeLanguage(boolean is_commit) {
        removeLanguage();
        if (is_commit) {
            commit();
        }
    }

    /**
     * Gain is kept as text and defaults to "1.0" when absent; no parsing or range check happens
     * here.
     */
    public String getGain() {
        return sharedPreferences.getString(GAIN, "1.0");
    }

    public void setGain(String gain) {
        editor.putString(GAIN, gain);
    }

    public void setGain(String gain, boolean is_commit) {
        setGain(gain);
        if (is_commit) {
            commit();
        }
    }

    public void removeGain() {
        editor.remove(GAIN);
    }

    public void removeGain(boolean is_commit) {
        removeGain();
        if (is_commit) {
            commit();
        }
    }

    public String getUvGain() {
        return sharedPreferences.getString(UVGAIN, "1.0");
    }

    public void setUvGain(String value) {
        editor.putString(UVGAIN, value);
    }

    public void setUvGain(String value, boolean is_commit) {
        setUvGain(value);
        if (is_commit) {
            commit();
        }
    }

    public void removeUvGain() {
        editor.remove(UVGAIN);
    }

    public void removeUvGain(boolean is_commit) {
        removeUvGain();
        if (is_commit) {
            commit();
        }
    }

    public int getCalibrationValue() {
        return sharedPreferences.getInt(CALIBRATION_VALUE, 0);
    }

    public void setCalibrationValue(int value) {
        editor.putInt(CALIBRATION_VALUE, value);
    }

    public void setCalibrationValue(int value, boolean is_commit) {
        setCalibrationValue(value);
        if (is_commit) {
            commit();
        }
    }

    public void removeCalibrationValue() {
        editor.remove(CALIBRATION_VALUE);
    }

    public void removeCalibrationValue(boolean is_commit) {
        removeCalibrationValue();
        if (is_commit) {
            commit();
        }
    }

    public boolean getCalibrationEnable() {
        return sharedPreferences.getBoolean(CALIBRATION_ENABLE, false);
    }

    public void setCalibrationEnable(boolean enable) {
        editor.putBoolean(CALIBRATION_ENABLE, enable);
    }

    public void setCalibrationEnable(boolean enable, boolean is_commit) {
        setCalibrationEnable(enable);
        if (is_commit) {
            commit();
        }
    }

    public void removeCalibrationEnable() {
        editor.remove(CALIBRATION_ENABLE);
    }

    public void removeCalibrationEnable(boolean is_commit) {
        removeCalibrationEnable();
        if (is_commit) {
            commit();
        }
    }

    public int getUVCalibrationValue() {
        return sharedPreferences.getInt(UV_CALIBRATION_VALUE, 0);
    }

    public void setUVCalibrationValue(int value) {
        editor.putInt(UV_CALIBRATION_VALUE, value);
    }

    public void setUVCalibrationValue(int value, boolean is_commit) {
        setUVCalibrationValue(value);
        if (is_commit) {
            commit();
        }
    }

    public void removeUVCalibrationValue() {
        editor.remove(UV_CALIBRATION_VALUE);
    }

    public void removeUVCalibrationValue(boolean is_commit) {
        removeUVCalibrationValue();
        if (is_commit) {
            commit();
        }
    }

    public boolean getUVCalibrationEnable() {
        return sharedPreferences.getBoolean(UV_CALIBRATION_ENABLE, false);
    }

    public void setUVCalibrationEnable(boolean enable) {
        editor.putBoolean(UV_CALIBRATION_ENABLE, enable);
    }

    public void setUVCalibrationEnable(boolean enable, boolean is_commit) {
        setUVCalibrationEnable(enable);
        if (is_commit) {
            commit();
        }
    }

    public void removeUVCalibrationEnable() {
        editor.remove(UV_CALIBRATION_ENABLE);
    }

    public void removeUVCalibrationEnable(boolean is_commit) {
        removeUVCalibrationEnable();
        if (is_commit) {
            commit();
        }
    }

    /**
     * Reads storage, which can differ from the cached field the constructor loaded.
     */
    public long getSensorCheckInterval() {
        return sharedPreferences.getLong(SENSOR_CHECK_INTERVAL, 0);
    }

    public void setSensorCheckInterval(long value) {
        editor.putLong(SENSOR_CHECK_INTERVAL, value);
    }

    public void setSensorCheckInterval(long value, boolean is_commit) {
        setSensorCheckInterval(value);
        if (is_commit) {
            commit();
        }
    }

    public void removeSensorCheckInterval() {
        editor.remove(SENSOR_CHECK_INTERVAL);
    }

    public void removeSensorCheckInterval(boolean is_commit) {
        removeSensorCheckInterval();
        if (is_commit) {
            commit();
        }
    }

    public long getLastSensorCheckInterval() {
        return sharedPreferences.getLong(LAST_SENSOR_CHECK_INTERVAL, 0);
    }

    public void setLastSensorCheckInterval(long value) {
        editor.putLong(LAST_SENSOR_CHECK_INTERVAL, value);
    }

    public void setLastSensorCheckInterval(long value, boolean is_commit) {
        setLastSensorCheckInterval(value);
        if (is_commit) {
            commit();
        }
    }

    public void removeLastSensorCheckInterval() {
        editor.remove(LAST_SENSOR_CHECK_INTERVAL);
    }

    public void removeLastSensorCheckInterval(boolean is_commit) {
        removeLastSensorCheckInterval();
        if (is_commit) {
            commit();
        }
    }

    /**
     * Starts a new check window by setting both the cached fields and the stored values to the
     * current time.
     */
    public void saveSensorCheckInterval() {
        sensorCheckInterval = System.currentTimeMillis();
        lastSensorCheckInterval = sensorCheckInterval;
        setSensorCheckInterval(sensorCheckInterval);
        setLastSensorCheckInterval(lastSensorCheckInterval);
        commit();
    }

    // True while less than 12 hours have passed since the saved sensor check
    public boolean calcSensorCheckInterval() {
        // Returns false when no check was saved, when the clock reads at or before the saved time,
        // when 12 or more whole hours have passed, or when the clock has not moved past the last
        // call; only a true result refreshes the last-call time.
        boolean ret = false;
        if (sensorCheckInterval != 0) {
            long now = System.currentTimeMillis();
            long calc = now - sensorCheckInterval;
            if (calc > 0) {
                // Milliseconds are truncated to whole hours: 43,140,000 ms (11 h 59 min) gives
                // 11.98, cast to 11, still inside the window, while 43,200,000 ms gives 12 and
                // ends it.
                int calc_h = (int) ((calc / 1000.0f) / 3600.0f);
                if (calc_h < 12) {
                    calc = now - lastSensorCheckInterval;
                    if (calc > 0) {
                        // Only the last-call time moves forward; the window start stays at the
                        // saved time, so repeated calls do not extend the 12 hours.
                        lastSensorCheckInterval = now;
                        setSensorCheckInterval(sensorCheckInterval);
                        setLastSensorCheckInterval(lastSensorCheckInterval);
                        commit();
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }
}
