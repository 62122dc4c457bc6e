/*
 * Turns an incoming StatStaffEvent into a FactStaffEvent row and inserts it. Each step looks up or
 * creates a dimension row and copies its surrogate key onto the fact. The steps cover branch,
 * staff, service point, event type, session outcome and work profile. The branch is resolved first
 * because the service point and work profile steps both need it. The parameters not consumed by
 * the getAndRemove calls are then stored as JSON. The generated id is written back onto the event,
 * and the event's parameter map is reset from a copy taken before processing.
 */
package com.raltarel.qp.stat.journey.staff;

import com.raltarel.qp.api.event.StaffEventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.DimStaff;
import com.raltarel.qp.stat.db.scd.dao.DimBranchDAO;
import com.raltarel.qp.stat.db.scd.dao.DimStaffDAO;
import com.raltarel.qp.stat.event.InvalidEventException;
import com.raltarel.qp.stat.event.InvalidEventResourceException;
import com.raltarel.qp.stat.event.staff.StatStaffEvent;
import com.raltarel.qp.stat.journey.repository.DimServicePointRepository;
import com.raltarel.qp.stat.journey.staff.dao.FactStaffEventDAO;
import com.raltarel.qp.stat.journey.staff.dto.DimStaffEventType;
import com.raltarel.qp.stat.journey.staff.dto.DimStaffSessionOutcome;
import com.raltarel.qp.stat.journey.staff.dto.FactStaffEvent;
import com.raltarel.qp.stat.journey.staff.repository.DimStaffEventTypeRepository;
import com.raltarel.qp.stat.journey.staff.repository.DimStaffSessionOutcomeRepository;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePoint;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePointProfileUnitName;
import com.raltarel.qp.stat.journey.visit.dto.DimWorkProfile;
import com.raltarel.qp.stat.journey.visit.repository.DimServicePointProfileUnitNameRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimWorkProfileRepository;
import com.raltarel.qp.stat.json.ServicePoint;
import com.raltarel.qp.stat.shared.util.DimEventUtil;
import com.raltarel.qp.stat.util.EventTime;
import com.raltarel.qp.stat.util.StaffUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class StatStaffEventManagerBean {



    @Autowired
    private DimBranchDAO dimBranchDAO;

    @Autowired
    private DimStaffDAO dimStaffDAO;

    @Autowired
    private DimServicePointRepository dimServicePointRepository;

    @Autowired
    private DimServicePointProfileUnitNameRepository dimServicePointTypeNameRepository;

    @Autowired
    private FactStaffEventDAO factStaffEventDAO;


    @Autowired
    private DimStaffEventTypeRepository dimStaffEventTypeRepository;

    @Autowired
    private DimStaffSessionOutcomeRepository dimStaffSessionOutcomeRepository;

    @Autowired
    private DimWorkProfileRepository dimWorkProfileRepository;


    /**
     * Created directly rather than injected, and shared by every call on this singleton bean.
     */
    private TimeUtilV2 timeUtil = new TimeUtilV2();
    private StaffUtil staffUtil = new StaffUtil();
    /**
     * A null event, missing type, missing branch or empty userName ends with a ValidationException
     * before anything is inserted. On success the event carries the new fact id, and its parameter
     * map is replaced by the copy taken at the start.
     */
    public void handleStaffEvent(StatStaffEvent statStaffEvent) throws InvalidEventException {

        // Stays null if validateEvent throws, and in that case the finally block sets the event's
        // parameters to null.
        Map originalParameters = null;
        try {

            validateEvent(statStaffEvent);
            // keep a backup of the parameters so we can restore them after using them
            originalParameters = new LinkedHashMap(statStaffEvent.getParameters());
            FactStaffEvent factStaffEvent = new FactStaffEvent();

            setTime(statStaffEvent, factStaffEvent);

            factStaffEvent.setNoOfTransactions(statStaffEvent.getNumberOfTransactions());

            DimBranch branch = setBranch(statStaffEvent, factStaffEvent);
            // The event's raw branch id is kept alongside branchKey, which setBranch has just set
            // to the dimension row's id.
            factStaffEvent.setBranchOriginId(statStaffEvent.getBranchId());

            setStaff(statStaffEvent, factStaffEvent);

            setServicePointInformation(statStaffEvent, factStaffEvent, branch);

            setStaffEventType(statStaffEvent, factStaffEvent);

            setSessionOutcome(statStaffEvent, factStaffEvent);

            setWorkProfile(statStaffEvent, factStaffEvent, branch);

            // Serialised only after every getAndRemove call above, so the JSON holds the
            // parameters as those calls leave them.
            factStaffEvent.setJsonParams(JsonUtil.convert(statStaffEvent.getParameters()));

            factStaffEvent = factStaffEventDAO.insert(factStaffEvent);
            // Copies the id from the entity returned by insert back onto the event so the caller
            // can find the stored row.
            statStaffEvent.setEventIdInStat(factStaffEvent.getId());

        } catch ( InvalidEventException iee ) {
            // Rethrown unchanged; other exceptions, including ValidationException, also propagate
            // because there is no other catch.
            throw iee;
        } finally {
           // restore the original parameters
           if ( statStaffEvent != null ) {
                // The null check is needed because validateEvent also fails, and reaches this
                // block, when the event itself is null.
                statStaffEvent.setParameters(originalParameters);
            }
        }
    }

    private void setWorkProfile(StatStaffEvent statStaffEvent, FactStaffEvent factStaffEvent, DimBranch branch) throws InvalidEventException {
        // When workProfileOrigId is absent the method returns early, so the work profile key stays
        // unset and workProfileName is not read.
        Integer workProfileOrigId = statStaffEvent.getAndRemoveParameterAsInteger("workProfileOrigId");
        if (workProfileOrigId==null) {
            return;
        }
        String  workProfileName = statStaffEvent.getAndRemoveParameterAsString("workProfileName");
        DimWorkProfile dimWorkProfile = new DimWorkProfile();
        // Relies on branch being non-null, which holds because setBranch would already have thrown
        // otherwise.
        dimWorkProfile.setBranchOriginId(branch.getOriginId());
        dimWorkProfile.setName(workProfileName);
        dimWorkProfile.setOriginId(workProfileOrigId);
        dimWorkProfile = dimWorkProfileRepository.getOrCreateWorkProfile(dimWorkProfile);
        factStaffEvent.setWorkProfileKey(dimWorkProfile.getId());

    }

    private void setSessionOutcome(StatStaffEvent statStaffEvent, FactStaffEvent factStaffEvent) throws InvalidEventException {
        // Calling equals on the type is only safe because validateEvent has already rejected a
        // null type. Event types other than USER_SESSION_END leave the session outcome key unset.
        if (statStaffEvent.getStaffEventType().equals(StaffEventType.USER_SESSION_END)) {
            DimStaffSessionOutcome dimStaffSessionOutcome = new DimStaffSessionOutcome();
            dimStaffSessionOutcome.setName(statStaffEvent.getSessionOutcome());
            dimStaffSessionOutcome = dimStaffSessionOutcomeRepository.getOrCreateEntity(dimStaffSessionOutcome);
            factStaffEvent.setStaffSessionOutcomeKey(dimStaffSessionOutcome.getId());

        }
    }

    /**
     * For a STAFF_GENERIC event whose genericStaffEvent parameter is "x", the lookup key is name
     * "x" with generic true. Every other type uses its enum name with generic false. A missing or
     * empty name throws InvalidEventResourceException before any lookup.
     */
    protected void setStaffEventType(StatStaffEvent statStaffEvent, FactStaffEvent factStaffEvent) throws InvalidEventException {
        DimStaffEventType dimStaffEventType = new DimStaffEventType();
        if (StaffEventType.STAFF_GENERIC.equals(statStaffEvent.getStaffEventType())) {
            dimStaffEventType.setGeneric(true);

            String eventName = statStaffEvent.getAndRemoveParameterAsString("genericStaffEvent");
            if (StringUtils.isEmpty(eventName)) {
                throw new InvalidEventResourceException("No event type name for generic event");
            }
            dimStaffEventType.setName(eventName);
        } else {
            dimStaffEventType.setGeneric(false);
            dimStaffEventType.setName(statStaffEvent.getStaffEventType().toString());
        }
        dimStaffEventType = dimStaffEventTypeRepository.getOrCreateEventType(dimStaffEventType);
        factStaffEvent.setStaffEventTypeKey(dimStaffEventType.getId());
    }

    private void setServicePointInformation(StatStaffEvent statStaffEvent, FactStaffEvent factStaffEvent, DimBranch branch) {
        // Without a service point id the fact keeps no service point key.
        if (statStaffEvent.getServicePointId() != null) {
            ServicePoint servicePoint = new ServicePoint();
            // The id is widened to long for ServicePoint and narrowed back to int in
            // getServicePointKey.
            servicePoint.setId(statStaffEvent.getServicePointId().longValue());
            servicePoint.setName(statStaffEvent.getServicePointName());
            servicePoint.setEquipmentUnitName(statStaffEvent.getServicePointProfileUnitName());

            Long dimServicePointKey = getServicePointKey(branch, servicePoint);
            factStaffEvent.setServicePointKey(dimServicePointKey);
        }
    }




    /**
     * The profile unit name is resolved first, by branch origin id and unit name, because its key
     * must be on the probe. The service point is then looked up or created from name, origin id,
     * branch origin id, branch key and that type key, and its id is returned.
     */
    private Long getServicePointKey(DimBranch branch, ServicePoint servicePoint) {
        DimServicePoint dimServicePoint = new DimServicePoint();
        dimServicePoint.setName(servicePoint.getName());
        dimServicePoint.setOriginId(servicePoint.getId().intValue());
        dimServicePoint.setBranchOriginId(branch.getOriginId());
        dimServicePoint.setBranchKey(branch.getId());

        DimServicePointProfileUnitName dimServicePointTypeName = dimServicePointTypeNameRepository.getOrCreateTypeName(branch.getOriginId(),
                servicePoint.getEquipmentUnitName());
        dimServicePoint.setServicePointUnitTypeNameKey(dimServicePointTypeName.getId());

        DimServicePoint newDimServicePoint = dimServicePointRepository.getOrCreateServicePoint(dimServicePoint);
        return newDimServicePoint.getId();
    }

    private void setStaff(StatStaffEvent statStaffEvent, FactStaffEvent factStaffEvent) {
        // StaffUtil builds the staff value from the event, and it is looked up, created or updated
        // together with the fixed licence key constant.
        DimStaff dimStaff = dimStaffDAO.getCreateOrUpdateDimension( staffUtil.getStaff(statStaffEvent), DimEventUtil.NO_LONGER_USED_LICENCE_KEY_ID);
        factStaffEvent.setStaffKey(dimStaff.getId());
        factStaffEvent.setStaffTransactionId(statStaffEvent.getStaffTransactionId());
    }

    private DimBranch setBranch(StatStaffEvent statStaffEvent, FactStaffEvent factStaffEvent) {
        // If this lookup gives null, the getId call below throws a NullPointerException and
        // nothing is inserted.
        DimBranch branch = dimBranchDAO.findByOriginId(statStaffEvent.getBranchId().longValue());
        factStaffEvent.setBranchKey(branch.getId());
        return branch;
    }

    private void setTime(StatStaffEvent statStaffEvent, FactStaffEvent factStaffEvent) {
        // The event time string is parsed twice: EventTime yields the date key, time key and
        // seconds, and TimeUtilV2 separately yields the full timestamp.
        EventTime visitEventTime = new EventTime(statStaffEvent.getEventTime());
        factStaffEvent.setDateKey(visitEventTime.getDateKey());
        factStaffEvent.setTimeKey(visitEventTime.getTimeKey());
        factStaffEvent.setTimeSeconds(visitEventTime.getSeconds());
        factStaffEvent.setEventTimestamp(timeUtil.getTimeStampFromString(statStaffEvent.getEventTime()));
    }

    /**
     * Throws the unchecked ValidationException rather than InvalidEventException.
     * StringUtils.isEmpty treats both null and "" as missing for userName.
     */
    private void validateEvent(StatStaffEvent statStaffEvent) {
        if (statStaffEvent == null) {
            throw(new ValidationException("staff event cannot be null"));
        }
        if (statStaffEvent.getStaffEventType() == null) {
            throw(new ValidationException("staff event type cannot be null"));
        }
        if (statStaffEvent.getBranchId() == null) {
            throw(new ValidationException("branch cannot be null"));
        }
        if (StringUtils.isEmpty(statStaffEvent.getParameter("userName"))) {
            throw(new ValidationException("staff username cannot be null"));
        }
    }
}
