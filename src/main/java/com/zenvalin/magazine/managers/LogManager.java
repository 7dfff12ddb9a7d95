/*
 * Appends one tab-separated line per call to a private file, opening it in append mode and closing
 * it again each time.
 */
package com.zenvalin.magazine.managers;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Appends one line per entry (time, level, message) to an app-private log file.
 */
public class LogManager {
	private static final LogManager ourInstance = new LogManager();
	private static final String LOG_FILE = "log.txt";

	public static LogManager getInstance() {
		return ourInstance;
	}

	private LogManager() {
	}

	/**
	 * Write errors are only printed.
	 */
	public void addLog(String level, String message) {
		// Example: addLog("error", "x") writes Date.toString(), a tab, "error", a tab, "x" and a
		// newline.
		String line = new Date() + "\t" + level + "\t" + message + "\n";
		// Needs ApplicationManager.onCreate to have run, since getInstance() is null before it.
		try (FileOutputStream fos = ApplicationManager.getInstance().getApplicationContext().openFileOutput(LOG_FILE, Context.MODE_APPEND)) {
			fos.write(line.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
