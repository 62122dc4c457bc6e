/*
 * Generic create, read, update and delete contract over entities of type E, each step able to fail
 * with a QException.
 */
package com.raltarel.qp.core.domain;

import com.raltarel.qp.exception.QException;

import java.util.List;

public interface Dao<E> {<E> E create(E t) throws QException;
	<E> E findById(Object id) throws QException;
	List<E> getAll() throws QException;
	<E> E update(E t) throws QException;
	void delete(E t) throws QException;
	void deleteById(Object id) throws QException;
}
