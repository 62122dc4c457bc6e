/*
 * Converts entry point records fetched through the injected EntryPointManager into EntryPoint
 * transfer objects. Device-type lookups go through one of two list builders. The short form copies
 * the logic id, name, unitId parameter and profile unit name. The full form also copies every
 * named parameter into a map. The single lookup builds a numeric unit id from the branch and logic
 * id, fetches that one record, and adds the parameter map to the short form. setEntryPointManager
 * must be called before any lookup, since every query goes through that field.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.EntryPoint;
import com.raltarel.qp.core.connectors.transformers.EntryPointServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.EntryPointManager;
import com.raltarel.qp.jiql.core.domain.cfm.EntryPointJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntryPointJiqlServiceTransformerBean implements EntryPointServiceTransformer {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Set only through the setter; the no-argument constructor leaves it null.
     */
    private EntryPointManager entryPointManager;

    public EntryPointJiqlServiceTransformerBean() {
    }

    public void setEntryPointManager(EntryPointManager entryPointManager) {
        this.entryPointManager = entryPointManager;
    }

    @Override
    public List<EntryPoint> getEntryPointsByDeviceType(Integer branchId, String deviceType) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Get Entry Points by device type, branch id {}, device type {}", branchId, deviceType);
        }
        List<EntryPointJpa> entryPointJpas = entryPointManager.getEntryPointsByDeviceType(branchId, deviceType);
        return createEntryPointList(entryPointJpas);
    }

    @Override
    public List<EntryPoint> getFullEntryPointsByDeviceType(Integer branchId, String deviceType) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Get Full Entry Points by device type, branch id {}, device type {}", branchId, deviceType);
        }
        List<EntryPointJpa> entryPointJpas = entryPointManager.getEntryPointsByDeviceType(branchId, deviceType);
        return createFullEntryPointList(entryPointJpas);
    }

    @Override
    public EntryPoint getEntryPoint(Integer branchId, Integer entryPointLogicId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Get Entry Point, branch id {}, entry point {}", branchId, entryPointLogicId);
        }
        // The manager is keyed by a single Long, so the branch id, the logic id and the
        // ENTRY_POINT unit type are first combined into that key.
        Long entryPointId = CommonUtil.createUnitId(branchId, entryPointLogicId, UnitType.ENTRY_POINT);
        EntryPointJpa entryPointJpa = entryPointManager.getEntryPoint(entryPointId);
        EntryPoint entryPoint = createEntryPoint(entryPointJpa);
        // Get parameters
        entryPoint.setParameters(transformFromSerializableToObjectMap(entryPointJpa));
        return entryPoint;
    }

    /**
     * Used by both the short list and the single lookup. The DTO id is the record's logic id, and
     * unitId is read from the parameter store and cast to String, so a non-String value stored
     * there makes the cast throw.
     */
    protected EntryPoint createEntryPoint(EntryPointJpa entryPointJpa) {
        EntryPoint entryPoint = new EntryPoint();
        entryPoint.setId(entryPointJpa.getLogicId());
        entryPoint.setName(entryPointJpa.getName());
        entryPoint.setUnitId((String) entryPointJpa.getParameter("unitId"));
        entryPoint.setProfileUnitName(entryPointJpa.getProfileUnitName());
        return entryPoint;
    }

    /**
     * Null input gives an empty list rather than null, so callers can iterate without a check.
     */
    protected List<EntryPoint> createEntryPointList(List<EntryPointJpa> entryPointJpas) {
        List<EntryPoint> connectorEntryPoints = new ArrayList<EntryPoint>();
        if (entryPointJpas != null) {
            for (EntryPointJpa entryPointJpa : entryPointJpas) {
                connectorEntryPoints.add(createEntryPoint(entryPointJpa));
            }
        }
        return connectorEntryPoints;
    }

    protected List<EntryPoint> createFullEntryPointList(List<EntryPointJpa> entryPointJpas) {
        List<EntryPoint> connectorEntryPoints = new ArrayList<EntryPoint>();
        if (entryPointJpas != null) {
            for (EntryPointJpa entryPointJpa : entryPointJpas) {
                connectorEntryPoints.add(createFullEntryPoint(entryPointJpa));
            }
        }
        return connectorEntryPoints;
    }

    /**
     * Sets the same fields as createEntryPoint, plus the parameter map.
     */
    protected EntryPoint createFullEntryPoint(EntryPointJpa entryPointJpa) {
        EntryPoint entryPoint = new EntryPoint();
        entryPoint.setId(entryPointJpa.getLogicId());
        entryPoint.setName(entryPointJpa.getName());
        entryPoint.setUnitId((String) entryPointJpa.getParameter("unitId"));
        entryPoint.setProfileUnitName(entryPointJpa.getProfileUnitName());
        entryPoint.setParameters(transformFromSerializableToObjectMap(entryPointJpa));
        return entryPoint;
    }

    /**
     * Copies each named parameter into a new HashMap. For example, the names "unitId" and "x" give
     * a two-entry map. When the record reports no parameter names (null), the result is null
     * rather than an empty map.
     */
    private Map<String, Object> transformFromSerializableToObjectMap(EntryPointJpa entryPointJpa) {
        Map<String, Object> objectParameters = null;
        if (entryPointJpa.getParameterNames() != null) {
            objectParameters = new HashMap<String, Object>();
            for (String key : entryPointJpa.getParameterNames()) {
                objectParameters.put(key, entryPointJpa.getParameter(key));
            }
        }
        return objectParameters;
    }
}
