/*
 * Declares lookups of transfer targets and three ways to move a visit away from an outgoing
 * service point: into another service point's pool, into a user's pool, or into a queue. Each
 * method declares QException.
 */
package com.raltarel.qp.api.connectors.common;

import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface TransferConnector {

	public List<User> getLoggedInUsers(Integer branchId, String deviceType) throws QException;

	/**
	 * Candidate receivers for transferVisitToUserPool, as seen from the given service point.
	 */
	public List<User> getUserLoggedInToServicePointValidForUserPoolTransfer(Integer servicePointId)
																		throws QException;

	public List<ServicePoint> getServicePointsValidForServicePointPoolTransfer(Integer servicePointId)
																		throws QException;

	public void transferVisitToServicePointPool(
												Integer otherServicePointId,
												Integer outgoingServicePointId,
												TransferParams params) throws QException;

	public void transferVisitToUserPool(
										Integer otherUserId,
										Integer outgoingServicePointId,
										TransferParams params) throws QException;

	/**
	 * The queue id replaces a pool owner as target.
	 */
	public void transferVisitToQueue(
			Integer queueId,
			Integer outgoingServicePointId,
			TransferParams params) throws QException;

}
