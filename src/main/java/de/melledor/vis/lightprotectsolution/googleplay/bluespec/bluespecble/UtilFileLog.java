/*
 * Appends time-stamped lines to a log file in the app's files folder; nothing is written until
 * initialize has received a non-null context.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The plug-in's file log: each write appends the text as one line, after its time, to
 * LOG_FILE_NAME in the app's own files folder.
 */
public class UtilFileLog {
	public static final String LOG_FILE_NAME = "bluespec_ble_log.txt";

	private static File mLogFile = null;

	public static synchronized void initialize(Context context) {
		if(context != null) {
			mLogFile = new File(context.getFilesDir(), LOG_FILE_NAME);
		}
	}

	public static synchronized void write(String strLog) {
		if(mLogFile == null) return;

		String strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		// The file is opened in append mode and closed on every call; an IOException is printed
		// and the line is lost, never passed to the caller.
		try (FileWriter writer = new FileWriter(mLogFile, true)) {
			writer.write(strTime + " " + strLog + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
