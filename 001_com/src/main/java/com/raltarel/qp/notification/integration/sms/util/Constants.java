/*
 * String keys, values and codes shared by the notification code for notification types,
 * applications, contact fields and appointment states.
 */
package com.raltarel.qp.notification.integration.sms.util;

public class Constants {
	
	/**
	 * Unlike the other constants, these two are not final, so any code can reassign them.
	 */
	public static String NOTIFICATION_TYPE = "notificationType";
	public static String APPLICATION_ID = "applicationId";
	public static final String APPID_KEY = "appId";
	public static final String APP_CONCIERGE = "concierge";
	public static final String APP_GENERIC = "generic";
	
	public static final String PHONE_NUMBER_FIELD = "phoneNumber";
	public static final String EMAIL_FIELD = "email";
		
	public static final String NOTIFICATION_TYPE_NONE = "none";
	public static final String NOTIFICATION_TYPE_SMS = "sms";
	public static final String NOTIFICATION_TYPE_EMAIL = "email";
	public static final String NOTIFICATION_TYPE_BOTH = "both";
	
	/**
	 * Numeric string codes, kept apart from the word values above; nothing in this class maps one
	 * set to the other.
	 */
	public static final String NOTIFICATION_TYPE_NONE_CODE = "0";
	public static final String NOTIFICATION_TYPE_EMAIL_OR_SMS_CODE = "1";
	public static final String NOTIFICATION_TYPE_EMAIL_CODE = "2";
	public static final String NOTIFICATION_TYPE_SMS_CODE = "3";
	public static final String NOTIFICATION_TYPE_EMAIL_AND_SMS_CODE = "4";

	public static final String APPOINTMENT_CREATED = "CREATED";
	public static final String APPOINTMENT_CANCELLED = "CANCELLED";
    public static final String CUSTOM = "custom";

	/**
	 * A Quartz configuration property name for clustered job stores.
	 */
	public static final String IS_QUARTZ_CLUSTERED = "org.quartz.jobStore.isClustered";
}
