/*
 * Axis service locator for the local communication endpoint. It keeps a mutable endpoint address
 * and WSDD port name and builds a LocalCommunicationPortSoapBindingStub from them on request.
 * Every port lookup constructs a fresh stub bound to this service, so changes to the address or
 * port name affect only stubs created afterwards. setEndpointAddress recognises only the single
 * known port and rejects any other name.
 */
package com.lorroro.soap.call.local;

public class LocalCommunicationLocator extends org.apache.axis.client.Service implements LocalCommunication {

    public LocalCommunicationLocator() {
    }


    public LocalCommunicationLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public LocalCommunicationLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for LocalCommunicationPort
    private java.lang.String LocalCommunicationPort_address = "http://localhost:8080/axis/services/LocalCommunicationPort";

    /**
     * Returns the current endpoint address: the initial value, or whatever an endpoint setter
     * stored last.
     */
    public java.lang.String getLocalCommunicationPortAddress() {
        return LocalCommunicationPort_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String LocalCommunicationPortWSDDServiceName = "LocalCommunicationPort";

    public java.lang.String getLocalCommunicationPortWSDDServiceName() {
        return LocalCommunicationPortWSDDServiceName;
    }

    /**
     * Changes the port name given to stubs created after this call.
     */
    public void setLocalCommunicationPortWSDDServiceName(java.lang.String name) {
        LocalCommunicationPortWSDDServiceName = name;
    }

    /**
     * Parses the stored address on every call; a malformed address surfaces as a ServiceException
     * wrapping the MalformedURLException.
     */
    public com.lorroro.soap.call.local.LocalCommunicationPortType getLocalCommunicationPort() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(LocalCommunicationPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getLocalCommunicationPort(endpoint);
    }

    /**
     * Creates a stub for the given URL and sets its port name. If the stub constructor throws
     * AxisFault, the method returns null instead of throwing.
     */
    public com.lorroro.soap.call.local.LocalCommunicationPortType getLocalCommunicationPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            LocalCommunicationPortSoapBindingStub _stub = new LocalCommunicationPortSoapBindingStub(portAddress, this);
            _stub.setPortName(getLocalCommunicationPortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * The address is not validated here; it is parsed only when a stub is next requested.
     */
    public void setLocalCommunicationPortEndpointAddress(java.lang.String address) {
        LocalCommunicationPort_address = address;
    }


    // Use to get a proxy class for LocalCommunicationPort
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Accepts LocalCommunicationPortType and any type assignable to it. Other types fall
            // through to the exception below.
            if (com.lorroro.soap.call.local.LocalCommunicationPortType.class.isAssignableFrom(serviceEndpointInterface)) {
                LocalCommunicationPortSoapBindingStub _stub = new LocalCommunicationPortSoapBindingStub(new java.net.URL(LocalCommunicationPort_address), this);
                _stub.setPortName(getLocalCommunicationPortWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Any failure while building the stub, including a malformed address, is wrapped in a
            // ServiceException.
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // The known port is matched by local part only. It goes through getLocalCommunicationPort,
        // which can return null.
        if ("LocalCommunicationPort".equals(inputPortName)) {
            return getLocalCommunicationPort();
        }
        else  {
            // Any other port name still yields the same stub type if the interface matches, but
            // with its port name overridden by the requested QName.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("https://apollo/", "LocalCommunication");
    }

    private java.util.HashSet ports = null;

    /**
     * Builds the set of port QNames on first use and reuses it afterwards; the set holds one name.
     */
    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("https://apollo/", "LocalCommunicationPort"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Only the exact string LocalCommunicationPort is recognised; any other name, including null,
// throws ServiceException.
if ("LocalCommunicationPort".equals(portName)) {
            setLocalCommunicationPortEndpointAddress(address);
        }
        else
        { // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Uses only the QName's local part, so the namespace plays no role in the match.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
