/*
 * Stateless bean serving surface templates: it saves them, lists ticket surfaces as lightweight
 * DTOs, finds a template by type and lists names of surfaces using a given type and resolution.
 * Reads go through the injected SurfaceCentralDao, while saving goes straight to the "qp_central"
 * entity manager.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.api.domain.SurfaceDto;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class SurfaceApplicationManagerBean implements SurfaceApplicationManager
{

    @PersistenceContext( unitName = "qp_central" )
    EntityManager em;

    @Override
    public SurfaceComponentTemplate save( SurfaceComponentTemplate touchScreenTemplate )
    {
        // merge returns the managed template, which may be a different instance from the argument,
        // so callers should keep the returned one.
        return em.merge( touchScreenTemplate );
    }

    @Override
    public List<SurfaceDto> getTicketTemplates() throws QException
    {
        List<? extends Surface> ticketTemplates = surfaceDao.getSurfaces( SurfaceGroup.TICKET );
        List<SurfaceDto> transformedResult = new ArrayList<>();
        // Only id and name are copied into each DTO. An empty ticket list gives an empty result.
        for ( Surface surfaceApplication : ticketTemplates )
        {
            SurfaceDto transformed = new SurfaceDto();
            transformed.setId( surfaceApplication.getId() );
            transformed.setName( surfaceApplication.getName() );
            transformedResult.add( transformed );
        }
        return transformedResult;
    }

    @Override
    public SurfaceComponentTemplate findByType( TemplateType templateType ) throws QException
    {
        return surfaceDao.findByType( templateType );
    }

    /**
     * The DAO arrives through this setter. The field it fills is declared at the end of the class.
     */
    @EJB
    public void setSurfaceDao( SurfaceCentralDao surfaceDao )
    {
        this.surfaceDao = surfaceDao;
    }

    @Override
    public List<String> getSurfaceNamesOfApplicationsUsingSurfaceTypeAndResolution(Long surfaceTypeId, Long surfaceResolutionId) throws QException
    {
        List<? extends Surface> surfaces = surfaceDao.getSurfacesByTypeAndResolution(surfaceTypeId, surfaceResolutionId);
        List<String> result = new ArrayList<>();
        // Names follow the order the DAO returns surfaces in. A surface without a name adds a null
        // entry.
        for (Surface surfaceItem : surfaces)
        {
            result.add(surfaceItem.getName());
        }
        return result;
    }

    private SurfaceCentralDao surfaceDao;

}
