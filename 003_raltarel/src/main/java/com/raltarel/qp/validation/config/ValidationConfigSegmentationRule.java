/*
 * Binds a <segmentationRule> config element through JAXB, adding a target queue name, a service
 * level and four customer values to the inherited name, count and prefix. Every attribute is
 * optional and stored as read; none is parsed, checked or matched against customers here.
 */
package com.raltarel.qp.validation.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Maps a <segmentationRule> element: rules to make, the queue they lead to and the customer values they test.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "segmentationRule")
public class ValidationConfigSegmentationRule extends ValidationConfigBase {

    private static final long serialVersionUID = 1L;

    /**
     * Names the queue by text, not by id.
     */
    @XmlAttribute(name = "queueName", required = false)
    private String queueName;

    /**
     * Boxed, so an absent serviceLevel reads null rather than zero.
     */
    @XmlAttribute(name = "serviceLevel", required = false)
    private Integer serviceLevel;

    /**
     * Gender, lang, vip and appointment are kept as raw strings, and nothing here restricts their
     * values.
     */
    @XmlAttribute(name = "gender", required = false)
    private String gender;

    @XmlAttribute(name = "lang", required = false)
    private String lang;

    @XmlAttribute(name = "vip", required = false)
    private String vip;

    @XmlAttribute(name = "appointment", required = false)
    private String appointment;

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Integer getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(Integer serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getAppointment() {
        return appointment;
    }

    public void setAppointment(String appointment) {
        this.appointment = appointment;
    }
}
