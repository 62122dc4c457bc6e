/*
 * Declares the service point operations of the cfm layer: opening and closing a user's session at
 * a service point, listing a branch's service points with or without a transfer filter, fetching
 * the next visit, tracking sessions in the store-next state per branch, and recording generic
 * service point events. Most operations take an EventTime and return a CfmResult that carries the
 * affected session, service point and events. All methods except getSessionsInStoreNext and
 * removeSessionFromInStoreNext declare QException.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ServicePointManager {
	CfmResult startServicePointSession(EventTime eventTime, SessionJpa session, Long servicePointId) throws QException;
	/**
	 * sendEvent is passed on both to creating the user's end event and to sending the end command.
	 */
	CfmResult endServicePointSession(EventTime eventTime, SessionJpa session, Long servicePointId, boolean sendEvent) throws QException;
	List<ServicePointJpa> getServicePoints(Integer branchId) throws QException;
	List<ServicePointJpa> getServicePointsByDeviceType(Integer branchId, String deviceType) throws QException;
	List<ServicePointJpa> getServicePointsValidForServicePointPoolTransfer(Integer branchId) throws QException;
	List<ServicePointJpa> getServicePointsValidForUserPoolTransfer(Integer branchId) throws QException;
	ServicePointJpa getServicePoint(Long servicePointId) throws QException;
	ServicePointJpa getTinyServicePoint(Long servicePointId) throws QException;
	QueueElementJpa nextVisit(Integer branchId, SessionJpa session) throws QException;
	CfmResult putSessionInStoreNextState(EventTime eventTime, Integer branchId, SessionJpa session, ServicePointJpa servicePoint) throws QException;
	Set<Long> getSessionsInStoreNext(Integer branchId);
	/**
	 * Declares no checked exception; the implementation below logs any failure and returns null
	 * instead.
	 */
	CfmResult removeSessionFromInStoreNext(EventTime eventTime, Integer branchId, Long sessionId) ;
	UserStatus getLatestUserServicePointSessionStart(Integer branchId, Long servicePointId) throws QException;
	CfmResult addGenericServicePointEvent(EventTime eventTime, Integer branchId, Integer servicePointLogicId, String eventName, Map<String, String> parameters) throws QException;
	void update(ServicePointJpa servicePoint) throws QException;
}
