/*
 * Local EJB DAO for SurfaceResolutionJpa; SurfaceConverterBean calls findOrCreateSurfaceResolution
 * to get the resolution for a width and height when saving a surface.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

@Local
public interface SurfaceResolutionDao extends Dao<SurfaceResolutionJpa> {

    public SurfaceResolutionJpa findResolutionByWidthAndHeight(Integer screenWidth, Integer screenHeight) throws QException;

    public SurfaceResolutionJpa findOrCreateSurfaceResolution(Integer screenWidth, Integer screenHeight) throws QException;

}
