/*
 * Seeds the content-related system parameters (file-type lists, the content root path and the
 * media servlet and content sub-paths) under the default system parameter id.
 * createSystemParameters walks a fixed list of fourteen keys and passes each one through
 * createSystemParameterItem. That method skips any key that already exists; otherwise it stores a
 * hidden, non-override STRING definition plus a parameter holding the chosen value. On upgrade,
 * the first six keys first look up their old values in the cms_content_properties table through
 * populateDefaultValues and getOldKeyValue, and any old value found replaces the built-in default.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.UpgradeDbUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class ContentPropertyMaker {

	@EJB
	private CentralSystemManager centralSystemManager;

	/**
	 * Parameterised query whose single bound parameter is the key name, supplied by
	 * getOldKeyValue.
	 */
	private final String SQLGetValueFromContentProperty = "SELECT value FROM cms_content_properties WHERE key_name=?";

	private Logger log = LoggerFactory.getLogger(ContentPropertyMaker.class);

	// keys in qagent_system_parameter / cms_content_properties
	private static final String CONTENT_PATH = "com.raltarel.qp.content.path";
	private static final String CONTENT_IMAGE_TYPES = "com.raltarel.qp.content.imagetypes";
	private static final String CONTENT_IMAGE_TYPES_TICKET = "com.raltarel.qp.content.imagetypesticket";
	private static final String CONTENT_VIDEO_TYPES = "com.raltarel.qp.content.videotypes";
	private static final String CONTENT_AUDIO_TYPES = "com.raltarel.qp.content.audiotypes";
	private static final String CONTENT_FONT_TYPES = "com.raltarel.qp.content.fonttypes";

	// Default values used when no old value is available
	private static final String DEFAULT_CONTENT_ROOT = "media";

	/**
	 * Comma-separated extension lists, stored exactly as written as the initial parameter values.
	 */
	private static final String DEFAULT_IMAGE_TYPES = "jpg, jpeg, png, bmp, gif";
	private static final String DEFAULT_IMAGE_TYPES_TICKET = "bmp";
	private static final String DEFAULT_VIDEO_TYPES = "ogg, ogv, webm, mp4";
	private static final String DEFAULT_AUDIO_TYPES = "ogg, wav, oga, mp3";
	private static final String DEFAULT_FONT_TYPES = "fnt, ttf, pfb, pfm, afm, pfa";

	private static final String DEFAULT_CONTENT_SERVLET_ROOT = "/cms/content/";
	private static final String DEFAULT_THUMBNAIL_SERVLET_ROOT = "/cms/thumbs/";
	private static final String DEFAULT_CUSTOMER_JOURNEY_CONTENT_PATH = "verticalmessaging/campaigns/";
	private static final String DEFAULT_SURFACE_APPLICATION_CONTENT_PATH = "surfaceeditor/touch/";
	private static final String DEFAULT_SURFACE_APPLICATION_SOUND_CONTENT_PATH = "sound/";
	private static final String DEFAULT_CUSTOMER_JOURNEY_ICON_PATH = "verticalmessaging/campaignicons/";
	private static final String DEFAULT_UNIT_TEMPLATES_CONTENT_PATH = "unit/templates/";
	private static final String DEFAULT_FONTS_PATH = "fonts";

	/**
	 * isUpgrade decides whether old values are read at all; the init manager's createInitData
	 * passes false, so that path always gets the built-in defaults.
	 */
	public void createSystemParameters(boolean isUpgrade) {

		// Display order for the settings: the fourteen items get view indexes 500 through 513 in
		// call order, so inserting an item shifts every later index by one.
		int viewIndex = 500;
		Map<String, String> defaultValues = new HashMap<>();
		// Only these six keys are looked up; without an upgrade the map stays empty, so every get
		// below returns null and the default is used.
		if (isUpgrade) {
			populateDefaultValues(defaultValues, CONTENT_IMAGE_TYPES, CONTENT_IMAGE_TYPES_TICKET, CONTENT_VIDEO_TYPES,
					CONTENT_AUDIO_TYPES, CONTENT_FONT_TYPES, CONTENT_PATH);
		}

		createSystemParameterItem(CONTENT_IMAGE_TYPES, defaultValues.get(CONTENT_IMAGE_TYPES), DEFAULT_IMAGE_TYPES,
				viewIndex++);

		createSystemParameterItem(CONTENT_IMAGE_TYPES_TICKET, defaultValues.get(CONTENT_IMAGE_TYPES_TICKET),
				DEFAULT_IMAGE_TYPES_TICKET, viewIndex++);

		createSystemParameterItem(CONTENT_VIDEO_TYPES, defaultValues.get(CONTENT_VIDEO_TYPES), DEFAULT_VIDEO_TYPES,
				viewIndex++);

		createSystemParameterItem(CONTENT_AUDIO_TYPES, defaultValues.get(CONTENT_AUDIO_TYPES), DEFAULT_AUDIO_TYPES,
				viewIndex++);

		createSystemParameterItem(CONTENT_FONT_TYPES, defaultValues.get(CONTENT_FONT_TYPES), DEFAULT_FONT_TYPES,
				viewIndex++);

		// Computed from JVM system properties; see getContentPathDefaultValue.
		String contentPathDefault = getContentPathDefaultValue();
		createSystemParameterItem(CONTENT_PATH, defaultValues.get(CONTENT_PATH), contentPathDefault, viewIndex++);

		// The servlet root and sub-path keys have no old-value source, so passing null always
		// selects the built-in default.
		createSystemParameterItem("media.content.contentServletRoot", null, DEFAULT_CONTENT_SERVLET_ROOT, viewIndex++);

		createSystemParameterItem("media.content.thumbnailServletRoot", null, DEFAULT_THUMBNAIL_SERVLET_ROOT,
				viewIndex++);

		createSystemParameterItem("media.content.customerJourneyContentPath", null,
				DEFAULT_CUSTOMER_JOURNEY_CONTENT_PATH, viewIndex++);

		createSystemParameterItem("media.content.surfaceApplicationContentPath", null,
				DEFAULT_SURFACE_APPLICATION_CONTENT_PATH, viewIndex++);

		createSystemParameterItem("media.content.surfaceApplicationSoundContentPath", null,
				DEFAULT_SURFACE_APPLICATION_SOUND_CONTENT_PATH, viewIndex++);

		createSystemParameterItem("media.content.customerJourneyIconPath", null, DEFAULT_CUSTOMER_JOURNEY_ICON_PATH,
				viewIndex++);

		createSystemParameterItem("media.content.unitTemplatesContentPath", null,
				DEFAULT_UNIT_TEMPLATES_CONTENT_PATH, viewIndex++);

		createSystemParameterItem("media.content.fontsPath", null, DEFAULT_FONTS_PATH, viewIndex++);
	}

	/**
	 * Puts one entry per key, storing null when the lookup fails, so a later get cannot tell a
	 * failed lookup from a key that was never looked up.
	 */
	private void populateDefaultValues(Map<String, String> defaultValues, String... defaultValueKeys) {
		for (String defaultValueKeyItem : defaultValueKeys) {
			String value = getOldKeyValue(defaultValueKeyItem);
			defaultValues.put(defaultValueKeyItem, value);
		}
	}

	/**
	 * Prefers the JVM system property with the same name as the parameter key; an unset or empty
	 * property falls back to QP_HOME plus the media folder with a trailing separator, e.g.
	 * QP_HOME=/opt/qp on Unix gives /opt/qp/media/.
	 */
	private String getContentPathDefaultValue() {
		// Try to fetch system property
		String contentPath = System.getProperty(CONTENT_PATH);
		if (contentPath == null || contentPath.isEmpty()) {
			contentPath = System.getProperty("QP_HOME") + File.separator + DEFAULT_CONTENT_ROOT + File.separator;
		}
		return contentPath;
	}

	/**
	 * Any non-null old value wins, even an empty string; e.g. oldValue "png" with default "jpg,
	 * jpeg, png, bmp, gif" stores "png". Keys that already exist are left untouched, so repeated
	 * runs add each key at most once.
	 */
	private void createSystemParameterItem(String key, String oldValue, String defaultValue, int viewIndex) {
		try {
			if (!isParameterCreated(key)) {
				boolean isVisible = false;
				boolean isOverride = false;
				String value = oldValue != null ? oldValue : defaultValue;
				SystemParameterDefinitionJpa parameterDef = getParameterDef(key, value,
						SystemParameterDefinitionJpa.ValueType.STRING, viewIndex, isVisible, isOverride);
				// The definition is persisted first and the returned instance is the one the
				// parameter refers to.
				parameterDef = centralSystemManager.createSystemParameterDefinitionJpa(parameterDef);
				SystemParameterJpa parameter = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
						value, parameterDef);
				centralSystemManager.createSystemParameterJpa(parameter);
			}
		} catch (QException | RuntimeException e) {
			// Errors are logged and swallowed, so one failing key does not stop the remaining
			// items in createSystemParameters.
			log.error("Error creating parameter for : " + key, e);
		}
	}

	private boolean isParameterCreated(String key) throws QException {
		return centralSystemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, key);
	}

	/**
	 * Builds the definition with no validation pattern, empty extra data and isCentral false; its
	 * default value is the same value that is stored in the parameter.
	 */
	private SystemParameterDefinitionJpa getParameterDef(String key, String defaultValue,
			SystemParameterDefinitionJpa.ValueType parameterType, int viewIndex, boolean isVisible, boolean isOverride) {

		String validation = null;
		String extra = "";
		boolean isCentral = false;

		SystemParameterDefinitionJpa parameterDef = new SystemParameterDefinitionJpa(key, isOverride, parameterType,
				viewIndex, defaultValue, validation, extra, isCentral);
		parameterDef.setVisible(isVisible);

		return parameterDef;
	}

	/**
	 * Wraps the key in the one-element parameter list the query expects and returns whatever the
	 * single-result query yields for that key name.
	 */
	private String getOldKeyValue(String key) {
		try {
			List<Object> parameters = new ArrayList<>();
			parameters.add(key);
			return UpgradeDbUtil.executeSingleResultQuery(SQLGetValueFromContentProperty, parameters);
		} catch (QException e) {
			// A failed lookup means there is no old value
			return null;
		}
	}

}
