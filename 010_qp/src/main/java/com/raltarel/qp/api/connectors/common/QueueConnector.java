package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Gets the Queues from the Queue Presentation API
 * 
 */
public interface QueueConnector {
	
	/**
	 * Gets the available queues for a branch
	 * @param branchId
	 * @return the queue list
	 * @throws QException
	 */
	public List<TinyQueue> getQueues(Integer branchId) throws QException;
	
	/**
	 * Gets the queue for a branch
	 * @param branchId
	 * @param queueId
	 * 
	 * @return the queue
	 * @throws QException
	 */
	public TinyQueue getQueue(Integer branchId, Integer queueId) throws QException;
	
	/**
	 * Gets the visits in queue for a branch
	 * @param branchId
	 * @param queueId
	 * 
	 * @return the visit list
	 * @throws QException
	 */
	public List<TinyVisitInQueue> getVisitsInQueue(Integer branchId, Integer queueId) throws QException;

	
	/**
	 * Gets the full visits in queue for a branch
	 * @param branchId
	 * @param queueId
	 * 
	 * @return the visit list
	 * @throws QException
	 */
	public List<Visit> getFullVisitsInQueue(Integer branchId, Integer queueId) throws QException;
	
}
