package com.raltarel.qp.calendar.startup;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.dao.SettingDao;
import com.raltarel.qp.calendar.model.Setting;
import com.raltarel.qp.calendar.util.SettingsUtil;

import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Contains most of the methods which initiate/create default settings for settings group 'calendar'.
 * This class also adds groups to the 'calendar' settings that are missing after a version upgrade.
 *
 */

@Component
public class SettingsFactory {
	private static final Logger log = LoggerFactory.getLogger(SettingsFactory.class);
	@Autowired SettingDao settingDao;
	@Autowired SettingsUtil settingsUtil;


	/**
	 * Fetches existing settings group from the database, otherwise creates a new (default) group and stores it in the database
	 * @return the 'calendar' settings
	 * @throws CalException
	 */
	public synchronized Setting createOrchestraSettings() throws CalException {
		// The method is synchronized on this bean, so two callers within this instance cannot both
		// find no group and create it twice.
		Setting setting = settingDao.findByGroup("calendar");

		if (setting == null) {
			setting = createDefaultSettings();
			// The same object that was stored is returned, and the upgrade methods later modify
			// and update it.
			settingDao.create(setting);
		}

		return setting;
	}

	/**
	 * Adds the 5.4 group 'cleanSettingsGroup' to the settings if it is missing; otherwise
	 *  the settings are left unchanged.
	 * @param setting the settings to upgrade
	 * @throws CalException
	 */

	public synchronized void create54SettingsForUpgradeTo54(Setting setting) throws CalException {
		boolean upgraded = false;
		ObjectMapper om = new ObjectMapper();
		try {
			// The stored JSON is read as group name to key/value map. A parse failure is an
			// IOException, which is logged below and leaves the stored settings unchanged.
			HashMap<String, HashMap<String, String>> map = om.readValue(setting.getData(), HashMap.class);
			// Only the group key is checked. An existing group that lacks removeAfterDays is not
			// completed.
			if(!map.containsKey("cleanSettingsGroup")) {
				createRemoveAfterDaysGroup(map);
				settingDataToJson(setting, map);
				upgraded = true;
				log.info("Successfully upgraded Calendar Settings with 5.4 group 'cleanSettingsGroup'");
			}
			// Because of this flag, the database is written only when the group was actually
			// added.
			if(upgraded) {
				settingDao.update(setting);
			}

		} catch (IOException e) {
			// Only IOException is swallowed. A CalException from the JSON conversion or the update
			// propagates to the caller.
			log.warn("A problem occurred validating that the Orchestra 5.4 setting values were properly updated: " + e.getMessage());
		}
	}

	/**
	 * Adds the group 'auditSettingsGroup' to the settings if it is missing; otherwise
	 *  the settings are left unchanged.
	 * @param setting the settings to upgrade
	 * @throws CalException
	 */

	public synchronized void createAuditSettingsForUpgradeTo60(Setting setting) throws CalException {
		boolean upgraded = false;
		ObjectMapper om = new ObjectMapper();
		try {
			HashMap<String, HashMap<String, String>> map = om.readValue(setting.getData(), HashMap.class);
			// Same rule as the 5.4 upgrade: presence of the group key alone decides, and the
			// existing values are kept.
			if(!map.containsKey("auditSettingsGroup")) {
				createAuditSettingsGroup(map);
				settingDataToJson(setting, map);
				upgraded = true;
				log.info("Successfully upgraded Calendar Settings with audit settingsgroup 'auditSettingsGroup'");
			}
			if(upgraded) {
				settingDao.update(setting);
			}

		} catch (IOException e) {
			log.warn("Failed to update calendar settings with audit settings group: " + e.getMessage());
		}
	}

	/**
	 * Creates default data and sets this as a JSON to the Settings object
	 * @throws CalException
	 */
	public Setting createDefaultSettings() throws CalException {
		Setting setting = new Setting();
		setting.setGroup("calendar");
		setting.setLabel("settings");
		// Every value is stored as a string, including booleans and numbers, matching the
		// String-to-String group maps the upgrade methods read back.
		HashMap<String, HashMap<String, String>> settings = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> orchestraSettings = new HashMap<String, String>();
		orchestraSettings.put("url", createDefaultOrchestraUrl());
		orchestraSettings.put("username", "calendar");
		orchestraSettings.put("password", "<ORCHESTRA_PASSWORD>");
		orchestraSettings.put("disableServiceSynchronization", "false");
		orchestraSettings.put("orchestraVersion", "POST_53");
		settings.put("orchestraServer", orchestraSettings);

		HashMap<String, String> customerMappingSettings = new HashMap<String, String>();
		customerMappingSettings.put("publicToCalendar", "externalId");
		customerMappingSettings.put("calendarToOrchestra", "cardNumber");
		settings.put("customerMapping", customerMappingSettings);

		HashMap<String, String> bookingSettings = new HashMap<String, String>();
		// A value of 600 seconds is 10 minutes.
		bookingSettings.put("reservationExpiryTimeSeconds", "600");
		bookingSettings.put("allowUnidentifiedBooking","true");
		bookingSettings.put("prefetchCachedData","false");
		bookingSettings.put("customSlotLength", "false");
		bookingSettings.put("customSlotLengthMin", "1");
		bookingSettings.put("customSlotLengthMax", "480");
		settings.put("bookingSettings", bookingSettings);

		HashMap<String, String> eventPushSettings = new HashMap<String, String>();
		eventPushSettings.put("getPushEventsEnabled", "false");
		settings.put("eventSettings", eventPushSettings);
		HashMap<String, String> deploymentSettings = new HashMap<String, String>();
		deploymentSettings.put("deploymentMode", "INTEGRATED");
		deploymentSettings.put("orchestraSyncStatus", "ON");
		settings.put("deploymentSettings", deploymentSettings);

		HashMap<String, String> externalCustomerDbSettings = new HashMap<String, String>();
		externalCustomerDbSettings.put("calendarCustomerDbUrl", "http://localhost:8080/calendar-customer-db/api/v1");
		externalCustomerDbSettings.put("calendarCustomerDbUsername", "superadmin");
		externalCustomerDbSettings.put("calendarCustomerDbPassword", "<CUSTOMER_DB_PASSWORD>");
		settings.put("externalCustomerDbSettings", externalCustomerDbSettings);

		// Both upgrade groups are included in the defaults. A freshly created setting therefore
		// already has them, and the upgrade steps make no write.
		createRemoveAfterDaysGroup(settings);
		createAuditSettingsGroup(settings);

		settingDataToJson(setting, settings);

		return setting;
	}

	/**
	 * Create Default Orchestra Url
	 * @return String Orchestra Url
	 */

	private String createDefaultOrchestraUrl() {
		return settingsUtil.getDefaultOrchestraUrl();
	}

	/**
	 * Create Clean Settings Group
	 * @param settings the settings groups to add to
	 */

	private void createRemoveAfterDaysGroup(HashMap<String, HashMap<String, String>> settings) {
		HashMap<String, String> appointmentCleanSettings = new HashMap<String, String>();
		// By default the value is 90 days.
		appointmentCleanSettings.put("removeAfterDays", "90");
		settings.put("cleanSettingsGroup", appointmentCleanSettings);

	}

	/**
	 * Create Audit Settings Group for blocking appointments.
	 * @param settings the settings groups to add to
	 */
	private void createAuditSettingsGroup(HashMap<String, HashMap<String, String>> settings) {
		HashMap<String, String> auditSettings = new HashMap<String, String>();
		auditSettings.put("auditBlockingAppointment", "true");
		settings.put("auditSettingsGroup", auditSettings);

	}

	/**
	 * Converts 2D hashmap to a JSON string and sets it as the data of the Setting
	 * @param orchestraSettings the Setting to update
	 * @param data the settings groups
	 * @throws CalException
	 */
	private void settingDataToJson(Setting orchestraSettings, HashMap<String, HashMap<String, String>> data) throws CalException{
		ObjectMapper om = new ObjectMapper();
		try {
			// This replaces the whole data string with the serialized map, so the map must hold
			// every group to keep.
			orchestraSettings.setData(om.writeValueAsString(data));
		} catch (JsonProcessingException e) {
			// A serialization failure is rethrown as a CalException with code E170, which the
			// upgrade methods do not catch.
			throw new CalException("Could not create JSON object from Calendar settings object: " + e.getMessage(), CalExceptionCode.E170);
		}
	}

	public void setSettingDao(SettingDao settingDao) {
		this.settingDao = settingDao;
	}

	public void setSettingsUtil(SettingsUtil settingsUtil) {
		this.settingsUtil = settingsUtil;
	}

}
