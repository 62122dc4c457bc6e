package qa.com.qtel.xmlns.qef.common.resultstatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of a QEF call, also the fault detail of QEFFault. Each child is an optional string of
 * this namespace, declared globally in ObjectFactory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "code",
    "severity",
    "message",
    "service"
})
@XmlRootElement(name = "ResultStatus")
public class ResultStatus {

    @XmlElement(name = "Code")
    protected String code;
    @XmlElement(name = "Severity")
    protected String severity;
    @XmlElement(name = "Message")
    protected String message;
    @XmlElement(name = "Service")
    protected String service;

    public String getCode() {
        return code;
    }

    public String getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public String getService() {
        return service;
    }
}
