package com.raltarel.qp.init;

import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.SimpleSystemApplication;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for initialization functionality.
 *
 */
public abstract class ApplicationInitManager {
	protected static final Logger log = LoggerFactory
			.getLogger(ApplicationInitManager.class);
	/**
	 * Upgrade classes are named with this prefix plus the target version, for example UpgradeTo3.
	 */
	public static final String upgradeClassBaseName = "UpgradeTo";

	public abstract void init() throws QException;

	/**
	 * Creates (or populates) application specific data. This method is only run
	 * when the application is to be installed for the first time (i.e. not for
	 * upgrade).
	 *
	 * @param application
	 *            The application to initialize.
	 * @throws com.raltarel.qp.exception.QException
	 */
	public abstract void createInitData(Application application)
			throws QException;

	protected abstract SystemManager getSystemManager();

	/**
	 * Will create the initial application data if the application has no
	 * registered version, or run upgrades if the registered version is older
	 * than the new application version.
	 *
	 * @param _application
	 *            The application to initialize.
	 * @throws QException
	 */
	public void initApplication(Application _application) throws QException {
		Application application = new SimpleSystemApplication(_application);

		Integer currentVersion = getSystemManager().getApplicationVersion(
				application.getId());
		Integer applicationVersion = application.getVersion();

		// Checked before the comparisons below, which would otherwise unbox a null.
		if (applicationVersion == null) {
			throw new QException(QExceptionCode.E5011, new String[] {
					application.getId() + "Version", "Integer",
					"" + applicationVersion });
		}

		// equals compares values, whereas == on two Integer objects would compare references.
		if (currentVersion.equals(applicationVersion)) {
			log.info("Started application {} version {}.", application.getId(),
					application.getVersion());
			return;
		}

		// A registered version of 0 means the application was never installed.
		if ((currentVersion == 0)) {
			createInitData(application);
		} else if (currentVersion > applicationVersion) {
			throw new QException(QExceptionCode.E1413, new String[] {
					application.getId(), Integer.toString(currentVersion),
					Integer.toString(applicationVersion) });
		} else {
			upgrade(application, currentVersion, applicationVersion);
		}

		// Reached only after the init data or every upgrade step succeeded. A failed step
		// therefore leaves the old version registered, and the steps run again on the next start.
		getSystemManager().registerApplication(application);
	}

	/**
	 * Expects currentVersion to be below newVersion. Going from 2 to 5 runs UpgradeTo3, UpgradeTo4
	 * and UpgradeTo5 in turn. They are looked up in the package of the concrete manager class.
	 */
	public void upgrade(Application application, int currentVersion,
			int newVersion) throws QException {
		String packageName = getClass().getPackage().getName();
		while (currentVersion != newVersion) {
			String clazzName = packageName + "." + upgradeClassBaseName
					+ (currentVersion + 1);
			try {
				ClassLoader classLoader = getClass().getClassLoader();
				Class clazz = Class.forName(clazzName, true, classLoader);
				// The class needs a public no-argument constructor and must extend
				// ApplicationUpgrade, or E1412 is thrown.
				ApplicationUpgrade aUpgrade = (ApplicationUpgrade) clazz
						.newInstance();
				log.info(
						"Running upgrade for application {} from version {} to "
								+ "version {}",
						new Object[] { application.getId(), currentVersion + "",
								(currentVersion + 1) + "", });
				aUpgrade.upgrade(this);
				currentVersion++;
			} catch (ClassNotFoundException e) {
				throw new QException(QExceptionCode.E1411,
						new String[] { (clazzName) });
			} catch (InstantiationException e) {
				throw new QException(QExceptionCode.E1412,
						new String[] { (clazzName) });

			} catch (IllegalAccessException e) {
				throw new QException(QExceptionCode.E1412,
						new String[] { (clazzName) });

			} catch (ClassCastException e) {
				throw new QException(QExceptionCode.E1412,
						new String[] { (clazzName) });

			}
		}
	}
}
