package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.core.aaa.dto.AuthorizationGroupMapping;
import com.raltarel.qp.exception.QException;

import javax.sql.DataSource;

/**
 * A factory for mapping authorization group mappings to a more
 * generified form {@link AuthorizationGroupMapping}
 */
public interface GroupMappingFactory {
    /**
     * Get a new authorization group mapping
     *
     * @param dataSource database connection pool to the agentdb
     * @param groupName identifier for the group the mapping shall be assigned to
     * @param mappingType the type of authorization group mapping
     * @param targetName identifier for which the mapping will be performed
     * @return a newly created AuthorizationGroupMapping
     */
    AuthorizationGroupMapping getGroupMapping(final DataSource dataSource,
                                              final String groupName,
                                              final String mappingType,
                                              final String targetName) throws QException;
}
