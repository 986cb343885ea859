// Stand-in for libGDX's Android backend (com.badlogic.gdx.backends.android, gdx-backend-android):
// libGDX preferences kept in an Android SharedPreferences file.
package com.badlogic.gdx.backends.android;

import android.content.SharedPreferences;

import com.badlogic.gdx.Preferences;

import java.util.Map;

/**
 * {@link Preferences} backed by a {@link SharedPreferences} file. Changes are gathered in one
 * editor and written by {@link #flush()}; the getters read the stored values, so a change shows
 * in them only after the flush.
 */
public class AndroidPreferences implements Preferences {
	private final SharedPreferences sharedPrefs;
	private SharedPreferences.Editor editor;

	public AndroidPreferences(SharedPreferences sharedPrefs) {
		this.sharedPrefs = sharedPrefs;
	}

	private SharedPreferences.Editor edit() {
		if (editor == null) {
			editor = sharedPrefs.edit();
		}
		return editor;
	}

	@Override
	public Preferences putBoolean(String key, boolean val) {
		edit().putBoolean(key, val);
		return this;
	}

	@Override
	public Preferences putInteger(String key, int val) {
		edit().putInt(key, val);
		return this;
	}

	@Override
	public Preferences putLong(String key, long val) {
		edit().putLong(key, val);
		return this;
	}

	@Override
	public Preferences putFloat(String key, float val) {
		edit().putFloat(key, val);
		return this;
	}

	@Override
	public Preferences putString(String key, String val) {
		edit().putString(key, val);
		return this;
	}

	/**
	 * Puts each value under its key by its type: Boolean, Integer, Long, Float or String; values
	 * of other types are skipped.
	 */
	@Override
	public Preferences put(Map<String, ?> vals) {
		for (Map.Entry<String, ?> entry : vals.entrySet()) {
			Object val = entry.getValue();
			if (val instanceof Boolean) putBoolean(entry.getKey(), (Boolean) val);
			else if (val instanceof Integer) putInteger(entry.getKey(), (Integer) val);
			else if (val instanceof Long) putLong(entry.getKey(), (Long) val);
			else if (val instanceof Float) putFloat(entry.getKey(), (Float) val);
			else if (val instanceof String) putString(entry.getKey(), (String) val);
		}
		return this;
	}

	@Override
	public boolean getBoolean(String key) {
		return sharedPrefs.getBoolean(key, false);
	}

	@Override
	public int getInteger(String key) {
		return sharedPrefs.getInt(key, 0);
	}

	@Override
	public long getLong(String key) {
		return sharedPrefs.getLong(key, 0);
	}

	@Override
	public float getFloat(String key) {
		return sharedPrefs.getFloat(key, 0);
	}

	@Override
	public String getString(String key) {
		return sharedPrefs.getString(key, "");
	}

	@Override
	public boolean getBoolean(String key, boolean defValue) {
		return sharedPrefs.getBoolean(key, defValue);
	}

	@Override
	public int getInteger(String key, int defValue) {
		return sharedPrefs.getInt(key, defValue);
	}

	@Override
	public long getLong(String key, long defValue) {
		return sharedPrefs.getLong(key, defValue);
	}

	@Override
	public float getFloat(String key, float defValue) {
		return sharedPrefs.getFloat(key, defValue);
	}

	@Override
	public String getString(String key, String defValue) {
		return sharedPrefs.getString(key, defValue);
	}

	@Override
	public Map<String, ?> get() {
		return sharedPrefs.getAll();
	}

	@Override
	public boolean contains(String key) {
		return sharedPrefs.contains(key);
	}

	@Override
	public void clear() {
		edit().clear();
	}

	@Override
	public void remove(String key) {
		edit().remove(key);
	}

	@Override
	public void flush() {
		if (editor != null) {
			editor.apply();
			editor = null;
		}
	}
}
