package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Persistence operations for handler entities; find and delete take the concrete entity class plus
 * its id.
 */
public interface BaseHandlerDao<T extends AbstractHandlerJpa> {


	T create(T entity) throws QException;
	
	T findById(Class<T> handlerClass, Object id);
	
	T update(T entity) throws QException;

	void delete(T entity) throws QException;
	
	void deleteById(Class<T> handlerClass, Object id) throws QException;

	/**
	 * Finds the application's handlers for a given handlerDomain.
	 *
	 * @param appId the app's id.
	 * @return list of event names.
	 */
	List<String> findEventsByApplication(Integer appId, HandlerDomain domain);


	/**
	 * Bulk-removes handlers that no unit's template still refers to.
	 */
	void cleanUpTemplates();
}
