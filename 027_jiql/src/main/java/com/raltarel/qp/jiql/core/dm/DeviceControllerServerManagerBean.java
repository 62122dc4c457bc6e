/*
 * Starts and stops the device controller servers supplied as plugins, and tracks the running ones
 * by name. Spring injects the plugin and device managers through the setters. init then starts
 * every server that getDeviceControllerServers can instantiate, and teardown stops them again
 * before the bean is destroyed. start and stop return how many servers actually changed state; the
 * single-server variants return whether that one did. startedServers is the shared record: an
 * entry is added only after a server starts without an exception and removed only after it stops
 * without one.
 */
package com.raltarel.qp.jiql.core.dm;

import com.raltarel.qp.api.device.DeviceControllerServer;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.api.plugin.PluginUtil;
import com.raltarel.qp.exception.QRuntimeException;
import com.raltarel.qp.jiql.plugins.PluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Manager for {@link DeviceControllerServer} instances.
 */
public class DeviceControllerServerManagerBean implements DeviceControllerServerManager {

    private static final Logger log = LoggerFactory.getLogger(DeviceControllerServerManager.class);

    PluginManager pluginManager;

    DeviceManager deviceManager;

    /**
     * Keyed by server name, so two servers reporting the same name cannot both be recorded as
     * running; the second start is refused.
     */
    Map<String, DeviceControllerServer> startedServers = new HashMap<>();

    @PostConstruct
    public void init() {
        // Without a DeviceManager nothing is started, since each server is handed that manager
        // when it starts.
        if (deviceManager != null) {
            start();
        }
        else {
            log.warn("Initialization failure. Could not start custom DeviceController servers. Missing required reference to DeviceManager");
        }
    }

    @PreDestroy
    public void teardown() {
        stop();
    }

    @Override
    public int start() {
        int started = 0;
        for (DeviceControllerServer server : getDeviceControllerServers()) {
            // Failures are not fatal: with three servers where one throws on start, the loop still
            // tries the rest and returns 2.
            started = (start(server)) ? started + 1 : started;
        }
        return started;
    }

    @Override
    public int stop() {
        int stopped = 0;
        // Iterate over a copy, as stop(String) removes entries from startedServers
        for (DeviceControllerServer server : new ArrayList<>(startedServers.values())) {
            stopped = (stop(server.getName())) ? stopped + 1 : stopped;
        }
        return stopped;
    }

    @Override
    public boolean start(DeviceControllerServer server) {
        boolean started = false;
        if (server != null) {
            if (!startedServers.containsKey(server.getName())) {
                try {
                    log.info("Starting DeviceControllerServer [{}]", server.getName());
                    // The map entry is written only after start returns, so a server whose start
                    // throws is logged, left unrecorded and can be tried again later.
                    server.start(deviceManager);
                    startedServers.put(server.getName(), server);
                    started = true;
                }
                catch (Exception e) {
                    log.error("Could not start configured DeviceControllerServer [{}] : {}", server.getName(), e.getMessage());
                }
            }
            else {
                log.warn("Asked to start DeviceControllerServer [{}], but it should already be started.", server.getName());
            }
        }
        else {
            // The cast makes the null a single placeholder argument instead of a null varargs
            // array.
            log.error("Could not start DeviceControllerServer [{}]. Server is not configured.", (Object) null);
        }
        return started;
    }

    @Override
    public boolean stop(String serverName) {
        boolean stopped = false;
        DeviceControllerServer server = startedServers.get(serverName);
        if (server != null) {
            try {
                server.stop();
                // If stop throws, this removal is skipped and the server stays recorded as
                // started, so a later stop call tries it again.
                startedServers.remove(server.getName());
                stopped = true;
            }
            catch (Exception e) {
                log.error("Could not stop configured DeviceControllerServer [{}] : {}", server.getName(), e.getMessage());
            }
        }
        else {
            log.info("Tried to stop DeviceControllerServer [{}], but it was never started.", serverName);
        }
        return stopped;
    }

    /**
     * Gets all custom {@link DeviceControllerServer} plugins.
     *
     * @return A list of available custom {@link DeviceControllerServer}s.
     */
    public List<DeviceControllerServer> getDeviceControllerServers() {
        // Plugins whose instance cannot be built raise QRuntimeException and are logged and left
        // out, so the result can be shorter than the plugin list, or empty.
        List<? extends Plugin> plugins = pluginManager.getPlugins(PluginType.DEVICE_CONTROLLER_SERVER);
        List<DeviceControllerServer> deviceControllerServers = new ArrayList<>(plugins.size());
        for (Plugin plugin : plugins) {
            DeviceControllerServer deviceControllerServer;
            try {
                deviceControllerServer = (DeviceControllerServer) PluginUtil.getPluginInstance(plugin);
                deviceControllerServers.add(deviceControllerServer);
            }
            catch (QRuntimeException e) {
                log.warn("Exception caught loading/starting custom DeviceControllerServer: " + e.getMessage());
            }
        }
        return deviceControllerServers;
    }

    // ///////////////////////////////////////////////////////////////
    // Spring specific required methods
    // ///////////////////////////////////////////////////////////////

    @Autowired
    public void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Autowired
    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }
}
