/*
 * Serves widget clients by answering questions about branches, queues, services, visits,
 * appointments, customers, variables and devices, and by carrying out visit actions, mostly by
 * forwarding each call to an injected collaborator. The collaborators arrive through setters and
 * the request context through JAX-RS @Context fields; the methods use these fields without null
 * checks, so wiring must finish before any call. Calls that change visits (create, transfer, mark,
 * parameter update, generic event) go through visitBranchSemaphore, and queue visit listings go
 * through queueInfoSemaphore, while other reads go straight to transformers, managers or the
 * management information cache. Methods taking a string unit id first resolve it with unitManager
 * into a branch id and a logic id. Only getBranches and getBranch build their results here, and
 * getBranch checks the "entryPoint" permission first.
 */
package com.raltarel.qp.jiql.core.connectors.internal;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.Command;
import com.raltarel.qp.api.connectors.dto.EntryPoint;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.PresentationPoint;
import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.Result;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.ServicePointData;
import com.raltarel.qp.api.connectors.dto.ServicePointStatus;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyUnit;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitData;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.util.UriInfoUtil;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.connectors.transformers.AppointmentServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.DeviceManagementServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.EntryPointServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.PresentationPointServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.QueueServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.ServicePointServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.TagServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.UserServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.VariableServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.VisitServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.cfm.semaphore.QueueInfoSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.VisitBranchSemaphore;
import com.raltarel.qp.jiql.core.connectors.ConnectorMappingUtil;
import com.raltarel.qp.jiql.core.dm.UnitManager;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.mi.ManagementInformationCache;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

/**
 * Holds no data of its own apart from injected collaborators and request context, and each
 * interface method maps to one of those collaborators.
 */
public class WidgetConnectorBean implements WidgetConnector {
	@Context
	Request request;

	@Context
	HttpServletRequest httpRequest;

	@Context
	UriInfo uriInfo;

	@Context
	HttpHeaders headers;

	/**
	 * Package-private collaborators, each assigned only by its setter further down.
	 */
	DeviceManagementServiceTransformer deviceManagementServiceTransformer;
	BranchManager branchManager;
	QueueServiceTransformer queueServiceTransformer;
	TagServiceTransformer tagServiceTransformer;
	VisitServiceTransformer visitServiceTransformer;
	ServicePointServiceTransformer servicePointServiceTransformer;
	EntryPointServiceTransformer entryPointServiceTransformer;
	UserServiceTransformer userServiceTransformer;
	VariableServiceTransformer variableServiceTransformer;
	PresentationPointServiceTransformer presentationPointServiceTransformer;
	QueueManager queueManager;
	AppointmentServiceTransformer appointmentServiceTransformer;
	CustomerServiceTransformer customerServiceTransformer;
	ManagementInformationCache managementInformationCache;
	UnitManager unitManager;
	SessionManager sessionManager;
	/**
	 * The two semaphores are the only route in this class for visit mutations and for listing
	 * visits in a queue.
	 */
	private VisitBranchSemaphore visitBranchSemaphore;
	private QueueInfoSemaphore queueInfoSemaphore;

	@Override
	public List<TinyBranch> getBranches() throws QException {
		// Copies only the id and name of each branch into a new TinyBranch, so the result is a
		// fresh list that is empty when no branches are found.
		List<TinyBranch> branches = new ArrayList<>();
		for (Branch b1 : this.branchManager.findAllBranches()) {

			TinyBranch b2 = new TinyBranch();
			b2.setId(b1.getId());
			b2.setName(b1.getName());
			branches.add(b2);
		}
		return branches;
	}

	@Override
	public BranchInformation getBranch(Integer branchId) throws QException {
		// Because the permission check runs before the lookup, a caller without permission gets
		// E1094 for any branch id, whether or not that branch exists.
		try {
			SecurityUtil.checkPermission("entryPoint", branchId);
		} catch (AAAException e) {
			// Turns the security failure into a QException with the user name, the module and the
			// branch id as text; string concatenation renders a null id as "null" rather than
			// throwing.
			throw new QException(QExceptionCode.E1094,
					new String[] { e.getCurrentUserName(), e.getModule(), "" + branchId });
		}

		BranchJpa fromBranch = this.branchManager.getBranch(branchId);
		// A missing branch is reported as E8001 with the requested id.
		if (fromBranch == null) {

			throw new QException(QExceptionCode.E8001, new String[] { branchId.toString() });
		}
		// The JPA entity is mapped to the full BranchInformation DTO, not to the tiny form used by
		// getBranches.
		return ConnectorMappingUtil.createFullBranch(fromBranch);
	}

	@Override
	public List<TinyQueue> getQueues(Integer branchId) throws QException {
		return this.queueServiceTransformer.getQueues(branchId);
	}

	@Override
	public TinyQueue getQueue(Integer branchId, Integer queueId) throws QException {
		return this.queueServiceTransformer.getQueueData(branchId, queueId);
	}

	@Override
	public TinyQueue getQueueForService(Integer branchId, Integer serviceId) throws QException {
		// From this entry point the third argument to getQueueForService is always null.
		return this.queueServiceTransformer.getQueueForService(branchId, serviceId, null);
	}

	@Override
	public List<Service> getServices(Integer branchId) throws QException {
		return this.tagServiceTransformer.getServices(branchId);
	}

	@Override
	public Service getService(Integer branchId, Integer serviceId) throws QException {
		return this.tagServiceTransformer.getService(branchId, serviceId);
	}

	@Override
	public Visit createVisitByEntryPointId(String unitId, VisitParameters params, TransferSortPolicy sortPolicy)
			throws QException {
		// The string id is resolved to a unit record, which supplies both the branch id and the
		// branch-scoped logic id used below.
		UnitJpa unit = this.unitManager.getUnitByIdString(unitId);
		// Rejects both an unknown id and a unit of any other type with the same E8111 code; the
		// constant's equals is called so that a null unit type counts as a mismatch instead of
		// throwing.
		if ((unit == null) || (!UnitType.ENTRY_POINT.equals(unit.getUnitType()))) {
			throw new QException(QExceptionCode.E8111, new String[] { unitId });
		}

		// The semaphore receives the logic id, not the string unit id, together with the caller's
		// sort policy.
		return this.visitBranchSemaphore.createVisit(unit.getBranchId(), unit.getLogicId(), params, sortPolicy);
	}

	@Override
	public Visit createVisitByUnitId(String unitId, VisitParameters params, TransferSortPolicy sortPolicy)
			throws QException {
		// Unlike createVisitByEntryPointId, any unit type is accepted here, and an unknown id is
		// reported with E8112 rather than E8111.
		UnitJpa unit = this.unitManager.getUnitByIdString(unitId);
		if (unit == null) {
			throw new QException(QExceptionCode.E8112, new String[] { unitId });
		}
		// The unit's own type is passed as the fifth argument, so the semaphore learns which kind
		// of unit created the visit.
		return this.visitBranchSemaphore.createVisit(unit.getBranchId(), unit.getLogicId(), params, sortPolicy,
				unit.getUnitType());
	}

	@Override
	public Visit createVisit(Integer branchId, Integer entryPointId, VisitParameters params) throws QException {
		// A visit created by branch and entry point id always uses TransferSortPolicy.LAST.
		return this.visitBranchSemaphore.createVisit(branchId, entryPointId, params, TransferSortPolicy.LAST);
	}

	@Override
	public List<ServicePoint> getServicePointsByDeviceType(Integer branchId, String deviceType) throws QException {
		return this.servicePointServiceTransformer.getServicePointsByDeviceType(branchId, deviceType);
	}

	@Override
	public String getRemoteAddr() {
		return this.httpRequest.getRemoteAddr();
	}

	@Override
	public EntryPoint getEntryPointByUnitId(String unitId) throws QException {
		// Only existence is checked here, not the unit type; a missing unit gives E8111 with the
		// requested id.
		UnitJpa unit = this.unitManager.getUnitByIdString(unitId);
		if (unit == null) {
			throw new QException(QExceptionCode.E8111, new String[] { unitId });
		}

		return this.entryPointServiceTransformer.getEntryPoint(unit.getBranchId(), unit.getLogicId());
	}

	@Override
	public EntryPoint getEntryPoint(Integer branchId, Integer entryPointLogicId) throws QException {
		return this.entryPointServiceTransformer.getEntryPoint(branchId, entryPointLogicId);
	}

	@Override
	public List<User> getLoggedInUsers(Integer branchId, String onlyServicePoints) throws QException {
		return this.userServiceTransformer.getUsers(branchId, onlyServicePoints);
	}

	@Override
	public List<TinyVisitInQueue> getVisitsInQueue(Integer branchId, Integer queueId) throws QException {
		// The listing goes through the queue info semaphore rather than the queue transformer used
		// by getQueue.
		return this.queueInfoSemaphore.getTinyVisitsInQueue(branchId, queueId);
	}

	@Override
	public List<TinyVisit> findVisits(Integer branchId, UriInfo info) throws QException {
		// Collects the request's query parameters as a map from name to all of its values, passing
		// the "visits" key to UriInfoUtil, and hands that map to the visit transformer.
		Map<String, List<String>> parameters = UriInfoUtil.getParameters(info, "visits");
		return this.visitServiceTransformer.findVisits(branchId, parameters);
	}

	@Override
	public void transferVisitToServicePointPool(Integer branchId, Integer servicePointId,
			TransferParams transferParams) throws QException {
		// All three transfer methods report UnitType.ENTRY_POINT as the source unit type, whatever
		// the caller actually is.
		this.visitBranchSemaphore.transferVisitToServicePointPool(branchId, servicePointId, UnitType.ENTRY_POINT,
				transferParams);
	}

	@Override
	public void transferVisitToUserPool(Integer branchId, Integer userId, TransferParams transferParams)
			throws QException {
		this.visitBranchSemaphore.transferVisitToUserPool(branchId, userId, UnitType.ENTRY_POINT, transferParams);
	}

	@Override
	public void transferVisitToQueue(Integer branchId, Integer queueId, TransferParams transferParams)
			throws QException {
		this.visitBranchSemaphore.transferVisitToQueue(branchId, queueId, UnitType.ENTRY_POINT, transferParams);
	}

	@Override
	public List<PresentationPoint> getPresentationPointsByDeviceType(Integer branchId, String deviceType)
			throws QException {
		return this.presentationPointServiceTransformer.getPresentationPointsByDeviceType(branchId, deviceType);
	}

	@Override
	public ServicePointStatus getServicePointStatusForDisplay(Integer branchId, String unitId) throws QException {
		// The unit id is passed on as a string together with the branch id; no unitManager lookup
		// happens here.
		return this.servicePointServiceTransformer.getServicePointStatusForDisplay(branchId, unitId);
	}

	@Override
	public List<Queue> getQueueData(Integer branchId) throws QException {
		// Served by the queue manager, not by the queue transformer used for the tiny queue views.
		return this.queueManager.getQueueData(branchId);
	}

	@Override
	public void removeTicketFromQueue(Integer visitId) {
	}

	@Override
	public List<VisitData> getVisitData(Integer branchId, Integer queueTemplateOrigId) throws QException {
		// The caller gives a queue template's original id, which CommonUtil.calculateQueueId
		// converts with the branch id into the queue id that the cache lookup expects.
		return this.managementInformationCache.getVisitData(branchId,
				CommonUtil.calculateQueueId(branchId, queueTemplateOrigId));
	}

	@Override
	public List<ServicePointData> getServicePointData(Integer branchId) throws QException {
		// Read from the management information cache, not from the service point transformer.
		return this.managementInformationCache.getServicePointData(branchId);
	}

	@Override
	public List<User> getCurrentLoggedInUsers(Integer branchId, Long servicePoint) throws QException {
		// Answered from session state: users with started sessions in the branch, filtered by the
		// given service point value.
		return this.sessionManager.getUsersWithStartedSessions(branchId, servicePoint);
	}

	@Override
	public List<Appointment> getAppointmentsForBranch(Integer branchId) throws QException {
		return this.appointmentServiceTransformer.getAppointments(branchId);
	}

	@Override
	public Appointment getAppointmentForBranch(Integer branchId, Integer appointmentId) throws QException {
		// The appointment is loaded by id alone, so the branch check below decides whether it is
		// returned.
		Appointment appointment = this.appointmentServiceTransformer.getAppointment(appointmentId);
		// Compares int values rather than the Integer objects, so equal ids outside the
		// small-integer cache still match; an appointment in branch 3 requested under branch 4
		// gives null instead of an exception.
		if (appointment.getBranchId().intValue() == branchId.intValue()) {
			return appointment;
		}
		return null;
	}

	@Override
	public Appointment getAppointmentByExternalId(String externalId) throws QException {
		// Looks up by the external string id through an overload of getAppointment, with no branch
		// check.
		return this.appointmentServiceTransformer.getAppointment(externalId);
	}

	@Override
	public List<Appointment> findAppointments(UriInfo uriInfo) throws QException {
		return this.appointmentServiceTransformer.findAppointments(uriInfo);
	}

	@Override
	public GenericCustomer getAppointmentCustomer(Long customerId) throws QException {
		// Customers reached through appointments come from the appointment transformer, while
		// getCustomer below uses the customer transformer.
		return this.appointmentServiceTransformer.getCustomer(customerId);
	}

	@Override
	public List<GenericCustomer> findAppointmentCustomers(UriInfo info) throws QException {
		return this.appointmentServiceTransformer.findCustomers(info);
	}

	@Override
	public GenericCustomer getCustomer(Long customerId) throws QException {
		return this.customerServiceTransformer.getCustomer(customerId);
	}

	@Override
	public List<GenericCustomer> findCustomers(UriInfo info) throws QException {
		return this.customerServiceTransformer.findCustomers(this.uriInfo);
	}

	@Override
	public void updateCustomer(Long customerId, GenericCustomer customer) throws QException {
		// The id and the new customer data are passed on unchanged; no local validation happens
		// before the transformer is called.
		this.customerServiceTransformer.updateCustomer(customerId, customer);
	}

	@Override
	public GlobalVariable getGlobalVariable(String name) throws QException {
		// Global variables are keyed by name alone; branch variables below are keyed by branch id
		// and name.
		return this.variableServiceTransformer.getGlobalVariable(name);
	}

	@Override
	public void setGlobalVariable(GlobalVariable globalVariable) throws QException {
		this.variableServiceTransformer.setGlobalVariable(globalVariable);
	}

	@Override
	public List<GlobalVariable> getGlobalVariables() throws QException {
		return this.variableServiceTransformer.getGlobalVariables();
	}

	@Override
	public void deleteGlobalVariable(String name) throws QException {
		this.variableServiceTransformer.deleteGlobalVariable(name);
	}

	@Override
	public BranchVariable getBranchVariable(Integer branchId, String name) throws QException {
		return this.variableServiceTransformer.getBranchVariable(branchId, name);
	}

	@Override
	public void setBranchVariable(Integer branchId, BranchVariable branchVariable) throws QException {
		this.variableServiceTransformer.setBranchVariable(branchId, branchVariable);
	}

	@Override
	public List<BranchVariable> getBranchVariables(Integer branchId) throws QException {
		return this.variableServiceTransformer.getBranchVariables(branchId);
	}

	@Override
	public void deleteBranchVariable(Integer branchId, String name) throws QException {
		this.variableServiceTransformer.deleteBranchVariable(branchId, name);
	}

	@Override
	public Visit getVisit(Integer branchId, Long visitId) throws QException {
		// Reading a visit goes straight to the transformer, while updating its parameters at
		// updateVisitParameters goes through the semaphore.
		return this.visitServiceTransformer.getVisit(branchId, visitId);
	}

	@Override
	public Visit updateVisitParameters(Integer branchId, Long visitId, Map<String, String> parameters)
			throws QException {
		// Returns the visit as the semaphore gives it back after the update, so callers see the
		// new parameter values without a second read.
		return this.visitBranchSemaphore.updateVisitParameters(branchId, visitId, parameters);
	}

	@Override
	public List<TinyUnit> getUnits(Integer branchId) throws QException {
		return this.deviceManagementServiceTransformer.getUnits(branchId);
	}

	@Override
	public Result handleUnitCommand(Long unitId, Command command) throws QException {
		// Unit commands are addressed by a numeric unit id, unlike the string ids resolved by
		// unitManager elsewhere.
		return this.deviceManagementServiceTransformer.handleUnitCommand(unitId, command);
	}

	public UserStatus addMark(Integer branchId, Long visitId, Integer markId, Integer servicePointLogicId)
			throws QException {
		// Adds a mark identified by its numeric id and returns the user status the semaphore
		// reports afterwards.
		return this.visitBranchSemaphore.addMark(branchId, visitId, markId, servicePointLogicId);
	}

	@Override
	public UserStatus addMarkByName(Integer branchId, Long visitId, String markName, Integer servicePointLogicId)
			throws QException {
		// Same as addMark, but the mark is identified by name instead of by id.
		return this.visitBranchSemaphore.addMarkByName(branchId, visitId, markName, servicePointLogicId);
	}

	@Override
	public void addGenericVisitEvent(Integer branchId, Integer entryPointLogicId, Long visitId, String eventName,
			Map<String, String> parameters) throws QException {
		// The event is recorded against the entry point logic id, with UnitType.ENTRY_POINT as its
		// unit type.
		this.visitBranchSemaphore.addGenericVisitEvent(branchId, entryPointLogicId, visitId, eventName, parameters,
				UnitType.ENTRY_POINT);
	}

	/**
	 * Each setter below is the only way its collaborator is assigned, and the methods above depend
	 * on it being set first.
	 */
	public void setBranchManager(BranchManager branchManager) {
		this.branchManager = branchManager;
	}

	public void setQueueServiceTransformer(QueueServiceTransformer queueServiceTransformer) {
		this.queueServiceTransformer = queueServiceTransformer;
	}

	public void setTagServiceTransformer(TagServiceTransformer tagServiceTransformer) {
		this.tagServiceTransformer = tagServiceTransformer;
	}

	public void setVisitServiceTransformer(VisitServiceTransformer visitServiceTransformer) {
		this.visitServiceTransformer = visitServiceTransformer;
	}

	public void setServicePointServiceTransformer(ServicePointServiceTransformer servicePointServiceTransformer) {
		this.servicePointServiceTransformer = servicePointServiceTransformer;
	}

	public void setEntryPointServiceTransformer(EntryPointServiceTransformer entryPointServiceTransformer) {
		this.entryPointServiceTransformer = entryPointServiceTransformer;
	}

	public void setUserServiceTransformer(UserServiceTransformer userServiceTransformer) {
		this.userServiceTransformer = userServiceTransformer;
	}

	public void setVariableServiceTransformer(VariableServiceTransformer variableServiceTransformer) {
		this.variableServiceTransformer = variableServiceTransformer;
	}

	public void setPresentationPointServiceTransformer(
			PresentationPointServiceTransformer presentationPointServiceTransformer) {
		this.presentationPointServiceTransformer = presentationPointServiceTransformer;
	}

	public void setQueueManager(QueueManager queueManager) {
		this.queueManager = queueManager;
	}

	public void setAppointmentServiceTransformer(AppointmentServiceTransformer appointmentServiceTransformer) {
		this.appointmentServiceTransformer = appointmentServiceTransformer;
	}

	public void setCustomerServiceTransformer(CustomerServiceTransformer customerServiceTransformer) {
		this.customerServiceTransformer = customerServiceTransformer;
	}

	public void setManagementInformationCache(ManagementInformationCache managementInformationCache) {
		this.managementInformationCache = managementInformationCache;
	}

	public void setUnitManager(UnitManager unitManager) {
		this.unitManager = unitManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setDeviceManagementServiceTransformer(
			DeviceManagementServiceTransformer deviceManagementServiceTransformer) {
		this.deviceManagementServiceTransformer = deviceManagementServiceTransformer;
	}

	/**
	 * Visit creation, transfers, marks, parameter updates and generic events all depend on this
	 * semaphore.
	 */
	public void setVisitBranchSemaphore(VisitBranchSemaphore visitBranchSemaphore) {
		this.visitBranchSemaphore = visitBranchSemaphore;
	}

	/**
	 * getVisitsInQueue is the only method that needs this semaphore.
	 */
	public void setQueueInfoSemaphore(QueueInfoSemaphore queueInfoSemaphore) {
		this.queueInfoSemaphore = queueInfoSemaphore;
	}
}
