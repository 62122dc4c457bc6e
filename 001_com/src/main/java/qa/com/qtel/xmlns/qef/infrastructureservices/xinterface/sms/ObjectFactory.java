/*
 * Registers the global elements of the SMS namespace, each wrapped as a JAXBElement with a
 * matching Java type: Boolean for DeliveryReport, Integer for Priority, XMLGregorianCalendar for
 * ValidityPeriod, LeadTime and SMSDate, and String for the rest. The element names and namespace
 * match the child elements that SMSRequest declares, so JAXB can resolve those children through
 * these declarations. Every method just pairs a cached QName with the declared class and the given
 * value; no checking or conversion happens here.
 */
package qa.com.qtel.xmlns.qef.infrastructureservices.xinterface.sms;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Ten QNames, one per factory method, all in the SMS namespace; each local name must match the
     * name attribute of the XmlElementDecl that uses it.
     */
    private final static QName _DeliveryReport_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", "DeliveryReport");
    private final static QName _RequestAck_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", "RequestAck");
    private final static QName _ValidityPeriod_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", "ValidityPeriod");
    private final static QName _Priority_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", "Priority");
    private final static QName _LeadTime_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", "LeadTime");
    private final static QName _Message_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", "Message");
    private final static QName _MSISDN_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", "MSISDN");
    private final static QName _ShortCode_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", "ShortCode");
    private final static QName _Source_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", "Source");
    private final static QName _SMSDate_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", "SMSDate");

    public ObjectFactory() {
    }

    /**
     * The false defaultValue is schema metadata for an empty DeliveryReport element; the method
     * itself keeps a null argument as null.
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", name = "DeliveryReport", defaultValue = "false")
    public JAXBElement<Boolean> createDeliveryReport(Boolean value) {
        return new JAXBElement<Boolean>(_DeliveryReport_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", name = "RequestAck")
    public JAXBElement<String> createRequestAck(String value) {
        return new JAXBElement<String>(_RequestAck_QNAME, String.class, null, value);
    }

    /**
     * ValidityPeriod, LeadTime and SMSDate all use XMLGregorianCalendar, which keeps the lexical
     * XML date-time form, including any timezone offset, when marshalled.
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", name = "ValidityPeriod")
    public JAXBElement<XMLGregorianCalendar> createValidityPeriod(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_ValidityPeriod_QNAME, XMLGregorianCalendar.class, null, value);
    }

    /**
     * Integer rather than int lets a caller pass null; the wrapper is still created, and
     * JAXBElement then reports itself as nil.
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", name = "Priority")
    public JAXBElement<Integer> createPriority(Integer value) {
        return new JAXBElement<Integer>(_Priority_QNAME, Integer.class, null, value);
    }
   
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", name = "LeadTime")
    public JAXBElement<XMLGregorianCalendar> createLeadTime(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_LeadTime_QNAME, XMLGregorianCalendar.class, null, value);
    }

    /**
     * Shares the local name Message with the ResultStatus registry; the two stay distinct only
     * through their namespace URIs.
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", name = "Message")
    public JAXBElement<String> createMessage(String value) {
        return new JAXBElement<String>(_Message_QNAME, String.class, null, value);
    }

    /**
     * Wraps one number; SMSRequest holds several by repeating this element once per list entry.
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", name = "MSISDN")
    public JAXBElement<String> createMSISDN(String value) {
        return new JAXBElement<String>(_MSISDN_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", name = "ShortCode")
    public JAXBElement<String> createShortCode(String value) {
        return new JAXBElement<String>(_ShortCode_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", name = "Source")
    public JAXBElement<String> createSource(String value) {
        return new JAXBElement<String>(_Source_QNAME, String.class, null, value);
    }

    /**
     * SMSDate is declared last here, but SMSRequest writes it before LeadTime, because its
     * propOrder, not this registry, decides the output order.
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/InfrastructureServices/XInterface/SMS", name = "SMSDate")
    public JAXBElement<XMLGregorianCalendar> createSMSDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_SMSDate_QNAME, XMLGregorianCalendar.class, null, value);
    }

}
