package com.raltarel.qp.core.xml.template;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "parameter")
public class UnitParameterXml {

    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "label")
    private String label;

    @XmlAttribute(name = "description")
    private String description;

    @XmlAttribute(name = "type")
    private ParameterType type;

    /**
     * defaultValue, privilege, the two level fields and regExp are all kept as raw strings.
     * Nothing here parses the expression or compares the levels.
     */
    @XmlAttribute(name = "defaultValue")
    private String defaultValue;

    @XmlAttribute(name = "privilege")
    private String privilege;

    @XmlAttribute(name = "readLevel")
    private String readLevel;

    @XmlAttribute(name = "writeLevel")
    private String writeLevel;

    @XmlAttribute(name = "regExp")
    private String regExp;

    /**
     * sortOrder and size are Integer, so a missing attribute leaves null, and null values are not
     * written.
     */
    @XmlAttribute(name = "sortOrder")
    private Integer sortOrder;

    @XmlAttribute(name = "size")
    private Integer size;

    /**
     * multiSelection and mandatory are primitive booleans. A missing attribute reads as false, and
     * both are always written, as "true" or "false".
     */
    @XmlAttribute(name = "multiSelection")
    private boolean multiSelection;

    @XmlAttribute(name = "mandatory")
    private boolean mandatory;

    /**
     * options is a single ParameterOptionsXml element with no wrapper; it is null when <options>
     * is absent.
     */
    @XmlElement(name = "options")
    private ParameterOptionsXml options;

    /**
     * filters is null when the <filters> wrapper is absent, and a null list writes no wrapper.
     */
    @XmlElementWrapper(name = "filters")
    @XmlElement(name = "filter")
    private List<ParameterFilterXml> filters;

    public UnitParameterXml() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getPrivilege() {
        return privilege;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    public String getReadLevel() {
        return readLevel;
    }

    public void setReadLevel(String readLevel) {
        this.readLevel = readLevel;
    }

    public String getWriteLevel() {
        return writeLevel;
    }

    public void setWriteLevel(String writeLevel) {
        this.writeLevel = writeLevel;
    }

    public String getRegExp() {
        return regExp;
    }

    public void setRegExp(String regExp) {
        this.regExp = regExp;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public boolean getMultiSelection() {
        return multiSelection;
    }

    public void setMultiSelection(boolean multiSelection) {
        this.multiSelection = multiSelection;
    }

    public boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public ParameterOptionsXml getOptions() {
        return options;
    }

    public void setOptions(ParameterOptionsXml options) {
        this.options = options;
    }

    public List<ParameterFilterXml> getFilters() {
        return filters;
    }

    /**
     * The setters keep the passed list or object itself, so changes the caller makes afterwards
     * show up here.
     */
    public void setFilters(List<ParameterFilterXml> filters) {
        this.filters = filters;
    }
}
