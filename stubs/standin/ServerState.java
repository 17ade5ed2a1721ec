package standin;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.boot.json.JsonParserFactory;

/**
 * Stand-in for the server's adapter services and namespace. Loads the server state,
 * {@code <home>/server.json}, and registers the services and listener nodes that Indicators
 * uses; each service finds its answer in that state from its input.
 */
public final class ServerState {

	private ServerState() {
	}

	public static void load(File home) throws IOException {
		// Spring's basic JSON parser takes a record in a list for text when white space stands before it.
		String json = Files.readString(new File(home, "server.json").toPath()).replaceAll(",\\s+\\{", ",{");
		IData state = (IData) toIData(JsonParserFactory.getJsonParser().parseMap(json));
		IData[] adapters = (IData[]) get(state, "adapters");
		IData[] as400 = (IData[]) get(state, "as400Connections");
		IData[] connections = all(adapters, "connections");
		IData[] listeners = all(adapters, "listeners");
		Service.register("pub.art:listRegisteredAdapters",
				p -> put(p, "registeredAdapterList", pickAll(adapters, "adapterTypeName")));
		Service.register("pub.art.connection:listAdapterConnections",
				p -> put(p, "connectionDataList", pickAll((IData[]) get(adapter(adapters, p), "connections"),
						"connectionAlias", "packageName", "connectionState")));
		Service.register("pub.art.connection:getConnectionStatistics",
				p -> put(p, "connectionStatistics", pick(get(connection(connections, p), "statistics"), new IData(),
						"TotalConnections", "BusyConnections", "TotalHits", "TotalMisses")));
		Service.register("wm.art.admin.connection:getConnectionRuntimeState",
				p -> put(p, "runtimeState", pick(get(connection(connections, p), "runtimeState"), new IData(),
						"current", "last", "pooling")));
		Service.register("pub.art.listener:listAdapterListeners",
				p -> put(p, "listenerDataList", pickAll((IData[]) get(adapter(adapters, p), "listeners"),
						"listenerNodeName", "packageName")));
		Service.register("pub.art.listener:queryListenerRuntimeState",
				p -> pick(find(listeners, "listenerNodeName", get(p, "alias")), p,
						"properties", "runtimeState"));
		Service.register("wm.as400.admin:listResources", p -> put(p, "source", pickAll(as400, "connectionAlias")));
		Service.register("wm.as400.admin:getResource",
				p -> pick(find(as400, "connectionAlias", get(p, "connectionAlias")), p, "connectionFactoryType",
						"connectionState", "system", "userId", "initProgram", "currentLibrary"));
		for (IData node : (IData[]) get(state, "nodes")) {
			IData asData = new IData();
			IData properties = (IData) get(node, "properties");
			if (properties != null) {
				ByteArrayOutputStream encoded = new ByteArrayOutputStream();
				new IDataBinCoder().encode(encoded, properties);
				put(asData, "IRTNODE_PROPERTY", Base64.getEncoder().encodeToString(encoded.toByteArray()));
			}
			Namespace.current().putNode((String) get(node, "name"), new NSNode(asData));
		}
	}

	/** JSON objects become records, lists of objects record arrays. */
	@SuppressWarnings("unchecked")
	private static Object toIData(Object json) {
		if (json instanceof Map) {
			IData data = new IData();
			((Map<String, Object>) json).forEach((key, value) -> put(data, key, toIData(value)));
			return data;
		}
		if (json instanceof List) {
			return ((List<Object>) json).stream().map(ServerState::toIData).toArray(IData[]::new);
		}
		return json;
	}

	private static Object get(Object data, String key) {
		return data == null ? null : IDataUtil.get(((IData) data).getCursor(), key);
	}

	private static void put(IData data, String key, Object value) {
		if (value != null) {
			IDataUtil.put(data.getCursor(), key, value);
		}
	}

	/** Copies the keys that the record holds into another; null for no record. */
	private static IData pick(Object from, IData to, String... keys) {
		if (from == null) {
			return null;
		}
		for (String key : keys) {
			put(to, key, get(from, key));
		}
		return to;
	}

	private static IData[] pickAll(IData[] records, String... keys) {
		return records == null ? null
				: Arrays.stream(records).map(record -> pick(record, new IData(), keys)).toArray(IData[]::new);
	}

	private static IData find(IData[] records, String key, Object value) {
		return Arrays.stream(records).filter(r -> Objects.equals(get(r, key), value)).findFirst().orElse(null);
	}

	private static IData[] all(IData[] adapters, String key) {
		return Arrays.stream(adapters).map(a -> (IData[]) get(a, key)).filter(Objects::nonNull)
				.flatMap(Arrays::stream).toArray(IData[]::new);
	}

	private static IData adapter(IData[] adapters, IData pipeline) {
		return find(adapters, "adapterTypeName", get(pipeline, "adapterTypeName"));
	}

	private static IData connection(IData[] connections, IData pipeline) {
		return find(connections, "connectionAlias", get(pipeline, "aliasName"));
	}
}
