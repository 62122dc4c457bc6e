/*
 * Holds three lists of device types for the surface application page and the application selected
 * among them. Setting the selected id searches the touch, positional display and media display
 * lists, in that order, for an application with that id and makes it the selected one, so the
 * three lists must be set before the id. getSurfaceApplications flattens the same lists in the
 * same order, and reset clears the state and sets the id to -1.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean;

import com.raltarel.qp.surfaceexplorer.manager.domain.SurfaceApplicationDto;
import com.raltarel.qp.surfaceexplorer.manager.domain.SurfaceDeviceTypeDto;

import java.util.ArrayList;
import java.util.List;

public class SurfaceApplicationModelBean {

    private SurfaceApplicationDto selectedSurfaceApplication;

    private Integer selectedSurfaceApplicationId;

    private List<SurfaceDeviceTypeDto> touchDeviceTypes;

    private List<SurfaceDeviceTypeDto> positionalDisplayDeviceTypes;

    private List<SurfaceDeviceTypeDto> mediaDisplayDeviceTypes;

    public SurfaceApplicationModelBean() {
        super();
    }

    public SurfaceApplicationDto getSelectedSurfaceApplication() {
        return selectedSurfaceApplication;
    }

    public void setSelectedSurfaceApplication(SurfaceApplicationDto selectedSurfaceApplication) {
        this.selectedSurfaceApplication = selectedSurfaceApplication;
    }

    public Integer getSelectedSurfaceApplicationId() {
        return selectedSurfaceApplicationId;
    }

    /**
     * Assigning the id runs the lookup at once; when no application matches, the previously
     * selected application stays.
     */
    public void setSelectedSurfaceApplicationId(Integer selectedSurfaceApplicationId) {
        this.selectedSurfaceApplicationId = selectedSurfaceApplicationId;
        updateSelected();
    }

    /**
     * Each break leaves only the inner loop, so the search continues through later device types
     * and lists, and a later match replaces an earlier one.
     */
    private void updateSelected() {
        for (SurfaceDeviceTypeDto deviceType : touchDeviceTypes) {
            for (SurfaceApplicationDto touchScreenApplication : deviceType.getTouchScreenApplications()) {
                if (touchScreenApplication.getId() == selectedSurfaceApplicationId.intValue()) {
                    setSelectedSurfaceApplication(touchScreenApplication);
                    break;
                }
            }
        }

        for (SurfaceDeviceTypeDto deviceType : positionalDisplayDeviceTypes) {
            for (SurfaceApplicationDto touchScreenApplication : deviceType.getTouchScreenApplications()) {
                if (touchScreenApplication.getId() == selectedSurfaceApplicationId.intValue()) {
                    setSelectedSurfaceApplication(touchScreenApplication);
                    break;
                }
            }
        }

        for (SurfaceDeviceTypeDto deviceType : mediaDisplayDeviceTypes) {
            for (SurfaceApplicationDto touchScreenApplication : deviceType.getTouchScreenApplications()) {
                if (touchScreenApplication.getId() == selectedSurfaceApplicationId.intValue()) {
                    setSelectedSurfaceApplication(touchScreenApplication);
                    break;
                }
            }
        }
    }

    /**
     * A new list is built on each call, so an application listed under two device types appears
     * twice.
     */
    public List<SurfaceApplicationDto> getSurfaceApplications() {
        List<SurfaceApplicationDto> surfaceApplications = new ArrayList<>();
        for (SurfaceDeviceTypeDto deviceType : touchDeviceTypes) {
            surfaceApplications.addAll(deviceType.getTouchScreenApplications());
        }
        for (SurfaceDeviceTypeDto deviceType : positionalDisplayDeviceTypes) {
            surfaceApplications.addAll(deviceType.getTouchScreenApplications());
        }
        for (SurfaceDeviceTypeDto deviceType : mediaDisplayDeviceTypes) {
            surfaceApplications.addAll(deviceType.getTouchScreenApplications());
        }
        return surfaceApplications;
    }

    public List<SurfaceDeviceTypeDto> getTouchDeviceTypes() {
        return touchDeviceTypes;
    }

    public void setTouchDeviceTypes(List<SurfaceDeviceTypeDto> touchDeviceTypes) {
        this.touchDeviceTypes = touchDeviceTypes;
    }

    public List<SurfaceDeviceTypeDto> getPositionalDisplayDeviceTypes() {
        return positionalDisplayDeviceTypes;
    }

    public void setPositionalDisplayDeviceTypes(List<SurfaceDeviceTypeDto> positionalDisplayDeviceTypes) {
        this.positionalDisplayDeviceTypes = positionalDisplayDeviceTypes;
    }

    public List<SurfaceDeviceTypeDto> getMediaDisplayDeviceTypes() {
        return mediaDisplayDeviceTypes;
    }

    public void setMediaDisplayDeviceTypes(List<SurfaceDeviceTypeDto> mediaDisplayDeviceTypes) {
        this.mediaDisplayDeviceTypes = mediaDisplayDeviceTypes;
    }

    /**
     * After reset the three lists are null, so they must be set again before
     * setSelectedSurfaceApplicationId or getSurfaceApplications is called.
     */
    public void reset() {
        selectedSurfaceApplication = null;
        selectedSurfaceApplicationId = -1;
        touchDeviceTypes = null;
        positionalDisplayDeviceTypes = null;
        mediaDisplayDeviceTypes = null;
    }
}
