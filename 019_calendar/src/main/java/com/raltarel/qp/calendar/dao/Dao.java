/*
 * Generic data access for one entity type: create, find by id, update and delete, plus listing or
 * searching with a map of string parameters. Every operation can fail with CalException.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;

import java.util.List;
import java.util.Map;

public interface Dao<E> {

	<E> E create(E entity) throws CalException;

	<E> E findById(Object id) throws CalException;

	List<E> getAll() throws CalException;
	
	<E> E update(E entity) throws CalException;
	
	void delete(E entity) throws CalException;
	
	void deleteById(Object id) throws CalException;

	List<E> getAll(Map<String, List<String>> params) throws CalException;

	List<E> search(Map<String, List<String>> params) throws CalException;
}
