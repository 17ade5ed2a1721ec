package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.LinkedHashMap;

/**
 * Stand-in for the server's IDataMap: the record as a map, in its order, nested records as maps
 * too; empty for null.
 */
public class IDataMap extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public IDataMap(IData data) {
		if (data == null) {
			return;
		}
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			Object value = cursor.getValue();
			put(cursor.getKey(), value instanceof IData ? new IDataMap((IData) value) : value);
		}
		cursor.destroy();
	}
}
