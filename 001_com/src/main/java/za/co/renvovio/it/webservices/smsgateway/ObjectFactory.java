package za.co.renvovio.it.webservices.smsgateway;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the za.co.renvovio.it.webservices.smsgateway
 * package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: za.co.renvovio.it.webservices.smsgateway
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SMSReqOutAlgorithmResponse }
     * 
     */
    public SMSReqOutAlgorithmResponse createSMSReqOutAlgorithmResponse() {
        // JAXB finds the classes of this package through the return types of these create methods.
        // A class with no method here is unknown to a context built only from this factory.
        return new SMSReqOutAlgorithmResponse();
    }

    /**
     * Create an instance of {@link SMSReqOutEnableProviderResponse }
     * 
     */
    public SMSReqOutEnableProviderResponse createSMSReqOutEnableProviderResponse() {
        return new SMSReqOutEnableProviderResponse();
    }

    /**
     * Create an instance of {@link ListTemplatesResponse }
     * 
     */
    public ListTemplatesResponse createListTemplatesResponse() {
        return new ListTemplatesResponse();
    }

    /**
     * Create an instance of {@link ArrayOfString }
     * 
     */
    public ArrayOfString createArrayOfString() {
        // ArrayOfString is not a root element. It is reached as the listTemplatesResult field of
        // ListTemplatesResponse.
        return new ArrayOfString();
    }

    /**
     * Create an instance of {@link SendSMSByTemplateResponse }
     * 
     */
    public SendSMSByTemplateResponse createSendSMSByTemplateResponse() {
        return new SendSMSByTemplateResponse();
    }

    /**
     * Create an instance of {@link SendSMS }
     * 
     */
    public SendSMS createSendSMS() {
        return new SendSMS();
    }

    /**
     * Create an instance of {@link RetrieveTemplate }
     * 
     */
    public RetrieveTemplate createRetrieveTemplate() {
        return new RetrieveTemplate();
    }

    /**
     * Create an instance of {@link SMSReqOutDisableProvider }
     * 
     */
    public SMSReqOutDisableProvider createSMSReqOutDisableProvider() {
        return new SMSReqOutDisableProvider();
    }

    /**
     * Create an instance of {@link ModifyTemplateResponse }
     * 
     */
    public ModifyTemplateResponse createModifyTemplateResponse() {
        return new ModifyTemplateResponse();
    }

    /**
     * Create an instance of {@link SMSReqOutEnableProvider }
     * 
     */
    public SMSReqOutEnableProvider createSMSReqOutEnableProvider() {
        return new SMSReqOutEnableProvider();
    }

    /**
     * Create an instance of {@link CreateTemplate }
     * 
     */
    public CreateTemplate createCreateTemplate() {
        // Each call returns a new instance with every field unset. Nothing is cached or shared
        // between calls.
        return new CreateTemplate();
    }

    /**
     * Create an instance of {@link SMSReqOutSwitch }
     * 
     */
    public SMSReqOutSwitch createSMSReqOutSwitch() {
        return new SMSReqOutSwitch();
    }

    /**
     * Create an instance of {@link ReloadConfig }
     * 
     */
    public ReloadConfig createReloadConfig() {
        return new ReloadConfig();
    }

    /**
     * Create an instance of {@link DeleteTemplate }
     * 
     */
    public DeleteTemplate createDeleteTemplate() {
        return new DeleteTemplate();
    }

    /**
     * Create an instance of {@link SendSMSResponse }
     * 
     */
    public SendSMSResponse createSendSMSResponse() {
        // In response objects made here, primitive boolean results start at false until they are
        // set or unmarshalled.
        return new SendSMSResponse();
    }

    /**
     * Create an instance of {@link SMSReqOutSwitchResponse }
     * 
     */
    public SMSReqOutSwitchResponse createSMSReqOutSwitchResponse() {
        return new SMSReqOutSwitchResponse();
    }

    /**
     * Create an instance of {@link ReloadConfigResponse }
     * 
     */
    public ReloadConfigResponse createReloadConfigResponse() {
        return new ReloadConfigResponse();
    }

    /**
     * Create an instance of {@link ListTemplates }
     * 
     */
    public ListTemplates createListTemplates() {
        return new ListTemplates();
    }

    /**
     * Create an instance of {@link SMSReqOutDisableProviderResponse }
     * 
     */
    public SMSReqOutDisableProviderResponse createSMSReqOutDisableProviderResponse() {
        return new SMSReqOutDisableProviderResponse();
    }

    /**
     * Create an instance of {@link DeleteTemplateResponse }
     * 
     */
    public DeleteTemplateResponse createDeleteTemplateResponse() {
        return new DeleteTemplateResponse();
    }

    /**
     * Create an instance of {@link SendSMSByTemplate }
     * 
     */
    public SendSMSByTemplate createSendSMSByTemplate() {
        return new SendSMSByTemplate();
    }

    /**
     * Create an instance of {@link RetrieveTemplateResponse }
     * 
     */
    public RetrieveTemplateResponse createRetrieveTemplateResponse() {
        return new RetrieveTemplateResponse();
    }

    /**
     * Create an instance of {@link CreateTemplateResponse }
     * 
     */
    public CreateTemplateResponse createCreateTemplateResponse() {
        return new CreateTemplateResponse();
    }

    /**
     * Create an instance of {@link ModifyTemplate }
     * 
     */
    public ModifyTemplate createModifyTemplate() {
        // ModifyTemplate has the same four fields, in the same order, as CreateTemplate. Keep this
        // in mind when either schema type changes.
        return new ModifyTemplate();
    }

    /**
     * Create an instance of {@link SMSReqOutAlgorithm }
     * 
     */
    public SMSReqOutAlgorithm createSMSReqOutAlgorithm() {
        return new SMSReqOutAlgorithm();
    }

}
