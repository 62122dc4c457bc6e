/*
 * Gives the JAXB config classes their shared attributes; it has no root element of its own and is
 * used through its subclasses, which inherit these field bindings along with field access.
 */
package com.raltarel.qp.validation.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Attributes every configured item may have: a name, or else a count of items to make and
 * the prefix of their names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidationConfigBase implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "name", required = false)
    private String name;

    /**
     * Boxed, so a missing count attribute unmarshals to null, not zero; name and prefix are
     * likewise null when absent.
     */
    @XmlAttribute(name = "count", required = false)
    private Integer count;

    @XmlAttribute(name = "prefix", required = false)
    private String prefix;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
