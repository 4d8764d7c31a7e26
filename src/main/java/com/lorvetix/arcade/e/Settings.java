package com.lorvetix.arcade.e;

import android.content.Context;

/**
 * Process-wide single instance, created on the first getInstance call; later context arguments are
 * ignored.
 */
public class Settings {
	private static Settings instance;
	private boolean connected;
	
	private Settings(Context context) {
		// Nothing in this class changes this, so isConnected reports false.
		connected = false;
	}
	
	public static Settings getInstance(Context context) {
		if (instance == null) instance = new Settings(context);
		return instance;
	}

	public void addObserver(Observer activityObserver) {}

	public boolean isConnected() {
		return connected;
	}

	public void setMode(int mode) {}
}
