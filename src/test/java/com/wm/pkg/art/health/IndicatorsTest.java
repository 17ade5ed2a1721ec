/*
 * Tests Indicators.doHealthCheck end to end: server state is loaded once from the folder in the
 * system property server.home, and each check builds a fresh Spring Health. The assertions then
 * walk its details: "Adapters" maps each adapter name to a map whose "Connections" and "Listeners"
 * lists hold one map per alias. The helpers check, adapter and list share that path. The WmAS400
 * config file is the only state that a test changes, and it is deleted after every test.
 */
package com.wm.pkg.art.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;

import standin.ServerState;

/** Runs the real Indicators against the stand-in server loaded from test resources/server. */
class IndicatorsTest {

	/**
	 * new File(null) throws NullPointerException, so server.home must be set before this class
	 * initialises.
	 */
	private static final File HOME = new File(System.getProperty("server.home"));
	/**
	 * Its presence alone, even as an empty file, is expected to add the WmAS400 section.
	 */
	private static final File AS400_CONFIG = new File(HOME, "packages/WmAS400/config/as400.cnf");

	/**
	 * Loaded once, because the registered services and namespace nodes are held statically and
	 * stay in place for every test.
	 */
	@BeforeAll
	static void loadServer() throws Exception {
		ServerState.load(HOME);
	}

	@AfterEach
	void removeAs400Config() {
		// Returns false when the file was never made, and that result is ignored.
		AS400_CONFIG.delete();
	}

	private static Health check() throws Exception {
		// A new Builder starts at Status.UNKNOWN, so any UP seen by a test must come from
		// Indicators.
		Health.Builder builder = new Health.Builder();
		new Indicators().doHealthCheck(builder);
		return builder.build();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> adapter(Health health, String name) {
		// Gives null for an adapter that is not reported, so list() then throws
		// NullPointerException rather than returning null.
		return (Map<String, Object>) ((Map<String, Object>) health.getDetails().get("Adapters")).get(name);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Health health, String adapter, String key) {
		return (List<Map<String, Object>>) adapter(health, adapter).get(key);
	}

	@Test
	void reportsEachAdapterWithItsConnectionsUp() throws Exception {
		Health health = check();
		assertEquals(Status.UP, health.getStatus());
		assertEquals(Set.of("DatabaseAdapter", "QueueAdapter", "FileAdapter"),
				((Map<?, ?>) health.getDetails().get("Adapters")).keySet());
		// The list keeps the order of the connections, so index 0 is the enabled alias and index 1
		// the disabled one.
		Map<String, Object> enabled = list(health, "DatabaseAdapter", "Connections").get(0);
		assertEquals(List.of("db:main", "Orders", "enabled"),
				List.of(enabled.get("alias"), enabled.get("packageName"), enabled.get("state")));
		// Statistics are expected under lower camel case keys, with the counts as strings.
		assertEquals(Map.of("totalConnections", "5", "busyConnections", "2", "totalHits", "40", "totalMisses", "1"),
				enabled.get("statistics"));
		assertEquals(Map.of("current", "connected", "last", "connecting", "pooling", Map.of("state", "started",
				"minimumPoolSize", "1", "expireTimeout", "1000", "heartbeatEnabled", "true", "heartBeatInterval", "60")),
				enabled.get("runtimeState"));
		// A disabled connection is expected to carry only its alias, package and state, with no
		// statistics or runtimeState.
		assertEquals(Map.of("alias", "db:archive", "packageName", "Orders", "state", "disabled"),
				list(health, "DatabaseAdapter", "Connections").get(1));
	}

	@Test
	void reportsListenersWithRetryValuesFromTheirNode() throws Exception {
		// The retry values are expected as Integers read from the listener's namespace node, not
		// as strings, and properties hold only the connection entry.
		assertEquals(List.of(Map.of("alias", "db:poll", "packageName", "Orders", "retryLimit", 3,
				"retryBackOffTimeout", 20, "properties", Map.of("connection", "db:main"),
				"runtimeState", Map.of("state", "enabled"))), list(check(), "DatabaseAdapter", "Listeners"));
	}

	@Test
	void reportsAs400ConnectionsWhenItsConfigExists() throws Exception {
		// createNewFile throws IOException when the parent folder is missing, so the folders come
		// first.
		AS400_CONFIG.getParentFile().mkdirs();
		AS400_CONFIG.createNewFile();
		List<Map<String, Object>> connections = list(check(), "WmAS400", "Connections");
		assertEquals(Map.of("alias", "a:main", "packageName", "WmAS400", "connectionFactoryType", "pooled",
				"connectionState", "enabled", "system", "ledger", "userId", "LEDGER", "initProgram", "INIT",
				"currentLibrary", "LIB"), connections.get(0));
		// A value the connection lacks is expected as an empty string, not left out or null.
		assertEquals("", connections.get(1).get("currentLibrary"));
		assertEquals("BATCH", connections.get(1).get("userId"));
	}

	@Test
	void leavesAs400OutWithoutItsConfig() throws Exception {
		// Without the config file, the WmAS400 key is expected to be absent altogether rather than
		// present and empty.
		assertFalse(((Map<?, ?>) check().getDetails().get("Adapters")).containsKey("WmAS400"));
	}

	@Test
	void decodesEncodedNodePropertiesOnly() throws Exception {
		IData record = IDataFactory.create();
		IDataUtil.put(record.getCursor(), "retryLimit", 7);
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		new IDataBinCoder().encode(encoded, record);
		// Encodes the record the way node properties are held, binary-coded and then Base64, to
		// test the round trip.
		IData decoded = Indicators.stringToIDataNodeProperties(Base64.getEncoder().encodeToString(encoded.toByteArray()));
		assertEquals(7, IDataUtil.getInt(decoded.getCursor(), "retryLimit", 0));
		// The argument is valid Base64 whose bytes are not an encoded record, and the call is
		// expected to give null rather than throw.
		assertNull(Indicators.stringToIDataNodeProperties("bm90IGEgcmVjb3Jk"));
	}

	@Test
	void acceptsAnyProperty() throws Exception {
		// Even a negative timeout is accepted.
		assertTrue(new Indicators().validateProperty("timeout", "-1"));
	}

	@Test
	void listenerWithoutNodeDropsListenersButKeepsConnections() throws Exception {
		Health health = check();
		// A listener whose node is absent drops the whole Listeners key, while the adapter's
		// connections are still reported.
		assertFalse(adapter(health, "FileAdapter").containsKey("Listeners"));
		assertEquals(List.of(Map.of("alias", "f:in", "packageName", "Files", "state", "disabled")),
				list(health, "FileAdapter", "Connections"));
	}

	@Test
	void fillsMissingStatisticsPoolingAndHeartbeat() throws Exception {
		List<Map<String, Object>> connections = list(check(), "QueueAdapter", "Connections");
		// A connection without statistics is expected to have no statistics key at all.
		assertFalse(connections.get(0).containsKey("statistics"));
		// Missing pooling fields are filled with empty strings, while current and last keep their
		// values.
		assertEquals(Map.of("current", "connected", "last", "connected", "pooling", Map.of("state", "",
				"minimumPoolSize", "", "expireTimeout", "", "heartbeatEnabled", "", "heartBeatInterval", "")),
				connections.get(0).get("runtimeState"));
		// When pooling has a state, only the keys present are expected, so the heartbeat entries
		// are absent here.
		assertEquals(Map.of("state", "started", "minimumPoolSize", "2", "expireTimeout", "500"),
				((Map<?, ?>) connections.get(1).get("runtimeState")).get("pooling"));
	}

	@Test
	void nodeWithoutPropertiesGivesZeroRetries() throws Exception {
		Map<String, Object> listener = list(check(), "QueueAdapter", "Listeners").get(0);
		// A node that has no properties is expected to give 0 for both retry values.
		assertEquals(List.of(0, 0), List.of(listener.get("retryLimit"), listener.get("retryBackOffTimeout")));
	}
}
