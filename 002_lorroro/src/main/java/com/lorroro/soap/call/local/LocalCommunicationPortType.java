/*
 * Operations of the local licence server as a remote interface. Each maps to one SOAP operation of
 * the same name, and LocalCommunicationPortSoapBindingStub implements it. Any failure of a call is
 * reported as RemoteException.
 */
package com.lorroro.soap.call.local;

/**
 * Operations of the local licence server's LocalCommunicationPort.
 */
public interface LocalCommunicationPortType extends java.rmi.Remote {
    public Config getConfiguration(String serial) throws java.rmi.RemoteException;
    /**
     * Takes the same argument and returns the same type as getConfiguration, but calls a separate
     * operation.
     */
    public Config getConfiguration2(String serial) throws java.rmi.RemoteException;
    public Installation[] activateFloating(String serial, String name, String[] componentIDs) throws java.rmi.RemoteException;
    /**
     * The methods ending in 2 add an array of client properties as the last argument to the call
     * without the suffix.
     */
    public Installation[] activateFloating2(String serial, String name, String[] componentIDs, ClientProperty[] clientProperties) throws java.rmi.RemoteException;
    public Installation[] activateFloatingForce(String serial, String name, String[] componentIDs) throws java.rmi.RemoteException;
    public Installation[] activateFloatingForce2(String serial, String name, String[] componentIDs, ClientProperty[] clientProperties) throws java.rmi.RemoteException;
    /**
     * time is sent as an int.
     */
    public Installation[] checkout(String serial, String name, int time, String[] componentIDs) throws java.rmi.RemoteException;
    public Installation[] checkout2(String serial, String name, int time, String[] componentIDs, ClientProperty[] clientProperties) throws java.rmi.RemoteException;
    public Installation[] checkoutForce(String serial, String name, int time, String[] componentIDs) throws java.rmi.RemoteException;
    public Installation[] checkoutForce2(String serial, String name, int time, String[] componentIDs, ClientProperty[] clientProperties) throws java.rmi.RemoteException;
    public SyncExpiryDate getSyncExpiryDate() throws java.rmi.RemoteException;
    public String[] getSerial(String productID) throws java.rmi.RemoteException;
    public String[] getComponents(String serial) throws java.rmi.RemoteException;
    /**
     * Returns the checkout alternatives as int values.
     */
    public int[] getCheckoutAlternatives(String serial) throws java.rmi.RemoteException;
    public int getInstallationsLeft(String serial, String componentID) throws java.rmi.RemoteException;
    public int getUsageLeft(String serial, String componentID) throws java.rmi.RemoteException;
    public ComponentLicense getComponentLicense(String serial, String componentID) throws java.rmi.RemoteException;
    public int getExpiryDaysLeftForComponent(String serial, String componentID) throws java.rmi.RemoteException;
    /**
     * Takes an array of installation IDs, as do checkInstallation and ping.
     */
    public void uninstall(String[] installationIDs) throws java.rmi.RemoteException;
    public void checkInstallation(String[] installationIDs) throws java.rmi.RemoteException;
    public void ping(String[] installationIDs) throws java.rmi.RemoteException;
    /**
     * Returns a usage ID for the usage calls below. The expiry is given in seconds.
     */
    public String startUsage(String serial, String componentID, String functionName, int expirySeconds) throws java.rmi.RemoteException;
    public String startUsageForce(String serial, String componentID, String functionName, int expirySeconds) throws java.rmi.RemoteException;
    public void stopUsage(String usageID) throws java.rmi.RemoteException;
    /**
     * Sends the usage ID with a new expiry in seconds.
     */
    public void renewUsage(String usageID, int expirySeconds) throws java.rmi.RemoteException;
    public void failUsage(String usageID) throws java.rmi.RemoteException;
    public void returnUsage(String usageID) throws java.rmi.RemoteException;
}
