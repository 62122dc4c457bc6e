package com.raltarel.qp.jiql.core.surface.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.Date;
import java.util.Map;

/**
 * DAO for JiqlSurfaceApplicationJpa entities that adds lookup by name and a bulk read of
 * modification times to the generic Dao operations.
 */
public interface SurfaceDao extends Dao<JiqlSurfaceApplicationJpa> {

    /**
     * Gets a Surface Application from the data store.
     * 
     * @param name The name of the surface application
     * @return The surface application.
     * @throws QException If data store access errors.
     */
    public JiqlSurfaceApplicationJpa getSurfaceApplication(String name) throws QException;

    /**
    * Returns the ids of all surface applications mapped to their modification times.
    * 
    * @return Map of surface application ids to modification times.
    * @throws QException If data store access errors.
    */
    public Map<Integer, Date> getSurfaceAppModifiedTimes() throws QException;
}
