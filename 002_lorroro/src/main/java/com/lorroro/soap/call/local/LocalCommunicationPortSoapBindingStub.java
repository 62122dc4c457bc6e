/*
 * Sends the local licence server's operations through Axis 1. Every public method packs its
 * arguments in order into an Object array and passes the operation name and expected result class
 * to invoke. invoke builds a new Call, copies onto it the session, credentials, endpoint, timeout
 * and port that were set on this stub, and registers the bean mappings. AxisSupport then sends the
 * request and converts the reply. Because the settings are read on every call, a change to the
 * stub applies to the calls made after it.
 */
package com.lorroro.soap.call.local;

import com.lorroro.soap.call.AxisSupport;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;

/**
 * Axis client of the local licence server; it calls the endpoint it is given.
 */
public class LocalCommunicationPortSoapBindingStub extends org.apache.axis.client.Stub implements com.lorroro.soap.call.local.LocalCommunicationPortType {

    /**
     * Namespace of both the operation names and the bean XML types. It has to match what the beans
     * pass to AxisSupport.typeDesc.
     */
    private static final String NAMESPACE = "https://apollo/";

    /**
     * Every bean class and, through registerBeans, its array class that can appear in a request or
     * reply of this port. A bean missing here cannot be serialised or deserialised.
     */
    private static final Class[] BEANS = {Config.class, TagValue.class, ClientProperty.class, Installation.class, SyncExpiryDate.class, ComponentLicense.class, DateN.class, IntN.class};

    public LocalCommunicationPortSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        // With no service given, a default Axis Service is created. The endpoint is only stored
        // and used when each call is made.
        super.service = (service == null) ? new org.apache.axis.client.Service() : service;
        super.cachedEndpoint = endpointURL;
    }

    /**
     * Shared path of all operations. It returns the converted reply, or null for operations with
     * no result.
     */
    private Object invoke(String operation, Object[] args, Class returnClass) throws java.rmi.RemoteException {
        Call _call;
        try {
            // A new Call for each operation, so one call's settings do not carry over to the next.
            _call = super._createCall();
        } catch (javax.xml.rpc.ServiceException e) {
            // A failure to create the Call is rethrown as AxisFault, which is a RemoteException.
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        // Only applied when setMaintainSession was called on the stub, so otherwise the Call keeps
        // its own default.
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
        // The mappings must be on the Call before invoke, or beans and their arrays could not be
        // read from the reply.
        AxisSupport.registerBeans(_call, NAMESPACE, BEANS);
        // Copies onto this Call any headers and attachments added to the stub.
        setRequestHeaders(_call);
        setAttachments(_call);
        return AxisSupport.invoke(_call, NAMESPACE, operation, args, returnClass);
    }

    public Config getConfiguration(String serial) throws java.rmi.RemoteException {
        // The serial is the only argument.
        return (Config) invoke("getConfiguration", new Object[] {serial}, Config.class);
    }

    public Config getConfiguration2(String serial) throws java.rmi.RemoteException {
        return (Config) invoke("getConfiguration2", new Object[] {serial}, Config.class);
    }

    public Installation[] activateFloating(String serial, String name, String[] componentIDs) throws java.rmi.RemoteException {
        // Arguments go in the order serial, name, componentIDs. The reply is converted to
        // Installation[].
        return (Installation[]) invoke("activateFloating", new Object[] {serial, name, componentIDs}, Installation[].class);
    }

    public Installation[] activateFloating2(String serial, String name, String[] componentIDs, ClientProperty[] clientProperties) throws java.rmi.RemoteException {
        // Like activateFloating, with the client properties appended as the fourth argument.
        return (Installation[]) invoke("activateFloating2", new Object[] {serial, name, componentIDs, clientProperties}, Installation[].class);
    }

    public Installation[] activateFloatingForce(String serial, String name, String[] componentIDs) throws java.rmi.RemoteException {
        return (Installation[]) invoke("activateFloatingForce", new Object[] {serial, name, componentIDs}, Installation[].class);
    }

    public Installation[] activateFloatingForce2(String serial, String name, String[] componentIDs, ClientProperty[] clientProperties) throws java.rmi.RemoteException {
        return (Installation[]) invoke("activateFloatingForce2", new Object[] {serial, name, componentIDs, clientProperties}, Installation[].class);
    }

    public Installation[] checkout(String serial, String name, int time, String[] componentIDs) throws java.rmi.RemoteException {
        // The int time is boxed because the arguments travel in an Object array.
        return (Installation[]) invoke("checkout", new Object[] {serial, name, Integer.valueOf(time), componentIDs}, Installation[].class);
    }

    public Installation[] checkout2(String serial, String name, int time, String[] componentIDs, ClientProperty[] clientProperties) throws java.rmi.RemoteException {
        return (Installation[]) invoke("checkout2", new Object[] {serial, name, Integer.valueOf(time), componentIDs, clientProperties}, Installation[].class);
    }

    public Installation[] checkoutForce(String serial, String name, int time, String[] componentIDs) throws java.rmi.RemoteException {
        return (Installation[]) invoke("checkoutForce", new Object[] {serial, name, Integer.valueOf(time), componentIDs}, Installation[].class);
    }

    public Installation[] checkoutForce2(String serial, String name, int time, String[] componentIDs, ClientProperty[] clientProperties) throws java.rmi.RemoteException {
        return (Installation[]) invoke("checkoutForce2", new Object[] {serial, name, Integer.valueOf(time), componentIDs, clientProperties}, Installation[].class);
    }

    public SyncExpiryDate getSyncExpiryDate() throws java.rmi.RemoteException {
        // Sends an empty argument array.
        return (SyncExpiryDate) invoke("getSyncExpiryDate", new Object[] {}, SyncExpiryDate.class);
    }

    public String[] getSerial(String productID) throws java.rmi.RemoteException {
        return (String[]) invoke("getSerial", new Object[] {productID}, String[].class);
    }

    public String[] getComponents(String serial) throws java.rmi.RemoteException {
        return (String[]) invoke("getComponents", new Object[] {serial}, String[].class);
    }

    public int[] getCheckoutAlternatives(String serial) throws java.rmi.RemoteException {
        // JavaUtils.convert turns the deserialised array into int[].
        return (int[]) invoke("getCheckoutAlternatives", new Object[] {serial}, int[].class);
    }

    public int getInstallationsLeft(String serial, String componentID) throws java.rmi.RemoteException {
        // The reply is converted to Integer and unboxed, so a reply with no value makes intValue
        // throw NullPointerException. The other int operations behave the same.
        return ((Integer) invoke("getInstallationsLeft", new Object[] {serial, componentID}, Integer.class)).intValue();
    }

    public int getUsageLeft(String serial, String componentID) throws java.rmi.RemoteException {
        return ((Integer) invoke("getUsageLeft", new Object[] {serial, componentID}, Integer.class)).intValue();
    }

    public ComponentLicense getComponentLicense(String serial, String componentID) throws java.rmi.RemoteException {
        return (ComponentLicense) invoke("getComponentLicense", new Object[] {serial, componentID}, ComponentLicense.class);
    }

    public int getExpiryDaysLeftForComponent(String serial, String componentID) throws java.rmi.RemoteException {
        return ((Integer) invoke("getExpiryDaysLeftForComponent", new Object[] {serial, componentID}, Integer.class)).intValue();
    }

    public void uninstall(String[] installationIDs) throws java.rmi.RemoteException {
        // A null result class marks a void operation, so any returned value is discarded.
        invoke("uninstall", new Object[] {installationIDs}, null);
    }

    public void checkInstallation(String[] installationIDs) throws java.rmi.RemoteException {
        invoke("checkInstallation", new Object[] {installationIDs}, null);
    }

    public void ping(String[] installationIDs) throws java.rmi.RemoteException {
        invoke("ping", new Object[] {installationIDs}, null);
    }

    public String startUsage(String serial, String componentID, String functionName, int expirySeconds) throws java.rmi.RemoteException {
        // The expiry is boxed. The returned string is what stopUsage, renewUsage, failUsage and
        // returnUsage take as usageID.
        return (String) invoke("startUsage", new Object[] {serial, componentID, functionName, Integer.valueOf(expirySeconds)}, String.class);
    }

    public String startUsageForce(String serial, String componentID, String functionName, int expirySeconds) throws java.rmi.RemoteException {
        return (String) invoke("startUsageForce", new Object[] {serial, componentID, functionName, Integer.valueOf(expirySeconds)}, String.class);
    }

    public void stopUsage(String usageID) throws java.rmi.RemoteException {
        invoke("stopUsage", new Object[] {usageID}, null);
    }

    public void renewUsage(String usageID, int expirySeconds) throws java.rmi.RemoteException {
        // Sends the usage ID and the new expiry in seconds.
        invoke("renewUsage", new Object[] {usageID, Integer.valueOf(expirySeconds)}, null);
    }

    public void failUsage(String usageID) throws java.rmi.RemoteException {
        invoke("failUsage", new Object[] {usageID}, null);
    }

    public void returnUsage(String usageID) throws java.rmi.RemoteException {
        invoke("returnUsage", new Object[] {usageID}, null);
    }
}
