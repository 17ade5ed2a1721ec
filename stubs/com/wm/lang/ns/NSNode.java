package com.wm.lang.ns;

import com.wm.data.IData;

/** Stand-in for the server's NSNode: a namespace node with its data. */
public class NSNode {

	private final IData data;

	public NSNode(IData data) {
		this.data = data;
	}

	public IData getAsData() {
		return data;
	}
}
