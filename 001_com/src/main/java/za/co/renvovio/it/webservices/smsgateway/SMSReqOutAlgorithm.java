package za.co.renvovio.it.webservices.smsgateway;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the SMSReqOutAlgorithm operation of SMSGatewaySoap.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "username", "password", "algorithm" })
@XmlRootElement(name = "SMSReqOutAlgorithm")
public class SMSReqOutAlgorithm {

    protected String username;
    protected String password;
    @XmlElement(name = "Algorithm")
    protected int algorithm;

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int value) {
        this.algorithm = value;
    }

}
