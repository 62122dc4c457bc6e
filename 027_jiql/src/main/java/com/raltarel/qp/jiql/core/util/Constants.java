/*
 * Holds configuration names shared across the agent: most entries are dotted property keys, and a
 * few are fixed values such as a file name, folder names and port defaults.
 */
package com.raltarel.qp.jiql.core.util;

public class Constants {

	/**
	 * A file name rather than a key; getAgentId's error text names this file as a place to set
	 * agent.id.
	 */
	public static final String QAGENT_CONFIG_FILE = "agent.conf";
	public static final String CENTRAL_HOST="central.host";
	public static final String CENTRAL_WEBSOCKET_PORT="central.websocket.port";

	public static final String QP_H2_WEBCONSOLE_ENABLED="database.h2.webconsole.enable";
	public static final String QP_H2_WEBCONSOLE_PORT="database.h2.webconsole.port";
	public static final String QP_H2_WEBCONSOLE_ARGS="database.h2.webconsole.args";
	
	public static final String QP_DATABASE_AGENT_JPA_DIALECT="database.agent.jpa.dialect";

	public static final String QAGENT_DEVICE_CONTROLLER_WS_PORT = "device.deviceController.websocket.port";
	public static final String QAGENT_DEVICE_CONTROLLER_CONNECTION_TIMEOUT= "qmdc.connectionTimeoutMillis";
	public static final String QAGENT_DEVICE_CONTROLLER_HEARTBEAT_TIMEOUT= "device.heartbeat.timeout";
	/**
	 * These are port values rather than keys, and as strings they can be passed directly as
	 * getProperty defaults.
	 */
	public static final String QAGENT_WS_DEFAULT_PORT = "18888";
	public static final String QAGENT_CENTRAL_WS_DEFAULT_PORT = "8888";

	/**
	 * A relative folder name rather than a property key.
	 */
	public static final String JIQL_CFG_FOLDER_RELATIVE_PATH="conf";
	
	public static final String JIQL_MEDIA_DOWNLOAD_SCHEDULE="jiql.media.download.intervals";
	/**
	 * A plain folder name, unlike the media.cms.* keys beside it, which CommonPropertiesUtil reads
	 * by the same literal strings.
	 */
	public static final String JIQL_MEDIA_FOLDER="media";
	public static final String MEDIA_CMS_PROTOCOL="media.cms.protocol";
	public static final String MEDIA_CMS_IP="media.cms.ip";
	public static final String MEDIA_CMS_PORT="media.cms.port";

	public static final String JIQL_STAT_UPLOAD_ENABLED="stat.upload.enabled";
	public static final String JIQL_STAT_UPLOAD_SCHEDULE="jiql.stat.upload.intervals";
	public static final String STAT_SERVER_ADDRESS="stat.server.address";
	public static final String STAT_SERVER_PORT="stat.server.port";
	public static final String STAT_SERVER_RESOURCE="stat.server.resource";
	public static final String STAT_MAX_THREADS="stat.sender.threadPoolSize";

	public static final String WEB_SECURE = "bootstrap.web.secure";
	public static final String JETTY_SHUTDOWN_KEY = "bootstrap.web.shutdown.key";
	public static final String WEB_APPLICATIONS = "bootstrap.web.applications";
	public static final String WEB_PORT = "bootstrap.web.port";
	public static final String WEB_SECURE_PORT = "bootstrap.web.secure_port";
	public static final String WEB_KEYSTORE = "bootstrap.web.keystore";
	/**
	 * Both keystore password keys contain "password", so PropertiesUtil masks their values as
	 * ****** in its debug log.
	 */
	public static final String WEB_KEYSTORE_PWD = "bootstrap.web.keystore.password";
	public static final String WEB_KEYSTORE_PWD_ENCRYPTED = "bootstrap.web.keystore.password.encrypted";
	public static final String WEB_WEBAPPS_DIR = "bootstrap.web.webapps.dir";
	public static final String JETTY_STOP_PORT = "bootstrap.web.shutdown.port";

	public static final String DEVICE_MANAGER_MAX_DEVICES = "dm.maxDevices";
}
