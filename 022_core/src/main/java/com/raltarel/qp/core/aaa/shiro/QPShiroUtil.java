/*
 * Shared Shiro helpers: constants for central authentication and for the admin role and user,
 * extraction of a username from a principal collection, and a JNDI lookup of the central database.
 */
package com.raltarel.qp.core.aaa.shiro;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QPShiroUtil {

    private static Logger log = LoggerFactory.getLogger(QPShiroUtil.class);

    public static final String CENTRAL_AUTH = "CENTRAL_AUTH";
    public static final String ADMIN_ROLE = "admin";

    public static final String ADMIN_USER = "superadmin";

    /**
     * Unwraps one level of nested PrincipalCollection. Any other primary principal that is not a
     * String, such as an Integer user id, raises IllegalArgumentException.
     */
    protected static final String getUserName(final PrincipalCollection principals) {
        String username;

        Object primaryPrincipal = principals.getPrimaryPrincipal();
        if (primaryPrincipal instanceof PrincipalCollection) {
            username = ((PrincipalCollection) primaryPrincipal).getPrimaryPrincipal().toString();
        } else if (primaryPrincipal instanceof String) {
            username = primaryPrincipal.toString();
        } else {
            throw new IllegalArgumentException("Primary principal is [" + primaryPrincipal
                    + "]. It should be a username String");
        }

        return username;
    }

    /**
     * Each call creates a new InitialContext and looks up jdbc/qp_central. Any Throwable,
     * including a missing binding, is logged at debug level and yields null, so callers must
     * handle a null DataSource.
     */
    public static DataSource getCentralDataSource() {
        InitialContext ctx;
        try {
            ctx = new InitialContext();
            return (DataSource) ctx.lookup("jdbc/qp_central");
        } catch (Throwable e) {
            log.debug("Could not retrieve central datasource. Perfectly normal if it is a distributed agent : {}", e.getMessage());
        }
        return null;
    }

}
