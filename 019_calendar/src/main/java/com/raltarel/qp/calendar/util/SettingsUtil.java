/*
 * Reads typed configuration values out of the stored calendar setting, whose data is a JSON object
 * of named groups, each holding string key/value pairs. Every getter fetches the setting through
 * the DAO afresh, falling back to the settings factory when none is stored, then parses it with
 * readSettingGroup and picks one key from one group. Most getters catch read failures and return a
 * default or null, while a few pass CalException on to the caller. The deployment mode in the
 * deploymentSettings group decides whether customer database credentials and URL come from the
 * orchestraServer group or from externalCustomerDbSettings.
 */
package com.raltarel.qp.calendar.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.common.Constants;
import com.raltarel.qp.calendar.dao.SettingDao;
import com.raltarel.qp.calendar.model.Setting;
import com.raltarel.qp.calendar.rest.dto.SyncCredentials;
import com.raltarel.qp.calendar.startup.SettingsFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SettingsUtil {

    private static final Logger log = LoggerFactory.getLogger(SettingsUtil.class);

    @Autowired
    SettingDao settingDao;

    @Autowired
    SettingsFactory settingsFactory;

    /**
     * Shared Jackson mapper used for every parse and serialization in this class.
     */
    ObjectMapper om = new ObjectMapper();

    /**
     * Loads the setting stored under the group "calendar"; when the DAO finds none, the factory's
     * Orchestra settings object is returned instead, so callers still get data to parse.
     */
    private Setting readCalendarSetting() throws CalException {
        final Setting setting = settingDao.findByGroup("calendar");
        if (setting == null) {
            return settingsFactory.createOrchestraSettings();
        }
        return setting;
    }

    /**
     * Returns the Orchestra url, username and password only when the orchestraServer group exists
     * and holds all three keys; any CalException on the way, from reading or from validation,
     * yields null rather than an exception.
     */
    public SyncCredentials getOrchestraCredentialsFromSettings() {
        try {
            HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(), "orchestraServer");
            validateOrchestraSettings(settingGroup);
            return buildSyncSettings(settingGroup);
        } catch (CalException e) {
            return null;
        }
    }

    /**
     * Throws when the deploymentSettings group is missing or the data cannot be parsed, but
     * defaults to INTEGRATED when only the deploymentMode key is absent.
     */
    public String getDeploymentMode() throws CalException {
        HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(), "deploymentSettings");
        String deploymentMode = settingGroup.get("deploymentMode");
        if (deploymentMode != null) {
            return deploymentMode;
        } else {
            return "INTEGRATED";
        }
    }

    public SyncCredentials getCustomerDBCredentialsFromSettings() {
        try {
            HashMap<String, String> deploymentModeGroup = readSettingGroup(readCalendarSetting(), "deploymentSettings");
            // Both groups are read before the mode is inspected, so a missing
            // externalCustomerDbSettings group raises CalException even in INTEGRATED mode and
            // lands in the catch, which still returns the Orchestra credentials.
            HashMap<String, String> extCustDbGroup = readSettingGroup(readCalendarSetting(), "externalCustomerDbSettings");
            String deploymentMode = deploymentModeGroup.get("deploymentMode");
            // A null mode is mapped to the empty string because switching on a null String throws;
            // it then takes the default branch, as does any unrecognised mode such as "integrated"
            // in lower case.
            switch (deploymentMode == null ? "" : deploymentMode) {
                case "INTEGRATED":
                    return getOrchestraCredentialsFromSettings();
                // MIXED and STANDALONE both take credentials from the external customer DB group;
                // an absent key leaves the matching field null, and no URL is set on this object.
                case "MIXED":
                case "STANDALONE":
                    SyncCredentials syncCredentials = new SyncCredentials();
                    syncCredentials.setUsername(extCustDbGroup.get("calendarCustomerDbUsername"));
                    syncCredentials.setPassword(extCustDbGroup.get("calendarCustomerDbPassword"));
                    return syncCredentials;
                default:
                    return getOrchestraCredentialsFromSettings();
            }
        } catch (CalException e) {
            log.error("An error occured reading Customer DB username/password from settings, will return Orchestra defaults. Error: {}", e.getMessage());
            return getOrchestraCredentialsFromSettings();
        }
    }

    /**
     * Chooses the backend URL by deployment mode: INTEGRATED uses the Orchestra URL, MIXED and
     * STANDALONE the external customer DB URL, and an absent or unknown mode or any read failure
     * the fixed localhost default.
     */
    public String getCustomerDBBackendURL() {
        try {
            HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(), "deploymentSettings");
            String deploymentMode = settingGroup.get("deploymentMode");
            switch (deploymentMode == null ? "" : deploymentMode) {
                case "INTEGRATED":
                    return getOrchestraURL();
                case "MIXED":
                case "STANDALONE":
                    return getCalendarCustomerDbURL();
                default:
                    return "http://localhost:8080/calendar-customer-db/api/v1";
            }
        } catch (CalException e) {
            log.error("An error occured reading Customer DB backend URL from settings, will return default. Error: {}", e.getMessage());
            return "http://localhost:8080/calendar-customer-db/api/v1";
        }
    }

    /**
     * Returns calendarCustomerDbUrl from externalCustomerDbSettings, or the same localhost default
     * when the key or group is missing.
     */
    private String getCalendarCustomerDbURL() {
        try {
            HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(), "externalCustomerDbSettings");
            if (settingGroup.containsKey("calendarCustomerDbUrl")) {
                return settingGroup.get("calendarCustomerDbUrl");
            } else {
                log.warn("Could not read 'calendarCustomerDbUrl' property settings");
                return "http://localhost:8080/calendar-customer-db/api/v1";
            }
        } catch (CalException e) {
            log.error("Error reading Orchestra URL from Settings: {}", e.getMessage());
            return "http://localhost:8080/calendar-customer-db/api/v1";
        }
    }

    /**
     * Returns the url key of orchestraServer, or the fixed qsystem appointment URL on port 8080
     * when the key or group is missing; this fallback does not consult the system properties used
     * by getDefaultOrchestraUrl.
     */
    private String getOrchestraURL() {
        try {
            HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(), "orchestraServer");
            if (settingGroup.containsKey("url")) {
                return settingGroup.get("url");
            } else {
                log.warn("Could not read 'url' property from settings");
                return "http://localhost:8080/qsystem/rest/appointment";
            }
        } catch (CalException e) {
            log.error("Error reading Orchestra URL from Settings: {}", e.getMessage());
            return "http://localhost:8080/qsystem/rest/appointment";
        }
    }

    /**
     * Sync counts as on unless the key holds a value other than exactly "ON"; the comparison is
     * case sensitive, so "on" gives false, while a missing group or key gives true.
     */
    public boolean getOrchestraSyncStatus() {
        try {
            HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(), "deploymentSettings");
            if (!settingGroup.containsKey("orchestraSyncStatus")) {
                return true;
            }
            return settingGroup.get("orchestraSyncStatus").equals("ON");
        } catch (CalException e) {
            return true;
        }
    }

    /**
     * A missing orchestraVersion key defaults to POST_53, whereas a missing group or unparseable
     * data returns null, so callers must handle both outcomes.
     */
    public String getOrchestraVersionSetting() {
        try {
            HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(), "orchestraServer");
            if (settingGroup.containsKey("orchestraVersion")) {
                return settingGroup.get("orchestraVersion");
            } else {
                log.warn("Could not read 'orchestra_version' property from 'system_settings' Setting. Defaulting to POST_53");
                return "POST_53";
            }
        } catch (CalException e) {
            return null;
        }
    }

    /**
     * Both customer mapping getters throw when customerMapping is missing but return null when
     * only their own key is absent.
     */
    public String getPublicApiToBackendCustomerMappingField() throws CalException {
        HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(), "customerMapping");
        return settingGroup.get("publicToCalendar");
    }

    public String getCalendarToOrchestraCustomerMappingField() throws CalException {
        HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(), "customerMapping");
        return settingGroup.get("calendarToOrchestra");
    }

    /**
     * Case-insensitive match on "true"; an absent key compares against null and gives false, while
     * a missing bookingSettings group propagates CalException.
     */
    public boolean getAllowBookingForUnknownCustomer() throws CalException {
        HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(), "bookingSettings");
        return "true".equalsIgnoreCase(settingGroup.get("allowUnidentifiedBooking"));
    }

    /**
     * The key looked up inside eventSettings is literally "getPushEventsEnabled"; any value other
     * than "true" in any case, an absent key, or an unreadable group all give false.
     */
    public boolean getPushEventsEnabled() {
        try {
            HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(), "eventSettings");
            String keyKey = "getPushEventsEnabled";
            if (settingGroup.containsKey(keyKey)) {
                return settingGroup.get(keyKey).equalsIgnoreCase(Boolean.TRUE.toString());
            } else {
                log.warn("Could not read '{}' property from 'push_settings' Setting. Defaulting to false",
                        keyKey);
                return false;
            }
        } catch (CalException e) {
            log.warn("Caught Exception while reading '{}' from Settings, message: {}",
                    "getPushEventsEnabled", e.getMessage());
            return false;
        }
    }

    /**
     * Parses the setting's whole JSON data on every call and returns the named group as a map. An
     * unknown group, a group mapped to JSON null, and a parse failure are all reported as
     * CalException E140, with different messages.
     */
    HashMap<String, String> readSettingGroup(Setting setting, String settingGroup) throws CalException {
        try {
            HashMap<String, HashMap<String, String>> dataMap = om.readValue(setting.getData(), HashMap.class);
            HashMap<String, String> groupMap = dataMap.get(settingGroup);
            if (groupMap == null) {
                throw new CalException("Cannot read setting, no group matches '" + settingGroup + "' or group has no data", CalExceptionCode.E140);
            }
            return groupMap;

        } catch (IOException e) {
            throw new CalException("Cannot read settings group: '" + settingGroup + "', not found.", CalExceptionCode.E140);
        }
    }

    /**
     * Copies url, username and password into a SyncCredentials; it is reached only after
     * validateOrchestraSettings has confirmed the keys exist.
     */
    private SyncCredentials buildSyncSettings(HashMap<String, String> settingGroup) {
        SyncCredentials credentials = new SyncCredentials();
        credentials.setOrchestraUrl(settingGroup.get("url"));
        credentials.setUsername(settingGroup.get("username"));
        credentials.setPassword(settingGroup.get("password"));
        return credentials;
    }

    /**
     * Parses the entire data, not a single group, into a map of group name to value; failures
     * become E171 with the Jackson message appended.
     */
    public HashMap<String, Object> settingJsonDataToHashMap(Setting orchestraSettings) throws CalException {
        try {
            return om.readValue(orchestraSettings.getData(), HashMap.class);

        } catch (IOException e) {
            throw new CalException("Could not perform sync with stored credentials: " + e.getMessage(), CalExceptionCode.E171);
        }
    }

    /**
     * Serializes a map back to JSON, the inverse of settingJsonDataToHashMap; write failures are
     * also reported as E171 with the same message text.
     */
    public String hashMapToJson(Map<String, ?> map) throws CalException {
        try {
            return om.writeValueAsString(map);

        } catch (IOException e) {
            throw new CalException("Could not perform sync with stored credentials: " + e.getMessage(), CalExceptionCode.E171);
        }
    }

    /**
     * Checks only that each required key is present; the first missing one, in the order url,
     * username, password, is named in the E520 exception.
     */
    private void validateOrchestraSettings(HashMap<String, String> orchestraSettings) throws CalException {
        String[] required = new String[]{"url", "username", "password"};
        for (String key : required) {
            if (!orchestraSettings.containsKey(key)) {
                throw new CalException("Cannot perform sync with stored credentials, the [" + key + "] property is missing", CalExceptionCode.E520);
            }
        }

    }

    /**
     * Absent or non-numeric values give 600, so "300" returns 300 and "5m" returns 600; a missing
     * bookingSettings group still throws.
     */
    public int getReservationExpiryInSeconds() throws CalException {
        final HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(),
                "bookingSettings");
        if (!settingGroup.containsKey("reservationExpiryTimeSeconds")) {
            return 600;
        }
        try {
            return Integer.parseInt(settingGroup.get("reservationExpiryTimeSeconds"));
        } catch (NumberFormatException e) {
            return 600;
        }
    }

    /**
     * Defaults to 90 when removeAfterDays is absent or non-numeric; the absolute value is taken,
     * so "-30" returns 30.
     */
    public int getDeleteAfterDays() throws CalException {
        final HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(),
                "cleanSettingsGroup");
        if (!settingGroup.containsKey("removeAfterDays")) {
            return 90;
        }
        try {
            return Math.abs(Integer.parseInt(settingGroup.get("removeAfterDays")));
        } catch (NumberFormatException e) {
            return 90;
        }
    }

    /**
     * Defaults to true when the group cannot be read or the key is absent; otherwise
     * Boolean.valueOf gives true only for "true" in any case, so "yes" yields false.
     */
    public boolean isAuditBlockingAppointmentEnabled() {
        HashMap<String, String> settingGroup = null;
        try {
            settingGroup = readSettingGroup(readCalendarSetting(),
                    "auditSettingsGroup");
        } catch (CalException e) {
            return true;
        }
        if (!settingGroup.containsKey("auditBlockingAppointment")) {
            return true;
        }
        return Boolean.valueOf(settingGroup.get("auditBlockingAppointment"));
    }

    /**
     * Same pattern as the audit check, but both fallback cases give false.
     */
    public boolean isPreFetchingCachedDataEnabled() {
        HashMap<String, String> settingGroup = null;
        try {
            settingGroup = readSettingGroup(readCalendarSetting(),
                    "bookingSettings");
        } catch (CalException e) {
            return false;
        }

        if (!settingGroup.containsKey("prefetchCachedData")) {
            return false;
        }
        return Boolean.valueOf(settingGroup.get("prefetchCachedData"));
    }

    /**
     * Falls back to the Constants default when bookingSettings or customSlotLength is missing;
     * parseBoolean turns anything but "true" in any case into false.
     */
    public boolean isCustomSlotLengthEnabled() {
        String isCustomSlotLengthEnabled = getSettingOrFallbackToDefault(
                "bookingSettings", "customSlotLength",
                Constants.CUSTOM_SLOT_LENGTH_ENABLED_DEFAULT);
        return Boolean.parseBoolean(isCustomSlotLengthEnabled);
    }

    /**
     * Minimum custom slot length in minutes, default "1"; the stored value is parsed without a
     * catch, so a non-numeric entry reaches the caller as NumberFormatException.
     */
    public int getCustomSlotLengthMin() {
        String customSlotLengthMinMinutes = getSettingOrFallbackToDefault(
                "bookingSettings", "customSlotLengthMin",
                "1");
        return Integer.parseInt(customSlotLengthMinMinutes);
    }

    /**
     * Maximum custom slot length in minutes, default "480", that is eight hours; parsing follows
     * the same rules as the minimum.
     */
    public int getCustomSlotLengthMax() {
        String customSlotLengthMaxMinutes = getSettingOrFallbackToDefault(
                "bookingSettings", "customSlotLengthMax",
                "480");
        return Integer.parseInt(customSlotLengthMaxMinutes);
    }

    /**
     * Returns the raw string for a key, or defaultValue when the group is missing, the data cannot
     * be parsed, or the key is absent; a key present with a JSON null value returns null, not the
     * default.
     */
    private String getSettingOrFallbackToDefault(String settingsGroup, String setting, String defaultValue) {
        try {
            HashMap<String, String> settingGroup = readSettingGroup(readCalendarSetting(),
                    settingsGroup);
            if (!settingGroup.containsKey(setting)) {
                return defaultValue;
            }
            return settingGroup.get(setting);
        } catch (CalException e) {
            return defaultValue;
        }
    }

    /**
     * Lets the DAO be set directly instead of through autowiring.
     */
    public void setSettingDao(SettingDao settingDao) {
        this.settingDao = settingDao;
    }

    /**
     * Builds a localhost Orchestra URL from the system properties central.http.protocol and
     * central.runtime.port; with neither set, protocol http and port 8080 are used, and setting
     * them to https and 8443 changes only those two parts.
     */
    public String getDefaultOrchestraUrl() {
        String protocol = System.getProperty("central.http.protocol", "http");
        String orchestraPort = System.getProperty("central.runtime.port", "8080");
        return protocol + "://localhost:" + orchestraPort + "/qsystem/rest/appointment";
    }

    /**
     * Defaults to "false"; only "true" in any case gives TRUE, and the result is returned boxed.
     */
    public Boolean isServiceSynchronizationDisabled() {
        String disabled = getSettingOrFallbackToDefault("orchestraServer",
                "disableServiceSynchronization", "false");

        return Boolean.valueOf(disabled);
    }


}
