/*
 * Pairs an Integer device value with a Boolean selection flag for GWT transfer.
 */
package com.raltarel.q.administration.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

public class WidgetSurfaceTypeMappingUI implements IsSerializable {

        private Integer allowedDeviceForSurface;
        /**
         * A Boolean wrapper: null until set, and unboxing it then throws NullPointerException.
         */
        private Boolean isSelected;

        /**
         * GWT serialization needs this no-argument constructor; it leaves both fields null.
         */
        public WidgetSurfaceTypeMappingUI() {
        }

    /**
     * Stores both values as given, nulls included.
     */
    public WidgetSurfaceTypeMappingUI(Integer allowedDeviceForSurface, Boolean isSelected) {
        this.allowedDeviceForSurface = allowedDeviceForSurface;
        this.isSelected = isSelected;
    }




    public Integer getAllowedDeviceForSurface() {
        return allowedDeviceForSurface;
    }

    public void setAllowedDeviceForSurface(Integer allowedDeviceForSurface) {
        this.allowedDeviceForSurface = allowedDeviceForSurface;
    }



    public Boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }

}
