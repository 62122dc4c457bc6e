package com.raltarel.qp.stat.shared.repository;

import com.raltarel.qp.stat.event.InvalidEventException;
import com.raltarel.qp.stat.event.InvalidEventFormatException;
import com.raltarel.qp.stat.monitoring.agent.dao.DoubleColumnStatDAO;
import com.raltarel.qp.stat.shared.dao.DoubleColumnStatTable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DoubleColumnRepository<Entity extends DoubleColumnStatTable, DAO extends DoubleColumnStatDAO>{

    private final DAO dao; 
    private final EntityCache<Object, Entity> cache = new EntityCache<Object, Entity>();; 
    private final Logger log;
    
    /**
     * Constructor that set the log class
     * 
     * @param dao
     */
    public DoubleColumnRepository(DAO dao) {
        this.log = LoggerFactory.getLogger(getClass());
        this.dao = dao; 
    }
    
    /**
     * Method that first tries to fetch the entity in the cache, then by fetching the result in the persistent store.
     * If nothing is found, a new entity is created.
     * 
     * @param entity
     * @return
     * @throws InvalidEventException
     */
    public Entity getOrCreateEntity(final Entity entity) throws InvalidEventException {
        // Validation runs first, so a null entity or empty value never reaches the cache or the
        // DAO.
        validateEvent(entity);
        Entity loadedEntity = getByValue(entity.getValue());
        if(loadedEntity != null){
            return loadedEntity;
        }
        
        // Only reached when neither the cache nor the store has the value. The inserted entity is
        // cached under the value it returns, so the next lookup skips the DAO.
        Entity newEntity = (Entity) dao.insert(entity); 
        
        cache.store(newEntity.getValue(), newEntity);
        log.debug("Created new entity for : " + entity.getValue()); 
        return newEntity;
    }
    
    /**
     * Finds an entity by the given value, searches cache first, and then 
     * the repository/persistent store. 
     * 
     * @param value
     */
    public Entity getByValue(String value){
        // Cache and lookups are keyed by the entity's value string. The cache belongs to this
        // repository instance and is not shared.
        Entity entity = cache.get(value);
        if (entity != null) {
            return entity;
        }
        log.debug("No cached entity found");
        entity = (Entity) dao.getSingleResult(value);
        // Only hits are cached. A value that is not found is queried again on every call, and null
        // is returned.
        if(entity != null){
            cache.store(value, entity);
            return entity;
        }
        log.debug("No persisted entity found for : {}", value);
        return null;
    }

    /**
     * Simple validation of the entity, checks for objet != null, and that the value is correct
     * @param entity
     * @throws InvalidEventFormatException
     */
    protected void validateEvent(DoubleColumnStatTable entity) throws InvalidEventFormatException {
        if (entity == null) {
            throw new InvalidEventFormatException("Entity is null");
        }
        // StringUtils.isEmpty rejects null and "", but a whitespace-only value passes.
        if (StringUtils.isEmpty(entity.getValue())) {
            throw new InvalidEventFormatException(dao.getValueColumnName() + " is empty");
        }
    }
}
