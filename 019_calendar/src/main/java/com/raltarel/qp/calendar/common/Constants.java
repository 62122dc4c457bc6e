/*
 * Shared string keys and defaults, grouped by use: response object names, query parameters, path
 * segments, entity and customer field names, label keys, settings groups and setting keys, plus a
 * few default values. Interface fields are implicitly public static final, so every class that
 * implements or references this interface sees the same values.
 */
package com.raltarel.qp.calendar.common;

public interface Constants
{
  String OBJ_META = "meta";
  String OBJ_NOTIFICATIONS = "notifications";

  /**
   * Query parameter names. PRM_CUSTOM_SLOT_LENGTH has the same value as the setting key
   * CUSTOM_SLOT_LENGTH, but the two are separate constants, so renaming one does not change the
   * other.
   */
  String PRM_START = "start";
  String PRM_END = "end";
  String PRM_LIMIT = "limit";
  String PRM_OFFSET = "offset";
  String PRM_SELECTED_SERVICES = "selectedServices";
  String PRM_FIELDS = "fields";
  String PRM_NO_CACHE = "nocache";
  String PRM_NUM_OF_CUSTOMERS = "numberOfCustomers";
  String PRM_CUSTOM_SLOT_LENGTH = "customSlotLength";
  String PRM_SERVICE_PUBLIC_ID = "servicePublicId";

  /**
   * Path segment names.
   */
  String PATH_PARAM_DATES = "dates";
  String PATH_PARAM_TIMES = "times";
  String PATH_PARAM_AVAILABLE = "available";
  String PATH_PARAM_GROUPS = "groups";
  String PATH_PARAM_RESERVE = "reserve";
  String PATH_PARAM_BOOK = "book";

  String FIELD_PUBLIC_ENALBED = "publicEnabled";
  String FIELD_ACTIVE = "active";
  /**
   * Generic entity field names. FIELD_PUBLIC_ID and FIELD_QP_ID have the same values as
   * CUSTOMER_FIELD_PUBLIC_ID and CUSTOMER_FIELD_QP_ID.
   */
  String FIELD_ID = "id";
  String FIELD_PUBLIC_ID = "publicId";
  String FIELD_QP_ID = "qpId";
  String FIELD_STATUS = "status";
  String FIELD_NAME = "name";
  String FIELD_TITLE = "title";
  String FIELD_RESOURCE = "resource";
  String FIELD_FIRST_NAME = "firstName";
  String FIELD_LAST_NAME = "lastName";
  String FIELD_BLOCKING = "blocking";

  String RELATION_SERVICES = "services";
  String RELATION_CUSTOMERS = "customers";

  String CUSTOMER_FIELD_ADDRESS1 = "address1";
  String CUSTOMER_FIELD_ADDRESS2 = "address2";
  String CUSTOMER_FIELD_POSTAL_CODE = "postalCode";
  String CUSTOMER_FIELD_CITY = "city";
  String CUSTOMER_FIELD_STATE = "state";
  String CUSTOMER_FIELD_COUNTRY = "country";
  String CUSTOMER_FIELD_EMAIL = "email";
  String CUSTOMER_FIELD_PHONE = "phoneNumber";
  String CUSTOMER_FIELD_DATE_OF_BIRTH = "dateOfBirth";
  String CUSTOMER_FIELD_CUSTOM = "custom";
  String CUSTOMER_FIELD_CARD_NUMBER = "cardNumber";
  String CUSTOMER_FIELD_IDENTIFICATION_NUMBER = "identificationNumber";
  String CUSTOMER_FIELD_EXTERNAL_ID = "externalId";
  String CUSTOMER_FIELD_PUBLIC_ID = "publicId";
  String CUSTOMER_FIELD_QP_ID = "qpId";
  String CUSTOMER_FIELD_TEXT = "text";

  /**
   * Numbered custom field names, running from 1 to 5.
   */
  String CUSTOMER_CUSTOM_FIELD_1 = "customField1";
  String CUSTOMER_CUSTOM_FIELD_2 = "customField2";
  String CUSTOMER_CUSTOM_FIELD_3 = "customField3";
  String CUSTOMER_CUSTOM_FIELD_4 = "customField4";
  String CUSTOMER_CUSTOM_FIELD_5 = "customField5";

  String CUSTOMER_FIELD_CREATED = "created";
  String CUSTOMER_FIELD_UPDATED = "updated";

  /**
   * Keys with a "label." prefix, kept apart from the plain customer field names above.
   */
  String QP_ADDRESS1 = "label.address1";
  String QP_ADDRESS2 = "label.address2";
  String QP_ADDRESS3 = "label.address3";
  String QP_POSTCODE = "label.postcode";
  String QP_CITY = "label.city";
  String QP_COUNTRY = "label.country";
  String QP_LATITUDE = "label.latitude";
  String QP_LONGITUDE = "label.longitude";


  // orchestra config-constants
  String ORCHESTRA_URL_KEY = "url";
  /**
   * These hold the names of setting entries, not the URL or credential values themselves.
   */
  String ORCHESTRA_USERNAME_KEY = "username";
  String ORCHESTRA_PASSWORD_KEY = "password";
  String PUBLIC_ID_TO_BACKEND_MAPPING_FIELD = "publicToCalendar";
  String BACKEND_TO_ORCHESTRA_MAPPING_FIELD = "calendarToOrchestra";
  String RESERVATION_EXPIRY_TIME_SECONDS = "reservationExpiryTimeSeconds";
  String ALLOW_BOOKING_FOR_UNIDENTIFIED_CUSTOMER = "allowUnidentifiedBooking";
  String PRE_FETCH_CACHED_DATA = "prefetchCachedData";
  String CUSTOM_SLOT_LENGTH = "customSlotLength";
  String CUSTOM_SLOT_LENGTH_MIN_MINUTES = "customSlotLengthMin";
  String CUSTOM_SLOT_LENGTH_MAX_MINUTES = "customSlotLengthMax";

  /**
   * Names of settings groups. CALENDAR_SETTING_LABEL is a separate label string rather than a
   * group name.
   */
  String CALENDAR_SETTING_GROUP = "calendar";

  String CALENDAR_SETTING_LABEL = "settings";
  String ORCHESTRA_SETTINGS_GROUP = "orchestraServer";
  String CUSTOMER_MAPPING_SETTINGS_GROUP = "customerMapping";
  String BOOKING_SETTINGS_GROUP = "bookingSettings";
  String EVENT_SETTINGS_GROUP = "eventSettings";
  String DEPLOYMENT_SETTINGS_GROUP = "deploymentSettings";
  String EXTERNAL_CUSTOMER_DB_SETTINGS_GROUP = "externalCustomerDbSettings";
  String CLEAN_SETTINGS_GROUP = "cleanSettingsGroup";
  String AUDIT_SETTINGS_GROUP = "auditSettingsGroup";

  // deployment ( integrated with existing orchestra, standalone or mixed
  // mode)
  String DEPLOYMENT_MODE = "deploymentMode";
  /**
   * Candidate values for the DEPLOYMENT_MODE setting, written in upper case. A case-sensitive
   * comparison such as String.equals would not match a lower-case value.
   */
  String DEPLOYMENT_MODE_INTEGRATED = "INTEGRATED";
  String DEPLOYMENT_MODE_MIXED = "MIXED";
  String DEPLOYMENT_MODE_STANDALONE = "STANDALONE";

  String ORCHESTRA_SYNC_STATUS = "orchestraSyncStatus";
  /**
   * Candidate values for the ORCHESTRA_SYNC_STATUS setting.
   */
  String ORCHESTRA_SYNC_ON = "ON";
  String ORCHESTRA_SYNC_OFF = "OFF";

  // to be used for external customer db module
  String CUSTOMER_DB_BACKEND_BASE_URL = "calendarCustomerDbUrl";
  String CUSTOMER_DB_BACKEND_USERNAME = "calendarCustomerDbUsername";
  String CUSTOMER_DB_BACKEND_PASSWORD = "calendarCustomerDbPassword";


  // for appointment cleanup task
  String REMOVE_AFTER_DAYS = "removeAfterDays";

  // audit blocking appointment
  String AUDIT_BLOCKING_APPOINTMENT = "auditBlockingAppointment";

  /**
   * 10 * 60 = 600, the default for RESERVATION_EXPIRY_TIME_SECONDS, whose name gives its unit as
   * seconds.
   */
  int RESERVATION_EXPIRY_TIME_SECONDS_DEFAULT_VALUE = 10 * 60; // 10min
  /**
   * Default for the REMOVE_AFTER_DAYS setting: 90 days.
   */
  int REMOVE_AFTER_DAYS_DEFAULT_VALUE = 90;

  String ORCHESTRA_VERSION = "orchestraVersion";
  /**
   * Candidate values for the ORCHESTRA_VERSION setting.
   */
  String ORCHESTRA_VERSION_PRE_53 = "PRE_53";
  String ORCHESTRA_VERSION_POST_53 = "POST_53";
  String PUSH_EVENTS_ENABLED = "getPushEventsEnabled";

  String SSO_COOKIE_KEY = "SSOcookie";
  /**
   * Matches the standard HTTP response header name used to set cookies.
   */
  String SET_COOKIE_HEADER_KEY = "Set-Cookie";

  /**
   * Both default base addresses point at the local host on port 8080 over plain http.
   */
  String DEFAULT_ORCHESTRA_URL = "http://localhost:8080/qsystem/rest/appointment";

  String DEFAULT_CALENDAR_CUSTOMER_DB_URL = "http://localhost:8080/calendar-customer-db/api/v1";

  String USER_SUPERADMIN = "superadmin";
  String PRM_TZ_BRANCH_ID = "timeZoneBranchId";

  String CALENDAR_EHCACHE_NAME = "qp";

  String APPLICATION_CALENDAR_CLIENT_ID = "calendar-client";

  /**
   * The minimum and maximum slot lengths are kept as strings: "1" and "480" minutes, and 480 / 60
   * = 8 hours. They must be parsed before any numeric comparison.
   */
  String CUSTOM_SLOT_LENGTH_MIN_MINUTES_DEFAULT = "1";
  String CUSTOM_SLOT_LENGTH_MAX_MINUTES_DEFAULT = "480";
  /**
   * Boolean.FALSE.toString() yields "false", keeping this default the same type as the other
   * string setting values.
   */
  String CUSTOM_SLOT_LENGTH_ENABLED_DEFAULT = Boolean.FALSE.toString();

  String ORCHESTRA_DISABLE_SERVICE_SYNCHRONIZATION = "disableServiceSynchronization";

}
