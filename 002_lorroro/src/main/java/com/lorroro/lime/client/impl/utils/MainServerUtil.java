/*
 * Wraps the main server SOAP stub with the same fallback rule: it tries the newer operation first.
 * The older one is called only on a Server.generalException fault whose message names that exact
 * operation as missing. Any other RemoteException is rethrown to the caller, and no state is kept
 * between calls.
 */
package com.lorroro.lime.client.impl.utils;

import com.lorroro.soap.call.main.ClientProperty;
import com.lorroro.soap.call.main.Config;
import com.lorroro.soap.call.main.License;
import com.lorroro.soap.call.main.LimeCommunicationPortSoapBindingStub;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

import org.apache.axis.AxisFault;

/**
 * Utility that calls the new API if present else the old API.
 */
public class MainServerUtil {
    /**
     * Fetches the configuration for a product ID and serial, through getConfiguration2 when the
     * server supports it and getConfiguration otherwise.
     */
    public static Config getConfiguration(LimeCommunicationPortSoapBindingStub mainServerSoap,
                                          String productId,
                                          String serial) throws RemoteException {
        try {
            return mainServerSoap.getConfiguration2(productId, serial);
        } catch (RemoteException e) {
            if (e instanceof AxisFault) {
                AxisFault ae = (AxisFault)e;
                String faultString = ae.getFaultString();
                String name = ae.getFaultCode().getLocalPart();
                if ("Server.generalException".equals(name) && 
                    "No such operation 'getConfiguration2'".equals(faultString))
                    return mainServerSoap.getConfiguration (productId, serial);
            }
            throw e;
        }
    }

    /**
     * Activates a full license. Here the newer operation is activateFull3 and the fallback is
     * activateFull2, which receives the same four identifiers but not the client properties.
     */
    public static License activateFull(LimeCommunicationPortSoapBindingStub mainServerSoap,
                                          String productID,
                                          String serial,
                                          String hardwareID,
                                          String lockToken,
                                          Map clientProperties) throws RemoteException {
        // Builds the client property array inline, with one ClientProperty per entry and the key
        // and value converted by toString. A null map, key or value throws NullPointerException
        // before any remote call.
        ClientProperty[] clientPropertyArray = new ClientProperty[clientProperties.size()];
        int cpIx = 0;
        for (Iterator it = clientProperties.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            clientPropertyArray[cpIx++] = 
                    new ClientProperty(entry.getKey().toString(), entry.getValue().toString()); 
        }
        try {
            return mainServerSoap.activateFull3(productID, 
                                                serial, 
                                                hardwareID, 
                                                lockToken, 
                                                clientPropertyArray);
        } catch (RemoteException e) {
            if (e instanceof AxisFault) {
                AxisFault ae = (AxisFault)e;
                String faultString = ae.getFaultString();
                String name = ae.getFaultCode().getLocalPart();
                // The fallback runs only if the fault message names activateFull3 exactly.
                if ("Server.generalException".equals(name) && 
                    "No such operation 'activateFull3'".equals(faultString))
                    return mainServerSoap.activateFull2 (productID, 
                                                         serial, 
                                                         hardwareID, 
                                                         lockToken);
            }
            // Any fault other than a missing activateFull3, and any fault from activateFull2,
            // reaches the caller.
            throw e;
        }
    }
}
