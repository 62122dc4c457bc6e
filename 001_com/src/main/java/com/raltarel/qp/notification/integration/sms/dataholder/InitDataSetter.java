/*
 * Seeds the global variable store with default notification settings through EntryPointClient.
 * setConfigData first waits for the endpoint to answer, then runs the insert, update and delete
 * steps in that order. If the endpoint never answers, it returns without writing anything and
 * without throwing. Each default is written only when the store has no value, or an empty value,
 * for that name, so values already set are kept. The two time defaults share one timestamp, taken
 * when the class is first initialised.
 */
package com.raltarel.qp.notification.integration.sms.dataholder;

import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.notification.client.connectors.rest.EntryPointClient;
import com.raltarel.qp.notification.integration.sms.util.P;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("javadoc")
public class InitDataSetter {

	private static final String VARIABLE_PREFIX = "notification";
	
	private static final String BEEPSEND_GATEWAY_VARIABLE_NAME = VARIABLE_PREFIX + "GatewayBeepsend";
	
	private static final String TWILIO_GATEWAY_VARIABLE_NAME = VARIABLE_PREFIX + "GatewayTwilio";
	
	private static final String APP_REMINDER_DEFAULT_VARIABLE_NAME = VARIABLE_PREFIX + "AppReminderMessageEmail_0";

	private static final String APP_CONFIRM_DEFAULT_VARIABLE_NAME = VARIABLE_PREFIX + "AppConfirmMessageEmail_0";

	// the values on below variables are just initial placeholder    
	private static final String APP_CONFIRM_TIME = "NOTIFICATION_APP_CONFIRM_TIME";

	private static final String APP_CANCELLATION_TIME = "NOTIFICATION_APP_CANCELLATION_TIME";

	/**
	 * Default body for both the reminder and the confirmation message variables, so a newly seeded
	 * message holds only this placeholder.
	 */
	private static final String QR_CODE_REF = "{{qrCodeInternalId}}"; 

	/**
	 * Used by waitForRestEndpoint when GLOBAL_ENDPOINT_TIMEOUT is absent, blank or not an integer.
	 */
	public static final int TIMEOUT_IN_MILLI_SECONDS = 150000;
	
	/**
	 * Default connection settings stored under BEEPSEND_GATEWAY_VARIABLE_NAME as a single JSON
	 * string; the token, user, password and sender fields are stored empty.
	 */
	private static final String BEEPSEND_GATEWAY_JSON = "{\"protocol\":\"https\","
			+ "\"host\":\"api.beepsend.com\","
			+ "\"port\":\"80\","
			+ "\"path\":\"/2/send/?api_token=\","
			+ "\"token\":\"\","
			+ "\"user\":\"\","
			+ "\"pw\":\"\","
			+ "\"method\":\"POST\","
			+ "\"contentType\":\"application/json\","
			+ "\"auth\":\"NONE\","
			+ "\"from\":\"\"}";

	/**
	 * Default settings stored under TWILIO_GATEWAY_VARIABLE_NAME as one JSON string, with BASIC
	 * auth and a form-encoded body; the account, token and sender fields are stored empty.
	 */
	private static final String TWILIO_GATEWAY_JSON = "{\"protocol\":\"https\","
			+ "\"host\":\"api.twilio.com\","
			+ "\"port\":\"80\","
			+ "\"path\":\"/2010-04-01/Accounts/\","
			+ "\"resource\":\"Messages.json\","
			+ "\"account\":\"\","
			+ "\"token\":\"\","
			+ "\"method\":\"POST\","
			+ "\"contentType\":\"application/x-www-form-urlencoded\","
			+ "\"auth\":\"BASIC\","
			+ "\"from\":\"\"}";

	private static final String DATE_FORMAT_STRING_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/**
	 * Pattern letter Z prints the offset without a colon, so a UTC time ends in +0000.
	 */
	private static final DateTimeFormatter DATE_FORMAT_TIMEZONE_WITH_TIMEZONE = DateTimeFormat.forPattern(DATE_FORMAT_STRING_WITH_TIMEZONE);

	/**
	 * Static initialisers run in textual order, so this field must stay below the formatter it
	 * uses; if it were moved above, getTimeAsString would see a null formatter. It is computed
	 * once per class load and reused for both time defaults.
	 */
	private static final String currentDateUTC = getTimeAsString(new Date(), DateTimeZone.UTC.getID());

	static final Logger log = LoggerFactory.getLogger(InitDataSetter.class);

	/**
	 * Set all config data related the notification module.
	 * This method will insert,update and delete config data
	 */
	public static void setConfigData(){
		// A false result skips all three steps, and DataLoader.setupConfigurations gets no error
		// from this call.
		boolean isEndpointReachable = waitForRestEndpoint();
		if (isEndpointReachable) {
			insertInitData();
			updateConfigData();
			deleteConfigData();
		}
	}

	/**
	 * Check the connection with global variables endpoint for duration of Timeout
	 */
	private static boolean waitForRestEndpoint(){
		
		int timeout = TIMEOUT_IN_MILLI_SECONDS;
		String strTimeout = String.valueOf(TIMEOUT_IN_MILLI_SECONDS);
		
		try {
			// getP falls back to the default string when the key is missing. A configured blank
			// value fails the isEmpty check and keeps the default. A non-numeric value such as
			// "abc" makes Integer.valueOf throw NumberFormatException, which is caught below, so
			// timeout stays at 150000.
			String configTimeout = P.getP("GLOBAL_ENDPOINT_TIMEOUT", strTimeout);
			if (configTimeout != null && ! configTimeout.isEmpty()){
				timeout = Integer.valueOf(configTimeout);
			}
		} catch (Exception e) {
			log.warn("Couldn't set the time out to connect to the global variables endpoint from orchestrasms file. Using default " + TIMEOUT_IN_MILLI_SECONDS);
		}
		
		try {
			// An interruption is logged and handled like an unreachable endpoint, so both cases
			// fall through to return false.
			if (EntryPointClient.isEndpointReachable(timeout)) {
				log.info("Connected to Global Variables Endpoint.");
				return true;
			}
		} catch (InterruptedException ie) {
			log.error("Error while connecting to gloable variables endpoint ...");
		}

		log.error("Can't connect to Global Variables Endpoint");
		return false;
	}
	
	/**
	 * Insert initial data to the global variable table using global variable endpoint
	 */
	private static void insertInitData() {
		// Ten variables are built and then passed to insertIfNull one at a time, in the listed
		// order. An exception from a lookup or write is not caught here, so it stops the remaining
		// inserts and propagates out of setConfigData.
		log.debug("Inserting default configuration data for Notification");

		// Default the gateway settings for each provider to default value if it doesn't exist
		GlobalVariable smsGatewaySettings = new GlobalVariable();
		smsGatewaySettings.setName(BEEPSEND_GATEWAY_VARIABLE_NAME);
		smsGatewaySettings.setValue(BEEPSEND_GATEWAY_JSON);
		
		GlobalVariable twilioGatewaySettings = new GlobalVariable();
		twilioGatewaySettings.setName(TWILIO_GATEWAY_VARIABLE_NAME);
		twilioGatewaySettings.setValue(TWILIO_GATEWAY_JSON);
		
		GlobalVariable defaultReminderEmailMessageVariable = new GlobalVariable();
		defaultReminderEmailMessageVariable.setName(APP_REMINDER_DEFAULT_VARIABLE_NAME);		
		defaultReminderEmailMessageVariable.setValue(QR_CODE_REF);
		
		GlobalVariable defaultConfirmationEmailMessageVariable = new GlobalVariable();
		defaultConfirmationEmailMessageVariable.setName(APP_CONFIRM_DEFAULT_VARIABLE_NAME);		
		defaultConfirmationEmailMessageVariable.setValue(QR_CODE_REF);
		
		GlobalVariable defaultAppConfirmTime = new GlobalVariable();
		defaultAppConfirmTime.setName(APP_CONFIRM_TIME);		
		defaultAppConfirmTime.setValue(currentDateUTC);

		GlobalVariable defaultAppCancellationTime = new GlobalVariable();
		defaultAppCancellationTime.setName(APP_CANCELLATION_TIME);		
		defaultAppCancellationTime.setValue(currentDateUTC);

		GlobalVariable defaultTicketCreateNotificationType = new GlobalVariable();
		defaultTicketCreateNotificationType.setName(VARIABLE_PREFIX+"TicketCreateType");		
		defaultTicketCreateNotificationType.setValue("3");

		GlobalVariable defaultTicketEndNotificationType = new GlobalVariable();
		defaultTicketEndNotificationType.setName(VARIABLE_PREFIX+"TicketEndType");		
		defaultTicketEndNotificationType.setValue("3");
		
		GlobalVariable defaultAddPhoneNumberPlusPrefix = new GlobalVariable();
		defaultAddPhoneNumberPlusPrefix.setName(VARIABLE_PREFIX+"AddPhoneNumberPlusPrefix");		
		defaultAddPhoneNumberPlusPrefix.setValue("false");
		
		GlobalVariable globalPropLastUpdatedTS = new GlobalVariable();
		globalPropLastUpdatedTS.setName("globalPropLastUpdatedTS");		
		// Epoch milliseconds taken when insertInitData runs. Like every other default, it is
		// written only when no value is stored, so a later start does not refresh an existing
		// timestamp.
		globalPropLastUpdatedTS.setValue(String.valueOf(System.currentTimeMillis()));
		
		insertIfNull(smsGatewaySettings);
		insertIfNull(twilioGatewaySettings);
		insertIfNull(defaultConfirmationEmailMessageVariable);
		insertIfNull(defaultReminderEmailMessageVariable);
		insertIfNull(defaultAppConfirmTime);
		insertIfNull(defaultAppCancellationTime);
		insertIfNull(defaultTicketCreateNotificationType);
		insertIfNull(defaultTicketEndNotificationType);
		insertIfNull(defaultAddPhoneNumberPlusPrefix);
		insertIfNull(globalPropLastUpdatedTS);
	}
	

	/**
	 * @param var Inserts the variable 
	 * Check if the variable exists and value is not null or empty.
	 * If it is blank / null / empty, insert the variable to the database
	 */
	private static void insertIfNull(GlobalVariable var){
		if(var.getName() == null || var.getValue() == null )
		{
			log.debug("Skipping initiating variable. Reason name or value is null. name : "+var.getName()+",value:"+var.getValue());
			return;
		}

		GlobalVariable variable = EntryPointClient.getGlobalVariable(var.getName());
		// An existing variable is replaced only when its value is an empty string. For example, a
		// stored notificationTicketCreateType of "" is overwritten with "3", while a stored "1" is
		// left as is.
		if( variable == null || variable.getValue().isEmpty()){
			EntryPointClient.setGlobalVariable(var);
			log.debug("Successfully initiated the notification variable. Variable : "+var.getName()+" , Value : "+var.getValue());
		}else{
			log.debug("Skipping initiating variable : "+var.getName()+". Reason : Already exists !");
		}
	}
	
	/**
	 * Update the global variable table using global variable endpoint
	 */
	private static void updateConfigData() {
	}

	/**
	 * Delete config data from the global variable table using global variable endpoint
	 */
	private static void deleteConfigData() {
	}
	
	/**
	 * @param date
	 *            Date to be converted correct timezone date String
	 * @param timeZone
	 *            TimeZone to do the conversion - ie "Europe/Paris"
	 * @return Date in this timezone
	 */
	private static String getTimeAsString(final Date date, final String timeZone) {
		// DateTimeZone.forID throws IllegalArgumentException for an unknown id; the only caller
		// passes the UTC id.
		final DateTimeZone dateTimeZone = DateTimeZone.forID(timeZone);
		final DateTime dateTime = new DateTime(date, dateTimeZone);
		return dateTime.toString(DATE_FORMAT_TIMEZONE_WITH_TIMEZONE);
	}

}
