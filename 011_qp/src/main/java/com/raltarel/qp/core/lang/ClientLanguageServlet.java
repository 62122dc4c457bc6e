package com.raltarel.qp.core.lang;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a servlet that returns all the language messages that
 * the agent or client should use, as Javascript variables.
 * 
 */
public abstract class ClientLanguageServlet extends HttpServlet {

    private static final long serialVersionUID = -2253015353527054169L;

    // Init parameter containing name of bundle.
    private static final String MODULE_LANGUAGE_NAME_INIT_PARAM = "module_language_name";
    private static final String MODULE_LANGUAGE_JS_VARIABLE = "module_language";
    private static final String MODULE_LANGUAGE_LOCALE_JS_VARIABLE = "module_language_locale";
    private static final String MODULE_LANGUAGE_DIRECTION_VARIABLE = "module_language_direction";

    private Logger logger = LoggerFactory.getLogger(ClientLanguageServlet.class);

    private String moduleLanguageFilename;

    /**
     * Method used to get System Parameter values.
     * 
     * @param key
     *            - to get value of
     * @return - value of system parameter.
     * @throws QException
     */
    protected abstract String getSystemParameter(String key) throws QException;

    /**
     * Fill this method in solutions using this servlet.<br>
     * When adding keys to the language map, remember that the keys will have to match named keys in Javascript
     * code later.
     * @param languageMap The language map where messages should be added.
     */
    protected abstract void populateExtraMessages(Map<String, String> languageMap);

    @Override
    public void init() throws ServletException {
        super.init();
        // May be null or blank, in which case doGet skips the module bundle.
        moduleLanguageFilename = getInitParameter(MODULE_LANGUAGE_NAME_INIT_PARAM);
        if (logger.isDebugEnabled()) {
            logger.debug("Using module language file: " + moduleLanguageFilename);
        }
    }

    /**
     * Writes three JavaScript variables: the locale, the messages as JSON, and the text direction.
     * An IOException is logged and answered with 404, never rethrown.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            // Collect the language strings
            Map<String, String> translatedStrings = new HashMap<String, String>();
            Locale userLocale = getUserLanguageLocale(request);
            // Common messages load first, so the module bundle and populateExtraMessages override
            // any keys with the same name.
            fillWithBundleMessages(translatedStrings, "commonMessages", userLocale);

            // If a module language file has been specified, read messages from it, too.
            if (StringUtils.isNotBlank(moduleLanguageFilename)) {
                fillWithBundleMessages(translatedStrings, moduleLanguageFilename, userLocale);
            }
            populateExtraMessages(translatedStrings);
            // Runs last, so 'userdata.language.direction' always holds the session direction even
            // if a bundle defines that key.
            populateWithSharedMessages(translatedStrings);

            // Populate the response with the Javascript variable, containing the key-value pair.
            response.setContentType("text/javascript; charset=UTF-8");
            PrintWriter printWriter = response.getWriter();

            // For example, session code "sv" writes: var module_language_locale = "sv";
            printWriter.println("var " + MODULE_LANGUAGE_LOCALE_JS_VARIABLE + " = " + "\""
                + userLocale.toString() + "\";");

            ObjectMapper mapper = new ObjectMapper();
            // Jackson writes the map as one object literal, escaping quotes inside messages.
            printWriter.println("var " + MODULE_LANGUAGE_JS_VARIABLE + " = " + mapper.writeValueAsString(translatedStrings) + ";");

            String direction = getDirection();
            // Keeps the upper-case "LTR" or "RTL". This last statement ends without a semicolon.
            printWriter.print("var " + MODULE_LANGUAGE_DIRECTION_VARIABLE + " = " + "\"" + direction + "\"");
            response.setStatus(HttpServletResponse.SC_OK);

        } catch (IOException error) {
            logger.error("Error when trying to assemble language resource for client. Message: "
                + error.getMessage());
            // Errors reach the client only through this status; the detail goes to the log.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Read all messages from the supplied resource bundle into the supplied map.
     * @param languageMap The map where possible messages shall be added.
     * @param bundleName name of bundle (file) to fetch messages from.
     * @param locale The locale of the user.
     */
    private void fillWithBundleMessages(Map<String, String> languageMap, String bundleName, Locale locale) {
        // A blank bundle name or a null map fails fast with IllegalArgumentException.
        if (StringUtils.isBlank(bundleName)) {
            throw new IllegalArgumentException("Bundle name missing");
        }
        if (languageMap == null) {
            throw new IllegalArgumentException("Language map missing");
        }

        try {
            // A null locale falls back to the JVM default, which getUserLanguageLocale may have
            // just changed.
            ResourceBundle langBundle = UTF8BundleLoader.getBundle(bundleName, locale != null ? locale : Locale.getDefault());
            Set<String> langKeys = langBundle.keySet();
            for (String key : langKeys) {
                languageMap.put(key, langBundle.getString(key));
            }
        } catch (MissingResourceException error) {
            // A missing bundle is only logged; the map keeps the entries it already had.
            logger.warn("Module language resource " + bundleName + " for locale " + locale.getCountry()
                + " is missing.");
        }
    }

    /**
     * Populates client-side language with shared messages.
     * @param translatedStrings The map where resolved messages will be added.
     */
    private void populateWithSharedMessages(Map<String, String> translatedStrings) {
        // Fetch the language direction.
        fillWithUserLanguageDirection(translatedStrings);
    }

    /**
     * Set the text direction for the language.
     * @param languageMap map to pull messages into.
     */
    private void fillWithUserLanguageDirection(Map<String, String> languageMap) {
        // Lower-cased, so the map holds "ltr" or "rtl" while module_language_direction stays upper
        // case.
        languageMap.put("userdata.language.direction", getDirection().toLowerCase());
    }

    /**
     * Retrieves the locale of the user. Will use <i>general.system.locale</i> system parameter as default locale
     * if it exists, if not, use default locale of JVM. A language code in the session overrides the default.
     * @return Locale of the user.
     */
    private Locale getUserLanguageLocale(HttpServletRequest request) {
        // Retrieve system parameter holding system language.
        try {
            // Set default locale to the one registered in the system parameters.
            String systemLocale = getSystemParameter("general.system.locale");
            // Changes the default locale for the whole JVM, not just this request. For example,
            // "sv" makes every later Locale.getDefault() return sv.
            Locale.setDefault(new Locale(systemLocale));
        } catch (QException e) {
            // Ignore, fall back to JVM default locale.
            logger.error("Couldn't find general parameter '" + "general.system.locale"
                + "'. Will default to Java system default locale: '" + Locale.getDefault() + "'");
        }

        // Determine user's locale. Defaults to the default locale, overridden by the session's language code.
        Locale userLocale = Locale.getDefault();
        if (logger.isDebugEnabled()) {
            logger.debug("About to determine user locale. Default locale is '" + Locale.getDefault() + "'");
        }

        // Shiro creates a session if the subject has none. A non-blank 'lc' attribute overrides
        // the default locale.
        String languageCode = (String) SecurityUtils.getSubject().getSession().getAttribute("lc");
        if (StringUtils.isNotBlank(languageCode)) {
            // Only a language is set. For example, "ar" gives locale "ar" with no country.
            userLocale = new Locale(languageCode);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Server determined user's locale to be '" + userLocale.toString() + "'");
        }

        return userLocale;
    }

    /**
     * Get the text direction for the language.
     * @return "RTL" if the session marks the language as right-to-left, otherwise "LTR".
     */
    protected String getDirection() {
        String direction = "LTR";
        // Only a true 'rtl' attribute selects RTL; a missing attribute means LTR.
        Boolean rtl = (Boolean) SecurityUtils.getSubject().getSession().getAttribute("rtl");
        if (rtl != null && rtl) {
            direction = "RTL";
        }
        return direction;
    }
}
