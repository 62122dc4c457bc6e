/*
 * Declares the operations for persisting and finding units and their devices, and for listing
 * units, public-event units and template names per branch. It also covers deleting a branch's
 * units, evicting a branch's cache and holding the DeviceManager in use.
 */
package com.raltarel.qp.jiql.core.dm;

import com.raltarel.qp.api.connectors.dto.TinyDevice;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.domain.BranchJpa;

import java.util.List;
import java.util.Set;

/**
 * Branch ids are Integer everywhere. getTinyDevices takes a Long unit id.
 */
public interface UnitManager {

    public UnitJpa createUnit(UnitJpa unit) throws QException;

    public UnitJpa updateUnit(UnitJpa unit) throws QException;

    public UnitJpa getUnit(Long id);

    public UnitJpa getUnitByIdString(String idString) throws QException;

    public List<UnitJpa> getUnits(Integer branchId);

    public DeviceJpa getDevice(Long id);

    public List<TinyDevice> getTinyDevices(Long unitId);

    public List<UnitJpa> getPublicEventUnits(Integer branchId);

    /**
     * Template names come back as a Set, so no name is listed twice.
     */
    public Set<String> getUnitTemplates(Integer branchId) throws QException;

    public List<Unit> getApplicationUnits(Integer branchId, Integer applicationId);

    public Set<String> getAllUnitTemplates() throws QException;

    /**
     * Unlike the other branch-scoped methods, this one takes the branch entity rather than its
     * Integer id.
     */
    public void deleteUnitsForBranch(BranchJpa branch) throws QException;

    public void evictCache(Integer branchId);

    public void setDeviceManager(DeviceManager deviceManager);

    public DeviceManager getDeviceManager();

}
