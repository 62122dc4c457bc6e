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
 * Same caching pattern as the media display bean, but for positional device types, which are held
 * in their own model bean slot.
 */
public class PositionalDisplayControllerBean {
    @EJB
    private SurfaceExplorerManager surfaceExplorerManager;
    private VerticalMessagesBean verticalMessageModel;
    private SurfaceApplicationModelBean surfaceApplicationModelBean;

    /**
     * gets the types of positional devices that have been configured for the current vertical message. after being
     * called the first time, the devices are stored in the surface application model bean. the result is sorted by
     * screen size.
     * 
     * @return the device types configured for the vertical message
     * @throws QException
     */
    public List<SurfaceDeviceTypeDto> getDeviceTypes() throws QException {
        List<SurfaceDeviceTypeDto> retDeviceTypes = surfaceApplicationModelBean.getPositionalDisplayDeviceTypes();

        // Null means not yet loaded; an empty list counts as loaded and is returned as it is.
        if (retDeviceTypes == null) {
            VerticalMessage activeMessage = verticalMessageModel.getVerticalMessage();
            retDeviceTypes = surfaceExplorerManager.getPositionalDeviceTypes(activeMessage);
            // Stored unsorted; the sort below then reorders this same cached list instance.
            surfaceApplicationModelBean.setPositionalDisplayDeviceTypes(retDeviceTypes);
        }

        // In-place sort on every call, so the manager's list must be mutable.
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
     * sets surface application model bean to the current bean. surface application model bean holds the loaded
     * positional display device types.
     * 
     * @param surfaceApplicationModelBean
     */
    public void setSurfaceApplicationModelBean(SurfaceApplicationModelBean surfaceApplicationModelBean) {
        this.surfaceApplicationModelBean = surfaceApplicationModelBean;
    }
}
