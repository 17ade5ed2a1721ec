package com.wm.data;

/**
 * Stand-in for the server's IDataUtil: reads and writes the record behind a cursor. A getter
 * returns null for a missing key or a value of another type.
 */
public class IDataUtil {

	/** Replaces the key's value, or adds the key at the end. */
	public static void put(IDataCursor cursor, String key, Object value) {
		cursor.data.values.put(key, value);
	}

	public static Object get(IDataCursor cursor, String key) {
		return cursor.data.values.get(key);
	}

	public static String getString(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		return value instanceof String ? (String) value : null;
	}

	public static IData getIData(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		return value instanceof IData ? (IData) value : null;
	}

	public static IData[] getIDataArray(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		return value instanceof IData[] ? (IData[]) value : null;
	}

	/** Takes a number or parses a string; the default when the key is missing or not a number. */
	public static int getInt(IDataCursor cursor, String key, int defaultValue) {
		Object value = get(cursor, key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt((String) value);
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
