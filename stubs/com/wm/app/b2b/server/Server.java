package com.wm.app.b2b.server;

/** Stand-in for the server's Server: gives its resources. */
public class Server {

	private static final Resources RESOURCES = new Resources();

	public static Resources getResources() {
		return RESOURCES;
	}
}
