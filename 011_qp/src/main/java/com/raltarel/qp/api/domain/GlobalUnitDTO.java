/*
 * Serializable description of one global unit. It holds id, name, description and type, plus its
 * unit template's name, description and version. It also keeps lists of parameters, identifiers
 * and devices. The lists start empty, so the add methods work right after construction. The
 * setters replace a list by reference, so a caller holding the old list no longer affects this
 * object.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GlobalUnitDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String description;
    private String unitTemplateName;
    private String unitTemplateDescription;
    private String type;
    private String unitTemplateVersion;
    /**
     * These lists are never copied: the getters return the live lists, so changes made through a
     * getter alter this DTO.
     */
    private List<UnitParamDTO> parameters = new ArrayList<>();
    private List<UnitIdentifierDTO> identifiers = new ArrayList<>();
    private List<DeviceDTO> devices = new ArrayList<>();

    public GlobalUnitDTO() {
        super();
    }

    /**
     * Sets only the six scalar fields; unitTemplateVersion stays null and the lists stay empty.
     */
    public GlobalUnitDTO(Integer id, String name, String description, String unitTemplateName, String unitTemplateDescription,
            String type) {
        super();
        this.id = id;
        this.name = name;
        this.description = description;

        this.unitTemplateName = unitTemplateName;
        this.unitTemplateDescription = unitTemplateDescription;
        this.type = type;
    }

    /**
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getUnitTemplateName() {
        return unitTemplateName;
    }

    public void setUnitTemplateName(String unitTemplateName) {
        this.unitTemplateName = unitTemplateName;
    }

    public String getUnitTemplateDescription() {
        return unitTemplateDescription;
    }

    public void setUnitTemplateDescription(String unitTemplateDescription) {
        this.unitTemplateDescription = unitTemplateDescription;
    }

    public String getUnitTemplateVersion() {
        return unitTemplateVersion;
    }

    /**
     * Stores into unitTemplateVersion, the field that getUnitTemplateVersion returns.
     */
    public void setUnitVersion(String unitVersion) {
        this.unitTemplateVersion = unitVersion;
    }

    /**
     * Passing null here makes a later addDevice throw NullPointerException, since addDevice calls
     * add on the field directly. setParameters and setIdentifiers behave the same way.
     */
    public void setDevices(List<DeviceDTO> devices) {
        this.devices = devices;
    }

    public List<DeviceDTO> getDevices() {
        return devices;
    }

    public void addDevice(DeviceDTO deviceDto) {
        devices.add(deviceDto);
    }

    public List<UnitParamDTO> getParameters() {
        return parameters;
    }

    public void setParameters(List<UnitParamDTO> parameters) {
        this.parameters = parameters;
    }

    public void addParameter(UnitParamDTO param) {
        parameters.add(param);
    }

    public List<UnitIdentifierDTO> getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(List<UnitIdentifierDTO> identifiers) {
        this.identifiers = identifiers;
    }

    /**
     * Appends a single identifier per call.
     */
    public void addIdentifiers(UnitIdentifierDTO identifierItem) {
        identifiers.add(identifierItem);
    }
}
