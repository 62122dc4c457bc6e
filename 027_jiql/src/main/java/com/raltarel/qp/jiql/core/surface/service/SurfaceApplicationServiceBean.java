/*
 * Serves surface application, unit, device, service and widget data to surface clients, reading
 * each item either from local DAOs and managers or from central through SurfaceApplicationManager.
 * Each read is turned into an API DTO by a matching pair of private converters, one for JPA
 * entities and one for central XML objects. issueTicket binds an anonymous Shiro subject to the
 * calling thread, builds visit parameters and creates a visit through the semaphore, then restores
 * the thread's previous state. Collaborators are injected through setters and are the only shared
 * state; each public call is otherwise independent and needs no particular order beyond wiring
 * first.
 */
package com.raltarel.qp.jiql.core.surface.service;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.Configuration;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.SurfaceApplication;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.connectors.dto.WidgetAttribute;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.domain.DeviceDTO;
import com.raltarel.qp.api.domain.DeviceParamDTO;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.connectors.transformers.TagServiceTransformer;
import com.raltarel.qp.core.util.UnitUtil;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.core.widget.connector.adapter.WidgetInstanceAdapter;
import com.raltarel.qp.core.xml.qagent.JiqlDeviceXml;
import com.raltarel.qp.core.xml.qagent.JiqlServiceXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitParameterXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.core.xml.qagent.JiqlWidgetAttributeXml;
import com.raltarel.qp.core.xml.qagent.v2.JiqlSurfaceApplicationXmlV2;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.semaphore.VisitBranchSemaphore;
import com.raltarel.qp.jiql.core.dm.UnitManager;
import com.raltarel.qp.jiql.core.dm.domain.DeviceTypeDao;
import com.raltarel.qp.jiql.core.dm.domain.TemplateParameterType;
import com.raltarel.qp.jiql.core.dm.domain.TemplateParameterTypeDao;
import com.raltarel.qp.jiql.core.dm.domain.TemplateParameterTypeJpa;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.surface.SurfaceApplicationManager;
import com.raltarel.qp.jiql.core.surface.domain.JiqlSurfaceApplicationJpa;
import com.raltarel.qp.jiql.core.surface.domain.JiqlWidgetAttributeJpa;
import com.raltarel.qp.jiql.core.surface.domain.SurfaceDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless apart from injected collaborators, so one instance can serve concurrent calls as long
 * as those collaborators allow it.
 */
public class SurfaceApplicationServiceBean implements SurfaceApplicationService {
    private SurfaceDao surfaceDao;
    private DeviceTypeDao deviceTypeDao;
    private BranchManager branchManager;
    private UnitManager unitManager;
    private TemplateParameterTypeDao templateParameterTypeDao;
    private TagServiceTransformer tagServiceTransformer;
    private WebWidgetService webWidgetService;
    private SurfaceApplicationManager surfaceApplicationManager;
    private VisitBranchSemaphore visitBranchSemaphore;
    private SurfaceApplicationNewTx surfaceApplicationNewTx;
    private Logger log = LoggerFactory.getLogger(SurfaceApplicationServiceBean.class);

    @Override
    public SurfaceApplication getSurfaceApplicationFromCentral(String surfaceApplicationName) throws QException {
        // Central returns the V2 XML form, so the XML converter is used rather than the entity
        // one.
        return createJiqlSurfaceApplicationDtoFromXml(surfaceApplicationManager.getSurfaceApplicationFromCentral(surfaceApplicationName));
    }

    @Override
    public SurfaceApplication getSurfaceApplication(String name) throws QException {
        // The entity converter reads fields of its argument without a null check, so this expects
        // the DAO to find an application with that name.
        return createJiqlSurfaceApplicationDto(surfaceDao.getSurfaceApplication(name));
    }

    @Override
    public SurfaceApplication getSurfaceApplication(Integer id) throws QException {
        // findById is cast to the surface entity type, so the id must belong to a surface
        // application record.
        return createJiqlSurfaceApplicationDto((JiqlSurfaceApplicationJpa) surfaceDao.findById(id));
    }

    @Override
    public SurfaceApplication getUnitSurfaceApplication(String unitId) throws QException {
        // Unit ids pass through UnitUtil.getUnitIdString first, the same normalisation used by
        // every unit lookup here.
        UnitJpa unit = this.unitManager.getUnitByIdString(UnitUtil.getUnitIdString(unitId));
        // Collects the parameters of the unit's template whose type is SurfaceApplication; the
        // unit's own value for that parameter holds the application id.
        Set<TemplateParameterTypeJpa> parameterTypeSet = this.templateParameterTypeDao.findTemplateParameters(unit.getTemplate(), null, ParameterType.SurfaceApplication);
        // Only exactly one such parameter is used; zero or several leave the method returning null
        // rather than guessing which to read.
        if (parameterTypeSet.size()== 1) {
            TemplateParameterType type = parameterTypeSet.iterator().next();
            Integer surfaceApplicationId = null;
            try {
                // The value is cast to String and parsed; "12" gives application 12.
                // Integer.parseInt also throws NumberFormatException for null, so an unset
                // parameter ends in E5075 too.
                surfaceApplicationId = Integer.parseInt((String)unit.getParameter(type.getParameterName()));
            } catch(NumberFormatException nfe) {
                // E5075 carries the parameter name so the bad template setting can be located.
                throw new QException(QExceptionCode.E5075, new String[] {type.getParameterName()});
            }
            if (surfaceApplicationId != null) {
                return getSurfaceApplication(surfaceApplicationId);
            }
        }
        return null;
    }

    /**
     * Copies an entity into a new SurfaceApplication DTO; the widget attributes are copied into a
     * new list and the device type is reduced to its id.
     */
    private SurfaceApplication createJiqlSurfaceApplicationDto(JiqlSurfaceApplicationJpa jiqlSurfaceApplicationJpa) {
        SurfaceApplication surfaceApplicationDto = new SurfaceApplication();
        surfaceApplicationDto.setId(jiqlSurfaceApplicationJpa.getId());
        surfaceApplicationDto.setHtml(jiqlSurfaceApplicationJpa.getHtml());
        surfaceApplicationDto.setModifyTime(jiqlSurfaceApplicationJpa.getModifyTime());
        surfaceApplicationDto.setCallpageEnabled(jiqlSurfaceApplicationJpa.getCallpageEnabled());
        surfaceApplicationDto.setTimeBeforeRestart(jiqlSurfaceApplicationJpa.getTimeBeforeRestart());
        surfaceApplicationDto.setName(jiqlSurfaceApplicationJpa.getName());
        surfaceApplicationDto.setSurfaceType(jiqlSurfaceApplicationJpa.getSurfaceType());
        surfaceApplicationDto.setWidgetAttributes(createJiqlWidgetAttributeListDto(jiqlSurfaceApplicationJpa.getWidgetAttributes()));
        // getDeviceType() must be non-null here, since its id is read directly.
        surfaceApplicationDto.setDeviceTypeCode(jiqlSurfaceApplicationJpa.getDeviceType().getId());
        surfaceApplicationDto.setWidth(jiqlSurfaceApplicationJpa.getWidth());
        surfaceApplicationDto.setHeight(jiqlSurfaceApplicationJpa.getHeight());
        return surfaceApplicationDto;
    }

    /**
     * Mirror of the entity converter for central XML, where the device type already arrives as a
     * plain code.
     */
    private SurfaceApplication createJiqlSurfaceApplicationDtoFromXml(JiqlSurfaceApplicationXmlV2 jiqlSurfaceApplicationXml) {
        SurfaceApplication surfaceApplicationDto = new SurfaceApplication();
        surfaceApplicationDto.setId(jiqlSurfaceApplicationXml.getId());
        surfaceApplicationDto.setHtml(jiqlSurfaceApplicationXml.getHtml());
        surfaceApplicationDto.setModifyTime(jiqlSurfaceApplicationXml.getModifyTime());
        surfaceApplicationDto.setCallpageEnabled(jiqlSurfaceApplicationXml.getCallpageEnabled());
        surfaceApplicationDto.setTimeBeforeRestart(jiqlSurfaceApplicationXml.getTimeBeforeRestart());
        surfaceApplicationDto.setName(jiqlSurfaceApplicationXml.getName());
        surfaceApplicationDto.setSurfaceType(jiqlSurfaceApplicationXml.getSurfaceType());
        surfaceApplicationDto.setWidgetAttributes(createJiqlWidgetAttributeListDtoFromXml(jiqlSurfaceApplicationXml.getWidgetAttributes()));
        surfaceApplicationDto.setDeviceTypeCode(jiqlSurfaceApplicationXml.getDeviceType());
        surfaceApplicationDto.setWidth(jiqlSurfaceApplicationXml.getWidth());
        surfaceApplicationDto.setHeight(jiqlSurfaceApplicationXml.getHeight());
        return surfaceApplicationDto;
    }

    /**
     * Builds one WidgetAttribute per entity in list order, copying every field; an empty list
     * gives an empty list, while null input fails in the loop.
     */
    private List<WidgetAttribute> createJiqlWidgetAttributeListDto(List<JiqlWidgetAttributeJpa> widgetAttributes) {
        List<WidgetAttribute> widgetAttributesDto = new ArrayList<WidgetAttribute>();
        for (JiqlWidgetAttributeJpa jiqlWidgetAttribute : widgetAttributes) {
            WidgetAttribute widgetAttributeDto = new WidgetAttribute();
            widgetAttributeDto.setId(jiqlWidgetAttribute.getId());
            widgetAttributeDto.setDescription(jiqlWidgetAttribute.getDescription());
            widgetAttributeDto.setKey(jiqlWidgetAttribute.getKey());
            widgetAttributeDto.setName(jiqlWidgetAttribute.getName());
            widgetAttributeDto.setType(jiqlWidgetAttribute.getType());
            widgetAttributeDto.setValue(jiqlWidgetAttribute.getValue());
            widgetAttributeDto.setWidgetComponentId(jiqlWidgetAttribute.getWidgetComponentId());
            widgetAttributeDto.setWidgetIdentifier(jiqlWidgetAttribute.getWidgetIdentifier());
            widgetAttributesDto.add(widgetAttributeDto);
        }
        return widgetAttributesDto;
    }

    /**
     * Same field-by-field copy as the entity version, fed from central XML attributes.
     */
    private List<WidgetAttribute> createJiqlWidgetAttributeListDtoFromXml(List<JiqlWidgetAttributeXml> widgetAttributes) {
        List<WidgetAttribute> widgetAttributesDto = new ArrayList<WidgetAttribute>();
        for (JiqlWidgetAttributeXml jiqlWidgetAttribute : widgetAttributes) {
            WidgetAttribute widgetAttributeDto = new WidgetAttribute();
            widgetAttributeDto.setId(jiqlWidgetAttribute.getId());
            widgetAttributeDto.setDescription(jiqlWidgetAttribute.getDescription());
            widgetAttributeDto.setKey(jiqlWidgetAttribute.getKey());
            widgetAttributeDto.setName(jiqlWidgetAttribute.getName());
            widgetAttributeDto.setType(jiqlWidgetAttribute.getType());
            widgetAttributeDto.setValue(jiqlWidgetAttribute.getValue());
            widgetAttributeDto.setWidgetComponentId(jiqlWidgetAttribute.getWidgetComponentId());
            widgetAttributeDto.setWidgetIdentifier(jiqlWidgetAttribute.getWidgetIdentifier());
            widgetAttributesDto.add(widgetAttributeDto);
        }
        return widgetAttributesDto;
    }

    @Override
    public Configuration getDevice(String unitId) throws Exception {
        // Returns the unit's Configuration object itself, unlike fetchUnit, which copies it into a
        // DTO map.
        return this.unitManager.getUnitByIdString(UnitUtil.getUnitIdString(unitId)).getConfiguration();
    }

    @Override
    public Long issueTicket(String unitId, Integer origServiceId, boolean printTicket, Map<String, String> parameters) throws QException {
        Unit unit = surfaceApplicationNewTx.getUnit(UnitUtil.getUnitIdString(unitId));
        // The host label joins unit id string and numeric id, e.g. unit "ABC" with id 7 gives
        // "ABC:7", and identifies the anonymous subject.
        String host = unit.getUnitId() + ":" + unit.getId();
        Subject subject = SecurityUtil.createAnonymousSecuritySubject(host);
        log.debug("Binding anonymous subject with host \"{}\" to thread \"{}\"", host, Thread.currentThread().getName());
        ThreadState threadState = new SubjectThreadState(subject);
        // Binding makes the subject current for this thread so code reached from createVisit finds
        // a security subject.
        threadState.bind();
        try {
            VisitParameters visitParameters = new VisitParameters();
            // The original service id is the only service added to the visit.
            visitParameters.addServices(origServiceId);
            // A present but blank or whitespace-only customer value is ignored; "42" adds customer
            // 42, while a non-numeric value throws NumberFormatException, which still passes
            // through the finally block.
            if (parameters.containsKey("customer")) {
                String customerIdAsStr = parameters.get("customer");
                if(customerIdAsStr != null && customerIdAsStr.trim().length() > 0) {
                    visitParameters.addCustomer(Long.parseLong(customerIdAsStr));
                }
            }
            // Every entry, including "customer", is also passed on as a generic visit parameter.
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                visitParameters.addParameter(parameter.getKey(), parameter.getValue());
            }
            // The visit is created for the unit's branch and logic id with
            // TransferSortPolicy.LAST, and only the new visit's id is returned.
            return this.visitBranchSemaphore.createVisit(unit.getBranchId(), unit.getLogicId(), visitParameters, TransferSortPolicy.LAST, unit.getUnitType()).getId();
        } finally {
            if (threadState != null) {
                // Restoring in finally puts back whatever subject the thread had before, even when
                // visit creation throws, so the anonymous subject never leaks to later work on a
                // pooled thread.
                threadState.restore();
            }
        }
    }

    @Override
    public com.raltarel.qp.api.domain.Unit fetchUnit(String unitId) throws QException {
        UnitJpa unitJpa = this.unitManager.getUnitByIdString(UnitUtil.getUnitIdString(unitId));
        // A missing unit is reported with one of two codes depending on whether its branch prefix
        // matches a known branch.
        if (unitJpa == null) {
            String branchPrefix = UnitUtil.getBranchPrefixString(unitId);
            Branch branch = branchManager.getBranchByPrefix(branchPrefix);
            if(branch == null) {
                // E1037 means the branch prefix itself is unknown, and reports both prefix and
                // unit id.
                throw new QException(QExceptionCode.E1037, new String[]{branchPrefix, unitId});
            } else {
                // E1022 means the branch exists but has no such unit.
                throw new QException(QExceptionCode.E1022, new String[]{unitId});
            }
        } else {
            return createUnitDTO(unitJpa);
        }
    }

    @Override
    public WidgetInstanceAdapter getWidgetInstance(String widgetId, Long applicationId, String componentId, String locale, Boolean isPreview) throws QException {
        // Pure delegation; locale and preview handling live in WebWidgetService.
        return this.webWidgetService.getWidgetInstance(widgetId, applicationId, componentId, locale, isPreview);
    }

    @Override
    public Service fetchServiceFromCentral(Integer serviceId) throws QException {
        // The service comes from central as XML and only its id, names and descriptions are kept.
        return createServiceDTOFromXml(surfaceApplicationManager.getServiceFromCentral(serviceId));
    }

    @Override
    public com.raltarel.qp.api.domain.Unit fetchUnitFromCentral(String unitId) throws QException {
        return createUnitDTOFromXml(surfaceApplicationManager.getUnitFromCentral(unitId));
    }

    @Override
    public DeviceType getDeviceTypeByName(String deviceTypeName) throws QException {
        // Both device type lookups go straight to deviceTypeDao and return the persistent object
        // as a DeviceType.
        return deviceTypeDao.getDeviceType(deviceTypeName);
    }

    @Override
    public DeviceType getDeviceTypeById(Integer deviceTypeId) throws QException {
        return (DeviceType) deviceTypeDao.findById(deviceTypeId);
    }

    @Override
    public DeviceType getDeviceTypeBySurfaceApplicationId(Integer surfaceApplicationId) throws QException {
        // The application must exist; its device type is read from the loaded entity without a
        // null check.
        JiqlSurfaceApplicationJpa surfaceApplicationJpa = (JiqlSurfaceApplicationJpa) surfaceDao.findById(surfaceApplicationId);
        return surfaceApplicationJpa.getDeviceType();
    }

    /**
     * Central unit XML to DTO; the name comes from the XML name, whereas the local converter fills
     * the name with the unit id string.
     */
    private com.raltarel.qp.api.domain.Unit createUnitDTOFromXml(JiqlUnitXml unitFromCentral) {
        com.raltarel.qp.api.domain.Unit surfaceUnitDTO = new com.raltarel.qp.api.domain.Unit();
        surfaceUnitDTO.setName(unitFromCentral.getName());
        // The id is taken from origId through intValue() and then boxed as Long.
        surfaceUnitDTO.setId(new Long(unitFromCentral.getOrigId().intValue()));
        surfaceUnitDTO.setBranchId(unitFromCentral.getBranchId());
        surfaceUnitDTO.setLogicId(unitFromCentral.getLogicId());
        surfaceUnitDTO.setUnitType(unitFromCentral.getType());
        surfaceUnitDTO.setConfiguration(createConfigurationFromXml(unitFromCentral.getParameters()));
        surfaceUnitDTO.setDevices(createDeviceDTOListFromXml(unitFromCentral.getDevices()));
        return surfaceUnitDTO;
    }

    /**
     * Converts each device in order; an empty list gives an empty list.
     */
    private List<DeviceDTO> createDeviceDTOListFromXml(List<JiqlDeviceXml> devices) {
        List<DeviceDTO> deviceDTOs = new ArrayList<DeviceDTO>();
        for (JiqlDeviceXml device : devices) {
            deviceDTOs.add(createDeviceDTOFromXml(device));
        }
        return deviceDTOs;
    }

    private DeviceDTO createDeviceDTOFromXml(JiqlDeviceXml device) {
        DeviceDTO deviceDTO = new DeviceDTO();
        // The XML logic id becomes the device id, written as a decimal string.
        deviceDTO.setId(Long.toString(device.getLogicId()));
        deviceDTO.setName(device.getName());
        // The XML already holds the device type as a string, so no lookup is needed.
        deviceDTO.setDeviceType(device.getType());
        deviceDTO.setParams(createDeviceDTOParamsFromXml(device.getConfiguration()));
        return deviceDTO;
    }

    private List<DeviceParamDTO> createDeviceDTOParamsFromXml(List<JiqlUnitParameterXml> configuration) {
        List<DeviceParamDTO> deviceParamDTOs = new ArrayList<DeviceParamDTO>();
        // Each XML parameter goes through createDeviceParamDTO, so only String and Integer values
        // end up with a value.
        for (JiqlUnitParameterXml param : configuration) {
            deviceParamDTOs.add(createDeviceParamDTO(param.getName(), param.getValue()));
        }
        return deviceParamDTOs;
    }

    /**
     * Local entity to unit DTO; note the DTO name is filled with the entity's unit id string.
     */
    private com.raltarel.qp.api.domain.Unit createUnitDTO(UnitJpa unitJpa) {
        com.raltarel.qp.api.domain.Unit deviceUnitDTO = new com.raltarel.qp.api.domain.Unit();
        deviceUnitDTO.setName(unitJpa.getUnitId());
        deviceUnitDTO.setId(unitJpa.getId());
        deviceUnitDTO.setLogicId(unitJpa.getLogicId());
        deviceUnitDTO.setUnitType(unitJpa.getUnitType());
        deviceUnitDTO.setBranchId(unitJpa.getBranchId());
        deviceUnitDTO.setConfiguration(createConfiguration(unitJpa.getConfiguration()));
        deviceUnitDTO.setDevices(createDeviceDTOList(unitJpa.getDevices()));
        return deviceUnitDTO;
    }

    /**
     * Copies every named parameter into a fresh HashMap so the DTO does not share the entity's
     * Configuration.
     */
    private com.raltarel.qp.api.domain.Configuration createConfiguration(Configuration configuration) {
        com.raltarel.qp.api.domain.Configuration configurationDto = new com.raltarel.qp.api.domain.Configuration();
        Map<String, Serializable> configurationMap = new HashMap<String, Serializable>();
        for (String parameterName : configuration.getParameterNames()) {
            configurationMap.put(parameterName, configuration.get(parameterName));
        }
        configurationDto.setConfig(configurationMap);
        return configurationDto;
    }

    /**
     * Builds the map from XML name/value pairs; if a name appears twice, HashMap.put keeps the
     * later value.
     */
    private com.raltarel.qp.api.domain.Configuration createConfigurationFromXml(List<JiqlUnitParameterXml> parameters) {
        com.raltarel.qp.api.domain.Configuration configurationDto = new com.raltarel.qp.api.domain.Configuration();
        Map<String, Serializable> configurationMap = new HashMap<String, Serializable>();
        for (JiqlUnitParameterXml parameter: parameters) {
            configurationMap.put(parameter.getName(), parameter.getValue());
        }
        configurationDto.setConfig(configurationMap);
        return configurationDto;
    }

    /**
     * Converts each device in order; an empty list gives an empty list.
     */
    private List<DeviceDTO> createDeviceDTOList(List<Device> devices) {
        List<DeviceDTO> deviceDTOs = new ArrayList<DeviceDTO>();
        for (Device device : devices) {
            deviceDTOs.add(createDeviceDTO(device));
        }
        return deviceDTOs;
    }

    private DeviceDTO createDeviceDTO(Device device) {
        DeviceDTO deviceDTO = new DeviceDTO();
        deviceDTO.setId(Long.toString(device.getId()));
        deviceDTO.setName(device.getName());
        // The device type is reduced to its name, so the type object must be set on every device.
        deviceDTO.setDeviceType(device.getDeviceType().getName());
        deviceDTO.setParams(createDeviceDTOParams(device.getConfiguration()));
        return deviceDTO;
    }

    /**
     * One DeviceParamDTO per configuration parameter name, in the order getParameterNames yields.
     */
    private List<DeviceParamDTO> createDeviceDTOParams(Configuration configuration) {
        List<DeviceParamDTO> deviceParamDTOs = new ArrayList<DeviceParamDTO>();
        for (String paramName : configuration.getParameterNames()) {
            deviceParamDTOs.add(createDeviceParamDTO(paramName, configuration.get(paramName)));
        }
        return deviceParamDTOs;
    }

    /**
     * Only String values are copied as is and Integer values as text, e.g. 5 becomes "5"; any
     * other type, including null, leaves the value unset while keeping the name.
     */
    private DeviceParamDTO createDeviceParamDTO(String paramName, Serializable serializable) {
        DeviceParamDTO deviceParamDTO = new DeviceParamDTO();
        deviceParamDTO.setName(paramName);
        if (serializable instanceof String) {
            deviceParamDTO.setValue((String) serializable);
        } else if (serializable instanceof Integer){
            deviceParamDTO.setValue((Integer) serializable + "");
        }
        return deviceParamDTO;
    }

    private Service createServiceDTOFromXml(JiqlServiceXml jiqlServiceXml) {
        Service service = new Service();
        // The DTO id is the XML's origId, not any local identifier.
        service.setId(jiqlServiceXml.getOrigId());
        service.setInternalName(jiqlServiceXml.getInternalName());
        service.setExternalName(jiqlServiceXml.getExternalName());
        service.setInternalDescription(jiqlServiceXml.getInternalDescription());
        service.setExternalDescription(jiqlServiceXml.getExternalDescription());
        return service;
    }

    @Override
    public Service fetchService(Integer branchId, Integer origId) throws QException {
        // Local lookup scoped to a branch, unlike fetchServiceFromCentral, which takes only a
        // service id.
        return this.tagServiceTransformer.getService(branchId, origId);
    }

    public void setSurfaceDao(SurfaceDao surfaceDao) {
        this.surfaceDao = surfaceDao;
    }

    public void setUnitManager(UnitManager unitManager) {
        this.unitManager = unitManager;
    }

    public void setTagServiceTransformer(TagServiceTransformer tagServiceTransformer) {
        this.tagServiceTransformer = tagServiceTransformer;
    }

    public void setWebWidgetService(WebWidgetService webWidgetService) {
        this.webWidgetService = webWidgetService;
    }

    public void setSurfaceApplicationManager(SurfaceApplicationManager surfaceApplicationManager) {
        this.surfaceApplicationManager = surfaceApplicationManager;
    }

    /**
     * Sets templateParameterTypeDao, which getUnitSurfaceApplication needs; keep the setter name
     * as is, since wiring refers to it by name.
     */
    public void setTemplateParameterTypeJpaDao(TemplateParameterTypeDao templateParameterTypeDao) {
        this.templateParameterTypeDao = templateParameterTypeDao;
    }

    @Autowired
    public void setVisitBranchSemaphore(final VisitBranchSemaphore visitBranchSemaphore) {
        this.visitBranchSemaphore = visitBranchSemaphore;
    }

    @Autowired
    public void setSurfaceApplicationNewTx(final SurfaceApplicationNewTx surfaceApplicationNewTx) {
        this.surfaceApplicationNewTx = surfaceApplicationNewTx;
    }

    @Autowired
    public void setBranchManager(final BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    @Autowired
    public void setDeviceTypeDao(final DeviceTypeDao deviceTypeDao) {
        this.deviceTypeDao = deviceTypeDao;
    }

}
