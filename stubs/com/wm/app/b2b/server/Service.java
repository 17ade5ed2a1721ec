package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the server's Service: runs a registered service on a pipeline, into which the
 * service writes its outputs.
 */
public class Service {

	private static final Map<String, Consumer<IData>> SERVICES = new HashMap<>();

	public static void register(String name, Consumer<IData> service) {
		SERVICES.put(name, service);
	}

	/** Returns the pipeline given, or a new one for null; an unknown service name throws. */
	public static IData doInvoke(NSName name, IData pipeline) {
		Consumer<IData> service = SERVICES.get(name.toString());
		if (service == null) {
			throw new IllegalArgumentException("No such service: " + name);
		}
		IData result = pipeline == null ? new IData() : pipeline;
		service.accept(result);
		return result;
	}
}
