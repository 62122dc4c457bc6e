/*
 * Applies a branch's unit configuration, read from XML, to the stored units, devices, unit
 * templates and handlers, and answers a device-type update command. updateBranchUnits compares
 * stored and incoming units by a computed unit id and by an integrity checksum of each unit's XML.
 * Any difference triggers a full redeploy: a RESET event is sent, the branch's units are deleted,
 * and all units are recreated. Each unit goes through updateUnit, which creates its template with
 * parameter types and handlers only when no template of that name exists, then builds the unit's
 * devices. Device controller units are saved first, because their controller devices go into a
 * per-branch cache that devices of later units look up by controller id. Templates are found by
 * name and handler definitions by implementation hash, and the development counter is static, so
 * all of these are shared across branches.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.api.Configuration;
import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.api.handlers.HandlerImplementationType;
import com.raltarel.qp.api.plugin.PluginImplementationType;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.DeviceTypeXml;
import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.core.xml.qagent.JiqlDeviceXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitParameterXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.core.xml.template.CommandHandlerXml;
import com.raltarel.qp.core.xml.template.DeviceCommandHandlerXml;
import com.raltarel.qp.core.xml.template.DeviceEventHandlerXml;
import com.raltarel.qp.core.xml.template.EventHandlerXml;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.core.xml.template.UnitCommandXml;
import com.raltarel.qp.core.xml.template.UnitEventXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.SystemManager;
import com.raltarel.qp.jiql.core.dm.QPConfiguration;
import com.raltarel.qp.jiql.core.dm.UnitManager;
import com.raltarel.qp.jiql.core.dm.domain.BaseHandlerJpa;
import com.raltarel.qp.jiql.core.dm.domain.DeviceControllerJpa;
import com.raltarel.qp.jiql.core.dm.domain.DeviceDao;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;
import com.raltarel.qp.jiql.core.dm.domain.DeviceTypeDao;
import com.raltarel.qp.jiql.core.dm.domain.DeviceTypeJpa;
import com.raltarel.qp.jiql.core.dm.domain.TemplateParameterTypeDao;
import com.raltarel.qp.jiql.core.dm.domain.TemplateParameterTypeJpa;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.dm.domain.UnitTemplate;
import com.raltarel.qp.jiql.core.dm.domain.UnitTemplateDao;
import com.raltarel.qp.jiql.core.dm.domain.UnitTemplateJpa;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cmd.BaseHandlerDao;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerDefinitionDao;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerDefinitionJpa;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerDomain;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerType;
import com.raltarel.qp.jiql.core.surface.domain.SurfaceDao;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.ParameterUtil;
import com.raltarel.qp.jiql.plugins.PluginManager;
import com.raltarel.qp.jiql.plugins.domain.PluginJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device Configuration Java Implementation Query Language. Bean for handling QPRO deployment file for JIQL configuration
 *
 */
public class DeviceConfigurationManagerBean implements DeviceConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(DeviceConfigurationManagerBean.class);

    //Sum of the flags set when both deviceControllerServerName (1) and
    //deviceControllerServerImpl (2) are present on a device type.
    //deviceControllerServerImplType is optional.
    private static final int REQUIRED_PARAMETERS_PRESENT = 3;

    /**
     * Counter written into development template names by getDevTemplateName. It is static, so
     * every instance shares it. It is raised after each successful development redeploy, so the
     * next one looks up new template names instead of reusing the templates already stored.
     */
    private static int developmentVersion = 1;

    private SystemManager systemManager;
    private BranchManager branchManager;
    private DeviceManager deviceManager;
    private PluginManager pluginManager;
    private UnitTemplateDao unitTemplateDao;
    private TemplateParameterTypeDao templateParameterTypeDao;
    private DeviceTypeDao deviceTypeDao;
    private BaseHandlerDao baseHandlerDao;
    private HandlerDefinitionDao handlerDefinitionDao;
    private UnitManager unitManager;
    private DeviceDao deviceDao;
    private SurfaceDao surfaceDao;
    /**
     * Created lazily from the first unit passed to diffCurrentUnit and reused for every later
     * checksum.
     */
    private Marshaller marshaller;

    /**
     * Maps the unit id of each device controller unit, built from branch id and original id, to
     * its controller device, so devices of later units can be linked to it. It is filled in
     * updateDeviceControllerMappings and cleared per branch on delete or on a failed redeploy.
     */
    private DeviceControllerCache deviceControllerCache = new DeviceControllerCache();

    /**
     * Cached handler definition for the default INIT command handler.
     * getDeviceControllerInitHandlerDefinition refreshes it when its row is no longer found.
     */
    HandlerDefinitionJpa initHandlerDefinition;

    public DeviceConfigurationManagerBean() {

    }

    //CHECKSTYLE:OFF
    public void init() throws QException {
    }

    /**
     * Works out whether the branch's units changed and, if so, redeploys all of them; the result
     * wraps that flag. Units count as changed when one is added or removed, matched by an id from
     * branch id, logic id and type, or when a unit's checksum differs from the stored one.
     * Distributed applications are enabled in both cases, after any redeploy. branchConfig must
     * have a non-null unit list, since its size is read.
     */
    @Override
    public Result updateBranchUnits(BranchJpa branch, JiqlBranchXml branchConfig, boolean isDevelopmentVersion) throws QException {
        boolean modified = false;

        List<UnitJpa> oldUnits = branch.getUnits();
        // A branch without units is treated as empty, so every incoming unit becomes an added
        // unit.
        if (oldUnits == null) {
            oldUnits = Collections.emptyList();
        }
        List<JiqlUnitXml> newUnits = branchConfig.getUnits();

        List<UnitJpa> deletedUnits = new ArrayList<>(oldUnits.size());
        List<JiqlUnitXml> addedUnits = new ArrayList<>(newUnits.size());
        // Sized for the case where every stored unit matches an incoming one;
        // findTrivialUnitChanges fills all three lists.
        List<JiqlUnitXml> recurringUnits = new ArrayList<>(newUnits.size() + oldUnits.size());
        
        modified |= findTrivialUnitChanges(branch, oldUnits, newUnits, recurringUnits, deletedUnits, addedUnits);
        
        if (log.isDebugEnabled()) {
            Object[] msg = {addedUnits.size(), deletedUnits.size(), recurringUnits.size()};
            log.debug("Updating units for branch. Found {} new units, {} deleted units and {} recurring units", msg);
        }
        
        // The checksum comparison runs over every new unit, so each one carries its checksum into
        // updateUnit. An added or removed unit already forces a full redeploy.
        modified |= diffCurrentUnits(branch, modified, newUnits);
        
        
        // A single change anywhere redeploys the whole branch, not only the changed units.
        if (modified) {
            redeployAllBranchUnits(branch, branchConfig, isDevelopmentVersion);
        } else {
            if (log.isDebugEnabled()) {
                log.info("No unit changes detected. Unit updates are not needed.");
            }
        }

        systemManager.enableDistributedApplications();

        return new QPResult(Boolean.valueOf(modified));
    }

    /**
     * Returns true if any unit differs. Every unit is checked, so each one gets its checksum set.
     * With debug logging on, each difference gets logged.
     */
    boolean diffCurrentUnits(BranchJpa branch, boolean modified, List<JiqlUnitXml> recurringUnits) throws QException {
        // The incoming modified flag is only ever raised here, so a true value from the caller is
        // returned unchanged even when no checksum differs.
        for (JiqlUnitXml existingUnit : recurringUnits) {
            if (diffCurrentUnit(branch, existingUnit)) {
                modified = true;
                if (log.isDebugEnabled()) {
                    log.debug("Unit [{}] differs from currently configured unit.", existingUnit.getName());
                }
            } 
        }
        
        return modified;
        
    }

    /**
     * Returns true when no unit is stored under the id built from branch id, logic id and type, or
     * when the stored checksum differs from the hash of this unit's marshalled XML. It also writes
     * that hash into the XML object, and updateUnit later copies it onto the new UnitJpa, so the
     * next deployment can compare against it.
     */
    boolean diffCurrentUnit(BranchJpa branch, JiqlUnitXml jiqlUnitXml) throws QException {
        
        // The marshaller is built once, from the first unit seen. Without one no checksum can be
        // computed, so E5065 is raised.
        if (marshaller == null) {
            marshaller = XmlUtil.getMarshaller(jiqlUnitXml);
            if (marshaller == null) {
                throw new QException(QExceptionCode.E5065);
            }
        }
        
        
        Integer unitHash = XmlUtil.getIntegrityHash(marshaller, jiqlUnitXml);
        Long uid = CommonUtil.createUnitId(branch.getId(), jiqlUnitXml.getLogicId(), jiqlUnitXml.getType());
        jiqlUnitXml.setCheckSum(unitHash);

        UnitJpa unit = unitManager.getUnit(uid);
        
        // Integer.equals returns false against a null stored checksum, so a stored unit without a
        // checksum counts as changed.
        if (unit == null || (!unitHash.equals(unit.getCheckSum()))) {
            return true;
        }
        return false;
    }

    /**
     * Order matters. The RESET event goes out before the old units are deleted, and controllers
     * and then the other units are recreated. The template and handler-definition cleanups run
     * last, after the new units are stored.
     */
    private void redeployAllBranchUnits(BranchJpa branch, JiqlBranchXml branchConfig, boolean isDevelopmentVersion) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Redeploying all units for branch {}", branch.getName());
        }

        try {
            sendBranchResetEvent(branch);

            deleteUnits(branch);

            saveDeviceManagerUnits(branch, branchConfig, isDevelopmentVersion);
            
            if (isDevelopmentVersion) {
                // Raised only after a successful development save, so the next development deploy
                // builds template names with the new number.
                developmentVersion++;
            }
            
            cleanUpUnitTemplates();
            
        } catch (Exception e) {
            // On any failure the branch's controller cache entries are dropped, so a later attempt
            // does not link devices to controllers from a partial deploy; the exception is then
            // rethrown unchanged.
            cleanCachesForBranch(branch.getId());
            throw e;
        }
    }

    @Override
    public void cleanCachesForBranch(Integer branchId) {
        deviceControllerCache.clearCacheForBranch(branchId);
    }

    private void cleanUpUnitTemplates() {
        unitTemplateDao.cleanUp();
        templateParameterTypeDao.cleanUp();
        baseHandlerDao.cleanUpTemplates();
        handlerDefinitionDao.cleanUpHandlerDefinitions();
    }

    private void sendBranchResetEvent(BranchJpa branch) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Send RESET event for branch {}", branch.getName());
        }

        // The event carries only the branch id, under "branchId", and goes to the device manager
        // before any unit is deleted.
        QPEvent resetEvent = new QPEvent("RESET", EventType.QAGENT);
        resetEvent.setParameter("branchId", branch.getId());
        deviceManager.handleEvent(resetEvent);
    }

    /**
     * Makes two passes over the same list: controller units first, then the rest. The order is
     * needed because updateUnit stores a controller unit's device in deviceControllerCache, and
     * createDeviceJpa reads that cache for devices of other units. The boolean parameter here
     * shadows the static developmentVersion counter. A null unit list saves nothing.
     */
    private void saveDeviceManagerUnits(BranchJpa branchJpa, JiqlBranchXml jiqlBranchXml, boolean developmentVersion) throws QException {
        List<JiqlUnitXml> jiqlUnitXmls = jiqlBranchXml.getUnits();
        if (jiqlUnitXmls != null) {
            // add all controllers first
            for (JiqlUnitXml jiqlUnitXml : jiqlUnitXmls) {
                if (jiqlUnitXml.getType() == UnitType.DEVICE_CONTROLLER) {
                    if (log.isDebugEnabled()) {
                        log.debug("Adding DeviceController {}:{}", branchJpa.getPrefix(), jiqlUnitXml.getName());
                    }
                    updateUnit(branchJpa, jiqlUnitXml, developmentVersion);
                }
            }
            // ... and now the rest
            for (JiqlUnitXml jiqlUnitXml : jiqlUnitXmls) {
                if (jiqlUnitXml.getType() != UnitType.DEVICE_CONTROLLER) {
                    if (log.isDebugEnabled()) {
                        log.debug("Adding Unit {}:{}", branchJpa.getPrefix(), jiqlUnitXml.getName());
                    }
                    updateUnit(branchJpa, jiqlUnitXml, developmentVersion);
                }
            }
        }
    }

    /**
     * Matches stored and incoming units by the id CommonUtil.createUnitId builds from branch id,
     * logic id and type. Stored units with no matching incoming unit go to deletedUnits, and
     * matched incoming units go to existingUnits. Incoming units whose id matches nothing in
     * existingUnits go to addedUnits. Returns true when anything was deleted or added. Both passes
     * compare every pair, so the cost grows with the product of the list sizes.
     */
    private boolean findTrivialUnitChanges(BranchJpa branch, List<UnitJpa> oldUnits, List<JiqlUnitXml> newUnits, List<JiqlUnitXml> existingUnits, List<UnitJpa> deletedUnits, List<JiqlUnitXml> addedUnits) {
        boolean foundChanges = false;
        for (UnitJpa branchUnit : oldUnits) {
            boolean found = false;
            for (JiqlUnitXml newUnit : newUnits) {
                if (branchUnit.getId().equals(CommonUtil.createUnitId(branch.getId(), newUnit.getLogicId(), newUnit.getType()))) {
                    // An incoming unit matched by more than one stored unit is added once per
                    // match.
                    existingUnits.add(newUnit);
                    found = true;
                }
            }
            if (!found) {
                deletedUnits.add(branchUnit);
                foundChanges = true;
            }
        }

        for (JiqlUnitXml newUnit : newUnits) {
            boolean found = false;
            for (JiqlUnitXml existingUnit : existingUnits) {
                Long unitId = CommonUtil.createUnitId(branch.getId(), existingUnit.getLogicId(), existingUnit.getType());
                // Example: with stored ids {A, B} and incoming ids {B, C}, A is deleted and B is
                // existing. C is added, because no existing unit has its id.
                if (unitId .equals(CommonUtil.createUnitId(branch.getId(), newUnit.getLogicId(), newUnit.getType()))) {
                    found = true;
                }
            }
            if (!found) {
                addedUnits.add(newUnit);
                foundChanges = true;
            }
        }
        return foundChanges;
    }

    /**
     * Builds and stores one unit from its XML. It makes sure the named template exists, builds the
     * UnitJpa with its configuration and devices, caches the controller device for controller
     * units, then creates the unit. It always returns true; failures surface as exceptions.
     */
    @Override
    public boolean updateUnit(BranchJpa branchJpa, JiqlUnitXml jiqlUnitXml, boolean isDevelopmentVersion) throws QException {
        UnitType unitType = jiqlUnitXml.getType();

        String templateName = jiqlUnitXml.getTemplate();
        if (isDevelopmentVersion) {
            // In development mode the current counter is inserted into the template name, so each
            // development redeploy looks up, and creates, a new template.
            templateName = getDevTemplateName(templateName);
        }

        updateUnitTemplate(branchJpa.getId(), templateName, jiqlUnitXml);

        // Reads the unit's "unitId" parameter, passing the unit name as the default value.
        String unitId = ParameterUtil.getParameter(jiqlUnitXml, "unitId", jiqlUnitXml.getName());

        UnitJpa unitJpa = new UnitJpa(branchJpa, jiqlUnitXml.getLogicId(), unitType, unitId);
        unitJpa.setTemplate(templateName);
        unitJpa.setName(jiqlUnitXml.getName());
        // diffCurrentUnit wrote this checksum into the XML during updateBranchUnits; a unit saved
        // by another path keeps whatever checksum its XML carries.
        unitJpa.setCheckSum(jiqlUnitXml.getCheckSum());

        unitJpa.setConfiguration(getUnitConfiguration(jiqlUnitXml));
        // Devices must be built before the controller mapping, which reads the unit's first
        // device.
        updateDevices(jiqlUnitXml, branchJpa.getId(), unitJpa);
        updateDeviceControllerMappings(branchJpa, jiqlUnitXml, unitJpa);

        unitManager.createUnit(unitJpa);

        return true;
    }

    /**
     * Inserts "#DEV-" and the static counter after the first "#"-separated part and keeps the
     * remaining parts. With the counter at 1, "base#v2" becomes "base#DEV-1#v2" and "base" becomes
     * "base#DEV-1". String.split drops trailing empty parts, so "base#" also becomes "base#DEV-1".
     */
    protected String getDevTemplateName(String templateName) {
        String[] templateNameParts = templateName.split("#");
        StringBuilder devTemplateName = new StringBuilder(templateNameParts[0]);
        devTemplateName.append("#DEV-");
        devTemplateName.append(developmentVersion);
        for (int i = 1; i < templateNameParts.length; i++) {
            devTemplateName.append('#').append(templateNameParts[i]);
        }
        templateName = devTemplateName.toString();
        return templateName;
    }

    /**
     * Templates are looked up by name only. When one exists, nothing in it is updated, even if
     * this unit's XML declares other handlers or parameters. A new template is created first, and
     * then its parameter types, unit handlers and device handlers are added in that order.
     */
    private void updateUnitTemplate(Integer branchId, String templateName, JiqlUnitXml jiqlUnitXml) throws QException {
        UnitTemplate template = unitTemplateDao.findUnitTemplateByName(templateName);
        if (template == null) {
            template = new UnitTemplateJpa(templateName);
            unitTemplateDao.create(template);
            
            updateTemplateParameterTypes(template, jiqlUnitXml);
            updateUnitEventHandlers(template, jiqlUnitXml);
            updateUnitCommandHandlers(template, jiqlUnitXml);
            updateDeviceEventHandlers(template, jiqlUnitXml);
            updateDeviceCommandHandlers(template, jiqlUnitXml);
        }
    }

    /**
     * Stores one unit-domain event handler per handler entry of each unit event, numbered from 1
     * in declaration order. The handler definition behind each one is shared by implementation
     * hash.
     */
    private void updateUnitEventHandlers(UnitTemplate template, JiqlUnitXml jiqlUnitXml) throws QException {
        List<UnitEventXml> unitEventXmlList = jiqlUnitXml.getUnitEvents();
        if (unitEventXmlList != null) {
            for (UnitEventXml unitEventXml : unitEventXmlList) {
                String event = unitEventXml.getName();
                List<EventHandler> eventHandlers = template.getUnitEventHandlers(event);
                if (eventHandlers != null && eventHandlers.size() == unitEventXml.getEventHandlers().size()) {
                    // There is no need to update if all handlers are
                    // already configured
                    return;
                }
                // May rename a SERVER_RESET event to RESET in the XML object.
                validateEvent(jiqlUnitXml, unitEventXml);
                List<EventHandlerXml> eventHandlerXmls = unitEventXml.getEventHandlers();
                if (eventHandlerXmls != null) {
                    eventHandlers = new ArrayList<>(unitEventXml.getEventHandlers().size() + 5);
                    // Unit handlers start their order index at 1, while device handlers always use
                    // 0.
                    int i = 1;
                    for (EventHandlerXml eventHandlerXml : eventHandlerXmls) {
                        HandlerDefinitionJpa handlerDefinitionJpa = updateHandlerDefinition(eventHandlerXml.getType(), eventHandlerXml.getImplementation());
                        BaseHandlerJpa eventHandlerJpa = new BaseHandlerJpa(event, template.getName(), HandlerType.EVENT, HandlerDomain.UNIT, handlerDefinitionJpa, i);
                        eventHandlerJpa.setDevice(eventHandlerXml.getDevice());
                        baseHandlerDao.update(eventHandlerJpa);
                        if (log.isDebugEnabled()) {
                            log.debug("Updated unit event handler for event [{}] for unit template [{}]", event, template.getName());
                        }
                        eventHandlers.add(eventHandlerJpa);
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Rewrites the deprecated name SERVER_RESET to RESET in the XML object and logs a warning
     * naming the unit.
     */
    private void validateEvent(JiqlUnitXml jiqlUnitXml, UnitEventXml unitEventXml) {
        if (unitEventXml.getName().equals("SERVER_RESET")) {
            unitEventXml.setName("RESET");
            log.warn("The unit template [{}] is using a deprecated event 'SERVER_RESET'. Use 'RESET' instead. The template is automatically updated for now but please update the original template file.", jiqlUnitXml.getName());
        }
    }

    /**
     * Follows the same pattern as the unit event handlers, for unit commands: each handler entry
     * becomes a unit-domain command handler with order index 1, 2 and so on.
     */
    private void updateUnitCommandHandlers(UnitTemplate template, JiqlUnitXml jiqlUnitXml) throws QException {
        List<UnitCommandXml> unitCommandXmls = jiqlUnitXml.getUnitCommands();
        if (unitCommandXmls != null) {
            for (UnitCommandXml unitCommandXml : unitCommandXmls) {
                String command = unitCommandXml.getCommand();
                List<CommandHandler> commandHandlers = template.getUnitCommandHandlers(command);
                if (commandHandlers != null && commandHandlers.size() == unitCommandXml.getUnitCommandHandlers().size()) {
                    // There is no need to update if all handlers are
                    // already configured
                    return;
                }
                List<CommandHandlerXml> commandHandlerXmls = unitCommandXml.getUnitCommandHandlers();
                if (commandHandlerXmls != null) {
                    commandHandlers = new ArrayList<>(commandHandlerXmls.size() + 5);
                    int i = 1;
                    for (CommandHandlerXml xml : commandHandlerXmls) {
                        HandlerDefinitionJpa handlerDefinitionJpa = updateHandlerDefinition(xml.getHandlerType(), xml.getImplementation());
                        BaseHandlerJpa commandHandler = new BaseHandlerJpa(command, template.getName(), HandlerType.COMMAND, HandlerDomain.UNIT, handlerDefinitionJpa, i);
                        commandHandler.setDevice(xml.getDevice());
                        baseHandlerDao.update(commandHandler);
                        if (log.isDebugEnabled()) {
                            log.debug("Updated unit command handler for command [{}] for unit template [{}]", command, template.getName());
                        }

                        commandHandlers.add(commandHandler);
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Adds one device-domain event handler, with order index 0, for each event of each device. It
     * is stored under the template name and the device name and registered on the template. The
     * device list must be non-null.
     */
    private void updateDeviceEventHandlers(UnitTemplate template, JiqlUnitXml jiqlUnitXml) throws QException {
        List<JiqlDeviceXml> deviceXmls = jiqlUnitXml.getDevices();
        for (JiqlDeviceXml deviceXml : deviceXmls) {
            String device = deviceXml.getName();
            List<DeviceEventHandlerXml> deviceEventHandlerXmls = deviceXml.getDeviceEventHandlers();
            if (deviceEventHandlerXmls != null) {
                for (DeviceEventHandlerXml deviceEventHandlerXml : deviceEventHandlerXmls) {
                    String event = deviceEventHandlerXml.getName();
                    EventHandler eventHandler = template.getDeviceEventHandler(device, event);
                    if (eventHandler != null) {
                        // No need to update if configured
                        break;
                    }
                    HandlerDefinitionJpa handlerDefinitionJpa = updateHandlerDefinition(deviceEventHandlerXml.getHandlerType(), deviceEventHandlerXml.getImplementation());
                    BaseHandlerJpa eventHandlerJpa = new BaseHandlerJpa(event, template.getName(), HandlerType.EVENT, HandlerDomain.DEVICE, handlerDefinitionJpa, 0);
                    eventHandlerJpa.setDevice(device);
                    baseHandlerDao.update(eventHandlerJpa);
                    if (log.isDebugEnabled()) {
                        log.debug("Updated device event handler for event [{}] for unit template [{}]", event, template.getName());
                    }
                    template.addDeviceEventHandler(event, eventHandlerJpa);
                }
            }
        }
    }

    //CHECKSTYLE:OFF
    protected void updateDeviceCommandHandlers(UnitTemplate template, JiqlUnitXml jiqlUnitXml) throws QException {
        // Stores device command handlers the same way as device event handlers, and tracks whether
        // one named INIT was stored for each device.
        List<JiqlDeviceXml> deviceXmls = jiqlUnitXml.getDevices();
        for (JiqlDeviceXml xmlDevice : deviceXmls) {
            String device = xmlDevice.getName();
            List<DeviceCommandHandlerXml> commandHandlerXmls = xmlDevice.getDeviceCommandHandlers();
            boolean hasInit = false;
            if (commandHandlerXmls != null) {
                for (DeviceCommandHandlerXml commandHandlerXml : commandHandlerXmls) {
                    String command = commandHandlerXml.getName();
                    if (template.getDeviceCommandHandler(device, command) != null) {
                        // No need to update if configured
                        break;
                    }
                    hasInit = hasInit || "INIT".equals(command);

                    HandlerDefinitionJpa handlerDefinitionJpa = updateHandlerDefinition(commandHandlerXml.getHandlerType(), commandHandlerXml.getImplementation());
                    BaseHandlerJpa commandHandler = new BaseHandlerJpa(command, template.getName(), HandlerType.COMMAND, HandlerDomain.DEVICE, handlerDefinitionJpa, 0);
                    commandHandler.setDevice(device);
                    baseHandlerDao.update(commandHandler);
                    if (log.isDebugEnabled()) {
                        log.debug("Updated device command handler for command [{}] for unit template [{}]", command, template.getName());
                    }
                    template.addDeviceCommandHandler(command, commandHandler);
                }
            }

            // createDeviceJpa builds a device with no controller id as a DeviceControllerJpa. When
            // its XML supplied no INIT handler, it gets the default INIT command handler backed by
            // the shared definition.
            if (!hasInit && xmlDevice.getControllerId() == null) {
                HandlerDefinitionJpa handlerDefinitionJpa = getDeviceControllerInitHandlerDefinition();

                BaseHandlerJpa commandHandler = new BaseHandlerJpa("INIT", template.getName(), HandlerType.COMMAND, HandlerDomain.DEVICE, handlerDefinitionJpa, 0);
                commandHandler.setDevice(device);
                baseHandlerDao.update(commandHandler);
            }
        }
    }

    /**
     * For controller units only, caches the unit's first device under the unit id built from
     * branch id, original id and DEVICE_CONTROLLER; createDeviceJpa builds the same key from a
     * device's controller id. The unit must have at least one device. createDeviceJpa makes every
     * device of a controller unit a DeviceControllerJpa, so the cast holds.
     */
    protected void updateDeviceControllerMappings(BranchJpa branchJpa, JiqlUnitXml jiqlUnitXml, UnitJpa unitJpa) {
        if (unitJpa.getUnitType().equals(UnitType.DEVICE_CONTROLLER)) {
            Long dcKey = CommonUtil.createUnitId(branchJpa.getId(), jiqlUnitXml.getOrigId(), UnitType.DEVICE_CONTROLLER);
            deviceControllerCache.store(dcKey, (DeviceControllerJpa) unitJpa.getDevices().get(0));
        }
    }

    /**
     * Returns null rather than an empty configuration when the unit has no parameters.
     */
    protected Configuration getUnitConfiguration(JiqlUnitXml jiqlUnitXml) throws QException {
        List<JiqlUnitParameterXml> parameterList = jiqlUnitXml.getParameters();
        if (parameterList != null && !parameterList.isEmpty()) {
            return new QPConfiguration(parameterList);
        }
        return null;
    }

    /**
     * Unit and device parameter types share one map keyed by parameter name. A device parameter
     * whose name and type match a unit parameter, or an earlier device's parameter, is therefore
     * not stored again.
     */
    protected void updateTemplateParameterTypes(UnitTemplate template, JiqlUnitXml jiqlUnitXml) throws QException {
        Map<String, TemplateParameterTypeJpa> templateParameters = template.getTemplateParameters();

        updateUnitTemplateParameterTypes(template.getName(), jiqlUnitXml, templateParameters);

        updateDeviceTemplateParameterTypes(template.getName(), jiqlUnitXml, templateParameters);
    }

    /**
     * A type is stored, and replaces the map entry, when its name is new or its type differs. The
     * parameter list must be non-null.
     */
    protected void updateUnitTemplateParameterTypes(String templateName, JiqlUnitXml jiqlUnitXml, Map<String, TemplateParameterTypeJpa> templateParameters) throws QException {
        List<JiqlUnitParameterXml> parameterList = jiqlUnitXml.getParameters();
        for (JiqlUnitParameterXml parameter : parameterList) {
            String name = parameter.getName();
            ParameterType type = parameter.getType();
            TemplateParameterTypeJpa parameterType = templateParameters.get(name);
            if (parameterType == null || !parameterType.getParameterType().equals(type)) {
                parameterType = new TemplateParameterTypeJpa(templateName, name, type);
                templateParameterTypeDao.update(parameterType);
                templateParameters.put(name, parameterType);
            }
        }
    }

    /**
     * Uses the same rule as the unit parameters, but the stored type also records the device name.
     * Both the device list and each device's configuration list must be non-null.
     */
    protected void updateDeviceTemplateParameterTypes(String templateName, JiqlUnitXml jiqlUnitXml, Map<String, TemplateParameterTypeJpa> templateParameters) throws QException {
        for (JiqlDeviceXml jiqlDeviceXml : jiqlUnitXml.getDevices()) {
            for (JiqlUnitParameterXml parameter : jiqlDeviceXml.getConfiguration()) {
                String name = parameter.getName();
                ParameterType type = parameter.getType();
                TemplateParameterTypeJpa parameterType = templateParameters.get(name);
                if (parameterType == null || !parameterType.getParameterType().equals(type)) {
                    parameterType = new TemplateParameterTypeJpa(templateName, jiqlDeviceXml.getName(), name, type);
                    templateParameterTypeDao.update(parameterType);
                    templateParameters.put(name, parameterType);
                }
            }
        }
    }

    /**
     * Reuses the cached definition while handlerDefinitionDao still finds it by id. Otherwise, as
     * on the first call, the definition for the base INIT handler class is fetched or created by
     * implementation hash and cached.
     */
    private HandlerDefinitionJpa getDeviceControllerInitHandlerDefinition() throws QException {
        if (initHandlerDefinition == null || handlerDefinitionDao.findById(initHandlerDefinition.getId()) == null) {
            final HandlerImplementationType handlerImplementationType = HandlerImplementationType.JAVA;
            final String implementation = "com.raltarel.qp.jiql.core.dm.handlers.BaseInitCommandHandler";
            initHandlerDefinition = updateHandlerDefinition(handlerImplementationType, implementation);
        }
        return initHandlerDefinition;
    }

    @Override
    public Unit getUnit(String unitName) throws QException {
        return unitManager.getUnitByIdString(unitName);
    }

    /**
     * Drops the branch's controller cache entries before deleting its units, so no later device is
     * linked to a deleted controller.
     */
    @Override
    public void deleteUnits(BranchJpa branch) throws QException {
        deviceControllerCache.clearCacheForBranch(branch.getId());
        unitManager.deleteUnitsForBranch(branch);
    }

    /**
     * Gives each device a logic id unique per device type within the unit, then builds and stores
     * it. A device without a logic id takes one more than the last id used for its type, starting
     * at 1. An explicit id must be greater than that last id, or E5081 is raised. Example for
     * three devices of one type with ids null, 5, null: they get 1, 5 and 6. An explicit 3 after
     * the 5 would fail.
     */
    protected void updateDevices(JiqlUnitXml jiqlUnitXml, Integer branchId, UnitJpa unitJpa) throws QException {
        // Devices are appended to any the unit already holds.
        List<Device> unitDevices = unitJpa.getDevices() == null ? new ArrayList<Device>(jiqlUnitXml.getDevices().size()) : unitJpa.getDevices();
        
        Map<Integer, Integer> deviceTypeLogicIdMap = new HashMap<>();
        
        for (JiqlDeviceXml jiqlDeviceXml : jiqlUnitXml.getDevices()) {
            DeviceType deviceType = getDeviceType(jiqlDeviceXml);
            Integer logicId = jiqlDeviceXml.getLogicId();
           
            // The map holds the highest logic id assigned so far to each device type id in this
            // unit.
            Integer storedId = deviceTypeLogicIdMap.get(deviceType.getId());
            if (logicId == null) {
                if (storedId == null) {
                    logicId = 1;
                    deviceTypeLogicIdMap.put(deviceType.getId(), logicId);
                } else {
                    logicId = storedId + 1;
                    deviceTypeLogicIdMap.put(deviceType.getId(), logicId);
                }

            } else {
                if (storedId == null) {
                    deviceTypeLogicIdMap.put(deviceType.getId(), logicId);

                } else  if (logicId <= storedId) {
                    final Object[] messageParameters = {jiqlDeviceXml.getName(), deviceType.getName(), unitJpa.getTemplate()}; 
                    final String message = String.format("Unit template error. "
                            + "Device [%s] has same or lower logic id than other devices of same type. "
                            + "Review logic id settings for devices with type [%s] on unit [%s]. "
                            + "The logic id of a specific device type must be declared in sequence.", messageParameters);
                    log.error(message);
                    
                    throw new QException(QExceptionCode.E5081, new String[]{message});
                } else {
                    deviceTypeLogicIdMap.put(deviceType.getId(), logicId);
                }                    
            }
            
            unitDevices.add(addDevice(jiqlDeviceXml, branchId, logicId, deviceType, unitJpa));
        }
        unitJpa.setDevices(unitDevices);
    }

    /**
     * The device id combines branch id, unit logic id, unit type index, device logic id and device
     * type id, so it depends on the logic ids assigned in updateDevices. The device is created
     * through deviceDao before it is returned to the unit's device list.
     */
    private DeviceJpa addDevice(JiqlDeviceXml deviceXml, Integer branchId, Integer deviceLogicId, DeviceType deviceType, UnitJpa unit) throws QException {

        Long deviceId = CommonUtil.createDeviceId(branchId, unit.getLogicId(), unit.getUnitType().getIndex(), deviceLogicId, deviceType.getId());
        DeviceJpa device = createDeviceJpa(deviceXml, branchId, unit);
        device.setId(deviceId);
        device.setLogicId(deviceLogicId);
        device.setBranchId(branchId);
        device.setDeviceType(deviceType);
        device.setName(deviceXml.getName());

        device.setResourcePermissions(deviceXml.getResources());

        Configuration deviceConfiguration = getDeviceConfiguration(deviceXml);
        device.setConfiguration(deviceConfiguration);
       
        // Only the first SurfaceApplication parameter is used. Its value is stored with the
        // "SURFACE:" prefix; for example, a value "main" becomes "SURFACE:main".
        for (JiqlUnitParameterXml jiqlUnitParameterXml : deviceXml.getConfiguration()) {
            if (jiqlUnitParameterXml.getType().equals(ParameterType.SurfaceApplication)) {
                device.setApplications("SURFACE:" + jiqlUnitParameterXml.getValue());
                break;
            }
        }

        deviceDao.create(device);
        return device;
    }

    protected Configuration getDeviceConfiguration(JiqlDeviceXml deviceXml) throws QException {
        List<JiqlUnitParameterXml> parameterXmls = deviceXml.getConfiguration();
        if (parameterXmls != null && !parameterXmls.isEmpty()) {
            return new QPConfiguration(parameterXmls);
        }
        return null;
    }

    /**
     * Every device of a controller unit, and every device of another unit that has no controller
     * id, becomes a DeviceControllerJpa. Other devices are plain DeviceJpa objects, linked to the
     * controller in deviceControllerCache under the unit id from branch id and controller id.
     * updateDeviceControllerMappings fills that entry when the controller unit is saved.
     */
    protected DeviceJpa createDeviceJpa(JiqlDeviceXml deviceXml, Integer branchId, UnitJpa unit) {
        DeviceJpa device;
        if (unit.getUnitType().equals(UnitType.DEVICE_CONTROLLER)) {
            device = new DeviceControllerJpa();
        } else {
            if (deviceXml.getControllerId() == null) {
                device = new DeviceControllerJpa();
            } else {
                device = new DeviceJpa();

                Long unitId =  CommonUtil.createUnitId(branchId, deviceXml.getControllerId(), UnitType.DEVICE_CONTROLLER);
                DeviceControllerJpa dc = deviceControllerCache.get(unitId);
                device.setDeviceController(dc);
            }
        }
        return device;
    }
    
    /**
     * A type name that is not yet stored is created through the DAO rather than raising an error.
     */
    protected DeviceType getDeviceType(JiqlDeviceXml deviceXml) throws QException {
        DeviceType deviceType = deviceTypeDao.getDeviceType(deviceXml.getType());
        if (deviceType == null) {
            // Device type not predefined, so it is created
            deviceType = handlerNewDeviceType(deviceXml.getType());
        }
        return deviceType;
    }

    private DeviceType handlerNewDeviceType(String type) throws QException {
        return deviceTypeDao.createNewDeviceType(type);
    }

    /**
     * Handler definitions are deduplicated by the String hashCode of the implementation text. A
     * definition found by that hash is returned as is, keeping its own implementation type; a new
     * one is created only when none exists.
     */
    private HandlerDefinitionJpa updateHandlerDefinition(HandlerImplementationType handlerImplementationType, String implementation) throws QException {
        Integer hash = implementation.hashCode();
        HandlerDefinitionJpa jpaHandlerDefinition = handlerDefinitionDao.getHandlerDefinitionFromImplementationHashCode(hash);
        if (jpaHandlerDefinition == null) {
            jpaHandlerDefinition = new HandlerDefinitionJpa();
            jpaHandlerDefinition.setHandlerImplementationType(handlerImplementationType);
            jpaHandlerDefinition.setImplementation(implementation);
            jpaHandlerDefinition.setHashCode(hash);
            handlerDefinitionDao.create(jpaHandlerDefinition);
        }
        return jpaHandlerDefinition;
    }

    /**
     * Only UPDATE_DEVICE_TYPES is handled; any other command name raises E1210 carrying the name.
     */
    @Override
    public Result handleCommand(Command command) throws QException {
        switch (command.getCommand()) {
            case "UPDATE_DEVICE_TYPES":
                return handleDeviceTypeUpdates(command);
            default:
                throw new QException(QExceptionCode.E1210, new String[] {command.getCommand()} );
        }
        
    }

    /**
     * The "deviceType" parameter must hold a list of DeviceTypeXml. Types whose id is already
     * stored are skipped unchanged. New ones are created with all their parameters, each value
     * cast to Serializable. Always returns a true result.
     */
    private Result handleDeviceTypeUpdates(Command command) throws QException {
        @SuppressWarnings("unchecked")
        List<DeviceTypeXml> deviceTypes = (List<DeviceTypeXml>) command.getParameter("deviceType");
        for (DeviceTypeXml deviceType : deviceTypes) {
            DeviceTypeJpa dbdt = (DeviceTypeJpa) deviceTypeDao.findById(deviceType.getId());
            if (dbdt == null) {
                dbdt = new DeviceTypeJpa(deviceType.getId(), deviceType.getName());
                Set<String> parameters = deviceType.getParameterNames();
                // The flags add up as follows: the server name alone gives 1, the implementation
                // alone gives 2, and both give 3.
                int deviceControllerServerPlugin = 0; 
                for (String parameter : parameters) {
                    dbdt.setParameter(parameter, (Serializable) deviceType.getParameter(parameter));
                    if ("deviceControllerServerName".equals(parameter)) {
                        deviceControllerServerPlugin++;
                    }
                    if ("deviceControllerServerImpl".equals(parameter)) {
                        deviceControllerServerPlugin += 2;
                    }
                }
                deviceTypeDao.create(dbdt);
                // The plugin is added only for newly created types, and only after the device type
                // itself is created.
                if (deviceControllerServerPlugin == REQUIRED_PARAMETERS_PRESENT) {
                    createDeviceControllerServerPlugin(deviceType);
                }
            }
        }
        return new QPResult(Boolean.valueOf(true));
    }

    /**
     * The implementation type defaults to CLASS when the parameter is absent. Otherwise its text
     * must match a PluginImplementationType constant name, because Enum.valueOf throws
     * IllegalArgumentException for any other value.
     */
    protected void createDeviceControllerServerPlugin(DeviceTypeXml deviceTypeXml) {
        String pluginName = (String) deviceTypeXml.getParameter("deviceControllerServerName");
        String pluginImpl = (String) deviceTypeXml.getParameter("deviceControllerServerImpl");
        String pluginImplType = (String)deviceTypeXml.getParameter("deviceControllerServerImplType");
        
        PluginJpa plugin = new PluginJpa(pluginName, 
                PluginType.DEVICE_CONTROLLER_SERVER, 
                pluginImplType == null ? PluginImplementationType.CLASS : PluginImplementationType.valueOf(pluginImplType), 
                pluginImpl);
        pluginManager.add(plugin);
        
    }

    /**
     * No event is handled: every event name raises E1210.
     */
    @Override
    public void handleEvent(Event event) throws QException { 
        switch(event.getEventName()) {
        default:
            throw new QException(QExceptionCode.E1210, new String[] {event.getEventName()} );
        }
        
    }

    /**
     * Removes the branch's units and controller cache entries, runs the template cleanups, then
     * evicts the unit manager's cache for the branch. Unlike a redeploy, it sends no RESET event.
     */
    @Override
    public void deleteAllBranchConfiguration(Integer branchId) throws QException {
        
        BranchJpa branch = branchManager.getBranch(branchId); 
        deleteUnits(branch);
        cleanUpUnitTemplates();
        unitManager.evictCache(branchId);
    }

    public UnitManager getUnitManager() {
        return unitManager;
    }

    public void setUnitManager(UnitManager unitManager) {
        this.unitManager = unitManager;
    }

    public void setDeviceDao(DeviceDao deviceDao) {
        this.deviceDao = deviceDao;
    }

    public void setDeviceTypeDao(DeviceTypeDao deviceTypeDao) {
        this.deviceTypeDao = deviceTypeDao;
    }

    public void setHandlerDefinitionDao(HandlerDefinitionDao handlerDefinitionDao) {
        this.handlerDefinitionDao = handlerDefinitionDao;
    }

    public BranchManager getBranchManager() {
        return branchManager;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    public void setBaseHandlerDao(BaseHandlerDao baseHandlerDao) {
        this.baseHandlerDao = baseHandlerDao;
    }

    public void setSystemManager(SystemManager systemManager) {
        this.systemManager = systemManager;
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void setSurfaceDao(SurfaceDao surfaceDao) {
        this.surfaceDao = surfaceDao;
    }

    public void setTemplateParameterTypeDao(TemplateParameterTypeDao templateParameterTypeDao) {
        this.templateParameterTypeDao = templateParameterTypeDao;
    }

    public void setUnitTemplateDao(UnitTemplateDao unitTemplateDao) {
        this.unitTemplateDao = unitTemplateDao;
    }

    public void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }
}
