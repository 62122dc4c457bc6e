/*
 * Describes one unit for XML exchange. Identity and template settings such as origId, name, type
 * and noOfUnits are attributes of the unit element. Configuration parameters, devices, commands,
 * events and identifiers are lists inside named wrapper elements, together with a profileUnitName
 * element. Lists start null and are built either by the setters or lazily by the add methods. Only
 * the device list is shielded from null on read; the other list getters return null until
 * something is set or added.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.template.UnitCommandXml;
import com.raltarel.qp.core.xml.template.UnitEventXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "unit")
public class JiqlUnitXml implements XmlUtil.Xml {

	@XmlAttribute(name = "origId", required = true)
	private Integer origId;

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlAttribute(name = "logicId", required = false)
	private Integer logicId;

	@XmlAttribute(name = "template", required = true)
	private String template;

	@XmlAttribute(name = "type", required = true)
	private UnitType type;

	@XmlAttribute(name = "noOfUnits", required = true)
	private Integer noOfUnits;

	@XmlAttribute(name = "branchId", required = false)
	private Integer branchId;

	@XmlAttribute(name = "checkSum", required = false)
	private Integer checkSum;

	/**
	 * Written as a configuration wrapper holding parameter elements; the wrapper is optional, and
	 * the required flag on parameter applies only inside it.
	 */
	@XmlElementWrapper(name = "configuration", required = false)
	@XmlElement(name = "parameter", required = true)
	private List<JiqlUnitParameterXml> parameters;

	/**
	 * Marked required, unlike the other wrappers here; getDevices and addDevice both cope with a
	 * null value.
	 */
	@XmlElementWrapper(name = "devices", required = true)
	@XmlElement(name = "device", required = true)
	private List<JiqlDeviceXml> devices;

	@XmlElementWrapper(name = "unitCommands")
	@XmlElement(name = "unitCommand", required = false)
	private List<UnitCommandXml> unitCommands;

	@XmlElementWrapper(name = "unitEvents")
	@XmlElement(name = "unitEvent", required = false)
	private List<UnitEventXml> unitEvents;

	@XmlElementWrapper(name = "unitIdentifiers")
	@XmlElement(name = "unitIdentifier", required = false)
	private List<JiqlUnitIdentifierXml> unitIdentifiers;

	/**
	 * A child element rather than an attribute, so it is written alongside the wrapped lists and
	 * not on the unit start tag.
	 */
	@XmlElement(name = "profileUnitName", required = true)
	private String profileUnitName;

	public Integer getOrigId() {
		return origId;
	}

	public void setOrigId(Integer origId) {
		this.origId = origId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getLogicId() {
		return logicId;
	}

	public void setLogicId(Integer logicId) {
		this.logicId = logicId;
	}

	public UnitType getType() {
		return type;
	}

	public void setType(UnitType type) {
		this.type = type;
	}

	public Integer getNoOfUnits() {
		return noOfUnits;
	}

	public void setNoOfUnits(Integer noOfUnits) {
		this.noOfUnits = noOfUnits;
	}

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public Integer getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(Integer checkSum) {
		this.checkSum = checkSum;
	}

	/**
	 * Returns the shared immutable Collections.EMPTY_LIST when no devices exist. Callers can
	 * iterate without a null check, but adding to that result throws
	 * UnsupportedOperationException; use addDevice instead.
	 */
	public List<JiqlDeviceXml> getDevices() {
		return devices == null ? Collections.EMPTY_LIST : devices;
	}

	public void setDevices(List<JiqlDeviceXml> devices) {
		this.devices = devices;
	}

	/**
	 * Creates the backing list on first use; after that, getDevices returns this same list, so
	 * later additions are visible to anyone holding it.
	 */
	public void addDevice(JiqlDeviceXml device) {
		if (devices == null) {
			devices = new ArrayList<JiqlDeviceXml>();
		}
		devices.add(device);
	}

	public void addCommand(UnitCommandXml unitCommandXml) {
		if (unitCommands == null) {
			unitCommands = new ArrayList<UnitCommandXml>();
		}
		unitCommands.add(unitCommandXml);

	}

	/**
	 * Returns null, not an empty list, when no command was set or added.
	 */
	public List<UnitCommandXml> getUnitCommands() {
		return unitCommands;
	}

	public void setUnitCommands(List<UnitCommandXml> unitCommands) {
		this.unitCommands = unitCommands;
	}

	public List<JiqlUnitParameterXml> getParameters() {
		return parameters;
	}

	public void setParameters(List<JiqlUnitParameterXml> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Lazily creates the list behind the configuration wrapper, so adding the first parameter
	 * makes that wrapper appear in the output.
	 */
	public void addParameter(JiqlUnitParameterXml jiqlUnitParameterXml) {
		if (parameters == null) {
			parameters = new ArrayList<JiqlUnitParameterXml>();
		}
		parameters.add(jiqlUnitParameterXml);

	}

	public void addEvent(UnitEventXml unitEvent) {
		if (unitEvents == null) {
			unitEvents = new ArrayList<UnitEventXml>();
		}
		unitEvents.add(unitEvent);
	}

	public List<UnitEventXml> getUnitEvents() {
		return unitEvents;
	}

	public void setUnitEvents(List<UnitEventXml> unitEvents) {
		this.unitEvents = unitEvents;
	}

	public List<JiqlUnitIdentifierXml> getUnitIdentifiers() {
		return unitIdentifiers;
	}

	public void setUnitIdentifiers(List<JiqlUnitIdentifierXml> unitIdentifiers) {
		this.unitIdentifiers = unitIdentifiers;
	}

	public String getProfileUnitName() {
		return profileUnitName;
	}

	public void setProfileUnitName(String profileUnitName) {
		this.profileUnitName = profileUnitName;
	}

}
