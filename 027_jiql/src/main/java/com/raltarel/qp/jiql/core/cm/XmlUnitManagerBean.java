/*
 * Expands a branch description so that each unit entry, which declares how many copies it stands
 * for, becomes that many concrete units, each with its own name, logic id, index and unit id.
 * createMultipleUnits drives the loop and calls createJiqlUnit once per copy. That method copies
 * the entry's devices and parameters, adds index and id parameters, and then rewrites every device
 * configuration value. Rewriting replaces ${...} references from three sources: a per-copy map of
 * the entry's parameters plus branch:id and unit:index, system or agent configuration (cfg:), and
 * the branch itself (branch:). The result is then evaluated when its flag is set. The branch is
 * kept in branchCache while createMultipleUnits runs, because branch: lookups read it from there.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.core.xml.qagent.JiqlDeviceXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitIdentifierXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitParameterXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.core.xml.qagent.SystemParameterXml;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.SystemManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.UnitParamUtil;
import com.raltarel.qp.jiql.core.util.ParameterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class XmlUnitManagerBean implements XmlUnitManager {

    private static final Logger log = LoggerFactory.getLogger(XmlUnitManagerBean.class);

    /**
     * Keys for the per-copy reference map, usable in device values as ${branch:id}, ${unit:name}
     * and ${unit:index}; the part before the colon routes the lookup in
     * getParameterReplacementValue.
     */
    public static final String BRANCH_ID = "branch:id";
    public static final String UNIT_NAME = "unit:name";
    public static final String UNIT_INDEX = "unit:index";

    /** @deprecated Replaced with {@link #UNIT_NAME}. This is kept for compability. */
    public static final String SYS_UNIT_NAME = "sys_unitName";

    /** @deprecated Replaced with {@link #UNIT_INDEX} This is kept for compability. */
    public static final String SYS_UNIT_INDEX = "sys_unitIndex";

    /**
     * Used only as the fallback source for cfg: references when the system parameter cache has no
     * value.
     */
    private SystemManager systemManager;

    /**
     * Branch per branch id, read by getValueFromBranch for branch:name, branch:timeZone,
     * branch:prefix and branch parameters; filled at the start of createMultipleUnits and set to
     * null for that id at its end, so those lookups find the branch only during expansion.
     */
    Map<Integer, JiqlBranchXml> branchCache = new HashMap<Integer, JiqlBranchXml>();

    /**
     * Evaluates a device value whose evaluate flag is set, after its references have been
     * replaced.
     */
    private UnitParamUtil unitParamUtil = new UnitParamUtil();

    /**
     * First source consulted for cfg: references.
     */
    private SystemParameterCache systemParameterCache;

    /**
     * Adjusts each device configuration parameter before references in it are replaced.
     */
    private AgentConfiguration agentConfiguration;

    /**
     * Applied to each copy's own copied parameter list in createJiqlUnit.
     */
    private DefaultUnitParameterUpdater defaultUnitParameterUpdater = new DefaultUnitParameterUpdater();

    /**
     * Replaces the branch's unit list in place: an entry with noOfUnits 3 yields three units with
     * indexes 1, 2 and 3, in entry order, and an entry with noOfUnits 0 yields none.
     */
    @Override
    public void createMultipleUnits(JiqlBranchXml jiqlBranchXml) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Start to split XML unit into multiple units.");
        }

        Integer branchId = jiqlBranchXml.getId();
        this.branchCache.put(branchId, jiqlBranchXml);

        List<JiqlUnitXml> centralUnits = jiqlBranchXml.getUnits();
        List<JiqlUnitXml> jiqlUnits = new ArrayList<JiqlUnitXml>();

        // Build jiqlUnits from centralUnits for this branch
        for (JiqlUnitXml centralUnitXml : centralUnits) {

            Integer numberOfUnits = centralUnitXml.getNoOfUnits();

            for (int unitIndex = 1; unitIndex <= numberOfUnits; ++unitIndex) {
                JiqlUnitXml jiqlUnitXml = createJiqlUnit(centralUnitXml, unitIndex, branchId, jiqlBranchXml.getPrefix());
                jiqlUnits.add(jiqlUnitXml);
            }
        }

        jiqlBranchXml.setUnits(jiqlUnits);

        // The key stays in the map with a null branch, so a branch: lookup for this id after this
        // method returns gets no branch.
        this.branchCache.put(branchId, null);
    }

    /**
     * Builds one copy for the given 1-based index. The reference map is built first from the
     * central entry's own parameters, so defaults and the unitIndex, unitId and simpleUnitId
     * parameters added to the copy are not in it; simpleUnitId reaches references only through the
     * unitId handling.
     */
    protected JiqlUnitXml createJiqlUnit(JiqlUnitXml centralUnitXml, int unitIndex, Integer branchId,
        String branchPrefix) throws QException {
        Map<String, JiqlUnitParameterXml> centralUnitParamMap = getUnitParametersMap(centralUnitXml, unitIndex, branchId);

        JiqlUnitXml jiqlUnitXml = new JiqlUnitXml();
        jiqlUnitXml.setOrigId(centralUnitXml.getOrigId());
        jiqlUnitXml.setTemplate(centralUnitXml.getTemplate());
        jiqlUnitXml.setType(centralUnitXml.getType());
        addUnitDevices(jiqlUnitXml, centralUnitXml.getDevices());
        jiqlUnitXml.setUnitCommands(centralUnitXml.getUnitCommands());
        jiqlUnitXml.setUnitEvents(centralUnitXml.getUnitEvents());

        List<JiqlUnitParameterXml> unitParameters = createJiqlParameters(centralUnitXml.getParameters());
        addDefaultUnitParametersToParameterListIfNotAlreadySet(unitParameters);
        jiqlUnitXml.setParameters(unitParameters);

        jiqlUnitXml.setProfileUnitName(centralUnitXml.getProfileUnitName());

        // Order matters: the name set here is the unitId fallback in setUnitIdParameter, and the
        // unitIndex parameter added next is read back there to build the suffix.
        setUnitNameAndLogicId(jiqlUnitXml, centralUnitXml.getUnitIdentifiers(), unitIndex);
        addUnitIndexParameter(unitIndex, jiqlUnitXml);
        addUnitNameParameter(centralUnitXml, centralUnitParamMap);
        setUnitIdParameter(jiqlUnitXml, branchPrefix, centralUnitXml.getNoOfUnits());

        // Runs last so ${unitId} can pick up the simpleUnitId parameter just added for multi-copy
        // entries.
        replaceDeviceParameterReferences(jiqlUnitXml, centralUnitParamMap);
        return jiqlUnitXml;
    }

    /**
     * Adds unit:name to the reference map only when the central entry has a parameter named
     * unitName; the value is the central entry's name, not the per-copy name from the unit
     * identifiers, and it is marked for evaluation.
     */
    private void addUnitNameParameter(JiqlUnitXml centralUnitXml, Map<String, JiqlUnitParameterXml> centralUnitParamMap) {
        if( centralUnitParamMap.containsKey("unitName") ){
            JiqlUnitParameterXml jiqlUnitNameParameterXml = new JiqlUnitParameterXml();
            jiqlUnitNameParameterXml.setName(UNIT_NAME);
            jiqlUnitNameParameterXml.setType(ParameterType.String);
            jiqlUnitNameParameterXml.setEvaluate(true);
            jiqlUnitNameParameterXml.setValue(centralUnitXml.getName());
            centralUnitParamMap.put(UNIT_NAME, jiqlUnitNameParameterXml);
        }
    }

    /**
     * unitIdentifiers holds one identifier per copy in index order, so index 1 reads element 0; a
     * list shorter than noOfUnits makes get throw IndexOutOfBoundsException.
     */
    protected void setUnitNameAndLogicId(JiqlUnitXml jiqlUnitXml, List<JiqlUnitIdentifierXml> unitIdentifiers,
                                         int unitIndex) {
        JiqlUnitIdentifierXml unitIdentifier = unitIdentifiers.get(unitIndex - 1);
        jiqlUnitXml.setName(unitIdentifier.getName());
        jiqlUnitXml.setLogicId(unitIdentifier.getLogicId());
    }

    /**
     * Builds unitId as prefix, colon and base id, where the base id is the value of the last
     * parameter matching unitId ignoring case, or else the unit name. Example: prefix B1, base Q,
     * noOfUnits 3, index 2 gives unitId B1:Q2 and adds simpleUnitId Q2; with noOfUnits 1 it gives
     * B1:Q and no simpleUnitId.
     */
    protected void setUnitIdParameter(JiqlUnitXml jiqlUnitXml, String branchPrefix, Integer noOfUnits) {
        JiqlUnitParameterXml unitIdParameter = null;
        // Stays null, so addOrUpdateParameter always appends simpleUnitId as a new parameter.
        JiqlUnitParameterXml simpleUnitIdParameter = null;

        for (JiqlUnitParameterXml jiqlUnitParameterXml : jiqlUnitXml.getParameters()) {
            if (jiqlUnitParameterXml.getName().equalsIgnoreCase("unitId")) {
                unitIdParameter = jiqlUnitParameterXml;
            }
        }

        String centralUnitId = jiqlUnitXml.getName();

        if (unitIdParameter != null) {
            centralUnitId = unitIdParameter.getValue();
        }

        StringBuilder compositeUnitId = new StringBuilder(branchPrefix).append(":").append(centralUnitId);

        StringBuilder simpleUnitId = null;
        if (noOfUnits > 1) {
            // Reads back the unitIndex parameter added by addUnitIndexParameter; the default 0
            // applies only if it is absent.
            Integer unitIndex = Integer.parseInt(ParameterUtil.getParameter(jiqlUnitXml, "unitIndex", "0"));
            compositeUnitId.append(unitIndex);

            simpleUnitId = new StringBuilder(centralUnitId).append(unitIndex);
        }

        // An existing unitId parameter is overwritten in place and keeps its own type; otherwise a
        // new parameter of type UnitId is appended.
        addOrUpdateParameter(jiqlUnitXml, unitIdParameter, compositeUnitId.toString(), "unitId", ParameterType.UnitId);

        if (simpleUnitId != null) {
            addOrUpdateParameter(jiqlUnitXml, simpleUnitIdParameter, simpleUnitId.toString(), "simpleUnitId",
                ParameterType.String);
        }
    }

    /**
     * Appended parameters are never marked for evaluation; an update changes only the value.
     */
    private void addOrUpdateParameter(JiqlUnitXml jiqlUnitXml, JiqlUnitParameterXml existingParameter, String value,
                                      String name, ParameterType type) {
        if (existingParameter == null) {
            JiqlUnitParameterXml newParameter = new JiqlUnitParameterXml();
            newParameter.setName(name);
            newParameter.setType(type);
            newParameter.setValue(value);
            newParameter.setEvaluate(false);

            jiqlUnitXml.getParameters().add(newParameter);
        } else {
            existingParameter.setValue(value);
        }
    }

    /**
     * Each device configuration list is rebuilt from new parameter objects, so rewriting values in
     * one copy leaves the central entry and other copies untouched; handlers, resources and the
     * other values go to the setters as they are. A null device list adds nothing.
     */
    protected void addUnitDevices(JiqlUnitXml jiqlUnitXml, List<JiqlDeviceXml> centralUnitDevices) {
        if (centralUnitDevices != null) {
            for (JiqlDeviceXml centralUnitDevice : centralUnitDevices) {
                JiqlDeviceXml jiqlUnitDevice = new JiqlDeviceXml();
                jiqlUnitDevice.setConfiguration(createJiqlParameters(centralUnitDevice.getConfiguration()));
                jiqlUnitDevice.setControllerId(centralUnitDevice.getControllerId());
                jiqlUnitDevice.setDeviceCommandHandlers(centralUnitDevice.getDeviceCommandHandlers());
                jiqlUnitDevice.setDeviceEventHandlers(centralUnitDevice.getDeviceEventHandlers());
                jiqlUnitDevice.setLogicId(centralUnitDevice.getLogicId());
                jiqlUnitDevice.setName(centralUnitDevice.getName());
                jiqlUnitDevice.setResources(centralUnitDevice.getResources());
                jiqlUnitDevice.setType(centralUnitDevice.getType());

                jiqlUnitXml.addDevice(jiqlUnitDevice);
            }
        }
    }

    /**
     * Returns null, not an empty list, for null input; otherwise each parameter is a new object
     * with the same name, type, value and evaluate flag.
     */
    protected List<JiqlUnitParameterXml> createJiqlParameters(List<JiqlUnitParameterXml> centralParameters) {
        List<JiqlUnitParameterXml> parameters = null;

        if (centralParameters != null) {
            parameters = new ArrayList<JiqlUnitParameterXml>();

            for (JiqlUnitParameterXml centralUnitParameter : centralParameters) {
                JiqlUnitParameterXml jiqlUnitParameter = new JiqlUnitParameterXml();
                jiqlUnitParameter.setName(centralUnitParameter.getName());
                jiqlUnitParameter.setType(centralUnitParameter.getType());
                jiqlUnitParameter.setValue(centralUnitParameter.getValue());
                jiqlUnitParameter.setEvaluate(centralUnitParameter.getEvaluate());
                parameters.add(jiqlUnitParameter);
            }
        }

        return parameters;
    }

    protected void addDefaultUnitParametersToParameterListIfNotAlreadySet(List<JiqlUnitParameterXml> parameters) {
        defaultUnitParameterUpdater.addMissingDefaultUnitParameters(parameters);

    }

    /**
     * Adds the plain unitIndex parameter to the copy itself, separate from unit:index in the
     * reference map; setUnitIdParameter reads it.
     */
    protected void addUnitIndexParameter(int unitIndex, JiqlUnitXml jiqlUnitXml) {
        JiqlUnitParameterXml jiqlUnitIndexParameterXml = new JiqlUnitParameterXml();
        jiqlUnitIndexParameterXml.setName("unitIndex");
        jiqlUnitIndexParameterXml.setType(ParameterType.Integer);
        jiqlUnitIndexParameterXml.setValue(Integer.toString(unitIndex));

        jiqlUnitXml.addParameter(jiqlUnitIndexParameterXml);
    }

    /**
     * Seeds the map with branch:id and unit:index, then adds the central parameters by name. A
     * central parameter named branch:id or unit:index replaces the seeded one, and among duplicate
     * names the last wins. The map holds the central parameter objects themselves.
     */
    protected Map<String, JiqlUnitParameterXml> getUnitParametersMap(JiqlUnitXml centralUnitXml, int unitIndex,
        Integer branchId) {
        Map<String, JiqlUnitParameterXml> centralUnitParameters = new HashMap<String, JiqlUnitParameterXml>();

        JiqlUnitParameterXml branchIdParameter = new JiqlUnitParameterXml();
        branchIdParameter.setName(BRANCH_ID);
        branchIdParameter.setType(ParameterType.Integer);
        branchIdParameter.setValue(branchId.toString());
        centralUnitParameters.put(BRANCH_ID, branchIdParameter);

        // unit:index
        JiqlUnitParameterXml jiqlUnitIndexParameterXml = new JiqlUnitParameterXml();
        jiqlUnitIndexParameterXml.setName(UNIT_INDEX);
        jiqlUnitIndexParameterXml.setType(ParameterType.Integer);
        jiqlUnitIndexParameterXml.setValue(Integer.toString(unitIndex));
        centralUnitParameters.put(UNIT_INDEX, jiqlUnitIndexParameterXml);

        if (centralUnitXml.getParameters() != null) {
            for (JiqlUnitParameterXml jiqlUnitParameterXml : centralUnitXml.getParameters()) {
                centralUnitParameters.put(jiqlUnitParameterXml.getName(), jiqlUnitParameterXml);
            }
        }

        return centralUnitParameters;
    }

    /**
     * Replace all parameter references in all device configuration parameters.
     * 
     * @param jiqlUnitXml
     * @param centralUnitParamMap
     * @throws QException
     */
    protected void replaceDeviceParameterReferences(JiqlUnitXml jiqlUnitXml,
                                                    Map<String, JiqlUnitParameterXml> centralUnitParamMap)
        throws QException {

        // Devices without configuration are skipped.
        for (JiqlDeviceXml jiqlDeviceXml : jiqlUnitXml.getDevices()) {
            if (jiqlDeviceXml.getConfiguration() == null) {
                continue;
            }

            // Replace parameters in device
            for (JiqlUnitParameterXml deviceParameter : jiqlDeviceXml.getConfiguration()) {
                // Adjusted before the value is read, so replacement works on the adjusted value.
                agentConfiguration.adjustParameterUrlProtocolAndPort(deviceParameter);

                String centralDeviceParamValue = deviceParameter.getValue();
                String jiqlDeviceParamValue =
                    getCalculateParamValue(centralDeviceParamValue, deviceParameter.getEvaluate(), centralUnitParamMap,
                        jiqlUnitXml);
                deviceParameter.setValue(jiqlDeviceParamValue);
            }

        }
    }

    /**
     * References are replaced before evaluation, so the evaluator sees substituted text; for copy
     * 2 the value ${unit:index}0 becomes 20, and only then is it evaluated if flagged.
     */
    protected String getCalculateParamValue(String paramValue, boolean evaluate,
                                            Map<String, JiqlUnitParameterXml> centralUnitParamMap, JiqlUnitXml jiqlUnitXml)
        throws QException {
        paramValue = replaceParamReferences(paramValue, centralUnitParamMap, jiqlUnitXml);
        if (evaluate) {
            paramValue = unitParamUtil.calculateParameterValue(paramValue);
        }
        return paramValue;
    }

    protected String replaceParamReferences(String paramValue, Map<String, JiqlUnitParameterXml> centralUnitParamMap,
                                            JiqlUnitXml jiqlUnitXml) throws QException {
        if (paramValue.contains("${")) {
            int startPos = paramValue.indexOf("${");
            int endPos = paramValue.indexOf("}", startPos);
            String param = paramValue.substring(startPos + 2, endPos);

            String newValue = paramValue.replace("${" + param + "}", getParameterReplacementValue(param, centralUnitParamMap, jiqlUnitXml));
            paramValue = replaceParamReferences(newValue, centralUnitParamMap, jiqlUnitXml);
        }

        return paramValue;
    }

    protected String getParameterReplacementValue(String name, Map<String, JiqlUnitParameterXml> centralUnitParamMap,
                                                  JiqlUnitXml jiqlUnitXml) throws QException {
        // Only the text between the first and second colon is used as the key, so cfg:x looks up
        // x; prefixes other than cfg, branch and unit fall through and give null.
        if (name.indexOf(':') != -1) {
            String[] parts = name.split(":");

            switch (parts[0]) {
            case "cfg":
                return getValueFromConfiguration(parts[1]);

            case "branch":
                return getValueFromBranch(parts[1], centralUnitParamMap);

            // Looked up by the full name, such as unit:index; unit:name is present only when
            // addUnitNameParameter added it.
            case "unit":
                return centralUnitParamMap.get(name).getValue();
            }

        } else {

            String value = null;
            // For a multi-copy entry ${unitId} resolves to the per-copy simpleUnitId, such as Q2;
            // a single copy has none, so the central unitId parameter from the map is used.
            if ("unitId".equals(name)) {
                value = ParameterUtil.getParameter(jiqlUnitXml, "simpleUnitId", null);
            }

            if (value == null) {
                value = getValueFromCentralUnitParameterMap(name, centralUnitParamMap);
            }

            return value;
        }
        return null;
    }

    private String getValueFromCentralUnitParameterMap(String name,
                                                       Map<String, JiqlUnitParameterXml> centralUnitParamMap)
        throws QException {

        // A missing name or null value raises E5074, except for the legacy names sys_unitIndex and
        // sys_unitName, which fall back to unit:index and unit:name with a warning; a parameter
        // actually named sys_unitIndex that has a value is used as is.
        JiqlUnitParameterXml jiqlUnitParameterXml = centralUnitParamMap.get(name);

        if (jiqlUnitParameterXml == null || jiqlUnitParameterXml.getValue() == null) {

            if (SYS_UNIT_INDEX.equals(name)) {
                jiqlUnitParameterXml = centralUnitParamMap.get(UNIT_INDEX);
                log.warn("This configuration runs an outdated UTT version. The replacement '${"
                    + "sys_unitIndex}' in UTT should be switched to '${" + UNIT_INDEX + "}. Please update UTT.");
            } else if (SYS_UNIT_NAME.equals(name)) {
                jiqlUnitParameterXml = centralUnitParamMap.get(UNIT_NAME);
                log.warn("This configuration runs an outdated UTT version. The replacement '${"
                    + "sys_unitName}' in UTT should be switched to '${" + UNIT_NAME + "}. Please update UTT.");
            } else {
                throw new QException(QExceptionCode.E5074, new String[]{name});
            }
        }

        return jiqlUnitParameterXml.getValue();

    }

    /**
     * The system parameter cache is tried first; if its value is null or empty, a non-null agent
     * parameter replaces it, otherwise the cache's value, possibly null or empty, is returned.
     */
    protected String getValueFromConfiguration(String config) throws QException {
        String value = systemParameterCache.getSystemParameterValue(config);
        if (value == null || value.length() == 0) {
            String agentParameter = systemManager.getAgentParameter(config);
            if (agentParameter != null) {
                value = agentParameter;
            }
        }

        return value;
    }

    /**
     * Returns the branch id, a branch property or a branch parameter value for the given key.
     *
     * @param part
     * @param centralUnitParamMap
     */
    private String getValueFromBranch(String part, Map<String, JiqlUnitParameterXml> centralUnitParamMap)
        throws QException {
        String value = null;

        // branch:id comes straight from the reference map and needs no cache; other keys parse it
        // to read the branch cached by createMultipleUnits.
        String branchIdString = centralUnitParamMap.get(BRANCH_ID).getValue();

        if ("id".equals(part)) {
            value = branchIdString;
        } else {
            Integer branchId = Integer.parseInt(branchIdString);
            JiqlBranchXml branch = branchCache.get(branchId);

            switch (part) {
            case "name":
                value = branch.getName();
                break;
            case "timeZone":
                value = branch.getTimeZone();
                break;
            case "prefix":
                value = branch.getPrefix();
                break;
            default:
                // Any other key is matched against the branch parameter ids; the first match wins,
                // and no match returns null.
                for (SystemParameterXml parameter : branch.getParameters()) {
                    if (parameter.getId().equals(part)) {
                        value = parameter.getValue();
                        break;
                    }
                }
                break;
            }

        }

        return value;
    }

    /**
     * @param systemManager
     *            the systemManager to set
     */
    @Autowired
    public void setSystemManager(SystemManager systemManager) {
        this.systemManager = systemManager;
    }

    /**
     * Supplies the first source for cfg: references; this and the other two setters must have been
     * called before createMultipleUnits rewrites device values.
     */
    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    @Autowired
    public void setAgentConfiguration(AgentConfiguration agentConfiguration) {
        this.agentConfiguration = agentConfiguration;
    }

}
