/*
 * Reads a system parameter value from the central table, reusing the shared SystemParamUtil lookup
 * with a query limited to rows of profile 0.
 */
package com.raltarel.qp.core.aaa;

import javax.sql.DataSource;

public class CentralSystemParamUtil extends SystemParamUtil {

    private static final String CENTRAL_SQL_SYSTEM_PARAM_CONFIG_QUERY = "SELECT parameter_definition_id, value FROM system_parameter WHERE parameter_definition_id = ? AND profile_id=0";

    public static String getParameterValue(DataSource dataSource, String id) {
        return getParameterValue(dataSource, id, CENTRAL_SQL_SYSTEM_PARAM_CONFIG_QUERY);
    }

}
