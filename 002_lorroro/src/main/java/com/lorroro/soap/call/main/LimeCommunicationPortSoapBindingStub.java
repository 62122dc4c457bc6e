/*
 * Sends the main licence server's operations through Axis 1, the same way the local stub does.
 * Each public method packs its arguments in order, names the operation and the expected result
 * class, and calls invoke. invoke builds a new Call, copies the stub's session, credentials,
 * endpoint, timeout and port onto it, and registers the main beans. AxisSupport then sends the
 * request and converts the reply. Most operations here also take a productID, and activations
 * return a License instead of an installation array.
 */
package com.lorroro.soap.call.main;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;

/**
 * Axis client of the main licence server; it calls the endpoint it is given.
 */
public class LimeCommunicationPortSoapBindingStub extends org.apache.axis.client.Stub {

    /**
     * Namespace of the operations and of the bean XML types. It has to match what the main beans
     * pass to typeDesc.
     */
    private static final String NAMESPACE = "https://apollo/";

    /**
     * Every bean class, plus its array class, that can appear in this port's messages. License and
     * Expire must be listed here, or their replies cannot be deserialised.
     */
    private static final Class[] BEANS = {Config.class, TagValue.class, ClientProperty.class, Installation.class, License.class, ComponentLicense.class, Expire.class, DateN.class};

    /**
     * Creates a default Axis Service when none is given. The endpoint is stored for use by each
     * call.
     */
    public LimeCommunicationPortSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super.service = (service == null) ? new org.apache.axis.client.Service() : service;
        super.cachedEndpoint = endpointURL;
    }

    /**
     * Shared path of all operations. It returns the converted reply, or null when returnClass is
     * null.
     */
    private Object invoke(String operation, Object[] args, Class returnClass) throws java.rmi.RemoteException {
        Call _call;
        try {
            _call = super._createCall();
        } catch (javax.xml.rpc.ServiceException e) {
            // A failure to create the Call is rethrown as AxisFault, which is a RemoteException.
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        if (super.maintainSessionSet) {
            _call.setMaintainSession(super.maintainSession);
        }
        if (super.cachedUsername != null) {
            _call.setUsername(super.cachedUsername);
        }
        if (super.cachedPassword != null) {
            _call.setPassword(super.cachedPassword);
        }
        if (super.cachedEndpoint != null) {
            _call.setTargetEndpointAddress(super.cachedEndpoint);
        }
        if (super.cachedTimeout != null) {
            _call.setTimeout(super.cachedTimeout);
        }
        if (super.cachedPortName != null) {
            _call.setPortName(super.cachedPortName);
        }
        // Registered on each new Call, before sending, so that the beans in the reply can be read.
        AxisSupport.registerBeans(_call, NAMESPACE, BEANS);
        setRequestHeaders(_call);
        setAttachments(_call);
        return AxisSupport.invoke(_call, NAMESPACE, operation, args, returnClass);
    }

    public Config getConfiguration(String productID, String serial) throws java.rmi.RemoteException {
        // The main server is asked with both productID and serial, in that order.
        return (Config) invoke("getConfiguration", new Object[] {productID, serial}, Config.class);
    }

    public Config getConfiguration2(String productID, String serial) throws java.rmi.RemoteException {
        return (Config) invoke("getConfiguration2", new Object[] {productID, serial}, Config.class);
    }

    public License activateFull2(String productID, String serial, String hardwareID, String lockToken) throws java.rmi.RemoteException {
        // Arguments go in the order productID, serial, hardwareID, lockToken. activateFull3
        // appends the client properties.
        return (License) invoke("activateFull2", new Object[] {productID, serial, hardwareID, lockToken}, License.class);
    }

    public License activateFull3(String productID, String serial, String hardwareID, String lockToken, ClientProperty[] clientProperties) throws java.rmi.RemoteException {
        return (License) invoke("activateFull3", new Object[] {productID, serial, hardwareID, lockToken, clientProperties}, License.class);
    }

    public License activateTrial(String productID) throws java.rmi.RemoteException {
        // Only the product ID is sent.
        return (License) invoke("activateTrial", new Object[] {productID}, License.class);
    }

    public int getTrialDays(String productID) throws java.rmi.RemoteException {
        // The reply is unboxed, so a reply with no value makes intValue throw
        // NullPointerException. The other int operations behave the same.
        return ((Integer) invoke("getTrialDays", new Object[] {productID}, Integer.class)).intValue();
    }

    public int getExpiryDaysLeft(String serial) throws java.rmi.RemoteException {
        return ((Integer) invoke("getExpiryDaysLeft", new Object[] {serial}, Integer.class)).intValue();
    }

    public int getExpiryDaysLeftForComponent(String serial, String componentID) throws java.rmi.RemoteException {
        return ((Integer) invoke("getExpiryDaysLeftForComponent", new Object[] {serial, componentID}, Integer.class)).intValue();
    }

    public int getLicenseUsages(String serial, String componentID) throws java.rmi.RemoteException {
        return ((Integer) invoke("getLicenseUsages", new Object[] {serial, componentID}, Integer.class)).intValue();
    }

    public int getLicenseUsagesForce(String serial, String componentID) throws java.rmi.RemoteException {
        return ((Integer) invoke("getLicenseUsagesForce", new Object[] {serial, componentID}, Integer.class)).intValue();
    }

    public int getInstallationsLeft(String serial, String componentID) throws java.rmi.RemoteException {
        return ((Integer) invoke("getInstallationsLeft", new Object[] {serial, componentID}, Integer.class)).intValue();
    }

    public int getUsageLeft(String serial, String componentID) throws java.rmi.RemoteException {
        return ((Integer) invoke("getUsageLeft", new Object[] {serial, componentID}, Integer.class)).intValue();
    }

    public ComponentLicense getComponentLicense(String serial, String componentID) throws java.rmi.RemoteException {
        return (ComponentLicense) invoke("getComponentLicense", new Object[] {serial, componentID}, ComponentLicense.class);
    }

    public void uninstall(String[] installationIDs) throws java.rmi.RemoteException {
        // Takes an array of IDs. A null result class marks the operation as void.
        invoke("uninstall", new Object[] {installationIDs}, null);
    }

    public void checkInstallation(String installationID) throws java.rmi.RemoteException {
        // Takes a single installation ID, unlike the local port's array.
        invoke("checkInstallation", new Object[] {installationID}, null);
    }

    public String startUsage(String serial, String componentID, String functionName, int expirySeconds) throws java.rmi.RemoteException {
        // The expiry seconds are boxed for the argument array. The returned usage ID is what
        // stopUsage, renewUsage, failUsage and returnUsage take.
        return (String) invoke("startUsage", new Object[] {serial, componentID, functionName, Integer.valueOf(expirySeconds)}, String.class);
    }

    public String startUsageForce(String serial, String componentID, String functionName, int expirySeconds) throws java.rmi.RemoteException {
        return (String) invoke("startUsageForce", new Object[] {serial, componentID, functionName, Integer.valueOf(expirySeconds)}, String.class);
    }

    public void stopUsage(String usageID) throws java.rmi.RemoteException {
        invoke("stopUsage", new Object[] {usageID}, null);
    }

    public void renewUsage(String usageID, int expirySeconds) throws java.rmi.RemoteException {
        invoke("renewUsage", new Object[] {usageID, Integer.valueOf(expirySeconds)}, null);
    }

    public void failUsage(String usageID) throws java.rmi.RemoteException {
        invoke("failUsage", new Object[] {usageID}, null);
    }

    public void returnUsage(String usageID) throws java.rmi.RemoteException {
        invoke("returnUsage", new Object[] {usageID}, null);
    }
}
