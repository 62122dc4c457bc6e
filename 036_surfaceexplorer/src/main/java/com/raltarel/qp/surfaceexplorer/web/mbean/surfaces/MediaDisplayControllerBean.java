package com.raltarel.qp.surfaceexplorer.web.mbean.surfaces;

import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.manager.SurfaceExplorerManager;
import com.raltarel.qp.surfaceexplorer.manager.domain.SurfaceDeviceTypeDto;
import com.raltarel.qp.surfaceexplorer.util.DeviceScreenSizeComparator;
import com.raltarel.qp.surfaceexplorer.web.mbean.SurfaceApplicationModelBean;
import com.raltarel.qp.surfaceexplorer.web.mbean.VerticalMessagesBean;

import java.util.Collections;
import java.util.List;

import javax.ejb.EJB;

/**
 * Loads the main display device types once per model bean and serves them from that bean
 * afterwards.
 */
public class MediaDisplayControllerBean {
    @EJB
    private SurfaceExplorerManager surfaceExplorerManager;
    private VerticalMessagesBean verticalMessageModel;
    private SurfaceApplicationModelBean surfaceApplicationModelBean;

    /**
     * gets the types of devices that have been configured for the current vertical message. after being called the
     * first time, the devices are stored in the surface application model bean. the result is sorted by screen size.
     * 
     * @return the device types configured for the vertical message
     * @throws QException
     */
    public List<SurfaceDeviceTypeDto> getDeviceTypes() throws QException {
        List<SurfaceDeviceTypeDto> retDeviceTypes = surfaceApplicationModelBean.getMediaDisplayDeviceTypes();
        // Only null triggers a fetch; an empty cached list is kept and never fetched again.
        if (retDeviceTypes == null) {
            VerticalMessage activeMessage = verticalMessageModel.getVerticalMessage();
            retDeviceTypes = surfaceExplorerManager.getMainDeviceTypes(activeMessage);
            // Cached before sorting, so the sort below reorders the very list held by the model
            // bean.
            surfaceApplicationModelBean.setMediaDisplayDeviceTypes(retDeviceTypes);
        }

        // Sorts in place on every call, so the list must be mutable; later calls re-sort an
        // already sorted list.
        Collections.sort(retDeviceTypes, new DeviceScreenSizeComparator());

        return retDeviceTypes;
    }

    /**
     * sets vertical message model bean to the current bean. vertical message model bean is bound to the active vertical
     * message in a user session.
     * 
     * @param verticalMessageModel
     */
    public void setVerticalMessageModel(VerticalMessagesBean verticalMessageModel) {
        this.verticalMessageModel = verticalMessageModel;
    }

    /**
     * sets surface application model bean to the current bean. surface application model bean holds the loaded media
     * display device types.
     * 
     * @param surfaceApplicationModelBean
     */
    public void setSurfaceApplicationModelBean(SurfaceApplicationModelBean surfaceApplicationModelBean) {
        this.surfaceApplicationModelBean = surfaceApplicationModelBean;
    }

}
