/*
 * Holds one static Properties set read from a file under QP_HOME's conf directory, and offers
 * typed lookups with fallbacks. load must run before testP or any getter, because properties stays
 * null until then; each load replaces the whole set. setP writes key-value pairs straight into a
 * properties file on disk and leaves the in-memory set alone. New values are therefore seen only
 * after load reads that file again. The string constants are the property keys that are looked up.
 */
package com.raltarel.qp.notification.integration.sms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class P {

	  private static final Logger log = LoggerFactory.getLogger(P.class);

	  /**
	   * Shared by all the static methods, and replaced rather than cleared by each load call.
	   */
	  private static Properties properties = null;

	  public static final String ON = "1";
	  public static final String OFF ="0";

	  public static final String HTTP_PROXY_HOST = "HTTP_PROXY_HOST";
	  public static final String HTTP_PROXY_PORT = "HTTP_PROXY_PORT";
	  public static final String HTTP_PROXY_SCHEME = "HTTP_PROXY_SCHEME";
	  public static final String HTTP_PROXY_METHOD = "HTTP_PROXY_METHOD";
	  public static final String HTTP_PROXY_TUNNEL = "HTTP_PROXY_TUNNEL";
	  public static final String ORCHESTRA_API_USER = "ORCHESTRA_API_USER";
	  public static final String ORCHESTRA_API_PASS = "ORCHESTRA_API_PASS";
	  public static final String ORCHESTRA_API_URL = "ORCHESTRA_API_URL";
	  public static final String SYNC_TIME = "SYNC_TIME";
	  public static final String SYNC_TIME_ZONE = "SYNC_TIME_ZONE";
	  public static final String ORCHESTRA_EVENT_HANDSHAKE_MINUTE = "ORCHESTRA_EVENT_HANDSHAKE_MINUTE";
	  public static final String ORCHESTRA_EVENT_HANDSHAKE_STARTAT_MINUTE = "ORCHESTRA_EVENT_HANDSHAKE_STARTAT_MINUTE";
	  public static final String ORCHESTRA_CHANNEL_LOOKUP_MINUTE = "ORCHESTRA_CHANNEL_LOOKUP_MINUTE";
	  public static final String ORCHESTRA_CHANNEL_LOOKUP_STARTAT_MINUTE = "ORCHESTRA_CHANNEL_LOOKUP_STARTAT_MINUTE";
	  public static final String REREAD_SMS_SETTINGS = "REREAD_SMS_SETTINGS";

	  public static final String GLOBAL_ENDPOINT_TIMEOUT = "GLOBAL_ENDPOINT_TIMEOUT";
	  public static final String MOCK_HTTP_SERVER_ENABLED = "MOCK_HTTP_SERVER_ENABLED";
	  public static final String MOCK_HTTP_SERVER_CHUNKED = "MOCK_HTTP_SERVER_CHUNKED";
	  public static final String MOCK_HTTP_SERVER_SSL = "MOCK_HTTP_SERVER_SSL";
	  public static final String MOCK_HTTP_SERVER_PORT = "MOCK_HTTP_SERVER_PORT";

	  public static final String DISTRIBUTED = "DISTRIBUTED";
	  public static final String REST_USER_URL = "REST_USER_URL";

	  /**
	   * Ten numbered query keys for each of the _SQL, _ORA and _POSTGRE suffixes.
	   */
	  public static final String SQL01_SQL = "SQL01_SQL";
	  public static final String SQL02_SQL = "SQL02_SQL";
	  public static final String SQL03_SQL = "SQL03_SQL";
	  public static final String SQL04_SQL = "SQL04_SQL";
	  public static final String SQL05_SQL = "SQL05_SQL";
	  public static final String SQL06_SQL  = "SQL06_SQL";
	  public static final String SQL07_SQL = "SQL07_SQL";
	  public static final String SQL08_SQL = "SQL08_SQL";
	  public static final String SQL09_SQL = "SQL09_SQL";
	  public static final String SQL10_SQL = "SQL10_SQL";

	  public static final String SQL01_ORA = "SQL01_ORA";
	  public static final String SQL02_ORA = "SQL02_ORA";
	  public static final String SQL03_ORA = "SQL03_ORA";
	  public static final String SQL04_ORA = "SQL04_ORA";
	  public static final String SQL05_ORA = "SQL05_ORA";
	  public static final String SQL06_ORA = "SQL06_ORA";
	  public static final String SQL07_ORA = "SQL07_ORA";
	  public static final String SQL08_ORA = "SQL08_ORA";
	  public static final String SQL09_ORA = "SQL09_ORA";
	  public static final String SQL10_ORA = "SQL10_ORA";

	  public static final String SQL01_POSTGRE = "SQL01_POSTGRE";
	  public static final String SQL02_POSTGRE = "SQL02_POSTGRE";
	  public static final String SQL03_POSTGRE = "SQL03_POSTGRE";
	  public static final String SQL04_POSTGRE = "SQL04_POSTGRE";
	  public static final String SQL05_POSTGRE = "SQL05_POSTGRE";
	  public static final String SQL06_POSTGRE = "SQL06_POSTGRE";
	  public static final String SQL07_POSTGRE = "SQL07_POSTGRE";
	  public static final String SQL08_POSTGRE = "SQL08_POSTGRE";
	  public static final String SQL09_POSTGRE = "SQL09_POSTGRE";
	  public static final String SQL10_POSTGRE = "SQL10_POSTGRE";



	  public static final String SEND_ON_START = "SEND_ON_START";
	  public static final String SEND_ON_START_MESSAGE = "SEND_ON_START_MESSAGE";
	  public static final String APP_REMIND_VARIABLE = "APP_REMIND_VARIABLE";
	  public static final String APP_REMIND_VARIABLE_1 = "APP_REMIND_VARIABLE_1";
	  public static final String APP_REMIND_VARIABLE_2 = "APP_REMIND_VARIABLE_2";
	  public static final String APP_REMIND_DEVELOPMENT_RESET = "APP_REMIND_DEVELOPMENT_RESET";
	  public static final String APP_CONFIRM_VARIABLE = "APP_CONFIRM_VARIABLE";
	  public static final String APP_CONFIRM_DEVELOPMENT_RESET = "APP_CONFIRM_DEVELOPMENT_RESET";
	  public static final String APP_CANCELLATION_VARIABLE = "APP_CANCELLATION_VARIABLE";
	  public static final String APP_CANCELLATION_DEVELOPMENT_RESET = "APP_CANCELLATION_DEVELOPMENT_RESET";

	  public static final String OVERWRITE_EVENT_HOSTS = "OVERWRITE_EVENT_HOSTS";
	  public static final String EVENT_HOSTS = "EVENT_HOSTS";
	  public static final String RELOAD_SETTINGS_FREQUENTLY_ON_START = "RELOAD_SETTINGS_FREQUENTLY_ON_START";
	  public static final String APPOINTMENT_NOTIFICATIONS_MAX_LIMIT = "APPOINTMENT_NOTIFICATIONS_MAX_LIMIT";
	  private P() {

	  }

	  /**
	   * True when the key is present, even if its value is empty.
	   */
	  public static boolean testP(String key) {
	    String s = properties.getProperty(key);
	    if (s == null) {
	        return false;
	    }
	    return true;
	  }

	  /**
	   * For any key other than REST_USER_URL, a missing key logs a warning and gives "". A missing
	   * REST_USER_URL falls back to ORCHESTRA_API_URL, which is null if that key is missing too.
	   */
	  public static String getP(String key) {
	    String s = properties.getProperty(key);

	    if (s == null) {
	      if (key.equals(REST_USER_URL)) {
	        log.warn("Unable to find property [" + key + "], will use ORCHESTRA_API_URL");
	        s = properties.getProperty(ORCHESTRA_API_URL);  // default
	      } else {
	    	  	log.warn("Unable to find property [" + key + "], will use ''");
	        s = ""; // default
	      }
	    }
	    return s;
	  }

	  /**
	   * Unlike getP(key), a missing key is not logged. A present but empty value is returned as ""
	   * rather than the default.
	   */
	  public static String getP(String key, String defaultValue) {
		String s = properties.getProperty(key);
		
		if (s == null) {
			return defaultValue;
		}
		return s;
	}

	  /**
	   * Missing and empty values both give defaultValue, and a missing one also logs an error. Any
	   * other value must parse as an int, so "abc" throws NumberFormatException, and so does "5 "
	   * with a trailing space.
	   */
	  public static int getP_asInt(String key, int defaultValue) {
	      int value = defaultValue;

	      String s = properties.getProperty(key);

	      if (s == null) {
	          log.error("Unable to find property for key [ {} ], will use '{}'", key, defaultValue );
	          s = ""; // default
	      }

	      if (!s.isEmpty()) {
	          value = new Integer(s);
	      }

	      return value;
  }

	  /**
	   * Reads an indexed key formed as key_index, so ("EVENT_HOSTS", 2) reads EVENT_HOSTS_2. A
	   * missing one gives "" without logging.
	   */
	  public static String getP(String key, int index) {
	    String s = properties.getProperty(key + "_" + Integer.toString(index));

	    if (s == null) {
	        s = ""; // default
	    }
	    return s;
	  }

	public static void setP(String fileName, ArrayList<BasicNameValuePair> propertyPairs) throws Exception {
	    // The path joins QP_HOME and "conf" with no separator between them, so the QP_HOME system
	    // property must end in a separator. If QP_HOME is unset, the path starts with "null".
	    File smsPropertiesFile = new File(System.getProperty("QP_HOME") + "conf" + File.separator + fileName);
	    PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration(smsPropertiesFile);

	    // Existing keys are overwritten and new ones added, and save writes back to the same file.
	    // The static properties set is not updated.
	    for (BasicNameValuePair pair : propertyPairs) {
		    propertiesConfiguration.setProperty(pair.getName(), pair.getValue());
	    }

	    propertiesConfiguration.save();
	}

	  public static void load(String filename) throws Exception {
	    // Replacing the set first means keys from an earlier load are gone even if this load then
	    // fails. Other threads reading in the meantime see an empty or partly filled set.
	    properties = new Properties();

	    if (log.isDebugEnabled() && properties.size() == 0) {
	    	log.debug("Reading properties file...");
	    }

	    if (log.isDebugEnabled() && properties.size() != 0) {
	      log.debug("Properties file already read...");
	      return;
	    }

	    // The same path rule as in setP applies: QP_HOME must end in a separator.
	    File smsPropertiesFile = new File(System.getProperty("QP_HOME") + "conf" + File.separator + filename);

	    // A missing file throws FileNotFoundException out of load and leaves properties empty.
	    InputStream inputStream = new FileInputStream(smsPropertiesFile);



	    try {
	      properties.load(inputStream);
	    } catch (IOException e) {
	      if (log.isDebugEnabled()) {
	    	  log.error("Cannot load properties file: " + filename);
	      }
	    }

	    // An empty file is not an error; the getters then fall back to their defaults.
	    if (properties == null || properties.size() == 0) {
	      if (log.isDebugEnabled()) {
	        log.warn("Properties file empty or not on classpath: " + filename);
	      }
	    }
	  }

}
