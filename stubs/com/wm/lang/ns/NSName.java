package com.wm.lang.ns;

/** Stand-in for the server's NSName: the full name of a namespace node or service. */
public class NSName {

	private final String name;

	private NSName(String name) {
		this.name = name;
	}

	public static NSName create(String name) {
		return new NSName(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
