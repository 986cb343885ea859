package ca.lanlano.gdx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.badlogic.gdx.Gdx;

/**
 * Named key/value settings, kept in the application's preferences of the same
 * name ({@code Gdx.app.getPreferences(name)}).
 * <p>
 * Every value is stored as a string: numbers as decimal text and booleans as
 * {@code "true"} or {@code "false"}, so other readers of the same store (such
 * as a native service) can read any value as a string. Reads parse the text
 * and give the default when the key is missing or its text does not parse.
 * What is put or removed is read back at once, and is written to the store by
 * {@link #flush()}.
 */
public class Preferences {

	private final com.badlogic.gdx.Preferences store;
	/**
	 * All reads and writes use this copy. The store is touched only here and in flush().
	 */
	private final Map<String, String> values = new HashMap<>();

	/**
	 * Opens the preferences with the given name and reads what they hold.
	 *
	 * @param name the name of the preferences
	 */
	public Preferences(String name) {
		store = Gdx.app.getPreferences(name);
		for (Map.Entry<String, ?> e : store.get().entrySet()) {
			// Values written by others as numbers or booleans become text, such as 5 becoming "5",
			// so the typed getters parse them like values put here.
			values.put(e.getKey(), String.valueOf(e.getValue()));
		}
	}

	public void putBoolean(String key, boolean value) {
		values.put(key, String.valueOf(value));
	}

	public void putInteger(String key, int value) {
		values.put(key, String.valueOf(value));
	}

	public void putLong(String key, long value) {
		values.put(key, String.valueOf(value));
	}

	public void putFloat(String key, float value) {
		values.put(key, String.valueOf(value));
	}

	public void putString(String key, String value) {
		values.put(key, value);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		String v = values.get(key);
		// Only the exact lower-case words count. "TRUE" or "1" gives the default.
		if ("true".equals(v)) return true;
		if ("false".equals(v)) return false;
		return defValue;
	}

	public int getInteger(String key) {
		return getInteger(key, 0);
	}

	public int getInteger(String key, int defValue) {
		String v = values.get(key);
		if (v == null) return defValue;
		try {
			// Text such as "1.5", or a number outside the int range, gives the default instead of
			// throwing.
			return Integer.parseInt(v);
		} catch (NumberFormatException ex) {
			return defValue;
		}
	}

	public long getLong(String key) {
		return getLong(key, 0L);
	}

	public long getLong(String key, long defValue) {
		String v = values.get(key);
		if (v == null) return defValue;
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException ex) {
			return defValue;
		}
	}

	public float getFloat(String key, float defValue) {
		String v = values.get(key);
		if (v == null) return defValue;
		try {
			// Float.parseFloat also accepts "NaN" and "Infinity", and these are returned as they
			// are.
			return Float.parseFloat(v);
		} catch (NumberFormatException ex) {
			return defValue;
		}
	}

	/**
	 * Returns a string value.
	 *
	 * @param key the key
	 * @return the value, or {@code null} if the key is missing
	 */
	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defValue) {
		String v = values.get(key);
		return v == null ? defValue : v;
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	public void remove(String key) {
		values.remove(key);
	}

	/** Removes every key. */
	public void clear() {
		values.clear();
	}

	/**
	 * Returns every key and its value (as a string).
	 *
	 * @return a read-only view of the preferences
	 */
	public Map<String, ?> get() {
		// The view shows later puts and removes, but callers cannot change the map through it.
		return Collections.unmodifiableMap(values);
	}

	/**
	 * Writes the preferences to the store, replacing what it held.
	 */
	public void flush() {
		// Clearing first makes removed keys disappear from the store too.
		store.clear();
		for (Map.Entry<String, String> e : values.entrySet()) {
			store.putString(e.getKey(), e.getValue());
		}
		// Nothing put or removed reaches the store before this. A flush after clear() leaves the
		// store empty.
		store.flush();
	}
}
