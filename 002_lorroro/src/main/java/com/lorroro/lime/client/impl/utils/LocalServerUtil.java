/*
 * Wraps calls on the local communication SOAP stub so that each operation first tries its newer
 * numbered variant. Only when the server answers with a fault saying that operation does not exist
 * does it repeat the call through the older variant. Four of the five public methods take a client
 * property map and convert it with toClientPropertyArray before the remote call. The resulting
 * array is passed only to the newer operation; the fallback call drops it. Every other
 * RemoteException reaches the caller unchanged, and the class keeps no state between calls.
 */
package com.lorroro.lime.client.impl.utils;

import com.lorroro.soap.call.local.ClientProperty;
import com.lorroro.soap.call.local.Config;
import com.lorroro.soap.call.local.Installation;
import com.lorroro.soap.call.local.LocalCommunicationPortSoapBindingStub;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

import org.apache.axis.AxisFault;

/**
 * Utility that calls the new API if present else the old API.
 */
public class LocalServerUtil {
    /**
     * Returns the configuration for the serial through getConfiguration2 when the server supports
     * it and through getConfiguration otherwise, so at most two remote calls are made.
     */
    public static Config getConfiguration(LocalCommunicationPortSoapBindingStub localServerSoap,
                                          String serial) throws RemoteException {
        try {
            return localServerSoap.getConfiguration2(serial);
        } catch (RemoteException e) {
            // AxisFault is the RemoteException subclass that carries a SOAP fault code and fault
            // string; a plain RemoteException skips this check and is rethrown.
            if (e instanceof AxisFault) {
                AxisFault ae = (AxisFault)e;
                String faultString = ae.getFaultString();
                // The fault code is a QName, so only its local part is compared and its namespace
                // is ignored.
                String name = ae.getFaultCode().getLocalPart();
                // Both the code and the exact message text must match; a differently worded server
                // message is not treated as a missing operation.
                if ("Server.generalException".equals(name) && 
                    "No such operation 'getConfiguration2'".equals(faultString))
                    return localServerSoap.getConfiguration (serial);
            }
            // Rethrowing the caught exception keeps the original fault details. A fault raised by
            // the fallback call itself propagates directly, with no further retry.
            throw e;
        }
    }

    /**
     * Activates floating installations for the listed components. The client properties reach the
     * server only through activateFloating2.
     */
    public static Installation[] activateFloating(LocalCommunicationPortSoapBindingStub localServerSoap,
                                          String serial,
                                          String name,
                                          String[] componentIDs,
                                          Map clientProperties) throws RemoteException {
        // The conversion runs before the try block, so a null map fails with NullPointerException
        // before any remote call is made.
        ClientProperty[] clientPropertyArray = toClientPropertyArray(clientProperties);
        try {
            return localServerSoap.activateFloating2(serial, 
                                                     name, 
                                                     componentIDs, 
                                                     clientPropertyArray);
        } catch (RemoteException e) {
            if (e instanceof AxisFault) {
                AxisFault ae = (AxisFault)e;
                String faultString = ae.getFaultString();
                String exceptionName = ae.getFaultCode().getLocalPart();
                if ("Server.generalException".equals(exceptionName) && 
                    "No such operation 'activateFloating2'".equals(faultString)) {
                    // Older servers receive the same serial, name and component IDs, but no client
                    // properties.
                    return localServerSoap.activateFloating (serial, 
                                                             name, 
                                                             componentIDs);
                }
            }
            throw e;
        }
    }

    /**
     * Uses the same newer-then-older pattern as activateFloating, with activateFloatingForce2
     * falling back to activateFloatingForce.
     */
    public static Installation[] activateFloatingForce(LocalCommunicationPortSoapBindingStub localServerSoap,
                                          String serial,
                                          String name,
                                          String[] componentIDs,
                                          Map clientProperties) throws RemoteException {
        ClientProperty[] clientPropertyArray = toClientPropertyArray(clientProperties);
        try {
            return localServerSoap.activateFloatingForce2(serial, 
                                                          name, 
                                                          componentIDs, 
                                                          clientPropertyArray);
        } catch (RemoteException e) {
            if (e instanceof AxisFault) {
                AxisFault ae = (AxisFault)e;
                String faultString = ae.getFaultString();
                String exceptionName = ae.getFaultCode().getLocalPart();
                if ("Server.generalException".equals(exceptionName) && 
                    "No such operation 'activateFloatingForce2'".equals(faultString)) {
                    return localServerSoap.activateFloatingForce (serial, 
                                                                  name, 
                                                                  componentIDs);
                }
            }
            throw e;
        }
    }

    /**
     * Passes time unchanged to both checkout2 and checkout; only checkout2 receives the client
     * properties.
     */
    public static Installation[] checkout(LocalCommunicationPortSoapBindingStub localServerSoap,
                                          String serial,
                                          String name,
                                          int time,
                                          String[] componentIDs,
                                          Map clientProperties) throws RemoteException {
        ClientProperty[] clientPropertyArray = toClientPropertyArray(clientProperties);
        try {
            return localServerSoap.checkout2(serial, 
                                             name, 
                                             time,
                                             componentIDs, 
                                             clientPropertyArray);
        } catch (RemoteException e) {
            if (e instanceof AxisFault) {
                AxisFault ae = (AxisFault)e;
                String faultString = ae.getFaultString();
                String exceptionName = ae.getFaultCode().getLocalPart();
                if ("Server.generalException".equals(exceptionName) && 
                    "No such operation 'checkout2'".equals(faultString)) {
                    return localServerSoap.checkout (serial, 
                                                     name, 
                                                     time,
                                                     componentIDs);
                }
            }
            throw e;
        }
    }

    /**
     * Copies each entry into a ClientProperty holding the key and value strings, in entry-set
     * iteration order. For example, a map with the single entry os to linux gives a one-element
     * array with name os and value linux. An empty map gives an empty array.
     */
    private static ClientProperty[] toClientPropertyArray(Map clientProperties) {
        ClientProperty[] clientPropertyArray = new ClientProperty[clientProperties.size()];
        int cpIx = 0;
        for (Iterator it = clientProperties.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            // toString is called on both key and value, so a null key or value throws
            // NullPointerException, and non-string entries are sent in their toString form.
            clientPropertyArray[cpIx++] = 
                    new ClientProperty(entry.getKey().toString(), entry.getValue().toString()); 
        }
        return clientPropertyArray;
    }

    /**
     * Checkout counterpart of activateFloatingForce: it calls checkoutForce2 with client
     * properties and falls back to checkoutForce with the same serial, name, time and component
     * IDs.
     */
    public static Installation[] checkoutForce(LocalCommunicationPortSoapBindingStub localServerSoap,
                                          String serial,
                                          String name,
                                          int time,
                                          String[] componentIDs,
                                          Map clientProperties) throws RemoteException {
        ClientProperty[] clientPropertyArray = toClientPropertyArray(clientProperties);
        try {
            return localServerSoap.checkoutForce2(serial, 
                                                  name, 
                                                  time,
                                                  componentIDs, 
                                                  clientPropertyArray);
        } catch (RemoteException e) {
            if (e instanceof AxisFault) {
                AxisFault ae = (AxisFault)e;
                String faultString = ae.getFaultString();
                String exceptionName = ae.getFaultCode().getLocalPart();
                if ("Server.generalException".equals(exceptionName) && 
                    "No such operation 'checkoutForce2'".equals(faultString)) {
                    return localServerSoap.checkoutForce (serial, 
                                                     name, 
                                                     time,
                                                     componentIDs);
                }
            }
            throw e;
        }
    }
}
