package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.domain.Dao;

import java.util.Set;

/**
 * Besides the generic Dao operations, it lists applications flagged for distribution and counts
 * applications per device type.
 */
public interface QAgentApplicationDao extends Dao<QAgentApplicationJpa> {

    /**
     * Will return a set of QAgentApplicationJpa objects where the distribute field is set to true.
     *
     * @return the set retrieved from database
     */
    public Set<QAgentApplicationJpa> getDistributedApplications();

    /**
     * Retrieves number of QAgentApplicationJpa entities for given deviceType.
     *
     * @param deviceType   the DefaultDeviceType
     * @return the number of QAgentApplicationJpa found
     */
    Integer countDeviceTypeApplications(DefaultDeviceType deviceType);


}
