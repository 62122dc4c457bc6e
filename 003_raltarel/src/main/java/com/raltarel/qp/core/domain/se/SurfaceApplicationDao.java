/*
 * Local EJB contract for surface queries and for saving vertical message content that belongs to
 * surface applications. Each method reports failures as QException.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface SurfaceApplicationDao extends Dao< Surface >
{
    /**
     * The flag limits results to surfaces marked as having a vertical message.
     */
    List< Surface > getSurfaces( boolean onlyIfHasVerticalMessage , SurfaceGroup surfaceGroup ) throws QException;

    List< SurfaceApplication > getAllSurfacesWithChannelPlayer() throws QException;

    void saveSurfaceApplicationsContent( List< VerticalMessageDataHolder > applicationsContent ) throws QException;

    SurfaceApplication findByName( final String name ) throws QException;
}
