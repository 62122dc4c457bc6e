package com.raltarel.qp.jiql.core.mi;

import com.raltarel.qp.api.connectors.dto.ServicePointData;
import com.raltarel.qp.api.connectors.dto.ServicePointState;
import com.raltarel.qp.api.connectors.dto.VisitData;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Read side of the Management Information data, keyed by branch and, where given, by queue.
 */
public interface ManagementInformationCache {

	
	/**
	 * Returns the number of open service points on the branch.
	 */
	public Integer getOpenServicePoints(Integer branchId);
	
	/**
	 * Returns the number of open service points for the specified queue on the branch.
	 */
	public Integer getOpenServicePoints(Integer branchId, Long queueId);
	
	/**
	 * Estimated waiting time for one queue of the branch.
	 */
	public Integer getEstimatedWaitingTime(Integer branchId, Long queueId);
	
	/**
	 * Returns the number of customers served.
	 */
	public Integer getCustomersServed(Integer branchId, Long queueId) throws QException; 
	
	/**
	 * Returns the total number of customers waiting in the branch.
	 */
	public Integer getCustomersWaiting(Integer branchId);

	/**
	 * Returns the longest waiting time among customers
	 * waiting in the branch.
	 */
	public Integer getMaxWaitingTime(Integer branchId);
	
	/** Gets the average waiting time among waiting customers in the branch */
	public Integer getAverageWaitingTime(Integer branchId);
	
	/**
	 * Returns the total waiting time for the specified branch.
	 */
	public Integer getTotalWaitingTime(Integer branchId);
	
	/**
	 * Returns the total waiting time of all 
	 * appointments in the queue.
	 */
	public Integer getAppointmentWaitingTime(Integer branchId, Long queueid);
	
	/**
	 * Returns the total number of customers being served at this moment in
	 * the specified branch.
	 */
	public Integer getCustomersBeingServed(Integer branchId);
	
	
	/**
	 * Returns a list of visits for the specified branch and/or queue.
	 */
	public List<VisitData> getVisitData(Integer branchId, Long queueId);

	
	/**
	 * Returns a list of servicepoint data for all service points in the specified branch.
	 */
	public List<ServicePointData> getServicePointData(Integer branchId) throws QException;

	/**
	 * Call when service is stopped to do teardown of cache.
	 */
	public void teardown();

	/**
	 * Overrides the stored state of one service point. It is looked up by service point ID alone,
	 * with no branch.
	 */
	public void setServicePointState(Long servicePointId, ServicePointState state);


}
