package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the server's namespace: the nodes it holds, by full name. */
public class Namespace {

	private static final Namespace CURRENT = new Namespace();

	private final Map<String, NSNode> nodes = new HashMap<>();

	public static Namespace current() {
		return CURRENT;
	}

	/** Null for a name it doesn't hold. */
	public NSNode getNode(NSName name) {
		return nodes.get(name.toString());
	}

	public void putNode(String name, NSNode node) {
		nodes.put(name, node);
	}
}
