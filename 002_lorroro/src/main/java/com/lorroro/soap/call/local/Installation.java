/*
 * Bean for one installation returned in arrays by the local activation and checkout calls. The
 * installID it holds is what uninstall, checkInstallation and ping take back.
 */
package com.lorroro.soap.call.local;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.description.TypeDesc;

/**
 * An installation made by the local server: its identifier and component.
 */
public class Installation implements java.io.Serializable {

    private String installID;
    private String componentID;

    public Installation() {
    }

    public String getInstallID() {
        return installID;
    }

    public void setInstallID(String installID) {
        this.installID = installID;
    }

    public String getComponentID() {
        return componentID;
    }

    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    /**
     * Maps installID and componentID to the elements InstallID and ComponentID.
     */
    private static TypeDesc typeDesc = AxisSupport.typeDesc(Installation.class, "https://apollo/", "Installation",
        new String[] {"installID", "componentID"});

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
