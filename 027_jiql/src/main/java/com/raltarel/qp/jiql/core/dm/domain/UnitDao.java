package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerDomain;
import com.raltarel.qp.jiql.core.domain.cmd.HandlerType;

import java.util.List;
import java.util.Set;

/**
 * Dao interface for managing units.
 * 
 */
interface UnitDao extends Dao<UnitJpa> {

    /**
     * Get a specific unit from the database.
     * 
     * @param unitId
     *            Long unitId
     * @return Unit
     */
    UnitJpa getUnit(Long unitId);

    /**
     * Get all handlers for a given template.
     * 
     * @param templateName
     *            The name of the unit template for which handlers are to be
     *            retrieved.
     * @param domain
     *            Command or event
     * @param type
     *            Device, or Unit handler
     * @return the handlers
     */
    List<BaseHandlerJpa> getHandlersForTemplate(String templateName, HandlerDomain domain, HandlerType type);

    /**
     * Get the ids for all the devices that are managed by the passed in
     * device controller.
     * 
     * @return the list of ids for the devices managed by the passed in device
     *         controller.
     */
    List<Long> getDeviceIdsForDeviceController(DeviceControllerJpa deviceController);

    /**
     * Get the unit ids for all the units in the given branch.
     * 
     * @return the list of ids for the units in the branch.
     */
    List<Long> getUnitIdsForBranchId(Integer branchId);

    /**
     * Get all devices for a unit
     * 
     * @param u
     * @return the devices of the unit
     */
    List<DeviceJpa> getDevicesForUnit(UnitJpa u);

    /**
     * Maps the string form of a unit id to its Long id.
     */
    Long getLongIdFromStringUnitId(String unitId) throws QException;

    /**
     * PublicEventUnitCache holds these units per branch id.
     */
    List<Long> getPublicEventUnitIds(Integer branchId);
    
    /**
     * Both lookups return sets, so each template name appears at most once.
     */
    Set<String> getUnitTemplates(Integer branchId) throws QException;
    Set<String> getAllUnitTemplates() throws QException;
    
    List<Long> getUnitIdsWithSurfaceApplications(Integer branchId, Integer applicationId);        

    /**
     * Failures are reported as QException.
     */
    void deleteUnitsForBranch(BranchJpa branch) throws QException;
}
