/*
 * Builds an adapter health report for a Spring Boot actuator health endpoint. doHealthCheck asks
 * the server for the registered adapter types. For each type it lists the connections, and adds
 * statistics and runtime state for the enabled ones. It then lists the listeners with their retry
 * settings and their queried runtime state. If the AS400 package config file exists, that
 * package's connections are added from its own admin services. Helper failures are mostly
 * swallowed, so the result is a partial report rather than an error, and everything ends up in one
 * nested map keyed by adapter type or package.
 */
package com.wm.pkg.art.health;

import com.softwareag.is.health.SagHealthIndicator;
import com.softwareag.is.health.SagHealthIndicatorException;
import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Base64;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.boot.actuate.health.Health;

public class Indicators extends SagHealthIndicator {

	private boolean status = true;
	private static final String AS400_PACKAGE = "WmAS400";
    private static final String NAMESPACE = "Adapters";
    private static final String AS400_CONFIG_FILE = "as400.cnf";
    /**
     * Keys copied from each AS400 getResource result into that connection's entry; a key the
     * result lacks is stored as an empty string, so every AS400 entry has all six keys.
     */
    private static final String[] CONNECTION_PARAMS = {"connectionFactoryType","connectionState",
    		"system","userId","initProgram","currentLibrary"};
    /**
     * Resolved once, when the class is initialised, from the WmAS400 package config directory;
     * checkAS400AdapterExist only tests whether this file is present.
     */
    private static final String AS400_CONFIG_FILE_PATH = Server.getResources().getPackageConfigDir(AS400_PACKAGE, false)+File.separator+AS400_CONFIG_FILE;
	
    /**
     * Passes NAMESPACE to the superclass, and doHealthCheck publishes its details under getName().
     */
    public Indicators() {
        super(NAMESPACE);
    }

	/**
	 * Returns the registered adapter type names as keys, each mapped to true. If the service call
	 * or the reading of its result throws, the map stays empty or keeps only the entries added
	 * before the failure.
	 */
	private HashMap<String, Boolean> listRegisteredAdapterService(){
		
		HashMap<String, Boolean> adapterMap = new HashMap<String, Boolean>();
		try {
			IData result = Service.doInvoke(NSName.create("pub.art:listRegisteredAdapters"), null);
			IDataCursor iDataCursor = result.getCursor();
			IData[] iDataArray = IDataUtil.getIDataArray(iDataCursor, "registeredAdapterList");
			if (iDataArray != null) {
				for (IData iData : iDataArray) {
					IDataCursor adapterCursor = iData.getCursor();
					adapterMap.put(IDataUtil.getString(adapterCursor, "adapterTypeName"), true);
				}
			}
		} catch (Exception e) {
		}
		return adapterMap;
	}
	
	private void getConnectionStatistics(String conAlias, Map<String, Object> conDetails) {
		
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		IDataUtil.put(cursor, "aliasName", conAlias);
		try {
			Map<String, Object> aliasDetail = new HashMap<>();
			IData result = Service.doInvoke(NSName.create("pub.art.connection:getConnectionStatistics"), input);
			IDataCursor iDataCursor = result.getCursor();
			if (iDataCursor == null) {
				return;
			} else {
				result = IDataUtil.getIData(iDataCursor, "connectionStatistics");
				iDataCursor = result.getCursor();
				aliasDetail.put("totalConnections", IDataUtil.getString(iDataCursor, "TotalConnections"));
				aliasDetail.put("busyConnections", IDataUtil.getString(iDataCursor, "BusyConnections"));
				aliasDetail.put("totalHits", IDataUtil.getString(iDataCursor, "TotalHits"));
				aliasDetail.put("totalMisses", IDataUtil.getString(iDataCursor, "TotalMisses"));
				conDetails.put("statistics", aliasDetail);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Adds a "runtimeState" map holding the current and last state and pooling details; it returns
	 * without changes if the service gives no runtimeState.
	 */
	private static void connectionRuntimeState(String conAlias, Map<String, Object> conDetails) {

        IData input = IDataFactory.create();
        IDataCursor cursor = input.getCursor();
        IDataUtil.put(cursor, "aliasName", conAlias);
        try {
            IData result = Service.doInvoke(  NSName.create("wm.art.admin.connection:getConnectionRuntimeState"), input );
            IDataCursor resultCursor = result.getCursor();
            IData runtimeState = IDataUtil.getIData( resultCursor, "runtimeState" );
            if ( runtimeState == null ) {
                return;
            }
            IDataCursor runtimeStateCur = runtimeState.getCursor();
            String currentState = IDataUtil.getString(runtimeStateCur, "current");
            String lastState = IDataUtil.getString(runtimeStateCur, "last");
            // Pooling values default to empty strings, so without a pooling record every pooling
            // key is still present with the value "".
            String poolState = "";
            String minimumPoolSize = "";
            String expireTimeout = "";
            String heartBeatInterval = "";
            String heartBeatEnabled="";
            
            IData pooling = IDataUtil.getIData(runtimeStateCur, "pooling" );
            if(pooling != null) {
                IDataCursor poolingCursor = pooling.getCursor();
                poolState = IDataUtil.getString(poolingCursor, "state");
                minimumPoolSize = IDataUtil.getString(poolingCursor, "minimumPoolSize");
                expireTimeout = IDataUtil.getString(poolingCursor, "expireTimeout");
                heartBeatInterval = IDataUtil.getString(poolingCursor, "heartBeatInterval");
                heartBeatEnabled = IDataUtil.getString(poolingCursor, "heartBeatEnabled");
                poolingCursor.destroy();
            }
            Map<String, Object> poolingDetail = new LinkedHashMap<>();
            poolingDetail.put("state", poolState);
            poolingDetail.put("minimumPoolSize", minimumPoolSize);
            poolingDetail.put("expireTimeout", expireTimeout);
            // The heartbeat keys depend only on heartBeatInterval being non-null. Without a
            // pooling record it is "" and both keys are added as "". When a pooling record lacks
            // heartBeatInterval, getString gives null and both keys are left out.
            if(heartBeatInterval != null) {
            	poolingDetail.put("heartbeatEnabled", heartBeatEnabled);
            	poolingDetail.put("heartBeatInterval", heartBeatInterval);
            }
            
            
            Map<String, Object> aliasDetail = new LinkedHashMap<String, Object>();
            aliasDetail.put("current", currentState);
            aliasDetail.put("last", lastState);
            aliasDetail.put("pooling", poolingDetail);
            
            
            conDetails.put("runtimeState", aliasDetail);
            
            runtimeStateCur.destroy();
            resultCursor.destroy();
            cursor.destroy();
        } catch (Exception e) {
            // On failure only the input cursor is destroyed, and nothing is added to conDetails,
            // because the put comes last in the try block.
            cursor.destroy();
        }
    }
	
	/**
	 * Maps each connection alias of the given adapter type to its connectionState string. If an
	 * alias appears twice, the later state wins. Any failure gives an empty or partial map.
	 */
	private HashMap<String, String> listAdapterConnections(String adapterType) {
		HashMap<String, String> conStateMap = new HashMap<String, String>();
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		IDataUtil.put(cursor, "adapterTypeName", adapterType);
		try {
			IData result = Service.doInvoke(NSName.create("pub.art.connection:listAdapterConnections"), input);
			IDataCursor iDataCursor = result.getCursor();
			if (iDataCursor != null) {
				IData[] iDataArray = IDataUtil.getIDataArray(iDataCursor, "connectionDataList");
				if (iDataArray != null) {
					for (IData iData : iDataArray) {
						IDataCursor connectionCursor = iData.getCursor();
						String connName = IDataUtil.getString(connectionCursor, "connectionAlias");
						String state = IDataUtil.getString(connectionCursor, "connectionState");
						conStateMap.put(connName, state);
					}
				}
			}
		} catch (Exception e) {
		}
		return conStateMap;
	}
	
	private boolean checkAS400AdapterExist() {
		File configFile = new File(AS400_CONFIG_FILE_PATH);
		return configFile.exists();
	}
	
	/**
	 * Lists AS400 resources, then calls getResource once per alias to fill in the
	 * CONNECTION_PARAMS values. An exception stops the loop, but the connections gathered so far
	 * are still stored.
	 */
	private void addAS400ConnectionsDetails(Map<String, Object> adapterDetails) {
		
		ArrayList<Map<String, Object>> connArr = new ArrayList<Map<String, Object>>();
		
		try {
			IData result = Service.doInvoke(NSName.create("wm.as400.admin:listResources"), IDataFactory.create());
			IDataCursor iDataCursor = result.getCursor();
			if (iDataCursor != null) {
				IData[] iDataArray = IDataUtil.getIDataArray(iDataCursor, "source");
				if (iDataArray != null) {
					for (IData iData : iDataArray) {
						IDataCursor connectionCursor = iData.getCursor();
						Map<String, Object> aliasDetail = new HashMap<String, Object>();
						String connName = IDataUtil.getString(connectionCursor, "connectionAlias");
						IData input = IDataFactory.create();
						IDataCursor cursor = input.getCursor();
						IDataUtil.put(cursor, "connectionAlias", connName);
						IData resourceResult = Service.doInvoke(NSName.create("wm.as400.admin:getResource"), input);
						IDataCursor resourceResultCursor = resourceResult.getCursor();
						aliasDetail.put("alias", connName);
						aliasDetail.put("packageName", AS400_PACKAGE);
						for(String param : CONNECTION_PARAMS){
							if(IDataUtil.getString(resourceResultCursor, param)!=null)
								aliasDetail.put(param, IDataUtil.getString(resourceResultCursor, param));
							else
								aliasDetail.put(param, "");
						}
						connArr.add(aliasDetail);
					}
				}
			}
		} catch (Exception e) {
		}
		// Written even when no connections were found, so WmAS400 always shows a Connections list
		// once the config file exists.
		HashMap<String, ArrayList<Map<String, Object>>> adapterAttrMap = new HashMap<String, ArrayList<Map<String, Object>>>();
		adapterAttrMap.put("Connections", connArr);
		adapterDetails.put(AS400_PACKAGE, adapterAttrMap);
	}
	
	private void updateNonARTAdaptersConnectionDetails(Map<String, Object> adapterDetails) {
		
		// AS400 connections are not reported through the registered-adapter services, so they are
		// looked up only when the package config file is present.
		if(checkAS400AdapterExist()) {
			addAS400ConnectionsDetails(adapterDetails);
		}
	}

	/**
	 * The builder is marked up and given the details map even when the outer try catches an
	 * exception; problems appear only inside the details, through reportException or missing
	 * entries.
	 */
	@Override
	public void doHealthCheck(Health.Builder builder) throws SagHealthIndicatorException {
		
		// Passed to each listener's runtime-state query under the key "timeout".
		long timeout = 10L;
		Map<String, Object> adapterDetails = new HashMap<String, Object>();
		try {
			
			HashMap<String, Boolean> adapterMap = listRegisteredAdapterService();
			Set<Map.Entry<String, Boolean>> entrySet = adapterMap.entrySet();

			for (Map.Entry<String, Boolean> entry : entrySet) {
				HashMap<String, ArrayList<Map<String, Object>>> adapterAttrMap = new HashMap<String, ArrayList<Map<String, Object>>>();
				ArrayList<Map<String, Object>> connArr = new ArrayList<Map<String, Object>>();
				ArrayList<Map<String, Object>> listenerArr = new ArrayList<Map<String, Object>>();
				// Always true for maps built by listRegisteredAdapterService, which stores only
				// true.
				if (entry.getValue()) {
					IData input = IDataFactory.create();
					IDataCursor cursor = input.getCursor();
					IDataUtil.put(cursor, "adapterTypeName", entry.getKey());

					try {
						// The same listing service is called again below through
						// listAdapterConnections. This array supplies alias and packageName, while
						// that helper's map supplies the state for each alias.
						IData result = Service.doInvoke(NSName.create("pub.art.connection:listAdapterConnections"),
								input);
						IDataCursor iDataCursor = result.getCursor();
						IData[] iDataArray = IDataUtil.getIDataArray(iDataCursor, "connectionDataList");

						HashMap<String, String> conStateMap = listAdapterConnections(entry.getKey());
						if (iDataArray != null) {
							for (IData iData : iDataArray) {
								Map<String, Object> aliasDetail = new LinkedHashMap<String, Object>();
								IDataCursor connectionCursor = iData.getCursor();
								String connName = IDataUtil.getString(connectionCursor, "connectionAlias");
								aliasDetail.put("alias", connName);
								aliasDetail.put("packageName", IDataUtil.getString(connectionCursor, "packageName"));
								aliasDetail.put("state", conStateMap.get(connName));
								// Only connections whose state is exactly "enabled" get statistics
								// and runtime state. An alias missing from conStateMap gets a null
								// state and is skipped.
								if ("enabled".equals(aliasDetail.get("state"))) {
									getConnectionStatistics(connName, aliasDetail);
									connectionRuntimeState(connName, aliasDetail);
								}
								connArr.add(aliasDetail);

							}
						}
						adapterAttrMap.put("Connections", connArr);
						doListenerHealthCheck(input, listenerArr, adapterAttrMap, timeout);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				adapterDetails.put(entry.getKey(), adapterAttrMap);
			}
			// Runs after the registered adapters, so a WmAS400 entry from this step replaces any
			// entry already stored under that key.
			updateNonARTAdaptersConnectionDetails(adapterDetails);
		} catch (Exception e) {
			reportException(adapterDetails, e);
		}

		builder.up();
		builder.withDetail(getName(), adapterDetails);
	}
	
	/**
	 * Appends one sorted map per listener and sets "Listeners" only when the service returns a
	 * listener array. Any exception, such as a listener name with no namespace node, propagates to
	 * the caller and leaves Listeners unset.
	 */
	private void doListenerHealthCheck(IData input, ArrayList<Map<String, Object>> listenerArr, HashMap<String, ArrayList<Map<String, Object>>> adapterAttrMap, long timeout) throws Exception {		
		IData result = Service.doInvoke(NSName.create("pub.art.listener:listAdapterListeners"), input);					
		IDataCursor iDataCursor = result.getCursor();
		IData[] iDataArray = IDataUtil.getIDataArray(iDataCursor, "listenerDataList");
		if (iDataArray != null) {
			for (IData iData : iDataArray) {
				// A TreeMap keeps the listener's keys in alphabetical order in the published
				// details.
				Map<String, Object> listenerMap = new TreeMap<String, Object>();
				IDataCursor listenerCursor = iData.getCursor();
				String listenerName = IDataUtil.getString(listenerCursor, "listenerNodeName");
				String pkgName = IDataUtil.getString(listenerCursor, "packageName");
				NSNode node = Namespace.current().getNode(NSName.create(listenerName));
				IData asData = node.getAsData();
				listenerMap.put("alias", listenerName);
				listenerMap.put("packageName", pkgName);
				// The listener's own record is reused as the query input, so alias and timeout are
				// written into it before the runtime-state query.
				ValuesEmulator.put(iData, "alias", listenerName);
				int retryBackoffTimeout = getListenerRetryBackoffTimeoutFromProperties(asData);
				int retryLimit = getListenerRetryLimitFromProperties(asData);
				listenerMap.put("retryBackOffTimeout", retryBackoffTimeout);
				listenerMap.put("retryLimit", retryLimit);
				ValuesEmulator.put(iData, "timeout", timeout);					
				Service.doInvoke(NSName.create("pub.art.listener:queryListenerRuntimeState"), iData);
				// properties and runtimeState are read back from the listener record itself, not
				// from the value returned by the query, which is discarded.
				IData propertiesIData = IDataUtil.getIData(listenerCursor, "properties");
				IDataMap listenerPropertiesMap = new IDataMap(propertiesIData);
				IData runtimeState = IDataUtil.getIData(listenerCursor, "runtimeState");
				IDataMap listenerRuntimeStateMap = new IDataMap(runtimeState);
				listenerMap.put("properties", listenerPropertiesMap);
				listenerMap.put("runtimeState", listenerRuntimeStateMap);
				listenerArr.add(listenerMap);
			}
			adapterAttrMap.put("Listeners", listenerArr);
		}
	}

	/**
	 * Accepts every property name and value.
	 */
	@Override
	public boolean validateProperty(String name, String value) throws SagHealthIndicatorException {
		return true;
	}

	/**
	 * Decodes the node's IRTNODE_PROPERTY and returns its retryBackoffTimeout. It returns 0 when
	 * the property is missing or cannot be decoded, and also when the key is absent, because
	 * getInt is given 0 as its default.
	 */
	private static int getListenerRetryBackoffTimeoutFromProperties(IData nodeIData) {

		IDataCursor cursor = nodeIData.getCursor();
		String encodedProperties = IDataUtil.getString(cursor, "IRTNODE_PROPERTY");
		if (null != encodedProperties) {
			IData nodeProperties = stringToIDataNodeProperties(encodedProperties);
			if (null != nodeProperties) {
				IDataCursor nodePropertiesCursor = nodeProperties.getCursor();
			return IDataUtil.getInt(nodePropertiesCursor, "retryBackoffTimeout", 0);
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Same decoding as the backoff lookup, repeated separately for retryLimit, so each listener's
	 * property string is decoded twice. It returns 0 on a missing property, a decode failure or a
	 * missing key.
	 */
	private static int getListenerRetryLimitFromProperties(IData nodeIData) {
		IDataCursor cursor = nodeIData.getCursor();
		String encodedProperties = IDataUtil.getString(cursor, "IRTNODE_PROPERTY");
		if (null != encodedProperties) {
			IData nodeProperties = stringToIDataNodeProperties(encodedProperties);
			if (null != nodeProperties) {
				IDataCursor nodePropertiesCursor = nodeProperties.getCursor();
				return IDataUtil.getInt(nodePropertiesCursor, "retryLimit", 0);
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	// Decodes Base64-encoded, binary-coded IData; returns null if decoding fails.
	public static IData stringToIDataNodeProperties(String encodedData) {
		// Held outside the try block so that finally can close it; close errors are ignored.
		ByteArrayInputStream bis = null;
		try {
			IDataBinCoder coder = new IDataBinCoder();
			byte[] encodedIData = encodedData.getBytes("UTF-8");
			byte[] decoded = Base64.decode(encodedIData);
			bis = new ByteArrayInputStream(decoded);
			return coder.decode(bis);
		} catch (Throwable e) {
			return null;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Throwable exception) {
				}
				bis = null;
			}
		}
	}

}
