package com.wm.data;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Stand-in for the server's IData: an ordered record of keys and values, read and written through
 * cursors.
 */
public class IData implements Serializable {

	private static final long serialVersionUID = 1L;

	final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

	public IDataCursor getCursor() {
		return new IDataCursor(this);
	}
}
