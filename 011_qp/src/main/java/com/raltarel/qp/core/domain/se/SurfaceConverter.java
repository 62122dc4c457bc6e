/*
 * Declares the operations on surface applications, which are passed around as SurfaceDto. They
 * cover creating one for a device type code and resolution, then saving, loading and deleting by
 * integer id, and listing by device type. Lookups of surface groups and types, filename
 * validation, image-use and reference checks, and widget attribute storage complete the contract.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.api.domain.SurfaceDto;
import com.raltarel.qp.api.domain.SurfaceResolutionDTO;
import com.raltarel.qp.api.domain.SurfaceTypeDto;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

public interface SurfaceConverter {

    SurfaceDto saveApplication(SurfaceDto surfaceDto) throws QException;

    SurfaceDto createApplication(Integer deviceTypeCode, SurfaceResolutionDTO resolution) throws QException;

    SurfaceDto loadApplication(Integer id) throws QException;

    /**
     * Unlike most of its neighbours, this method declares no QException, so implementations cannot
     * throw that checked exception here.
     */
    CFMEntityReferencesDTO deleteApplication(Integer id);

    Set<SurfaceGroup> getAvailableSurfaceGroups() throws QException;

    /**
     * Takes a SurfaceGroup, such as one from getAvailableSurfaceGroups, and returns the types for
     * that group.
     */
    List<SurfaceTypeDto> getAvailableSurfaceTypes(SurfaceGroup surfaceGroup) throws QException;

    List<SurfaceDto> getAvailableApplications(Integer deviceTypeCode);

    String validateFilename(String filename) throws QException;

    Boolean isImageInUseBySurfaceApplication(String imagePath) throws QException;

    /**
     * Despite the name, this returns id-and-name pairs, not a boolean.
     */
    List<IdAndNameDTO> isReferenced(Integer id) throws QException;

    /**
     * Stores the attributes of the widget behind the given adapter for a component of the named
     * surface application.
     */
    void saveWidgetAttribute(String surfaceApplicationName, String componentId, WidgetAdapter widgetAdapter)
            throws QException;

}
