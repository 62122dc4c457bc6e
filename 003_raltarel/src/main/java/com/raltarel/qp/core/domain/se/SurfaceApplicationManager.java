package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.domain.SurfaceDto;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

/**
 * These are operations on surface component templates and on surfaces in the central store.
 */
@Local
public interface SurfaceApplicationManager
{
    public SurfaceComponentTemplate save( SurfaceComponentTemplate touchScreenTemplate );

    /**
     * Gets all ticket templates.
     *
     * @return A list of all ticket templates.
     * @throws com.raltarel.qp.exception.QException
     */
    public List<SurfaceDto> getTicketTemplates() throws QException;

    /**
     * Returns a template by its type.
     *
     * @param templateType Type of a template.
     * @return Template
     * @throws QException Throws exception
     */
    public SurfaceComponentTemplate findByType( TemplateType templateType ) throws QException;

    /**
     * Returns the names of surfaces that use both the given type and the given resolution.
     */
    List<String> getSurfaceNamesOfApplicationsUsingSurfaceTypeAndResolution(Long surfaceTypeId, Long surfaceResolutionId) throws QException;
}
