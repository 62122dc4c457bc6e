/*
 * Binds a <role> config element through JAXB: a description plus modules given either inside a
 * <modules> wrapper or as one bare <module>. Readers go through getModules, which hands both
 * fields to ValidationConfigHelper.
 */
package com.raltarel.qp.validation.config;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Maps a <role> element: a role with the modules it opens.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "role")
public class ValidationConfigRole extends ValidationConfigBase {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "description", required = false)
    private String description;

    /**
     * Filled from <module> elements nested inside <modules>.
     */
    @XmlElementWrapper(name = "modules")
    @XmlElement(name = "module", required = false)
    private List<ValidationConfigModule> modules;

    /**
     * Takes a <module> placed directly under <role>.
     */
    @XmlElement(name = "module", required = false)
    private ValidationConfigModule module;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The wrapped list, or else a list of the one bare element.
     */
    public List<ValidationConfigModule> getModules() {
        return ValidationConfigHelper.makeListConditional(modules, module);
    }

    /**
     * Sets only the wrapped list; the bare module field is left as it was.
     */
    public void setModules(List<ValidationConfigModule> modules) {
        this.modules = modules;
    }
}
