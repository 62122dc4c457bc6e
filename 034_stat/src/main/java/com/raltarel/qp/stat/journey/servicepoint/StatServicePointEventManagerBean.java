/*
 * Turns one incoming service point event into one row of the service point fact table.
 * handleServicePointEvent validates the event, then resolves each dimension the event refers to
 * (branch, service point, event type, staff), finding or creating rows through the injected DAOs
 * and repositories. It then inserts the fact and writes the new row id back onto the event.
 * Several lookups read their inputs with getAndRemove calls on the event's parameter map, so the
 * map is copied before the lookups and set back on the event in a finally block.
 */
package com.raltarel.qp.stat.journey.servicepoint;

import com.raltarel.qp.api.event.ServicePointEventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.DimStaff;
import com.raltarel.qp.stat.db.scd.dao.DimBranchDAO;
import com.raltarel.qp.stat.db.scd.dao.DimStaffDAO;
import com.raltarel.qp.stat.event.InvalidEventException;
import com.raltarel.qp.stat.event.InvalidEventResourceException;
import com.raltarel.qp.stat.event.servicepoint.StatServicePointEvent;
import com.raltarel.qp.stat.journey.repository.DimServicePointRepository;
import com.raltarel.qp.stat.journey.servicepoint.dao.FactServicePointEventDAO;
import com.raltarel.qp.stat.journey.servicepoint.dto.DimServicePointEventType;
import com.raltarel.qp.stat.journey.servicepoint.dto.FactServicePointEvent;
import com.raltarel.qp.stat.journey.servicepoint.repository.DimServicePointEventTypeRepository;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePoint;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePointProfileUnitName;
import com.raltarel.qp.stat.journey.visit.repository.DimServicePointProfileUnitNameRepository;
import com.raltarel.qp.stat.shared.util.DimEventUtil;
import com.raltarel.qp.stat.util.EventTime;
import com.raltarel.qp.stat.util.StaffUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("statServicePointEventManager")
public class StatServicePointEventManagerBean {

	private static final Logger log = LoggerFactory.getLogger(StatServicePointEventManagerBean.class);

	private DimBranchDAO dimBranchDAO;
	private DimServicePointRepository dimServicePointRepository;
	private DimServicePointEventTypeRepository dimServicePointEventTypeRepository;
	private DimStaffDAO dimStaffDAO;
	private DimServicePointProfileUnitNameRepository dimServicePointProfileUnitNameRepository;

	private FactServicePointEventDAO factServicePointEventDAO;
	/**
	 * Created here rather than injected, so each bean instance has its own TimeUtilV2 and
	 * StaffUtil.
	 */
	private TimeUtilV2 timeUtil = new TimeUtilV2();
	private StaffUtil staffUtil = new StaffUtil();

	@Autowired
	public void setDimBranchDAO(DimBranchDAO dimBranchDAO) {
		this.dimBranchDAO = dimBranchDAO;
	}

	@Autowired
	public void setDimServicePointRepository(DimServicePointRepository dimServicePointRepository) {
		this.dimServicePointRepository = dimServicePointRepository;
	}

	@Autowired
	public void setDimServicePointEventTypeRepository(DimServicePointEventTypeRepository dimServicePointEventTypeRepository) {
		this.dimServicePointEventTypeRepository = dimServicePointEventTypeRepository;
	}

	@Autowired
	public void setDimStaffDAO(DimStaffDAO dimStaffDAO) {
		this.dimStaffDAO = dimStaffDAO;
	}

	@Autowired
	public void setFactServicePointEventDAO(FactServicePointEventDAO factServicePointEventDAO) {
		this.factServicePointEventDAO = factServicePointEventDAO;
	}

	@Autowired
	public void setDimServicePointProfileUnitNameRepository(DimServicePointProfileUnitNameRepository dimServicePointProfileUnitNameRepository) {
		this.dimServicePointProfileUnitNameRepository = dimServicePointProfileUnitNameRepository;
	}
	
    /**
     * The order of the steps matters. The branch must be resolved before the service point,
     * because the service point is keyed by the branch. The fact is built last, because it needs
     * every dimension key and the parameters that are left once the lookups have taken theirs.
     */
    public void handleServicePointEvent(StatServicePointEvent event) throws InvalidEventException {
    	Map originalParameters = null;
    	try {
    		// Throws the unchecked ValidationException rather than InvalidEventException, so
    		// callers can get either kind of failure from this method.
    		validateEvent(event);
    		// A snapshot of the parameters taken before getServicePoint and
    		// getServicePointEventType remove entries from the live map. The finally block puts
    		// this snapshot back on the event.
    		originalParameters = new LinkedHashMap<>(event.getParameters());
    		DimBranch branch = getDimBranch(event);
    		DimServicePoint servicePoint = getServicePoint(event, branch);
    		DimServicePointEventType servicePointEventType = getServicePointEventType(event);
    		// The staff dimension is got, created or updated from the staff that StaffUtil derives
    		// from the event, with DimEventUtil.NO_LONGER_USED_LICENCE_KEY_ID passed as the
    		// licence key.
    		DimStaff staff = dimStaffDAO.getCreateOrUpdateDimension(staffUtil.getStaff(event), DimEventUtil.NO_LONGER_USED_LICENCE_KEY_ID);
    		createFactServicePointEvent(event, branch, servicePoint, staff, servicePointEventType);
    	} catch (InvalidEventException iee) {
    		throw iee;
    	} finally {
    		// The null check is needed because the finally block also runs when validateEvent has
    		// thrown on a null event.
    		if (event != null) {
    			event.setParameters(originalParameters);
    		}
    	}
    }

	/**
	 * Maps the event and its resolved dimension keys onto a FactServicePointEvent, inserts it, and
	 * stores the generated id on the event as eventIdInStat.
	 */
	private void createFactServicePointEvent(StatServicePointEvent event, DimBranch branch, DimServicePoint servicePoint,
			DimStaff staff, DimServicePointEventType servicePointEventType) {
		FactServicePointEvent servicePointEvent = new FactServicePointEvent();
		// The date key, time key and seconds all come from the same event time string, so the
		// three fields describe one instant. The timestamp is parsed separately by TimeUtilV2.
		EventTime visitEventTime = new EventTime(event.getEventTime());
		servicePointEvent.setDateKey(visitEventTime.getDateKey());
		servicePointEvent.setTimeKey(visitEventTime.getTimeKey());
		servicePointEvent.setTimeSeconds(visitEventTime.getSeconds());
		servicePointEvent.setEventTimestamp(timeUtil.getTimeStampFromString(event.getEventTime()));
		servicePointEvent.setNoOfTransactions(event.getNumberOfTransactions());
		servicePointEvent.setBranchKey(branch.getId());
		servicePointEvent.setBranchOriginId(event.getBranchId());
		servicePointEvent.setServicePointKey(servicePoint.getId());
		servicePointEvent.setStaffKey(staff.getId());
		servicePointEvent.setServicePointEventTypeKey(servicePointEventType.getId());
		servicePointEvent.setServicePointTransactionId(event.getServicePointTransactionId());
		servicePointEvent.setStaffTransactionId(event.getStaffTransactionId());
		// Serialised after the lookups have run, so the JSON holds the parameters still in the map
		// at this point, not the full set the event arrived with.
		servicePointEvent.setJsonParams(JsonUtil.convert(event.getParameters()));
		FactServicePointEvent factServicePointEvent = factServicePointEventDAO.insert(servicePointEvent);
		event.setEventIdInStat(factServicePointEvent.getId());
	}

	/**
	 * Builds the event type to look up. A generic event is named by its genericServicePointEvent
	 * parameter. Any other event is named by its ServicePointEventType enum constant name.
	 */
	protected DimServicePointEventType getServicePointEventType(StatServicePointEvent statServicePointEvent)
			throws InvalidEventException {
		DimServicePointEventType dimServicePointEventType = new DimServicePointEventType();
		if (ServicePointEventType.SERVICE_POINT_GENERIC.equals(statServicePointEvent.getEventType())) {
			dimServicePointEventType.setGeneric(true);
			// Taking the name also removes it from the parameter map, so it is not repeated in the
			// fact row's json_params.
			String eventName = statServicePointEvent.getAndRemoveParameterAsString("genericServicePointEvent");
			// Both null and an empty string count as missing and reject the event.
			if (StringUtils.isEmpty(eventName)) {
				throw new InvalidEventResourceException("No event type name for generic event");
			} else {
				dimServicePointEventType.setName(eventName);
			}
		} else {
			dimServicePointEventType.setGeneric(false);
			dimServicePointEventType.setName(statServicePointEvent.getEventType().name());
		}
		// Finds or creates the event type in the repository, so a new generic name gets its own
		// row the first time it is seen.
		return dimServicePointEventTypeRepository.getOrCreateServicePointEventType(dimServicePointEventType);
	}

	/**
	 * Returns null only for a null branch id. handleServicePointEvent rejects that case earlier,
	 * so on that path this method either finds the branch or throws.
	 */
	protected DimBranch getDimBranch(StatServicePointEvent event) throws InvalidEventException {
		Integer branchId = event.getBranchId();
		if (branchId == null) {
			return null;
		}
		// Looks the branch up by its origin id, widened from Integer to Long.
		DimBranch branch = dimBranchDAO.findByOriginId(new Long(branchId));
		if (branch == null) {
			throw new InvalidEventResourceException("Event branch not found, origin id: " + branchId);
		}
		return branch;
	}

	/**
	 * All three service point parameters must be present. They are then removed from the map and
	 * combined with the branch keys into a candidate DimServicePoint, which the repository
	 * resolves to a stored row.
	 */
	protected DimServicePoint getServicePoint(StatServicePointEvent event, DimBranch branch)
			throws InvalidEventResourceException {
		if (!containsServicePointParameters(event)) {
			throw new InvalidEventResourceException(
					"Event service point information missing logic id, name or profile unit name");
		}
		DimServicePoint servicePoint = new DimServicePoint();
		servicePoint.setOriginId(event.getAndRemoveParameterAsInteger("servicePointLogicId"));
		servicePoint.setName(event.getAndRemoveParameterAsString("servicePointName"));
		servicePoint.setBranchKey(branch.getId());
		servicePoint.setBranchOriginId(branch.getOriginId());

		String profileUnitName = event.getAndRemoveParameterAsString("servicePointProfileUnitName");
		DimServicePointProfileUnitName dimServicePointProfileUnitName = dimServicePointProfileUnitNameRepository
				.getOrCreateTypeName(branch.getOriginId(), profileUnitName);
		Long profileUnitNameId = dimServicePointProfileUnitName == null ? null : dimServicePointProfileUnitName.getId();
		servicePoint.setServicePointUnitTypeNameKey(profileUnitNameId);

		// A null result from the repository is turned into an InvalidEventResourceException naming
		// the origin id and the name.
		DimServicePoint dimServicePoint = dimServicePointRepository.getOrCreateServicePoint(servicePoint);
		if (dimServicePoint == null) {
			throw new InvalidEventResourceException("Event service point not found, origin id: "
					+ servicePoint.getOriginId() + ", name: " + servicePoint.getName());
		}
		return dimServicePoint;
	}

	/**
	 * Checks presence only. The values are not checked for type or emptiness here.
	 */
	private boolean containsServicePointParameters(StatServicePointEvent event) {
		return event.getParameter("servicePointLogicId") != null && event.getParameter("servicePointName") != null
				&& event.getParameter("servicePointProfileUnitName") != null;
	}

	/**
	 * Rejects a null event, a null event type or a null branch id before any lookup runs.
	 */
	private void validateEvent(StatServicePointEvent event) {
		if (event == null) {
			throw new ValidationException("service point event cannot be null");
		}
		if (event.getEventType() == null) {
			throw new ValidationException("event type cannot be null");
		}
		Integer branchId = event.getBranchId();
		if (branchId == null) {
			throw new ValidationException("branch id cannot be null");
		}
	}
}
