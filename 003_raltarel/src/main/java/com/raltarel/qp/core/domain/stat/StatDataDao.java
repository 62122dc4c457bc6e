package com.raltarel.qp.core.domain.stat;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface StatDataDao extends Dao<StatDataJpa> {

	/**
	 * Get all stat data 
	 * @throws QException
	 */
	public List<StatDataJpa> getAllStatData() throws QException;
	
	/**
	 * Get a page of stat data messages, ordered by saved date
	 * @throws QException
	 */
	public List<StatDataJpa> getStatDataMessages(Integer count, Integer startFrom) throws QException;
	
	/**
	 * Counts messages whose resend flag is true.
	 */
	public Long getUnsentStatMessageCount() throws QException;
	
	
	/**
	 * Id of the oldest saved message, or -1 if there are none.
	 */
	public Integer getNextMessageId() throws QException;
	
	
	public void deleteSentMessages() throws QException;
}
