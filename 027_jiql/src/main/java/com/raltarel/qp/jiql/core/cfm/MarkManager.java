package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.MarkJpa;
import com.raltarel.qp.jiql.core.domain.cfm.MarkTypeJpa;

import java.util.List;

/**
 * Lookups for marks and mark types, throwing QException.
 */
public interface MarkManager {

	/**
	 * get all marks from branch(B) by type
	 * 
	 * @param branchId  the branchId
	 * @param markTypeId the markTypeId
	 * @return {@link List}
	 * @throws QException
	 */
	public List<MarkJpa> getMarks(Integer branchId, Integer markTypeId) throws QException;

	/**
	 * get all markTypes from branch(B)
	 * 
	 * @param branchId the branchId
	 * @return {@link List}
	 * @throws QException
	 */
	public List<MarkTypeJpa> getMarkTypes(Integer branchId) throws QException;

	/**
	 * get the mark by markId
	 * 
	 * @param markId the markId
	 * @return {@link MarkJpa}
	 * @throws QException
	 */
	public MarkJpa getMark(Integer markId) throws QException;
	
	/**
	 * get the mark by markTypeName and mark code
	 * 
	 * @param markTypeName  the markTypeName
	 * @param code the markCode
	 * @return {@link MarkJpa}
	 * @throws QException
	 */
	public MarkJpa getMarkByCode(String markTypeName, Integer code) throws QException;
	
	
	/**
	 * get the mark by markTypeOrigId and mark code
	 * 
	 * @param markTypeOrigId  the markTypeOrigId
	 * @param code the markCode
	 * @return {@link MarkJpa}
	 * @throws QException
	 */
	public MarkJpa getMarkByCode(Integer markTypeOrigId, Integer code) throws QException;
	

	
	/**
	 * get all marks by ids
	 * 
	 * @param markIdList the marks ids
	 * @return {@link List}
	 * @throws QException
	 */
	public List<MarkJpa> getMarks(List<Integer> markIdList) throws QException;

	/**
	 *  Get the first mark with the given name, else return null
	 *  
	 *  @param markName
	 *  @return {@link MarkJpa}
	 *  @throws QException
	 */
	public MarkJpa getMarkByName(String markName) throws QException;
	
}
