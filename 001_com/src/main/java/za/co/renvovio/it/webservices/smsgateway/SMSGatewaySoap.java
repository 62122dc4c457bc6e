/*
 * Declares the JAX-WS contract for a remote SMS gateway: each Java method becomes one SOAP
 * operation, its arguments are packed into a request wrapper element, and its return value is read
 * from the matching response wrapper. The operations fall into three groups. One sends a message
 * either directly or through a named template whose placeholders come from a string array. One
 * stores, reads, changes, lists and deletes those templates. One administers the gateway's
 * outgoing providers, algorithm and configuration. Every operation takes a user name and password
 * as ordinary parameters, so nothing in this interface keeps a login between calls.
 */
package za.co.renvovio.it.webservices.smsgateway;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The same namespace appears in every action, WebParam, WebResult and wrapper below, and in the
 * package schema, so a change must be made everywhere at once. Methods without an explicit
 * operationName take their Java method name as the operation name. The capitalised admin
 * operations set operationName because their wire names differ from the Java names. The WebParam
 * names are what goes on the wire, which is why the admin calls send username while the others
 * send userName; renaming a Java parameter changes nothing on the wire.
 */
@WebService(name = "SMSGatewaySoap", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
@XmlSeeAlso({
    // Listing ObjectFactory makes JAXB bind the types its factory methods produce along with this
    // interface, so types such as ArrayOfString can be marshalled as parameters and results.
    ObjectFactory.class
})
public interface SMSGatewaySoap {


    /**
     * Sends an SMS to the given cellphone number.
     * 
     * @param cellNumber
     * @param reference
     * @param message
     * @param userName
     * @param password
     * @return
     *     returns long
     */
    @WebMethod(action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/sendSMS")
    @WebResult(name = "sendSMSResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "sendSMS", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SendSMS")
    @ResponseWrapper(localName = "sendSMSResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SendSMSResponse")
    public long sendSMS(
        @WebParam(name = "cellNumber", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String cellNumber,
        @WebParam(name = "reference", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String reference,
        @WebParam(name = "message", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String message,
        @WebParam(name = "userName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String userName,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password);

    /**
     * Sends an SMS to the given cellphone number using a named template.
     * 
     * @param cellNumber
     * @param templateName
     * @param templateParms
     * @param reference
     * @param userName
     * @param password
     * @return
     *     returns long
     */
    @WebMethod(action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/sendSMSByTemplate")
    @WebResult(name = "sendSMSByTemplateResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "sendSMSByTemplate", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SendSMSByTemplate")
    @ResponseWrapper(localName = "sendSMSByTemplateResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SendSMSByTemplateResponse")
    public long sendSMSByTemplate(
        @WebParam(name = "cellNumber", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String cellNumber,
        @WebParam(name = "templateName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String templateName,
        @WebParam(name = "templateParms", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        ArrayOfString templateParms,
        @WebParam(name = "reference", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String reference,
        @WebParam(name = "userName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String userName,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password);

    /**
     * list of templates available to the user
     * 
     * @param userName
     * @param password
     * @return
     *     returns za.co.renvovio.it.webservices.smsgateway.ArrayOfString
     */
    @WebMethod(action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/listTemplates")
    @WebResult(name = "listTemplatesResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "listTemplates", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.ListTemplates")
    @ResponseWrapper(localName = "listTemplatesResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.ListTemplatesResponse")
    public ArrayOfString listTemplates(
        @WebParam(name = "userName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String userName,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password);

    /**
     * creates a new template with the supplied template content
     * 
     * @param templateName
     * @param templateContent
     * @param userName
     * @param password
     * @return
     *     returns boolean
     */
    @WebMethod(action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/createTemplate")
    @WebResult(name = "createTemplateResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "createTemplate", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.CreateTemplate")
    @ResponseWrapper(localName = "createTemplateResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.CreateTemplateResponse")
    public boolean createTemplate(
        @WebParam(name = "templateName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String templateName,
        @WebParam(name = "templateContent", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String templateContent,
        @WebParam(name = "userName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String userName,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password);

    /**
     * retrieves a stored template and returns its content
     * 
     * @param templateName
     * @param userName
     * @param password
     * @return
     *     returns java.lang.String
     */
    @WebMethod(action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/retrieveTemplate")
    @WebResult(name = "retrieveTemplateResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "retrieveTemplate", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.RetrieveTemplate")
    @ResponseWrapper(localName = "retrieveTemplateResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.RetrieveTemplateResponse")
    public String retrieveTemplate(
        @WebParam(name = "templateName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String templateName,
        @WebParam(name = "userName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String userName,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password);

    /**
     * modifies an existing template
     * 
     * @param templateName
     * @param templateContent
     * @param userName
     * @param password
     * @return
     *     returns boolean
     */
    @WebMethod(action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/modifyTemplate")
    @WebResult(name = "modifyTemplateResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "modifyTemplate", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.ModifyTemplate")
    @ResponseWrapper(localName = "modifyTemplateResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.ModifyTemplateResponse")
    public boolean modifyTemplate(
        @WebParam(name = "templateName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String templateName,
        @WebParam(name = "templateContent", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String templateContent,
        @WebParam(name = "userName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String userName,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password);

    /**
     * deletes an existing template
     * 
     * @param templateName
     * @param userName
     * @param password
     * @return
     *     returns boolean
     */
    @WebMethod(action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/deleteTemplate")
    @WebResult(name = "deleteTemplateResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "deleteTemplate", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.DeleteTemplate")
    @ResponseWrapper(localName = "deleteTemplateResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.DeleteTemplateResponse")
    public boolean deleteTemplate(
        @WebParam(name = "templateName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String templateName,
        @WebParam(name = "userName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String userName,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password);

    /**
     * Reloads the current configuration on server.
     * 
     * @param username
     * @param password
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "ReloadConfig", action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/ReloadConfig")
    @WebResult(name = "ReloadConfigResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "ReloadConfig", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.ReloadConfig")
    @ResponseWrapper(localName = "ReloadConfigResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.ReloadConfigResponse")
    public boolean reloadConfig(
        @WebParam(name = "username", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String username,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password);

    /**
     * Enables the provider selected.
     * 
     * @param username
     * @param password
     * @param providerName
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "SMSReqOutEnableProvider", action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/SMSReqOutEnableProvider")
    @WebResult(name = "SMSReqOutEnableProviderResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "SMSReqOutEnableProvider", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SMSReqOutEnableProvider")
    @ResponseWrapper(localName = "SMSReqOutEnableProviderResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SMSReqOutEnableProviderResponse")
    public boolean smsReqOutEnableProvider(
        @WebParam(name = "username", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String username,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password,
        @WebParam(name = "ProviderName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String providerName);

    /**
     * disables the selected provider.
     * 
     * @param username
     * @param password
     * @param providerName
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "SMSReqOutDisableProvider", action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/SMSReqOutDisableProvider")
    @WebResult(name = "SMSReqOutDisableProviderResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "SMSReqOutDisableProvider", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SMSReqOutDisableProvider")
    @ResponseWrapper(localName = "SMSReqOutDisableProviderResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SMSReqOutDisableProviderResponse")
    public boolean smsReqOutDisableProvider(
        @WebParam(name = "username", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String username,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password,
        @WebParam(name = "ProviderName", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String providerName);

    /**
     * Sets the algorithm used for outgoing SMS requests.
     * 
     * @param username
     * @param password
     * @param algorithm
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "SMSReqOutAlgorithm", action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/SMSReqOutAlgorithm")
    @WebResult(name = "SMSReqOutAlgorithmResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "SMSReqOutAlgorithm", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SMSReqOutAlgorithm")
    @ResponseWrapper(localName = "SMSReqOutAlgorithmResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SMSReqOutAlgorithmResponse")
    public String smsReqOutAlgorithm(
        @WebParam(name = "username", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String username,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password,
        @WebParam(name = "Algorithm", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        int algorithm);

    /**
     * Switches the implementation used for outgoing SMS requests.
     * 
     * @param username
     * @param password
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "SMSReqOutSwitch", action = "http://webservices.it.renvovio.co.za/smsgateway/2.0/SMSReqOutSwitch")
    @WebResult(name = "SMSReqOutSwitchResult", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
    @RequestWrapper(localName = "SMSReqOutSwitch", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SMSReqOutSwitch")
    @ResponseWrapper(localName = "SMSReqOutSwitchResponse", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/", className = "za.co.renvovio.it.webservices.smsgateway._2.SMSReqOutSwitchResponse")
    public String smsReqOutSwitch(
        @WebParam(name = "username", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String username,
        @WebParam(name = "password", targetNamespace = "http://webservices.it.renvovio.co.za/smsgateway/2.0/")
        String password);

}
