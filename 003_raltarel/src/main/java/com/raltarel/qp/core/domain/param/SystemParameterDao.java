package com.raltarel.qp.core.domain.param;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

/**
 * Database access for per-profile parameters. Unlike the cache manager, findByGroup here spans all
 * profiles. getSystemParameter returns null when no row matches.
 */
@Local
public interface SystemParameterDao extends Dao<SystemParameterJpa> {

	/**
	 * @param profileId the profile to get the parameters for
	 */
	public List<SystemParameterJpa> getParameters(Integer profileId) throws QException;

	/**
	 * @param key the unique key of the parameter.
	 * @param profileId the profile to get the parameters for
	 */
	public SystemParameterJpa getSystemParameter(Integer profileId, String key) throws QException;
	
	/**
	 * @param key the unique key of the parameter.
	 * @param profileId the profile to get the parameter for
	 */
	public boolean parameterExists(Integer profileId, String key) throws QException;
	
	/**
	 * Searches for parameters whose id starts with the given group.
	 * @param group the group name of the def
	 */
	public List<SystemParameterJpa> findByGroup(String group) throws QException;
}
