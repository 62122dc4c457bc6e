package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.domain.SurfaceResolutionDTO;
import com.raltarel.qp.api.domain.TinySurfaceType;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

/**
 * Manages which screen resolutions each device's surface type allows. Types are looked up by
 * device type code. Resolution entities are matched by width and height and shared between types.
 */
@Local
public interface SurfaceTypeManager {
    /**
     * Get list of all resolutions for given surface type.
     * 
     * @param deviceTypeCode - code of the device type for which list of resolutions is requested
     * @return list of SurfaceResolutionDTO
     */
    List<SurfaceResolutionDTO> getAllowedResolutionsForDeviceType(Integer deviceTypeCode) throws QException;

    /**
     * Get list of surface types that support custom resolutions
     * 
     * @return list of TinySurfaceType
     */
    List<TinySurfaceType> getSurfaceTypesWithCustomResolutions() throws QException;

    /**
     * Add surface resolution item to surface type.
     *
     * If no resolution item with given width and height is found it will be created, otherwise existing
     * will be added to allowed resolutions of the surface type.
     *
     * @param deviceTypeId - id of device type
     * @param resolutionDto - item that holds resolution width and height
     */
    void addSurfaceTypeResolution(Integer deviceTypeId, SurfaceResolutionDTO resolutionDto) throws QException;

    /**
     * Remove surface resolution item from surface type.
     *
     * If surface type has only one allowed resolution - it can not be removed, if such allowed resolution is
     * used by any surface of applications - it can not be removed.
     *
     * @param deviceTypeId - id of device type
     * @param resolutionDto - item that holds width and height of the resolution to be removed
     */
    void removeSurfaceTypeResolution(Integer deviceTypeId, SurfaceResolutionDTO resolutionDto) throws QException;

}
