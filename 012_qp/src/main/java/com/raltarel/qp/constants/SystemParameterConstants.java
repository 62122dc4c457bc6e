/*
 * Collects the string keys for system parameters as public static final String fields, grouped by
 * area. Each value is a dotted key, and a field name does not always spell its key, so compare the
 * two before relying on either. Each field is a compile-time constant, so Java copies the literal
 * into every class that reads it. A changed key string reaches those classes only when they are
 * recompiled as well.
 */
package com.raltarel.qp.constants;

/**
 * Container for system parameter keys
 */
public class SystemParameterConstants {
  // General parameters
  public final static String WEEKEND_DAYS = "general.weekend.days";

  /**
   * The license keys start with "license." rather than "general.", although their field names
   * carry the GENERAL_ prefix; the same holds for "widgets.init.installed".
   */
  public final static String GENERAL_LICENSE_LICENSEE = "license.licensee.name";
  public final static String GENERAL_LICENSE_PRODUCT_NAME = "license.product.name";
  public final static String GENERAL_LICENSE_SERIAL_NUMBER = "license.serial.number";
  public final static String GENERAL_WIDGETS_INSTALLED = "widgets.init.installed";
  public final static String GENERAL_SYSTEM_LOCALE = "general.system.locale";
  public final static String GENERAL_BEAT_ENABLED = "general.beat.enabled";
  
  public final static String AGENT_ACTIVITY_LOG_THRESHOLD = "agent.activity.log.threshold";
  /**
   * This key mixes a camelCase segment, "uploadToCentral", into the dotted form, and the exact
   * spelling, case included, is the whole key.
   */
  public final static String CFM_EVENTS_UPLOAD_TO_CENTRAL = "cfm.events.uploadToCentral";
  
  // Stat manager connector parameters.
  public final static String STAT_MANAGER_ADDRESS_HOST = "stat.upload.address.host";
  /**
   * Host, port and resource are separate keys under the "stat.upload.address." prefix, while
   * STAT_MANAGER_ENABLED drops the "address" segment.
   */
  public final static String STAT_MANAGER_ADDRESS_PORT = "stat.upload.address.port";
  public final static String STAT_MANAGER_ADDRESS_RESOURCE = "stat.upload.address.resource";
  public final static String STAT_MANAGER_ENABLED = "stat.upload.enabled";
  
  /**
   * The appointment keys share "appointment.sync.", and this one is also the leading part of
   * APPOINTMENT_DELETE_TIME and APPOINTMENT_DELETE_OLDER_THAN_NO_OF_DAYS, yet each stays a
   * separate exact string.
   */
  public final static String APPOINTMENT_SYNC_DELETE = "appointment.sync.delete";
  
  public final static String APPOINTMENT_SYNC_FETCH = "appointment.sync.fetch";
  
  public final static String APPOINTMENT_CALLBACK_URLS = "appointment.sync.callback.urls";
  
  public final static String APPOINTMENT_UPDATE_CALLBACK_ENABLED = "appointment.sync.callback.enabled";
  
  public final static String APPOINTMENT_EVENTS_ENABLED = "appointment.sync.cfm.events.enabled";

  public final static String CFM_RECYCLE_MAX_NO_RECYCLES = "cfm.recycle.max.no.recycles";
  
  /**
   * The key is just "cfm.sort.policy"; the multi-visit wording lives only in the field name.
   */
  public final static String CFM_MULTI_VISIT_SORT_POLICY = "cfm.sort.policy";
  
  public final static String MEDIA_AGENT_MAX_DOWNLOAD_SIZE_BYTES = "media.agent.maxDownloadSizeBytes";

  /**
   * This key sits under "media.agent.download." and ends in "noDays", so its value counts days,
   * even though the field name leaves out the AGENT segment.
   */
  public final static String MEDIA_DOWNLOAD_PREDOWNLOAD_NO_OF_DAYS = "media.agent.download.preDownload.noDays";
  
  public final static String CFM_RECYCLE_INSERT_DELAY = "cfm.recycle.insert.delay";
  
  public final static String APPOINTMENT_DELETE_TIME = "appointment.sync.delete.time";
  
  /**
   * The day count here is spelled "noofdays", unlike "noDays" in the media pre-download key, so
   * the two keys cannot be built from one pattern.
   */
  public final static String APPOINTMENT_DELETE_OLDER_THAN_NO_OF_DAYS = "appointment.sync.delete.older.than.noofdays";

  public final static String APPOINTMENT_BLOCK_EARLY_VISIT= "appointment.sync.cfm.block.early.visit";

  /**
   * The fault upload keys pair an on/off flag with a schedule, a resend interval whose key names
   * minutes, and a level.
   */
  public final static String FAULT_UPLOAD_ENABLED = "fault.upload.enabled";
  
  public final static String FAULT_UPLOAD_SCHEDULE = "fault.upload.schedule";

  public final static String FAULT_UPLOAD_RESEND_INTERVAL_MINUTES = "fault.upload.resendIntervalMinutes";

  public final static String FAULT_UPLOAD_LEVEL = "fault.upload.level";

  
  public final static String MEDIA_DOWNLOAD_INTERVAL = "media.agent.download.interval";
  /**
   * The concurrency key sits under "media.agent.download." although the field name says
   * MEDIA_SYNC.
   */
  public final static String MEDIA_SYNC_MAX_CONCURRENT_THREADS = "media.agent.download.maxConcurrentThreads";
  public final static String MEDIA_DOWNLOAD_SCHEDULE = "media.agent.download.schedule";
  public final static String MEDIA_DELETE_SCHEDULE = "media.agent.delete.schedule";
  
  public final static String SE_BROWSER_ALLOW_CHROME_FRAME= "se.browser.allow.chrome.frame";
	/**
	 * <code>resend.interval.minutes</code> sets how often resending stat data
	 * will be scheduled 
	 *
	 * <code>batch.size</code> sets the number of data items to be resent each
	 * interval.
	 */
	public final static String STAT_UPLOAD_RESEND_INTERVAL_MINUTES = "stat.upload.resend.intervalMinutes";
	/**
	 * Batch size and schedule share the "stat.upload." prefix with the stat manager keys above, so
	 * stat upload settings span both groups.
	 */
	public final static String STAT_UPLOAD_BATCH_SIZE = "stat.upload.resend.batchSize";
	public final static String STAT_UPLOAD_SCHEDULE = "stat.upload.schedule";

	/**
	 * Central and agent get separate end-of-day schedule keys that differ only in the last
	 * segment.
	 */
	public final static String STAT_END_OF_DAY_SCHEDULE_CENTRAL = "stat.endOfDay.schedule.central";
	public final static String STAT_END_OF_DAY_SCHEDULE_AGENT = "stat.endOfDay.schedule.agent";

  public final static String MOBILE_API_USER = "mobile.api.user";
  /**
   * The key for the password field ends in "pass", not "pwd", so lookups must use the literal.
   */
  public final static String MOBILE_API_PWD = "mobile.api.pass"; 
  public final static String MOBILE_API_URL = "mobile.api.url";
  
  public final static String AGENT_RUNTIME_CENTRAL_HTTP_PROTOCOL = "agent.runtime.central.http.protocol";
  public final static String AGENT_RUNTIME_CENTRAL_HTTP_PORT = "agent.runtime.central.http.port";
  /**
   * The websocket keys come in enabled/port pairs, one for the unsecure server and one for the
   * secure server, so each listener can be switched and given a port on its own.
   */
  public final static String AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_UNSECURE_ENABLED = "agent.runtime.central.websocket.server.unsecure.enabled";
  public final static String AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_UNSECURE_PORT = "agent.runtime.central.websocket.server.unsecure.port";
  public final static String AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_SECURE_ENABLED = "agent.runtime.central.websocket.server.secure.enabled";
  public final static String AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_SECURE_PORT = "agent.runtime.central.websocket.server.secure.port";
  public final static String AGENT_RUNTIME_APPLICATIONS_HIDE_CENTRAL_APPLICATIONS = "agent.runtime.applications.hideCentralApplications";
  /**
   * These content-type and path keys use the package-style prefix "com.raltarel.qp.content.",
   * while the keys from CONTENT_SERVLET_ROOT on use "media.content.".
   */
  public final static String CONTENT_PATH = "com.raltarel.qp.content.path";
  public final static String CONTENT_IMAGE_TYPES = "com.raltarel.qp.content.imagetypes";
  public final static String CONTENT_IMAGE_TYPES_TICKET = "com.raltarel.qp.content.imagetypesticket";
  public final static String CONTENT_VIDEO_TYPES = "com.raltarel.qp.content.videotypes";
  public final static String CONTENT_AUDIO_TYPES = "com.raltarel.qp.content.audiotypes";
  public final static String CONTENT_FONT_TYPES = "com.raltarel.qp.content.fonttypes";
  public final static String CONTENT_SERVLET_ROOT = "media.content.contentServletRoot";
  public final static String THUMBNAIL_SERVLET_ROOT = "media.content.thumbnailServletRoot";
  public final static String CUSTOMER_JOURNEY_CONTENT_PATH = "media.content.customerJourneyContentPath";
  public final static String SURFACE_APPLICATION_CONTENT_PATH = "media.content.surfaceApplicationContentPath";
  public final static String SURFACE_APPLICATION_SOUND_CONTENT_PATH = "media.content.surfaceApplicationSoundContentPath";
  public final static String CUSTOMER_JOURNEY_ICON_PATH = "media.content.customerJourneyIconPath";
  public final static String UNIT_TEMPLATES_CONTENT_PATH = "media.content.unitTemplatesContentPath";
  public final static String FONTS_PATH = "media.content.fontsPath";

  /**
   * The retry interval and the maximum open connections both sit under
   * "media.agent.contentServlet.".
   */
  public final static String MEDIA_AGENT_CONTENTSERVLET_RETRY_INTERVAL = "media.agent.contentServlet.retryInterval";
  public final static String MEDIA_AGENT_CONTENTSERVLET_MAX_OPEN_CONNECTIONS ="media.agent.contentServlet.maxOpenConnections";
  
  // Central Web Socket related configuration
  
  public final static String WS_CENTRAL_CLIENT_TIMEOUT_MS = "ws.central.client.timeout.ms";
  /**
   * Central websocket keys put their unit in the last segment: ".ms" for milliseconds here and
   * ".s" for seconds in WS_CENTRAL_DELAYED_STARTUP_S, so their values use different units.
   */
  public final static String WS_CENTRAL_INIT_COMMAND_EXECUTOR_THREADS = "ws.central.init.command.executor.threads";
  public final static String WS_CENTRAL_COMMAND_TIMEOUT_MS = "ws.central.command.timeout.ms";
  public final static String WS_CENTRAL_COMMAND_FUTURE_THREAD_POOL_SIZE = "ws.central.command.future.thread.pool.size";
  public final static String WS_CENTRAL_EVENT_EXECUTOR_THREADS = "ws.central.event.executor.threads";
  public final static String WS_CENTRAL_HEARTBEAT_INTERVAL_MS = "ws.central.heartbeat.interval.ms";
  public final static String WS_CENTRAL_HEARTBEAT_EXTENDED_ENABLED = "ws.central.heartbeat.extended.enabled";
  /**
   * The IP filter has its own enable flag, separate from the key that holds the filter definition.
   */
  public final static String WS_CENTRAL_IP_FILTER_ENABLED = "ws.central.ip.filter.enabled";
  public final static String WS_CENTRAL_IP_FILTER_DEFINITION = "ws.central.ip.filter.definition";
  public final static String WS_CENTRAL_OTHER_COMMAND_EXECUTOR_THREADS = "ws.central.other.command.executor.threads";
  public final static String WS_CENTRAL_NETTY_EXECUTOR_THREADS = "ws.central.netty.executor.threads";
  public final static String WS_CENTRAL_DELAYED_STARTUP_S = "ws.central.delayed.startup.s";
  
  public final static String GENERAL_CONNECTOR_CUSTOMER_EXTERNAL_JNDI_NAME = "general.connector.customer.external.jndi.name";
  public final static String GENERAL_CONNECTOR_DATE_TIME_FORMAT = "general.connector.date.time.format";
  
  /**
   * The key gives the minimum length of a phone number used in a customer search.
   */
  public final static String CUSTOMER_SEARCH_PHONE_NUMBER_MIN_LENGTH= "customer.search.phone.number.min.length";

  /**
   * This key has only two segments, "central.host", unlike the longer "agent.runtime.central."
   * keys above.
   */
  public final static String CENTRAL_HOST  = "central.host";  
}
