/*
 * Binds an <application> element through JAXB without any fields, so only the element's presence
 * is kept and none of its attributes or children are read into this object.
 */
package com.raltarel.qp.validation.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Maps an <application> element of a module.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "application")
public class ValidationConfigApplication implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
