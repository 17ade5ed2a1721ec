package com.wm.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the server's IDataCursor: a live view of one record, which can also step through
 * its keys in order. A destroyed cursor can no longer be used.
 */
public class IDataCursor {

	IData data;
	private Iterator<Map.Entry<String, Object>> entries;
	private Map.Entry<String, Object> entry;

	IDataCursor(IData data) {
		this.data = data;
	}

	/** Moves to the next key; false once past the last one. */
	public boolean next() {
		if (entries == null) {
			entries = new ArrayList<>(data.values.entrySet()).iterator();
		}
		entry = entries.hasNext() ? entries.next() : null;
		return entry != null;
	}

	public String getKey() {
		return entry.getKey();
	}

	public Object getValue() {
		return entry.getValue();
	}

	public void destroy() {
		data = null;
	}
}
