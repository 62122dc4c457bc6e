/*
 * Keeps in-memory state for devices as one small key-value map per device id, created on the first
 * write for that device. getState returns null for an unknown device or key, and setState adds or
 * replaces one entry. resetDeviceStates drops every device, or only those that
 * CommonUtil.getBranchId places in the given branch. The outer map is itself created lazily on
 * first use.
 */
package com.raltarel.qp.jiql.core.dm;

import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The {@link RuntimeDeviceStates} holds runtime state values of devices in memory, keyed by device id.
 *
 */
@Component
public class RuntimeDeviceStates {

    private static final Logger log = LoggerFactory.getLogger(RuntimeDeviceStates.class);

    private Map<Long, Map<String, Object>> deviceStateMaps;

    public Object getState(Long deviceId, String key) {
        Map<String, Object> deviceState = getDeviceStateMaps().get(deviceId);
        if (deviceState == null) {
            return null;
        }
        return deviceState.get(key);
    }

    public void resetDeviceStates(Integer branchId) {
        Map<Long, Map<String, Object>> deviceStateMaps = getDeviceStateMaps();
        if (branchId == null) {
            deviceStateMaps.clear();
        }
        else {
            // Removing entries while iterating the key set is permitted because the outer map is a
            // ConcurrentHashMap.
            for (Long key : deviceStateMaps.keySet()) {
                if (CommonUtil.getBranchId(key) == branchId.intValue()) {
                    deviceStateMaps.remove(key);
                }
            }
        }
    }

    private Map<Long, Map<String, Object>> getDeviceStateMaps() {
        if (deviceStateMaps == null) {
            createDeviceStateMap();
        }
        return deviceStateMaps;
    }

    private synchronized void createDeviceStateMap() {
        // Checked again inside the synchronized method so two threads that both saw null create
        // only one map.
        if (deviceStateMaps == null) {
            deviceStateMaps = new ConcurrentHashMap<Long, Map<String, Object>>();
        }
    }

    public void setState(Long deviceId, String key, Object value) {
        if (value instanceof Subject) {
            log.debug("Adding subject principal \"{}\" for device \"{}\" (stateKey : \"{}\")", new Object[] { ((Subject) value).getPrincipal(), deviceId, key });
        }
        // Writers lock the outer map so two first writes for the same device cannot each create a
        // separate inner map and lose one key; once getDeviceStateMaps returns, the field used
        // below is non-null.
        synchronized (getDeviceStateMaps()) {
            Map<String, Object> deviceStateMap;
            if (deviceStateMaps.containsKey(deviceId)) {

                // Get the state from the map
                deviceStateMap = deviceStateMaps.get(deviceId);
            }
            else {
                // Make a new state map for this device
                deviceStateMap = new ConcurrentHashMap<String, Object>(5);
            }
            deviceStateMap.put(key, value);
            deviceStateMaps.put(deviceId, deviceStateMap);
        }
    }

}
