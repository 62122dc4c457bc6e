/*
 * Stateless EJB that answers configuration queries through DAOs: branch profiles, services, a
 * service's display name, the unit ids of a branch that accept a device code, and the branches of
 * the central queue agent. For unit ids it walks the units of the branch's equipment profile,
 * converts each unit template to bytes, and parses it into UnitXml. It keeps the units whose
 * SurfaceApplication parameter has an allowed-device filter naming the code, and builds each id
 * from the branch prefix and the unit's unitId parameter.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.aaa.util.UTF8Util;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.lang.LanguageDao;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.template.ParameterFilterXml;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.core.xml.template.UnitParameterXml;
import com.raltarel.qp.core.xml.template.UnitXml;
import com.raltarel.qp.exception.QException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class SystemConfigurationManagerBean implements SystemConfigurationManager {
    
    private static final Logger log = LoggerFactory.getLogger(SystemConfigurationManagerBean.class);

    /**
     * External names equal to this constant count as unset, so getTranslatedServiceName falls back
     * to the internal name.
     */
    private static final String EMPTY_BUTTON_TEXT = "";

    
    @EJB private BranchProfileDao branchProfileDao;
    
    @EJB private BranchDao branchDao;
    
    @EJB private ServiceDao serviceDao;
    
    @EJB private LanguageDao languageDao;

    @EJB private QueueAgentDao queueAgentDao;

    @EJB
    private WebSocketServer webSocketServer;

    
    private UTF8Util utf8Util = new UTF8Util();
    
    public List<BranchProfileJpa> getAllBranchProfiles() throws QException {
        return branchProfileDao.getAll();
    }

    public BranchProfileJpa findBranchProfile(Integer branchProfileId) throws QException {
        return branchProfileDao.findById(branchProfileId);
    }

    public List<ServiceJpa> getServices(Integer branchProfileId) throws QException {
        return serviceDao.findServicesForBranchProfile(branchProfileId);
    }
    
    public String getTranslatedServiceName(Integer serviceId, String locale) throws QException {
        ServiceJpa service = serviceDao.findById(serviceId);
        // The result is the service's external name, or its internal name when the external one
        // equals EMPTY_BUTTON_TEXT.
        String buttonText = service.getExternalName();
        if (buttonText.equals(EMPTY_BUTTON_TEXT)) {
            buttonText = service.getInternalName();
        }
        return buttonText;
    }
    
    public List<String> getUnitIdsForBranchAndDeviceCode(Integer branchId, Integer deviceCode) throws QException { 
        List<String> unitIds = new ArrayList<>();
        
        BranchJpa branch = branchDao.getBranch(branchId);
        // Units are visited in the order of the equipment profile's list, and the returned ids
        // keep that order; a unit that fails the device check adds nothing.
        List<ProfileUnitJpa> profileUnits = branch.getEquipmentProfile().getUnits();
        
        for (ProfileUnitJpa profileUnitJpa : profileUnits) {
            byte[] bytes = getUnitTemplateDataAsBytes(profileUnitJpa);
            XmlUtil parser = new XmlUtil();
            @SuppressWarnings({"unchecked"})
            UnitXml unitXml = parser.xml2Java(new ByteArrayInputStream(bytes), UnitXml.class);
            if (unitSurfaceApplicationParameterAllowsDeviceType(deviceCode, unitXml)) {
                // The id is the branch prefix plus ":" and the value of the first parameter whose
                // identifier is "unitId"; prefix "B1" with value "12" gives "B1:12", and with no
                // such parameter the id is just "B1".
                String unitId = branch.getBranchPrefix();
                for (UnitParameterJpa unitParameter : profileUnitJpa.getParameters()) {
                    if (unitParameter.getIdentifier().equals("unitId")) {
                        unitId += ":" + unitParameter.getValue();
                        break;
                    }
                }
                unitIds.add(unitId);
            }
        }
        return unitIds;
    }
    
    /**
     * Returns true as soon as any SurfaceApplication parameter carries a
     * "surfaceType.allowedDevice" filter whose value lists deviceCode; null parameter or filter
     * lists and parameters of other or null types are skipped, and no match gives false.
     */
    protected boolean unitSurfaceApplicationParameterAllowsDeviceType(Integer deviceCode, UnitXml unitXml) {
         List<UnitParameterXml> unitParameters = unitXml.getUnitParameters();
         if (unitParameters != null) {
             for (UnitParameterXml param : unitParameters) {
                 if (param.getType() != null && param.getType().equals(ParameterType.SurfaceApplication)) {
                     List<ParameterFilterXml> filters = param.getFilters();
                     if (filters != null) {
                         for (ParameterFilterXml filter : filters) {
                             // Comparing from the constant side lets a filter with a null field
                             // fall through without a NullPointerException.
                             if("surfaceType.allowedDevice".equals(filter.getField())){ 
                                Set<Integer> allowedDeviceCodes = getFilterDeviceCodes(filter.getValue());
                                if(allowedDeviceCodes.contains(deviceCode)){
                                    return true;
                                }
                            }
                        }
                    }
                 }
            }
        }
        return false;
    }
    
    /**
     * Splits on commas, trims each part and keeps those that parse as int, so "1, 3,x" gives {1,
     * 3} and logs "x" at debug level; a null or empty value gives an empty set, and repeated codes
     * collapse.
     */
    private Set<Integer> getFilterDeviceCodes(String value){
        Set<Integer> deviceCodes = new HashSet<Integer>();
        if(!StringUtils.isEmpty(value)){
            String[] codes = value.split(",");
            for(String code:codes){
                try{
                    deviceCodes.add(Integer.parseInt(StringUtils.trim(code)));
                }catch(NumberFormatException e){
                    if(log.isDebugEnabled()){
                        log.debug("Unit filter value '{}' not a valid number. Expected device code as int",code);
                    }
                }
            }
        }
        return deviceCodes;
    }
    
    protected byte[] getUnitTemplateDataAsBytes(ProfileUnitJpa profileUnitJpa) {
        String unitTemplateXml = profileUnitJpa.getGlobalUnit().getUnitTemplate().getData();
        return utf8Util.getBytes(unitTemplateXml);
    }
    
    // Branches of the central queue agent; empty unless that agent is started
    public List<BranchJpa> getBranchesOnCentralQAgent() throws QException {
        // Stays empty when the agent is missing or the lookup throws, not only when the agent is
        // stopped.
        List<BranchJpa> queueEngineBranches = new ArrayList<>();
        try {
            // The agent is looked up by the fixed id "central".
            QueueAgentJpa queueAgentJpa = queueAgentDao.findById("central");
            if (null != queueAgentJpa && queueAgentJpa.getAgentState().equals(AgentState.STARTED)) {
                queueEngineBranches = queueAgentJpa.getBranches();
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed here, so callers receive the empty list
            // instead of an error.
            log.error("Error getting branches for central queue agent.", e.getMessage());
        }
        return queueEngineBranches;
    }
    
    public void setUtf8Util(UTF8Util utf8Util) {
        this.utf8Util = utf8Util;
    }
    
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }
}
