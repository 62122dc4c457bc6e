/*
 * JAXB root element branch. The scalar branch settings are attributes, parameters and units are
 * lists in their own wrapper elements, and cfm is a single nested element. XmlUtil's context for
 * this class also covers the nested types it references. Units can be set as a whole or appended,
 * while parameters only through their setter.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "branch")
public class JiqlBranchXml implements XmlUtil.Xml {

    @XmlAttribute(name = "id")
    private Integer id;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "description")
    private String description;

    /**
     * Stored as given; no format or length is enforced.
     */
    @XmlAttribute(name = "prefix")
    private String prefix;

    /**
     * Time zone as plain text; this class does not parse or validate it.
     */
    @XmlAttribute(name = "timeZone")
    private String timeZone;

    /**
     * Opening and closing hours are plain strings. Neither their format nor that opening comes
     * before closing is checked.
     */
    @XmlAttribute(name = "openingHour")
    private String openingHour;

    @XmlAttribute(name = "closingHour")
    private String closingHour;

    /**
     * Boolean wrapper: null means the attribute is absent, and unboxing null throws
     * NullPointerException.
     */
    @XmlAttribute(name = "enabled")
    private Boolean enabled;

    /**
     * Serialised as a parameters wrapper around repeated parameter elements; a null list omits the
     * wrapper.
     */
    @XmlElementWrapper(name = "parameters")
    @XmlElement(name = "parameter")
    private List<SystemParameterXml> parameters;

    /**
     * A single optional child; when null, the cfm element is left out.
     */
    @XmlElement(name = "cfm")
    private JiqlCfmXml cfm;

    /**
     * Same wrapper pattern for units; the list stays null until setUnits or addUnit supplies one.
     */
    @XmlElementWrapper(name = "units")
    @XmlElement(name = "unit")
    private List<JiqlUnitXml> units;

    public JiqlBranchXml() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getOpeningHour() {
        return openingHour;
    }

    public void setOpeningHour(String openingHour) {
        this.openingHour = openingHour;
    }

    public String getClosingHour() {
        return closingHour;
    }

    public void setClosingHour(String closingHour) {
        this.closingHour = closingHour;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public List<SystemParameterXml> getParameters() {
        return parameters;
    }

    public void setParameters(List<SystemParameterXml> parameters) {
        this.parameters = parameters;
    }

    public JiqlCfmXml getCfm() {
        return cfm;
    }

    public void setCfm(JiqlCfmXml cfm) {
        this.cfm = cfm;
    }

    public List<JiqlUnitXml> getUnits() {
        return units;
    }

    public void setUnits(List<JiqlUnitXml> units) {
        this.units = units;
    }

    /**
     * Creates the list on the first call so repeated adds accumulate. A list passed to setUnits is
     * appended to in place.
     */
    public void addUnit(JiqlUnitXml unit) {
        if (units == null) {
            units = new ArrayList<JiqlUnitXml>();
        }
        units.add(unit);
    }
}
