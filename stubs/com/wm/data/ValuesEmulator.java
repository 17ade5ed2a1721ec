package com.wm.data;

/** Stand-in for the server's ValuesEmulator: writes a key straight into a record. */
public class ValuesEmulator {

	public static void put(IData data, String key, Object value) {
		IDataUtil.put(data.getCursor(), key, value);
	}
}
