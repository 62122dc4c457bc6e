/*
 * Fills the Shiro session and the HTTP session with per-user display data after login. That data
 * is a locale code, a right-to-left flag, first name, last name and user id, packed into a
 * five-slot Object array. setSessionAttributes walks the realm names of the subject's principals.
 * It dispatches on the first realm that has principals and a known name, reading from LDAP, the
 * agent database, the central database, or request headers for pre-authenticated requests. The
 * same array then sets the Shiro session attributes and the JSTL locale. When no source yields an
 * array, no attribute is written.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.CentralSystemParamUtil;
import com.raltarel.qp.core.aaa.dto.LdapUser;
import com.raltarel.qp.core.aaa.util.DbUtil;
import com.raltarel.qp.core.aaa.util.LdapConfigurationUtil;
import com.raltarel.qp.core.aaa.util.LdapUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.sql.DataSource;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QPSessionFilterUtil {

    private static final Logger log = LoggerFactory.getLogger(QPSessionFilterUtil.class);
    /**
     * Fallback used by the LDAP path when the directory holds no usable locale; its language is
     * "en".
     */
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
    /**
     * Selected columns follow the result slot order 0 to 4: locale, right-to-left flag, first
     * name, last name, id.
     */
    private static final String SQL_CENTRAL_SESSION_DATA_QUERY = "SELECT l.locale_code, l.right_to_left, u.first_name, u.last_name, u.id FROM users u JOIN users_language ul ON u.id = ul.user_id JOIN languages l ON ul.language_id = l.id WHERE u.id = ?";
    private static final String SQL_CENTRAL_LANGUAGE_DATA_QUERY = "SELECT l.locale_code, l.right_to_left FROM languages l";
    /**
     * l10n_code holds the language and the right-to-left flag in one colon-separated value, which
     * getSessionAttributesFromAgentDB splits apart.
     */
    private static final String SQL_AGENT_SESSION_DATA_QUERY = "SELECT l10n_code, first_name, last_name, id  FROM users WHERE id = ?";
    /**
     * Same columns, keyed by username instead of id, for principals that carry a String rather
     * than an Integer.
     */
    private static final String SQL_AGENT_SESSION_DATA_QUERY_SSO = "SELECT l10n_code, first_name, last_name, id  FROM users WHERE username = ?";
    private static final String DEFAULT_UTF8_ENCODING = "UTF-8";

    /**
     * Both semicolon and comma end a token, so "de-DE,en;q=0.8" yields the tokens "de-DE", "en"
     * and "q=0.8".
     */
    private static final String LANGUAGE_HEADER_DELIMITERS = ";,";

    /**
     * Slot indices shared by every reader; the other slots are used as literals: 0 locale, 1
     * right-to-left flag, 4 user id.
     */
    public static final int FIRST_NAME_ARRAY_POSITION = 2;
    public static final int LAST_NAME_ARRAY_POSITION = 3;

    /**
     * One LdapUtil instance is shared by all calls of this class.
     */
    private static LdapUtil ldapUtil = new LdapUtil();

    /**
     * Set some needed attributes on the session.
     * 
     * @param subject
     * @param request
     */
    public static final void setSessionAttributes(final Subject subject, final HttpServletRequest request,
            DataSource qpagentDs, DataSource qpcentralDs) {
        // getSession(false) never creates a Shiro session; without one nothing is stored.
        Session session = subject.getSession(false);
        if (session != null) {

            // The array is built once and reused, so the Shiro attributes and the JSTL locale
            // always come from the same lookup.
            Object[] sessionAttributes = getSessionAttributes(subject.getPrincipals(), qpagentDs, qpcentralDs, request);
            setAttributesOnShiroSession(session, sessionAttributes);
            setLocaleOnHttpSession(request, sessionAttributes);
        }
    }

    /**
     * Copies the five slots to the Shiro keys lc, rtl, fn, ln and userid; a null array leaves the
     * session untouched.
     */
    private static void setAttributesOnShiroSession(Session session, Object[] sessionAttributes) {
        if (sessionAttributes != null) {
            session.setAttribute("lc", sessionAttributes[0]);
            session.setAttribute("rtl", sessionAttributes[1]);
            session.setAttribute("fn", sessionAttributes[FIRST_NAME_ARRAY_POSITION]);
            session.setAttribute("ln", sessionAttributes[LAST_NAME_ARRAY_POSITION]);
            session.setAttribute("userid", sessionAttributes[4]);
            if (log.isTraceEnabled()) {
                // The array is passed as the varargs, so its five elements fill the five
                // placeholders in order.
                log.trace("Session attributes: {}, {}, {}, {}, {}", sessionAttributes);
            }
        }
    }

    private static void setLocaleOnHttpSession(final HttpServletRequest request, Object[] sessionAttributes) {

        // getSession() with no argument creates an HTTP session if the request has none.
        HttpSession httpSession = request.getSession();

        if (sessionAttributes != null) {
            // Sets the JSTL fmt locale scoped to this HTTP session to slot 0, so fmt tags format
            // in the user's language.
            Config.set(httpSession, "javax.servlet.jsp.jstl.fmt.locale", sessionAttributes[0]);
        }
    }

    /**
     * Realms with no principals or an unrecognised name are skipped, and the first match returns.
     * ssoRealm and agentRealm match by substring, the other three by exact name.
     */
    private static final Object[] getSessionAttributes(final PrincipalCollection principals, DataSource qpagentDs,
            DataSource qpcentralDs, final HttpServletRequest request) {
        // I know that the realmNames cannot be null so this is safe

        for (String realm : principals.getRealmNames()) {
            Collection principalForRealm = principals.fromRealm(realm);

            if (!principalForRealm.isEmpty()) {
                if (realm.contains("ssoRealm")) {
                    // The SSO realm reads the LDAP switch from the agent database config. A
                    // missing config or key parses as false and selects the agent database.
                    Map<String, String> ldapConfig = LdapConfigurationUtil.getConfiguration(qpagentDs, new DbUtil());
                    Boolean ldapEnabled = false;
                    if (ldapConfig != null) {
                        ldapEnabled = Boolean.parseBoolean(ldapConfig.get("aaa.ldap.enabled"));
                    }
                    if (ldapEnabled) {
                        // If LDAP is used
                        return getSessionAttributesFromLdap(qpagentDs, principalForRealm);
                    } else {
                        // If SECURITY_DOMAIN is used
                        return getSessionAttributesFromAgentDB(qpagentDs, principalForRealm);
                    }
                } else if (realm.contains("agentRealm")) {
                    return getSessionAttributesFromAgentDB(qpagentDs, principalForRealm);
                } else if (realm.equals("ldapRealm")) {
                    return getSessionAttributesFromLdap(qpagentDs, principalForRealm);
                } else if (realm.equals("centralRealm")) {
                    return getSessionAttributesFromCentralDB(qpcentralDs, principalForRealm);
                } else if (realm.equals("preAuthRealm")) {
                    // Unlike the other branches, this one gets the whole principal collection,
                    // because the name fallback needs its primary principal.
                    return getSessionAttributesFromPreAuthenticationRequest(principals, request, qpcentralDs);
                }
            }
        }
        return null;
    }

    /**
     * Each principal is turned into a username and looked up in LDAP, with configuration read
     * fresh from the agent database. The first successful lookup returns; a failed one moves on to
     * the next principal.
     */
    private static Object[] getSessionAttributesFromLdap(DataSource qpagentDs, Collection principalForRealm) {
        for (Object principal : principalForRealm) {
            String username = null;
            if (principal instanceof PrincipalCollection) {
                PrincipalCollection pc = (PrincipalCollection) principal;
                // Get username
                username = pc.oneByType(String.class);
            }
            // A principal that is neither a PrincipalCollection nor a String leaves username null
            // and is skipped.
            if (principal instanceof String) {
                username = principal.toString();
            }
            LdapContext sysContext = null;
            if (username != null) {
                try {
                    Map<String, String> configuration = LdapConfigurationUtil.getConfiguration(qpagentDs, new DbUtil());

                    sysContext = ldapUtil.openDefaultContext(configuration);
                    LdapUser user = ldapUtil.getUser(username, sysContext, configuration);

                    Object[] result = new Object[5];
                    result[0] = getLocaleLanguageFromLdapUser(user);
                    // The flag is true only when the directory direction is exactly "RTL".
                    result[1] = user.getDirection() != null && user.getDirection().equals("RTL");
                    result[FIRST_NAME_ARRAY_POSITION] = user.getFirstName();
                    result[LAST_NAME_ARRAY_POSITION] = user.getLastName();
                    result[4] = user.getId();

                    return result;

                } catch (NamingException ne) {
                    if (log.isDebugEnabled()) {
                        log.debug("Naming exception while getting ldap session attributes for {}", username);
                    }
                } catch (Exception e) {
                    log.warn("LDAP configuration error : Could not lookup user [{}]", username);
                } finally {
                    // Runs on every path, after a return as well as after a caught exception;
                    // sysContext is still null here if opening the context threw.
                    ldapUtil.closeContext(sysContext);
                }
            }
        }
        return null;
    }

    /**
     * Extracts user's locale from LDAP server and returns its language code, falling back to the default locale
     *
     * @param user
     * @return
     */
    protected static String getLocaleLanguageFromLdapUser(LdapUser user) {
        // Worked case: locale "ru_RU" is rewritten to "ru-RU" and returns "ru". A null or empty
        // locale skips parsing and falls back to "en".
        Locale retLocale = null;
        if (user != null && user.getLocale() != null && !user.getLocale().isEmpty()) {
            retLocale = Locale.forLanguageTag(fixLocaleFormat(user.getLocale()));
        }

        // Locale.forLanguageTag does not throw on ill-formed input; it yields an empty locale
        // whose tag is "und", which is treated like a missing locale.
        if (retLocale == null || retLocale.toLanguageTag().equals("und")) {
            retLocale = DEFAULT_LOCALE;
        }

        return retLocale.getLanguage();
    }

    /**
     * Locale tag must consist of ISO 639-1 language code, hyphen, ISO country code Parse given string to fix this
     * format Original LDAP locale is seperated by underscore instead of hypen <i>| Russian - Russian
     * Federation | ru_RU |</i> Parsing is done by replacing underscores and spaces with hyphens
     *
     * @param localeString
     * @return
     */
    private static String fixLocaleFormat(String localeString) {

        String retLocale = DEFAULT_LOCALE.toString();
        if (localeString != null) {
            // Worked cases: "pt_BR" becomes "pt-BR" and "en US" becomes "en-US"; the default
            // string is used only for null input.
            retLocale = localeString.replaceAll("_", "-").replaceAll(" ", "-");
        }

        return retLocale;
    }

    /**
     * An Integer user id is taken from each principal, either directly or from a nested
     * PrincipalCollection, and queried in the central database. The first query that completes
     * returns its array.
     */
    private static final Object[] getSessionAttributesFromCentralDB(DataSource qpcentralDs, Collection principalForRealm) {
        for (Object principal : principalForRealm) {
            if (principal instanceof PrincipalCollection) {
                PrincipalCollection pc = (PrincipalCollection) principal;
                // Get userId
                principal = pc.oneByType(Integer.class);
            }
            if (principal instanceof Integer) {
                Integer userId = (Integer) principal;
                if (qpcentralDs != null && userId != null) {
                    Connection conn = null;
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    try {
                        conn = qpcentralDs.getConnection();
                        ps = conn.prepareStatement(SQL_CENTRAL_SESSION_DATA_QUERY);
                        ps.setInt(1, userId);
                        rs = ps.executeQuery();
                        Object[] result = new Object[5];
                        // With several joined language rows, each row overwrites the slots, so the
                        // last row wins. With no rows every slot stays null, yet the array is
                        // still returned and later principals are not tried.
                        while (rs.next()) {
                            // rs is 1-indexed, not 0-indexed
                            result[0] = rs.getString(1);
                            result[1] = rs.getBoolean(2);
                            result[FIRST_NAME_ARRAY_POSITION] = rs.getString(3);
                            result[LAST_NAME_ARRAY_POSITION] = rs.getString(4);
                            result[4] = rs.getInt(5);
                        }
                        return result;
                    } catch (Exception e) {
                        // intentionally left empty
                    } finally {
                        // Resources close in reverse order of opening: result set, statement, then
                        // connection.
                        JdbcUtils.closeResultSet(rs);
                        JdbcUtils.closeStatement(ps);
                        JdbcUtils.closeConnection(conn);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Accepts either an Integer id or a String username per principal and picks the matching
     * query. The first query that completes returns, even with every slot null when no row
     * matched.
     */
    private static final Object[] getSessionAttributesFromAgentDB(DataSource qpagentDs, Collection principalForRealm) {
        for (Object principal : principalForRealm) {
            Integer userId = null;
            String username = null;
            if (principal instanceof PrincipalCollection) {
                PrincipalCollection pc = (PrincipalCollection) principal;
                // Get userId
                principal = pc.oneByType(Integer.class);
            }

            if (principal instanceof Integer) {
                userId = (Integer) principal;
            } else if (principal instanceof String) {
                username = (String) principal;
            }

            if ((userId != null || username != null) && qpagentDs != null) {
                Connection conn = null;
                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                    conn = qpagentDs.getConnection();

                    // An id takes precedence, so the username query runs only for String
                    // principals.
                    if (userId != null) {
                        ps = conn.prepareStatement(SQL_AGENT_SESSION_DATA_QUERY);
                        ps.setInt(1, userId);
                    } else if (username != null) {
                        ps = conn.prepareStatement(SQL_AGENT_SESSION_DATA_QUERY_SSO);
                        ps.setString(1, username);
                    }

                    rs = ps.executeQuery();
                    Object[] result = new Object[5];
                    while (rs.next()) {
                        // Worked case: an l10n_code of "ar:true" gives slot 0 "ar" and slot 1
                        // true. Because l10n_code is column 1, names and id sit at columns 2 to 4,
                        // one lower than their slot index plus one.
                        String[] l10nCodes = rs.getString(1).split(":");
                        result[0] = l10nCodes[0];
                        // rs is 1-indexed, not 0-indexed
                        result[1] = Boolean.parseBoolean(l10nCodes[1]);
                        result[FIRST_NAME_ARRAY_POSITION] = rs.getString(2);
                        result[LAST_NAME_ARRAY_POSITION] = rs.getString(3);

                        result[4] = rs.getInt(4);
                    }
                    return result;
                } catch (Exception e) {
                    // The exception is logged at debug and the next principal is tried.
                    log.debug("Error when reading session attributes from agent database: " + e.getMessage(), e);
                } finally {
                    JdbcUtils.closeResultSet(rs);
                    JdbcUtils.closeStatement(ps);
                    JdbcUtils.closeConnection(conn);
                }
            }
        }

        return null;
    }

    /**
     * Extracts values from header and sets them as first and last name, and sets the language from the
     * accept-language header
     * 
     * @param principals
     * @param request
     * @param qpcentralDs
     * @return
     */
    private static Object[] getSessionAttributesFromPreAuthenticationRequest(final PrincipalCollection principals,
            final HttpServletRequest request, DataSource qpcentralDs) {

        // Slots 0, 1 and 4 start null. Only the Accept-Language lookup can fill the first two, and
        // the id slot is never set on this path.
        Object[] result = new Object[5];

        // The header name itself is a central system parameter, read on every call, and the header
        // value is URL-decoded before use.
        result[FIRST_NAME_ARRAY_POSITION] = getHeaderValue(request,
                getHeaderNameFromCentralDatabase("aaa.preauth.header.first_name", qpcentralDs));

        result[LAST_NAME_ARRAY_POSITION] = getHeaderValue(request,
                getHeaderNameFromCentralDatabase("aaa.preauth.header.last_name", qpcentralDs));

        // The name fallback runs before the language lookup; the two touch disjoint slots, so
        // neither overwrites the other.
        adjustFirstAndLastNameIfMissing(result, principals);
        addLanguageHeader(request, result, qpcentralDs);

        return result;
    }

    /**
     * The fallback applies only when both name headers are missing: first name becomes "" and last
     * name the primary principal's text. If just one header is present, the other slot stays null.
     */
    private static void adjustFirstAndLastNameIfMissing(Object[] result, PrincipalCollection principals) {
        if (firstAndLastNameNotSet(result)) {
            Object username = principals.getPrimaryPrincipal();
            if (username != null) {
                result[FIRST_NAME_ARRAY_POSITION] = "";
                result[LAST_NAME_ARRAY_POSITION] = username.toString();
            }
        }
    }

    private static boolean firstAndLastNameNotSet(Object[] result) {
        return result[QPSessionFilterUtil.FIRST_NAME_ARRAY_POSITION] == null
                && result[QPSessionFilterUtil.LAST_NAME_ARRAY_POSITION] == null;
    }

    private static String getHeaderNameFromCentralDatabase(String parameterId, DataSource qpcentralDs) {
        log.debug("Reading parameter: {}", parameterId);
        return CentralSystemParamUtil.getParameterValue(qpcentralDs, parameterId);
    }

    private static String getHeaderValue(final HttpServletRequest servletRequest, String headerName) {
        // The decoded value is returned whether or not it is present; the check only chooses the
        // debug message.
        String headerValue = parseHeaderValue(servletRequest, headerName);
        if (headerExists(headerValue)) {
            log.debug("Header {} has value {}", headerName, headerValue);
        } else {
            log.debug("Header {} does not exist.", headerName);
        }
        return headerValue;
    }

    private static String parseHeaderValue(final HttpServletRequest servletRequest, String headerName) {
        String value = servletRequest.getHeader(headerName);
        // A null or empty value is returned as is, without decoding.
        if (headerExists(value)) {
            String enc = getEncoding(servletRequest);
            try {
                // The value is decoded in the request's encoding; for example "Jos%C3%A9" becomes
                // "José" under UTF-8, and URLDecoder also turns '+' into a space. An unsupported
                // encoding keeps the raw value.
                value = URLDecoder.decode(value, enc);
            } catch (UnsupportedEncodingException e) {
                log.debug("Unable to decode header value {} using encoding {}", value, enc);
            }
        }
        return value;
    }

    private static String getEncoding(final HttpServletRequest servletRequest) {
        String enc = servletRequest.getCharacterEncoding();
        // UTF-8 is used when the request declares no character encoding.
        if (enc == null) {
            enc = DEFAULT_UTF8_ENCODING;
        }
        return enc;
    }

    private static boolean headerExists(String headerValue) {
        return headerValue != null && !headerValue.isEmpty();
    }

    @SuppressWarnings("rawtypes")
    private static void addLanguageHeader(final HttpServletRequest servletRequest, Object[] sessionValues,
            DataSource dataSource) {
        // getHeaders returns every Accept-Language header line, not only the first.
        Enumeration languageValues = servletRequest.getHeaders("accept-language");
        // An empty enumeration skips the central database query entirely.
        if (headerExists(languageValues)) {
            Language language = getLanguageFromDbBasedOnHeaderValue(languageValues, dataSource);
            if (languageFound(language)) {
                addLanguageValuesToSession(language, sessionValues);
            }
        }
    }

    private static void addLanguageValuesToSession(Language language, Object[] sessionValues) {
        sessionValues[0] = language.getName();
        sessionValues[1] = language.isRightToLeft();
    }

    @SuppressWarnings("rawtypes")
    private static boolean headerExists(Enumeration languageValues) {
        // Overload of headerExists for multi-valued headers; it is true when at least one header
        // line remains.
        return languageValues.hasMoreElements();
    }

    /**
     * Loads every language from the central database, then matches the header tokens against that
     * list in memory.
     */
    private static Language getLanguageFromDbBasedOnHeaderValue(Enumeration languageValues, DataSource dataSource) {
        List<Language> languages = getLanguagesFromCentralDb(dataSource);
        return getMatchingLanguage(languages, languageValues);
    }

    /**
     * Returns an empty list when the data source is null or the query fails, so no match is found
     * and slots 0 and 1 stay null.
     */
    private static List<Language> getLanguagesFromCentralDb(DataSource dataSource) {
        List<Language> languages = new ArrayList<Language>();
        if (dataSource != null) {
            Connection connection = null;
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                connection = dataSource.getConnection();
                ps = connection.prepareStatement(SQL_CENTRAL_LANGUAGE_DATA_QUERY);
                rs = ps.executeQuery();
                while (rs.next()) {
                    String code = rs.getString(1);
                    boolean rtl = rs.getBoolean(2);
                    Language language = new Language(code, rtl);
                    languages.add(language);
                }
            } catch (Exception e) {
                log.debug("Unable to fetch languages from central: {}", e.getMessage());
            } finally {
                JdbcUtils.closeResultSet(rs);
                JdbcUtils.closeStatement(ps);
                JdbcUtils.closeConnection(connection);
            }
        }
        return languages;
    }

    @SuppressWarnings("rawtypes")
    static Language getMatchingLanguage(List<Language> languages, Enumeration languageValues) {
        while (languageValues.hasMoreElements()) {
            String languageValue = (String) languageValues.nextElement();
            Language language = getMatchingLanguage(languages, languageValue);
            if (languageFound(language)) {
                return language;
            }
        }
        return null;
    }

    /**
     * Tokens are tried left to right, and quality values are not weighed. For "de-DE,en;q=0.8",
     * "de-DE" is tried first as "de"; "en" is tried only if "de" is not listed, and "q=0.8" never
     * matches.
     */
    private static Language getMatchingLanguage(List<Language> languages, String languageValue) {
        StringTokenizer tokenizer = new StringTokenizer(languageValue, LANGUAGE_HEADER_DELIMITERS);
        while (tokenizer.hasMoreElements()) {
            String languageCode = tokenizer.nextToken();
            String sanitizedLanguageCode = sanitizeLanguageCode(languageCode);
            Language language = getLanguageFromList(languages, sanitizedLanguageCode);
            if (languageFound(language)) {
                return language;
            }
        }
        return null;

    }

    /**
     * Keeps the text before the first hyphen, then before the first underscore, so "en-US" gives
     * "en" and "pt_BR" gives "pt". A separator at index 0 is not cut, since the index must be
     * greater than zero.
     */
    private static String sanitizeLanguageCode(String languageCode) {
        if (languageCode != null) {
            int indexOfHyphen = languageCode.indexOf('-');
            if (indexOfHyphen > 0) {
                languageCode = languageCode.substring(0, indexOfHyphen);
            }

            int indexOfUnderscore = languageCode.indexOf('_');
            if (indexOfUnderscore > 0) {
                languageCode = languageCode.substring(0, indexOfUnderscore);
            }
        }
        return languageCode;
    }

    private static boolean languageFound(Language language) {
        return language != null;
    }

    /**
     * The comparison ignores case, and the first listed language with that code wins.
     */
    private static Language getLanguageFromList(List<Language> languages, String language) {
        for (Language lang : languages) {
            if (lang.getName().equalsIgnoreCase(language)) {
                return lang;
            }
        }
        return null;
    }

}
