/*
 * Finds unit-type dimension rows by name, checking a per-instance cache before querying the DAO,
 * and inserts one only when both miss. getOrCreateUnitType enters the synchronized persist only
 * after getUnitType returns null. persist looks again under the lock, so racing callers create
 * each name once per instance.
 */
package com.raltarel.qp.stat.monitoring.unitevent.repository;

import com.raltarel.qp.stat.monitoring.unitevent.dao.DimUnitTypeDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimUnitType;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimUnitTypeRepository {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final EntityCache<String, DimUnitType> cache = new EntityCache<>();
    private DimUnitTypeDAO unitTypeDAO;

    @Autowired
    public DimUnitTypeRepository(DimUnitTypeDAO unitTypeDAO) {
        this.unitTypeDAO = unitTypeDAO;
    }

    public DimUnitType getOrCreateUnitType(DimUnitType unitType) {
        DimUnitType retUnitType = getUnitType(unitType.getName());
        if (retUnitType == null) {
            retUnitType = persist(unitType);
        } else {
            log.debug("Using cached value for unit type: {}", unitType);
        }
        return retUnitType;
    }

    private synchronized DimUnitType persist(DimUnitType unitType) {
        String unitTypeName = unitType.getName();
        // Re-check inside the lock; a thread that waited here finds the row another thread just
        // inserted and cached.
        DimUnitType persisted = getUnitType(unitTypeName);
        if (persisted == null) {
            persisted = unitTypeDAO.insert(unitType);
            cache.store(unitTypeName, persisted);
            log.debug("Created and cached entry for unit type: {}", persisted);
        }
        return persisted;
    }

    public DimUnitType getUnitType(String unitType) {
        DimUnitType retUnitType = cache.get(unitType);

        if (retUnitType == null) {
            log.debug("No cached unit type found for [{}], checking DB", unitType);
            // A DB hit is cached under the name read back from the row, while a miss is left
            // uncached and is queried again next time.
            retUnitType = unitTypeDAO.getSingleResult(new Object[]{unitType});
            if (retUnitType == null) {
                log.debug("No unit type found for: {}", unitType);
            } else {
                cache.store(retUnitType.getName(), retUnitType);
            }
        } else {
            log.debug("Found unit type [{}] in cache.", unitType);
        }
        return retUnitType;
    }

}
