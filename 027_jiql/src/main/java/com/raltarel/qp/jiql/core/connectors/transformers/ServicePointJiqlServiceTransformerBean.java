/*
 * Maps service point records held by ServicePointManager into ServicePoint connector DTOs. A
 * single point is found by a unit id built from the branch id and the logic id. Lists are found by
 * branch together with a device type or a pool-transfer filter. Records become DTOs through
 * createServicePoint, which skips the parameter map, or createFullServicePoint, which adds it.
 * getServicePointStatusForDisplay resolves a unit id string through UnitManager and then reuses
 * getServicePoint. Collaborators are set through plain setters before use.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.ServicePointStatus;
import com.raltarel.qp.core.connectors.transformers.ServicePointServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.ServicePointManager;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cfm.VisitManager;
import com.raltarel.qp.jiql.core.cfm.WorkProfileManager;
import com.raltarel.qp.jiql.core.dm.UnitManager;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicePointJiqlServiceTransformerBean implements ServicePointServiceTransformer {

	private final Logger log = LoggerFactory.getLogger(getClass());
	private ServicePointManager servicePointManager;
	private SessionManager sessionManager;
	private UnitManager unitManager;
	private VisitManager visitManager;
	private WorkProfileManager workProfileManager;

	public void setServicePointManager(ServicePointManager servicePointManager) {
		this.servicePointManager = servicePointManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setUnitManager(UnitManager unitManager) {
		this.unitManager = unitManager;
	}

	public void setVisitManager(VisitManager visitManager) {
		this.visitManager = visitManager;
	}

	public void setWorkProfileManager(WorkProfileManager workProfileManager) {
		this.workProfileManager = workProfileManager;
	}

	/**
	 * Unlike the list methods, this returns the full form, with the parameter map added after the
	 * basic mapping. It throws E8000 with the logic id and branch id when no record exists.
	 */
	@Override
	public ServicePoint getServicePoint(Integer branchId, Integer servicePointLogicId) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Get Service Point, branch id {}, service point {}", branchId, servicePointLogicId);
		}

		// The manager is keyed by a single Long unit id, so the branch id, the per-branch logic id
		// and the SERVICE_POINT type are combined into that key.
		Long servicePointId = CommonUtil.createUnitId(branchId, servicePointLogicId, UnitType.SERVICE_POINT);
		ServicePointJpa servicePointJpa = servicePointManager.getServicePoint(servicePointId);
		if (servicePointJpa == null) {
			throw new QException(QExceptionCode.E8000, new String[] { servicePointLogicId.toString(),
					branchId.toString() });
		}

		ServicePoint servicePoint = createServicePoint(servicePointJpa);

		servicePoint.setParameters(transformFromSerializableToObjectMap(servicePointJpa));
		servicePoint.setProfileUnitName(servicePointJpa.getProfileUnitName());
		return servicePoint;
	}

	/**
	 * Uses the basic mapping, so the returned service points carry no parameter map.
	 */
	@Override
	public List<ServicePoint> getServicePointsByDeviceType(Integer branchId, String deviceType) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Get Service Point by Device Type, branch id {}, device type {}", branchId, deviceType);
		}
		List<ServicePointJpa> servicePointJpas = servicePointManager.getServicePointsByDeviceType(branchId, deviceType);
		return createServicePointList(servicePointJpas);
	}

	@Override
	public List<ServicePoint> getServicePointsValidForServicePointPoolTransfer(Integer branchId) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Get Service Points valid for Service Point Pool Transfer, branch id {}", branchId);
		}
		List<ServicePointJpa> servicePointJpas = servicePointManager
				.getServicePointsValidForServicePointPoolTransfer(branchId);
		return createServicePointList(servicePointJpas);
	}

	public List<ServicePoint> getServicePointsValidForUserPoolTransfer(Integer branchId) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Get Service Points valid for User Pool Transfer, branch id {}", branchId);
		}
		List<ServicePointJpa> servicePointJpas = servicePointManager.getServicePointsValidForUserPoolTransfer(branchId);
		return createServicePointList(servicePointJpas);
	}

	/**
	 * Runs the same query as getServicePointsByDeviceType but maps each record with
	 * createFullServicePoint, so parameters are included.
	 */
	@Override
	public List<ServicePoint> getFullServicePointsByDeviceType(Integer branchId, String deviceType) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Get Full Service Point by Device Type, branch id {}, device type {}", branchId, deviceType);
		}
		List<ServicePointJpa> servicePointJpas = servicePointManager.getServicePointsByDeviceType(branchId, deviceType);
		return createFullServicePointList(servicePointJpas);
	}

	public void addGenericServicePointEvent(Integer branchId, Integer servicePointId, String eventName,
			Map<String, String> parameters) {
	}

	/**
	 * Returns null when the session has no work profile id, and otherwise returns the manager's
	 * tiny work profile.
	 */
	private WorkProfileJpa getTinyWorkProfile(SessionJpa session) throws QException {
		if (session.getWorkProfileId() != null) {
			return workProfileManager.getTinyWorkProfile(session.getWorkProfileId());
		}
		return null;
	}

	/**
	 * Returns null when the session has no visit id, and otherwise returns the visit loaded by
	 * VisitManager.
	 */
	private VisitJpa getVisit(SessionJpa session) throws QException {
		if (session.getVisitId() != null) {
			return visitManager.getVisit(session.getVisitId());
		}
		return null;
	}

	/**
	 * A null input list yields an empty result, and the input order is kept.
	 */
	protected List<ServicePoint> createServicePointList(List<ServicePointJpa> servicePointJpas) {
		List<ServicePoint> connectorServicePoints = new ArrayList<ServicePoint>();
		if (servicePointJpas != null) {
			for (ServicePointJpa servicePointJpa : servicePointJpas) {
				connectorServicePoints.add(createServicePoint(servicePointJpa));
			}
		}
		return connectorServicePoints;
	}

	/**
	 * The unitId parameter is cast to String, so a stored value of any other type throws
	 * ClassCastException. A device type string "a,b" becomes ["a","b"]; because String.split drops
	 * trailing empty strings, "a," becomes ["a"].
	 */
	protected ServicePoint createServicePoint(ServicePointJpa servicePointJpa) {
		ServicePoint servicePoint = new ServicePoint();
		servicePoint.setName(servicePointJpa.getName());
		servicePoint.setId(servicePointJpa.getLogicId());
		servicePoint.setState(servicePointJpa.getState());
		servicePoint.setUnitId((String) servicePointJpa.getParameter("unitId"));
		servicePoint.setProfileUnitName(servicePointJpa.getProfileUnitName());
		if (servicePointJpa.getDeviceTypes() != null) {
			servicePoint.setDeviceTypes(servicePointJpa.getDeviceTypes().split(","));
		}
		return servicePoint;
	}

	protected List<ServicePoint> createFullServicePointList(List<ServicePointJpa> servicePointJpas) {
		List<ServicePoint> connectorServicePoints = new ArrayList<ServicePoint>();
		if (servicePointJpas != null) {
			for (ServicePointJpa servicePointJpa : servicePointJpas) {
				connectorServicePoints.add(createFullServicePoint(servicePointJpa));
			}
		}
		return connectorServicePoints;
	}

	/**
	 * Maps the same fields as createServicePoint and also attaches the full parameter map.
	 */
	protected ServicePoint createFullServicePoint(ServicePointJpa servicePointJpa) {
		ServicePoint servicePoint = new ServicePoint();
		servicePoint.setName(servicePointJpa.getName());
		servicePoint.setId(servicePointJpa.getLogicId());
		servicePoint.setState(servicePointJpa.getState());
		servicePoint.setUnitId((String) servicePointJpa.getParameter("unitId"));
		servicePoint.setParameters(transformFromSerializableToObjectMap(servicePointJpa));
		servicePoint.setProfileUnitName(servicePointJpa.getProfileUnitName());
		if (servicePointJpa.getDeviceTypes() != null) {
			servicePoint.setDeviceTypes(servicePointJpa.getDeviceTypes().split(","));
		}
		return servicePoint;
	}

	/**
	 * Returns null rather than an empty map when the record has no parameter names. Otherwise it
	 * builds a new HashMap with one entry per name, holding that name's current value.
	 */
	private Map<String, Object> transformFromSerializableToObjectMap(ServicePointJpa servicePointJpa) {
		Map<String, Object> objectParameters = null;
		if (servicePointJpa.getParameterNames() != null) {
			objectParameters = new HashMap<String, Object>();
			for (String key : servicePointJpa.getParameterNames()) {
				objectParameters.put(key, servicePointJpa.getParameter(key));
			}
		}
		return objectParameters;
	}

	/**
	 * The unit id string is resolved to a unit whose logic id feeds getServicePoint, so an unknown
	 * service point raises E8000 there. Only the state is copied into the returned status.
	 */
	@Override
	public ServicePointStatus getServicePointStatusForDisplay(Integer branchId, String unitId) throws QException {
		UnitJpa unitByUnitId = unitManager.getUnitByIdString(unitId);
		ServicePoint servicePoint = getServicePoint(branchId, unitByUnitId.getLogicId());
		ServicePointStatus retval = new ServicePointStatus();
		retval.setState(servicePoint.getState());
		return retval;
	}

}
