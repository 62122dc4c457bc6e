/*
 * Implements the /adm administration interface by forwarding each call to one of six
 * container-injected managers. It adds no logic of its own except in the two updates, where the
 * path id is written into the DTO before saving, and in calling rule actions, where entities are
 * converted to DTOs. Managers arrive through @EJB setters after construction, so none may be used
 * in the constructor; the RuleTransformer alone is created there with new. The bean is stateless,
 * so its fields hold only collaborators and no per-request data.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.q.administration.api.UnitTemplateManager;
import com.raltarel.q.administration.api.domain.UnitTemplateDTO;
import com.raltarel.qp.api.domain.GlobalUnitDTO;
import com.raltarel.qp.api.domain.RuleActionTemplateDto;
import com.raltarel.qp.api.domain.ServiceDTO;
import com.raltarel.qp.api.domain.UnitTypeManager;
import com.raltarel.qp.api.domain.WidgetMappingDTO;
import com.raltarel.qp.cfm.manager.ServiceManager;
import com.raltarel.qp.cfm.manager.queuing.WorkProfileManager;
import com.raltarel.qp.cfm.manager.transform.RuleTransformer;
import com.raltarel.qp.core.device.DeviceTypeManager;
import com.raltarel.qp.core.domain.connectors.internal.dto.SimpleDeviceTypeDTO;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(GlobalAdministrationService.class)
public class GlobalAdministrationServiceBean implements GlobalAdministrationService {

    private UnitTemplateManager unitTemplateManager;
    private UnitTypeManager unitTypeManager;
    private ServiceManager serviceManager;
    private WorkProfileManager workProfileManager;
    /**
     * Not injected: built once in the constructor and reused by every call to
     * getCallingRuleActions.
     */
    private RuleTransformer ruleTransformer;
    private WebWidgetService webWidgetService;
    private DeviceTypeManager deviceTypeManager;

    public GlobalAdministrationServiceBean() {
        ruleTransformer = new RuleTransformer();

    }

    @Override
    public ServiceDTO getService(Integer id) throws QException {
        return serviceManager.getService(id);
    }

    @Override
    public ServiceDTO createService(ServiceDTO serviceDto) throws QException {
        return serviceManager.saveService(serviceDto);
    }

    @Override
    public List<ServiceDTO> getServices() throws QException {
        return serviceManager.getServices();
    }

    @Override
    public ServiceDTO updateService(Integer id, ServiceDTO serviceDto) throws QException {
        // The result is discarded; because the lookup runs first, any QException it raises for the
        // id stops the update before saveService is reached.
        serviceManager.getService(id);
        // The path id overrides any id in the body, so PUT /adm/services/7 with a body id of 3
        // saves with id 7.
        serviceDto.setId(id);
        // Same save call as createService; the id set above is the only difference between the two
        // paths.
        return serviceManager.saveService(serviceDto);
    }

    @Override
    public void deleteService(Integer id) throws QException {
        serviceManager.deleteService(id);
    }

    @Override
    public List<UnitTemplateDTO> getUnitTemplates() throws QException {
        return unitTemplateManager.getTemplates();
    }

    @Override
    public UnitTemplateDTO getUnitTemplateByName(String name) throws QException {
        return unitTemplateManager.findByName(name);
    }

    @Override
    public List<GlobalUnitDTO> getUnits() throws Exception {
        return unitTypeManager.getUnitTypes();
    }

    @Override
    public GlobalUnitDTO getUnit(Integer id) throws QException {
        return unitTypeManager.getUnitById(id);
    }

    @Override
    public GlobalUnitDTO createUnit(Integer unitTemplateId) throws QException {
        // Two steps: the template-id overload yields a GlobalUnitDTO, which is then passed to the
        // DTO overload whose result is returned.
        GlobalUnitDTO globalUnit = unitTypeManager.createUnitType(unitTemplateId);
        return unitTypeManager.createUnitType(globalUnit);
    }

    @Override
    public GlobalUnitDTO updateUnit(Integer id, GlobalUnitDTO globalUnitDTO) throws QException {
        // The path id overrides the body's id, as in updateService, and the same
        // createUnitType(DTO) call used by createUnit handles it; no lookup runs before it here.
        globalUnitDTO.setId(id);
        return unitTypeManager.createUnitType(globalUnitDTO);
    }

    @Override
    public void deleteUnit(Integer id) throws QException {
        unitTypeManager.deleteUnitType(id);
    }

    @Override
    public List<WidgetMappingDTO> getWidgetMappings() throws QException {
        return webWidgetService.getWidgetMappings();
    }

    @Override
    public List<RuleActionTemplateDto> getCallingRuleActions() throws QException {
        // The manager supplies the action templates and the transformer maps them to DTOs for the
        // JSON response.
        return ruleTransformer.actionTemplateJpaToDto(workProfileManager.getAllActionTemplates());
    }

    @Override
    public List<SimpleDeviceTypeDTO> getDeviceTypes() throws QException {
        return deviceTypeManager.getDeviceTypesAsDto();
    }

    @Override
    public SimpleDeviceTypeDTO getDeviceTypeByName(String name) throws QException {
        return deviceTypeManager.getDeviceTypeByName(name);
    }

    @Override
    public void updateAllowedDevicesForWidget(WidgetMappingDTO widgetMapping) throws QException {
        // Only the identifier and the device list are read from the mapping DTO; its other fields
        // do not reach the save.
        webWidgetService.saveWidgetServiceMapping(widgetMapping.getIdentifier(), widgetMapping.getDevices());
    }

    /**
     * Setter injection: the container calls these after the no-argument constructor, before any
     * business method.
     */
    @EJB
    public void setUnitTemplateManager(UnitTemplateManager unitTemplateManager) {
        this.unitTemplateManager = unitTemplateManager;
    }

    @EJB
    public void setUnitTypeManager(UnitTypeManager unitTypeManager) {
        this.unitTypeManager = unitTypeManager;
    }

    @EJB
    public void setServiceManager(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    @EJB
    public void setWorkProfileManager(WorkProfileManager workProfileManager) {
        this.workProfileManager = workProfileManager;
    }

    @EJB
    public void setWebWidgetService(WebWidgetService webWidgetService) {
        this.webWidgetService = webWidgetService;
    }

    @EJB
    public void setDeviceTypeManager(DeviceTypeManager deviceTypeManager) {
        this.deviceTypeManager = deviceTypeManager;
    }
}
