package com.raltarel.q.administration.api;

import com.raltarel.qp.core.About;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.text.VersionUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Static checks run before a unit template is installed or updated.
 */
public class UnitTemplateVersionValidator {

	/**
	 * Validates the format of the given version string
	 * @param version
	 * @return true if version format is valid, else false
	 */
	public static boolean isValid(String version) {
		return VersionUtil.isValid(version);
	}

	
	/**
	 * Checks if the installed version of template can be updated with the new
	 * version
	 * @param oldVersion
	 * @param newVersion 
	 * @return true if newVersion >= oldVersion, else false
	 */
	public static boolean allowUpdate(String oldVersion, String newVersion) {
		return VersionUtil.allowUpdate(oldVersion, newVersion);
	}

	/**
	 * Checks if frameworkVersion matches the current framework version of the QP.
	 * Throws QException if it does not match
	 * @param frameworkVersion
	 */
	public static void validateFrameWorkVersion(String frameworkVersion) throws QException {
		// The installed framework version is parsed first, so a non-numeric installed value throws
		// before the argument is checked.
		Integer currentVersion = Integer.parseInt(About.getUttFrameworkVersion());

		// Null becomes empty and surrounding whitespace is ignored, so " 3 " is read as 3.
		frameworkVersion = StringUtils.trimToEmpty(frameworkVersion);

		if (frameworkVersion.length() == 0) {
			throw new QException(QExceptionCode.E5085, new String[]{frameworkVersion});
		}

		Integer version;
		try {
			version = Integer.parseInt(frameworkVersion);
		} catch (NumberFormatException t) {
			throw new QException(QExceptionCode.E5085, new String[]{frameworkVersion});
		}
		// Integer.equals compares values, and only an exact match is accepted, whether the version
		// is older or newer.
		if (!version.equals(currentVersion)) {
			throw new QException(QExceptionCode.E5086, new String[]{frameworkVersion, currentVersion.toString()});
		}
	}
}
