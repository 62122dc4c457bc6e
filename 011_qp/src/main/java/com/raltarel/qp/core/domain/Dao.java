package com.raltarel.qp.core.domain;

import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.TreeMap;

/**
 * The DAO interface that all DAO implementations must implement.
 *
 * @param <E> the entity type
 *
 */
public interface Dao<E> {

    //Interface
	/**
	 * Creates an entity
	 * 
	 * @param entity
	 * @return the entity object
	 * @throws QException
	 */
    <E> E create(E entity) throws QException;

    /**
     * updates an entity
     * 
     * @param entity
     * @return the entity object
     * @throws QException
     */
    <E> E update(E entity) throws QException;

    /**
     * updates multiple entities at once
     * 
     * @param entityList
     * @return the entity list
     * @throws QException
     */
    <E> List<E> updateAll(List<E> entityList) throws QException;

    /**
     * deletes an entity
     * 
     * @param entity
     * @throws QException
     */
    void delete(E entity) throws QException;

    /**
     * deletes an entity for an id
     * 
     * @param id
     * @throws QException
     */
    void deleteById(Object id) throws QException;

    /**
     * deletes all entities of this type
     * 
     * @throws QException
     */
    void deleteAll() throws QException;

    /**
     * finds an entity for an id
     * 
     * @param id
     * @return the entity object
     * @throws QException
     */
    <E> E findById(Object id) throws QException;

    /**
     * gets all entities of this type
     * 
     * @return a list of entities
     * @throws QException
     */
    List<E> getAll() throws QException;

    /**
     * Checks whether an entity matching all given field values exists
     * 
     * @param parameters
     * @return boolean
     * @throws QException
     */
    boolean exists(TreeMap<String, Object> parameters) throws QException;

}
