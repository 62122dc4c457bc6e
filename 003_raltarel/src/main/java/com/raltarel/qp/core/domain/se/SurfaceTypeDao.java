package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.core.domain.Dao;

import javax.ejb.Local;

/**
 * Data access object interface for surface types
 *
 */
@Local
public interface SurfaceTypeDao extends Dao<SurfaceType> {

    /**
     * Looks up the surface type bound to a device type code.
     */
    SurfaceType findByAllowedDevice(Integer allowedDevice);
}
