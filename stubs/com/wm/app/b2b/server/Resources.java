package com.wm.app.b2b.server;

import java.io.File;

/**
 * Stand-in for the server's Resources: folders under the server home, the system property
 * "server.home" (default: the working directory).
 */
public class Resources {

	/** {@code <server home>/packages/<package>/config}, made only when create is true. */
	public File getPackageConfigDir(String packageName, boolean create) {
		File dir = new File(System.getProperty("server.home", "."), "packages/" + packageName + "/config");
		if (create) {
			dir.mkdirs();
		}
		return dir;
	}
}
