/*
 * Service interface for the local communication endpoint: it reports the configured address and
 * returns a port proxy, either for that address or for a given URL.
 */
package com.lorroro.soap.call.local;

public interface LocalCommunication extends javax.xml.rpc.Service {
    public java.lang.String getLocalCommunicationPortAddress();

    public com.lorroro.soap.call.local.LocalCommunicationPortType getLocalCommunicationPort() throws javax.xml.rpc.ServiceException;

    public com.lorroro.soap.call.local.LocalCommunicationPortType getLocalCommunicationPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
