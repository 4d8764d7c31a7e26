package com.lorvetix.arcade.e;

import android.content.Context;

import com.lorvetix.arcade.activity.MainActivity;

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
		// The saved limit is in force from the app's start, before any screen opens.
		setMaxPower(context.getSharedPreferences("mblink", Context.MODE_PRIVATE).getInt("max_power", 11));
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

	/**
	 * MainActivity.sendBuzz reads this limit for every buzz, so a new value applies at once.
	 */
	public void setMaxPower(int maxPower) {
		MainActivity.maxPower = maxPower;
	}
}
