/*
 * Serves as the JAXB registry for the ResultStatus namespace: it creates ResultStatus objects and
 * wraps single values in JAXBElement instances named Message, ResultStatus, Service, Code or
 * Severity. Each wrapping method pairs one of the cached QName constants with the declared type of
 * the value, so marshalling writes the element under that namespace and local name.
 */
package qa.com.qtel.xmlns.qef.common.resultstatus;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * The QNames are built once and reused by every call; their namespace URI must stay identical
     * to the one in each XmlElementDecl and in package-info.
     */
    private final static QName _Message_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/Common/ResultStatus", "Message");
    private final static QName _ResultStatus_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/Common/ResultStatus", "ResultStatus");
    private final static QName _Service_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/Common/ResultStatus", "Service");
    private final static QName _Code_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/Common/ResultStatus", "Code");
    private final static QName _Severity_QNAME = new QName("http://xmlns.qtel.com.qa/QEF/Common/ResultStatus", "Severity");

    public ObjectFactory() {
    }

    public ResultStatus createResultStatus() {
        return new ResultStatus();
    }

    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/ResultStatus", name = "Message")
    public JAXBElement<String> createMessage(String value) {
        // A null scope marks a global element declaration; the value is wrapped exactly as given,
        // null included.
        return new JAXBElement<String>(_Message_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/ResultStatus", name = "ResultStatus")
    public JAXBElement<ResultStatus> createResultStatus(ResultStatus value) {
        return new JAXBElement<ResultStatus>(_ResultStatus_QNAME, ResultStatus.class, null, value);
    }

    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/ResultStatus", name = "Service")
    public JAXBElement<String> createService(String value) {
        return new JAXBElement<String>(_Service_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/ResultStatus", name = "Code")
    public JAXBElement<String> createCode(String value) {
        return new JAXBElement<String>(_Code_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/ResultStatus", name = "Severity")
    public JAXBElement<String> createSeverity(String value) {
        return new JAXBElement<String>(_Severity_QNAME, String.class, null, value);
    }

}
