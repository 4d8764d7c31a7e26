/*
 * Reads and writes string preferences. While fileName is null, as the constructor leaves it, it
 * uses the app's default shared preferences; otherwise it uses the private file of that name.
 */
package com.lorvetix.arcade.e;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {
	private Context context;
	/**
	 * Each call returns a fresh editor, so a put must be committed on the same chain it was made
	 * on.
	 */
	private SharedPreferences.Editor getEditor() {
		if (fileName == null) return PreferenceManager.getDefaultSharedPreferences(context).edit();
		else return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
		
	}	
	private SharedPreferences getPreferences() {
		if (fileName == null) return PreferenceManager.getDefaultSharedPreferences(context);
		else return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}
	private String fileName;
	public PreferenceStore(Context context) {
		this.context = context;
		this.fileName = null;
	}

	public String getString(String key, String defaultVal) {
		return getPreferences().getString(key, defaultVal);
	}
	public boolean putString(String key, String value) {
		// commit writes synchronously and returns whether the write succeeded.
		return getEditor().putString(key, value).commit();
	}
}
