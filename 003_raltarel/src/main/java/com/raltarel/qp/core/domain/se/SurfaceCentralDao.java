/*
 * Local EJB contract for central lookups of surfaces, surface applications, ticket ids, widget
 * attributes and templates. Each method reports failures as QException.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;

@Local
public interface SurfaceCentralDao extends Dao< Surface >
{
    /**
     * The wildcard lets implementations return a list of any Surface subtype. Callers can read
     * entries as Surface but cannot add to the list.
     */
    public List< ? extends Surface > getSurfaces( SurfaceGroup group ) throws QException;

    public Surface getSurface( SurfaceGroup type , String name ) throws QException;

    List< SurfaceApplication > getSurfaceApplications( String qAgentId ) throws QException;

    List< SurfaceApplication > getSurfaceApplicationsWithWidget( String guid ) throws QException;

    List< Integer > getSurfaceTicketsForQAgent( String qAgentId ) throws QException;

    List< Integer > getAllSurfaceTickets() throws QException;

    SurfaceApplication getSurfaceApplicationByName( String name ) throws QException;

    void deleteWidgetAttribute( Integer id ) throws QException;

    public Surface getSurfaceByName( String name ) throws QException;

    /**
     * Keyed by Integer, with a Date for each entry, for the queue agent with the given id.
     */
    public Map< Integer , Date > getSurfaceModifiedTimesByQueueAgent( String qAgentId ) throws QException;

    /**
     * Type and resolution are matched by their Long ids. The list uses the same wildcard form as
     * getSurfaces.
     */
    public List< ? extends Surface > getSurfacesByTypeAndResolution( Long surfaceTypeId , Long surfaceResolutionId ) throws QException;

    public SurfaceComponentTemplate findByType( TemplateType templateType ) throws QException;
}
