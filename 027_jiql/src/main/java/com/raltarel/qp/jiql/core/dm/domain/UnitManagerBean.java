/*
 * Loads units together with their devices, handler templates and id mappings, and keeps them in
 * several in-memory caches so later lookups skip the database. getUnit is the hub: on a miss it
 * reads the unit through UnitDao, attaches its template (via loadUnitTemplate) and device list
 * (via loadDevicesForUnit), and caches the unit and each device by numeric id. The string-id,
 * branch, public-event and application lookups all resolve ids first and then go through getUnit,
 * so they share the same cached objects. The DAO and device manager must be injected through their
 * setters before any lookup. evictCache drops per-branch entries and clears the template cache as
 * a whole.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.api.connectors.dto.TinyDevice;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.dm.UnitManager;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerDomain;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerType;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete implementation of {@link UnitManager}.
 */
public class UnitManagerBean implements UnitManager {

    private static Logger log = LoggerFactory.getLogger(UnitManagerBean.class);

    /**
     * One cache holds both units and devices, keyed by their numeric ids, which is why reads cast
     * the result to UnitJpa or DeviceJpa.
     */
    BranchUnitDeviceCache unitDeviceCache = new BranchUnitDeviceCache();
    UnitIdCache unitIdCache = new UnitIdCache();
    BranchPrefixCache branchPrefixCache = new BranchPrefixCache();
    /**
     * Holds whole unit lists per branch id; getPublicEventUnits hands out the cached list object
     * itself.
     */
    PublicEventUnitCache publicEventUnitCache = new PublicEventUnitCache();
    /**
     * Backed by a static map, so every UnitManagerBean shares the same templates.
     */
    UnitTemplateCache unitTemplateCache = new UnitTemplateCache();

    /**
     * Left null until setUnitDao is called; every lookup path dereferences it.
     */
    UnitDao unitDao;
    DeviceManager deviceManager;

    /**
     * Creates a new UnitManagerBean instance.
     */
    public UnitManagerBean() {
    }

    /** {@inheritDoc} */
    @Override
    public UnitJpa createUnit(UnitJpa entity) throws QException {
        return unitDao.create(entity);
    }

    @Override
    public UnitJpa updateUnit(UnitJpa entity) throws QException {
        return unitDao.update(entity);
    }

    /** {@inheritDoc} */
    @Override
    public UnitJpa getUnit(Long unitId) {
        // A hit returns the stored object without touching the database or refreshing template and
        // devices.
        Object cachedObject = unitDeviceCache.get(unitId);
        UnitJpa unit;

        if (cachedObject == null) {
            if (log.isDebugEnabled()) {
                log.debug("Updating unit cache. Reading unit [{}] from DB ", unitId);
            }
            unit = unitDao.getUnit(unitId);
            if (unit != null) {
                // The device manager is attached before the devices are loaded, so the unit and
                // each device get the same manager.
                DeviceManager deviceManager = getDeviceManager();
                unit.setUnitTemplate(loadUnitTemplate(unit.getTemplate()));
                unit.setDeviceManager(deviceManager);
                unit.setDevices(loadDevicesForUnit(unit, deviceManager));
                // The return value is discarded; the call is made before the unit is put into the
                // shared cache.
                unit.getConfiguration();
                // Devices are already cached by loadDevicesForUnit at this point; the unit itself
                // only becomes visible now, after it is fully assembled.
                unitDeviceCache.put(unitId, unit);

                // Cache unitId as long and unitId as String
                Integer branchId = CommonUtil.getBranchId(unitId);
                // Records the unit's string id against its numeric id for the branch, so
                // getUnitByIdString can resolve the string without a database query.
                unitIdCache.addUnitId(branchId, unit.getUnitId(), unit.getId());
            }
        } else {
            unit = (UnitJpa) cachedObject;
        }
        return unit;
    }

    /**
     * On a miss, the template is built with one DAO query for each of the four handler kinds, then
     * cached by name; an unknown name still yields a template with empty handler maps.
     */
    protected UnitTemplate loadUnitTemplate(String templateName) {
        UnitTemplate template = unitTemplateCache.get(templateName);

        if (templateWasNotInCache(template)) {
            template = new UnitTemplate(templateName);
            template.setDeviceEventHandlers(loadDeviceEventHandlersForTemplate(template));
            template.setDeviceCommandHandlers(loadDeviceCommandHandlersForTemplate(template));
            template.setUnitEventHandlers(loadUnitEventHandlersForTemplate(template));
            template.setUnitCommandHandlers(loadUnitCommandHandlersForTemplate(template));

            unitTemplateCache.put(templateName, template);
        }

        return template;
    }

    private boolean templateWasNotInCache(UnitTemplate template) {
        return (template == null);
    }

    protected Map<String, EventHandler> loadDeviceEventHandlersForTemplate(UnitTemplate template) {
        // Device handlers are keyed as "device:name", so a handler for device "D1" and event
        // "open" is stored under "D1:open"; a later handler with the same key replaces an earlier
        // one.
        List<BaseHandlerJpa> eventHandlerJpas = unitDao.getHandlersForTemplate(template.getName(), HandlerDomain.DEVICE, HandlerType.EVENT);
        Map<String, EventHandler> resultMap = new HashMap<>(eventHandlerJpas.size());

        for (BaseHandlerJpa eventHandler : eventHandlerJpas) {
            resultMap.put(eventHandler.getDevice() + ':' + eventHandler.getName(), eventHandler);
        }

        return resultMap;
    }

    protected Map<String, CommandHandler> loadDeviceCommandHandlersForTemplate(UnitTemplate template) {
        List<BaseHandlerJpa> commandHandlers = unitDao.getHandlersForTemplate(template.getName(), HandlerDomain.DEVICE, HandlerType.COMMAND);
        Map<String, CommandHandler> resultMap = new HashMap<>(commandHandlers.size());

        for (BaseHandlerJpa commandHandler : commandHandlers) {
            resultMap.put(commandHandler.getDevice() + ':' + commandHandler.getName(), commandHandler);
        }

        return resultMap;
    }

    /**
     * Unit handlers are grouped by name into lists in DAO order, so several handlers may react to
     * the same event.
     */
    protected Map<String, List<EventHandler>> loadUnitEventHandlersForTemplate(UnitTemplate template) {
        List<BaseHandlerJpa> allEventHandlers = unitDao.getHandlersForTemplate(template.getName(), HandlerDomain.UNIT, HandlerType.EVENT);
        Map<String, List<EventHandler>> resultMap = new HashMap<>(allEventHandlers.size());

        for (BaseHandlerJpa eventHandler : allEventHandlers) {
            String eventName = eventHandler.getName();

            List<EventHandler> eventHandlers = resultMap.get(eventName);
            if (eventHandlers == null) {
                eventHandlers = new ArrayList<>();
                resultMap.put(eventName, eventHandlers);
            }

            eventHandlers.add(eventHandler);
        }

        return resultMap;
    }

    protected Map<String, List<CommandHandler>> loadUnitCommandHandlersForTemplate(UnitTemplate template) {
        List<BaseHandlerJpa> allCommandHandlers = unitDao.getHandlersForTemplate(template.getName(), HandlerDomain.UNIT, HandlerType.COMMAND);
        Map<String, List<CommandHandler>> resultMap = new HashMap<>(allCommandHandlers.size());

        for (BaseHandlerJpa commandHandler : allCommandHandlers) {
            String commandName = commandHandler.getName();

            List<CommandHandler> commandHandlers = resultMap.get(commandName);
            if (commandHandlers == null) {
                commandHandlers = new ArrayList<>();
                resultMap.put(commandName, commandHandlers);
            }

            commandHandlers.add(commandHandler);
        }

        return resultMap;
    }

    protected List<DeviceJpa> loadDevicesForUnit(UnitJpa unit, DeviceManager deviceManager) {
        // The first pass caches every device before any controller is filled in. Controllers
        // resolve their member devices through getDevice, and ids registered here are then cache
        // hits; a miss would send getDevice back to getUnit, which for this unit finds nothing
        // cached yet.
        List<DeviceJpa> devices = unitDao.getDevicesForUnit(unit);
        for (DeviceJpa device : devices) {
            device.setDeviceManager(deviceManager);
            device.setUnit(unit);
            device.getConfiguration();
            unitDeviceCache.put(device.getId(), device);
        }
        for (DeviceJpa device : devices) {
            if (device instanceof DeviceControllerJpa) {
                ((DeviceControllerJpa) device).setDevices(loadDevicesForDeviceController((DeviceControllerJpa) device));
            }
        }

        return devices;
    }

    protected List<Device> loadDevicesForDeviceController(DeviceControllerJpa deviceController) {
        // Each listed id goes through getDevice, so it may load another unit into the caches; an
        // id that resolves to no device adds null to the list.
        List<Long> deviceIds = unitDao.getDeviceIdsForDeviceController(deviceController);
        List<Device> devices = new ArrayList<>(deviceIds.size());
        for (Long deviceId : deviceIds) {
            devices.add(getDevice(deviceId));
        }
        return devices;
    }

    /** {@inheritDoc} */
    @Override
    public List<UnitJpa> getUnits(Integer branchId) {
        List<Long> ids;
        try {
            // A RuntimeException from the id query or from loading any unit is logged and turned
            // into an empty list. The stack trace is logged only when debug is enabled.
            ids = unitDao.getUnitIdsForBranchId(branchId);

            return getUnitFromIdList(ids);

        } catch (RuntimeException e) {
            if (log.isDebugEnabled()) {
                log.error("Could not retrieve list of unitIds from database : {}", e.getMessage(), e);
            } else {
                log.error("Could not retrieve list of unitIds from database : {}", e.getMessage());
            }
            return Collections.emptyList();
        }
    }

    /**
     * Keeps the order of ids; an id with no unit adds a null entry, since getUnit returns null for
     * it.
     */
    protected final List<UnitJpa> getUnitFromIdList(List<Long> ids) {
        List<UnitJpa> units = new ArrayList<>(ids.size());

        for (Long id : ids) {
            units.add(getUnit(id));
        }

        return units;
    }

    /** {@inheritDoc} */
    @Override
    public UnitJpa getUnitByIdString(String unitId) throws QException {
        UnitJpa unitJpa = null;
        // Resolution runs in three steps: the branch from the id prefix, then the numeric id from
        // the per-branch cache or the database, then the unit through getUnit. It returns null
        // when the branch or the numeric id cannot be found.
        Integer branchId = getBranchId(unitId);

        if (branchId != null) {
            Long unitDatabaseId = unitIdCache.getUnitId(branchId, unitId);

            if (unitIdNotFoundInCache(unitDatabaseId)) {
                // The result is cached even when the database returns null.
                unitDatabaseId = unitDao.getLongIdFromStringUnitId(unitId);
                unitIdCache.addUnitId(branchId, unitId, unitDatabaseId);
            }

            if (unitDatabaseId != null) {
                unitJpa = getUnit(unitDatabaseId);
            }
        }

        return unitJpa;
    }

    private boolean unitIdNotFoundInCache(Long cachedUnitId) {
        return (cachedUnitId == null);
    }

    private Integer getBranchId(String unitId) throws QException {
        // The branch is derived from the first three characters, so unitId must be non-null and at
        // least three characters long, or substring throws. Different unit ids with the same
        // prefix reuse one branch lookup.
        String prefix = unitId.substring(0, 3);
        Integer branchId = null;
        if (branchPrefixCache.contains(prefix)) {
            branchId = branchPrefixCache.get(prefix);
        } else {
            // On a prefix miss, the branch is computed from the numeric id in the database; an
            // unknown id leaves the prefix uncached and returns null.
            Long databaseUnitId = unitDao.getLongIdFromStringUnitId(unitId);
            if (databaseUnitId != null) {
                branchId = CommonUtil.getBranchId(databaseUnitId);
                branchPrefixCache.put(prefix, branchId);
            }
        }
        return branchId;
    }

    /** {@inheritDoc} */
    @Override
    public DeviceJpa getDevice(Long deviceId) {

        // On a miss, the owning unit is loaded, which caches all its devices as a side effect, and
        // the cache is read again. If that unit was already cached, getUnit does not reload it,
        // and the second read finds only what is already there.
        DeviceJpa device = (DeviceJpa) unitDeviceCache.get(deviceId);

        if (device == null) {
            UnitJpa unit = getUnit(CommonUtil.getUnitIdFromDeviceId(deviceId));
            if (unit != null) {
                device = (DeviceJpa) unitDeviceCache.get(deviceId);
            }
        }

        return device;
    }

    /**
     * Returns the units of the branch that are interested in public events.
     */
    @Override
    public List<UnitJpa> getPublicEventUnits(Integer branchId) {
        // A null branch gets a fresh empty list that is never cached.
        if (branchIdNotSet(branchId)) {
            return new ArrayList<>();
        }

        List<UnitJpa> units = publicEventUnitCache.get(branchId);

        // An empty list from the database is cached too, so only null counts as a miss.
        if (unitsNotFoundInCache(units)) {
            List<Long> ids = unitDao.getPublicEventUnitIds(branchId);
            units = getUnitFromIdList(ids);
            publicEventUnitCache.put(branchId, units);
        }

        return units;
    }

    private boolean branchIdNotSet(Integer branchId) {
        return (branchId == null);
    }

    private boolean unitsNotFoundInCache(List<UnitJpa> units) {
        return (units == null);
    }

    /* (Javadoc inherited) */
    @Override
    public Set<String> getUnitTemplates(Integer branchId) throws QException {
        return unitDao.getUnitTemplates(branchId);
    }

    @Override
    public Set<String> getAllUnitTemplates() throws QException {
        return unitDao.getAllUnitTemplates();
    }

    @Override
    public List<TinyDevice> getTinyDevices(Long unitId) {
        // getUnit returns null for an unknown id, so unitId must name an existing unit.
        Unit unit = getUnit(unitId);
        List<TinyDevice> tinyDevices = new ArrayList<>(unit.getDevices().size());

        for (Device d : unit.getDevices()) {
            TinyDevice td = new TinyDevice();
            td.setId(d.getId());
            td.setName(d.getName());
            tinyDevices.add(td);
        }

        return tinyDevices;
    }

    @Override
    public List<Unit> getApplicationUnits(Integer branchId, Integer applicationId) {
        // Unlike getUnits, this method does not catch runtime failures from the DAO or from
        // loading units.
        List<Long> ids = unitDao.getUnitIdsWithSurfaceApplications(branchId, applicationId);
        List<Unit> applicationUnits = new ArrayList<>(ids.size());
        for (Long id : ids) {
            applicationUnits.add(getUnit(id));
        }
        return applicationUnits;
    }

    /** {@inheritDoc} */
    @Override
    public void deleteUnitsForBranch(BranchJpa branch) throws QException {
        unitDao.deleteUnitsForBranch(branch);
    }

    /** {@inheritDoc} */
    @Override
    public void evictCache(Integer branchId) {
        log.info("Clearing cache for branch {}", branchId);
        try {
            // Templates are cached by name only, not by branch, so the whole template cache is
            // cleared for any branch.
            unitTemplateCache.clear();
            unitDeviceCache.evictCacheForBranch(branchId);
            branchPrefixCache.clearBranchEntry(branchId);
            unitIdCache.evictBranchCache(branchId);
            publicEventUnitCache.remove(branchId);
        } catch (Throwable t) {
            // If any per-branch eviction throws, the remaining caches are emptied completely
            // instead, trading a cold cache for no stale entries.
            logCacheClearFail(branchId, t);
            // No way to report anything. Just clear whole caches in
            // order to minimize consequences
            unitDeviceCache.clearAllCaches();
            branchPrefixCache.clear();
            unitIdCache.clear();
            publicEventUnitCache.clear();
        }
    }

    private void logCacheClearFail(Integer branchId, Throwable t) {
        String logMessage = "Error while clearing cache for branch " + branchId + ", evicting all caches.";
        // Exceptions are logged through QException.getQPStackTrace; other throwables, such as
        // errors, are passed to the logger as they are.
        if (t instanceof Exception) {
            log.error(logMessage, QException.getQPStackTrace((Exception) t));
        } else {
            // Serious
            log.error(logMessage, t);
        }
    }

    @Override
    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    @Override
    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void setUnitDao(UnitDao unitDao) {
        this.unitDao = unitDao;
    }
}
