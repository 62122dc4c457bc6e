package com.raltarel.qp.notification.integration.sms.dataholder;

import com.raltarel.qp.notification.client.connectors.rest.EntryPointClient;
import com.raltarel.qp.notification.client.connectors.rest.ManagementInformationClient;
import com.raltarel.qp.notification.client.connectors.rest.ServicePointClient;
import com.raltarel.qp.notification.client.connectors.rest.UserRoleClient;
import com.raltarel.qp.notification.integration.exception.DataLoadException;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.sun.jersey.api.client.ClientHandlerException;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class DataLoader {
	private static final Logger log = LoggerFactory.getLogger(DataLoader.class);

	/**
	 * Setup configurations for the first time from the properties file and Orchestra.
	 * 
	 * @param propertiesFilename the properties file
	 * @throws DataLoadException
	 */
	public synchronized static void setupConfigurations(final String propertiesFilename)
			throws DataLoadException {
		// The REST clients are set up only after the properties load, and both happen before
		// InitDataSetter calls EntryPointClient. If the properties fail, DataLoadException stops
		// the sequence and no client is set up.
		loadProperties(propertiesFilename);
		initializeRestClient();
		InitDataSetter.setConfigData();
	}
	
	/**
	 * Call on start up to load settings from the administration rest server or a property
	 * file.
	 * 
	 * @throws DataLoadException
	 */
	public synchronized static void loadRuntimeSettings()
			throws DataLoadException {

		// Global settings must load first because loadInitUserSettings takes its branch list from
		// Settings.getAllAlertBranches().
		loadInitSettings();
		loadInitUserSettings();
	}
	
	/**
	 * Call to reload settings from the administration rest server or a property
	 * file.
	 * 
	 * @return true if the settings are successfully loaded
	 */
	public synchronized static boolean loadGlobalSettings() {
		// Synchronized on the class, so a reload cannot interleave with the startup loads.
		return Settings.load();
	}

	/**
	 * Call to reload user settings from the administration rest server for all branches
	 */
	public static void loadUserSettings() {
		int[] allBranches = Settings.getAllAlertBranches();
		UsersRolesSettings.loadUsersRoles(allBranches);
	}
	
	/**
	 * Call to reload user settings from the administration rest server for a specific branch
	 */
	public static void loadUserSettings(int branchId) {
		// Wraps the single branch in a one-element array so the same loader serves one branch or
		// all branches.
		int[] branch = {branchId};
		UsersRolesSettings.loadUsersRoles(branch);
	}

	/**
	 * Load user provided properties. Properties has to be available in current working
	 * directory or they will not be found.
	 * 
	 * @param propertiesFilename properties file
	 * @throws DataLoadException
	 */
	public static void loadProperties(final String propertiesFilename) throws DataLoadException {

		try {
			log.debug("Loading property file [" + propertiesFilename + "]");
			P.load(propertiesFilename);
		} catch (final Exception e) {
			final String message = "Failed to load properties";
			log.error("Failed to load properties, halting", e);
			throw new DataLoadException(message);
		}
	}

	public static void initializeRestClient() {
		EntryPointClient.init();
		ManagementInformationClient.init();
		ServicePointClient.init();
		UserRoleClient.init();
	}

	/**
	 * Load settings from Orchestra, retrying 15 times with one minute in between.
	 * 
	 * @throws DataLoadException
	 */
	private static void loadInitSettings() throws DataLoadException {

		// This first attempt is not inside the retry try block, so a ClientHandlerException from
		// it goes straight to the caller.
		boolean settingsLoaded = Settings.load();
		if (!settingsLoaded) {
			log.warn("Failed to connect to Orchestra Server ( " + P.getP("ORCHESTRA_API_URL") + "). Retrying 15 times every 1 minutes");

			// Worst case is 15 waits of 60000 ms each, about 15 minutes. The caller holds the
			// class lock for that whole time.
			for (int index = 0; index < 15; index++) {
				int attemptNumber = index + 1;
				try {
					Thread.sleep(60000L);
					try {
						settingsLoaded = Settings.load();

					} catch (ClientHandlerException che) {
						log.warn("Attempt " + (attemptNumber) + " to connect to Orchestra failed", che);
					}
					
					if(settingsLoaded){
						break;
					}
				} catch (InterruptedException e) {
					final String message = "Interrupted Exception while loading settings : " + e.getMessage();
					log.error(message);
				}

				// Runs after every failed attempt. When the attempt threw, the failure is logged
				// twice.
				log.warn("Attempt " + (attemptNumber) + " to connect to Orchestra failed");
			}
		}

		if (!settingsLoaded) {
			final StringBuilder message = new StringBuilder("Unable to load Setting from Rest locations : ");
			log.error("Retried 15 times to connect to Orchestra Server. "
					+ "Could not connect. Please check your settings (ORCHESTRA_API_URL, ORCHESTRA_API_USER, ORCHESTRA_API_PASS) in the properties file.");
			throw new DataLoadException(message.toString());
		}
	}

	private static void loadInitUserSettings() throws DataLoadException {

		int[] allBranches = Settings.getAllAlertBranches();
		// loadUsersRoles catches its own exceptions and returns false, so retries here are driven
		// by the return value.
		boolean loaded = UsersRolesSettings.loadUsersRoles(allBranches);
		if (!loaded) {
			String message = "";
			for (int index = 0; index < 15; index++) {
				try {
					Thread.sleep(60000L);
					try {
						loaded = UsersRolesSettings.loadUsersRoles(allBranches);
					} catch (ClientHandlerException che) {
						int attemptNumber = index + 1;
						log.error("Attempt " + (attemptNumber) + " to connect to Orchestra failed");
					}

					if (loaded) {
						break;
					}

				} catch (InterruptedException e) {
					message = "Interrupted Exception while loading settings : " + e.getMessage();
					log.error(message);

				} catch (ClientHandlerException che) {
					message = "ClientHandlerException Exception while loading settings : " + che.getMessage();
					log.error(message);
					
				} catch (Exception exe) {
					message = "Exception while loading settings : " + exe.getMessage();
					log.error(message);
				}
			}
		}

		// After 16 failed loads in total (the first call plus 15 retries), startup is stopped with
		// DataLoadException.
		if (!loaded) {
			final String message = "Unable to load Users and Roles";
			log.error("Retried 15 times to read users and roles from Orchestra Server. "
					+ "Could not connect. Please check your settings (REST_USER_URL, ORCHESTRA_API_USER, ORCHESTRA_API_PASS) in the properties file.");
			throw new DataLoadException(message);
		}
	}
}
