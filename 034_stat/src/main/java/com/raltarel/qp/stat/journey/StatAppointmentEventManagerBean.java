/*
 * Turns one incoming appointment event into dimension and fact rows. handleEvent validates the
 * whole event first, so a rejected event throws ValidationException before anything is written. It
 * then resolves the branch, event type, staff and resource keys, stores a single fact row together
 * with the raw JSON, and writes the new fact key back onto the event object. For every type except
 * CANCELLED it then replaces the appointment's service and customer link rows. clearCaches is a
 * separate entry point and is not called from handleEvent.
 */
package com.raltarel.qp.stat.journey;

import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.dao.DimBranchDAO;
import com.raltarel.qp.stat.db.scd.dao.DimStaffDAO;
import com.raltarel.qp.stat.event.journey.AppointmentEvent;
import com.raltarel.qp.stat.event.journey.Service;
import com.raltarel.qp.stat.journey.dto.DimAppointmentEventType;
import com.raltarel.qp.stat.journey.dto.DimResource;
import com.raltarel.qp.stat.journey.dto.DimService;
import com.raltarel.qp.stat.journey.dto.RelAppointmentCustomer;
import com.raltarel.qp.stat.journey.dto.RelAppointmentService;
import com.raltarel.qp.stat.journey.repository.DimAppointmentEventTypeRepository;
import com.raltarel.qp.stat.journey.repository.DimResourceRepository;
import com.raltarel.qp.stat.journey.repository.DimServiceRepository;
import com.raltarel.qp.stat.journey.repository.FactAppointmentEventRepository;
import com.raltarel.qp.stat.journey.repository.RelAppointmentCustomerRepository;
import com.raltarel.qp.stat.journey.repository.RelAppointmentServiceRepository;
import com.raltarel.qp.stat.json.Resource;
import com.raltarel.qp.stat.json.SmallBranch;
import com.raltarel.qp.stat.json.Staff;
import com.raltarel.qp.stat.shared.util.DimEventUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatAppointmentEventManagerBean {
    private final static Logger log = LoggerFactory.getLogger(StatAppointmentEventManagerBean.class);
    /**
     * Branch origin id given to every service dimension built in createAppointmentServices, in
     * place of the event's own branch id.
     */
    public static final long CALENDAR_BRANCH_ORIG_ID = 0L;
    public static final String CALENDAR_BRANCH_NAME = "Calendar";

    /**
     * Used only to check timestamps. SimpleDateFormat keeps mutable parse state, and this Spring
     * component is one shared instance, so isValidTimeStamp locks on it while parsing.
     */
    private DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    @Autowired
    private DimBranchDAO dimBranchDAO;

    @Autowired
    private DimAppointmentEventTypeRepository dimAppointmentEventTypeRepository;

    @Autowired
    private DimResourceRepository dimResourceRepository;

    @Autowired
    private FactAppointmentEventRepository factAppointmentEventRepository;

    @Autowired
    private DimStaffDAO dimStaffDAO;

    @Autowired
    private DimServiceRepository dimServiceRepository;

    @Autowired
    private RelAppointmentServiceRepository relAppointmentServiceRepository;

    @Autowired
    private RelAppointmentCustomerRepository relAppointmentCustomerRepository;

    
    /**
     * Validation must come first, because the steps below call getters on the branch, event type
     * and lists and assume they are present. A CANCELLED event gets only its fact row, and its
     * existing service and customer links are left untouched. Any other type also rebuilds both
     * link sets.
     */
    public void handleEvent(AppointmentEvent appointmentEvent, String json) throws Throwable {
        validate(appointmentEvent);
        log.debug("Got appointment event : " + appointmentEvent.toString());

        Long appointmentEventKey = createFactAppointmentEvent(appointmentEvent, json);
        appointmentEvent.setEventIdInStat(appointmentEventKey);
        
        if (isNotCancelledEvent(appointmentEvent)) {
            createAppointmentServices(appointmentEvent);
            createAppointmentCustomers(appointmentEvent);
        }
    }

    /**
     * Looks up or creates each dimension before the one insert. The branch comes from the event's
     * branch id and name under the fixed licence key id. The returned key is the stat-side id of
     * the new fact row.
     */
    private Long createFactAppointmentEvent(AppointmentEvent appointmentEvent, String json) {

        DimBranch branch = dimBranchDAO.findOrCreateDimension(DimEventUtil.NO_LONGER_USED_LICENCE_KEY_ID, getSmallBranch(appointmentEvent));
        DimAppointmentEventType dimAppointmentEventType = getDimAppointmentEventType(appointmentEvent);
        // staffKey and resourceKey stay null when the event has no staff or resource, and the fact
        // row is stored with those nulls.
        Long staffKey = getStaffKey(appointmentEvent);
        Long resourceKey = getResourceKey(appointmentEvent);

        Long appointmentEventKey = factAppointmentEventRepository.storeAppointmentEvent(appointmentEvent, dimAppointmentEventType, branch.getId(), staffKey, resourceKey, json);

        return appointmentEventKey;
    }

    private boolean isGenericAppointmentEvent(AppointmentEvent appointmentEvent) {
        return AppointmentEvent.EventType.GENERIC.equals(appointmentEvent.getEventType());
    }

    /**
     * Returns a boxed Boolean. The event type cannot be null here, because validateCommon has
     * already rejected a null type.
     */
    private Boolean isNotCancelledEvent(AppointmentEvent appointmentEvent) {
        return !appointmentEvent.getEventType().equals(AppointmentEvent.EventType.CANCELLED);
    }

    
    /**
     * Evicts the service cache keyed by the event's branch id and the staff entry for the event's
     * staff. It needs a non-null branch.
     */
    public void clearCaches(AppointmentEvent appointmentEvent) {
        dimServiceRepository.evictCache(appointmentEvent.getBranch().getId());
        dimStaffDAO.evictCache(appointmentEvent.getStaff(), DimEventUtil.NO_LONGER_USED_LICENCE_KEY_ID);
    }

    /**
     * Links are keyed by the appointment's origin id, not by the stat fact key.
     */
    private void createAppointmentCustomers(AppointmentEvent event) {
        Integer appointmentId = event.getOrigId();
        List<Long> customers = event.getCustomerIds();

        // Delete-then-insert replaces the whole customer set. A customer missing from a later
        // event loses its link, and an empty list leaves the appointment with no customers. The
        // list is iterated directly, so it must not be null.
        relAppointmentCustomerRepository.deleteAllCustomers(appointmentId);
        for (Long customer : customers) {
            getOrCreateAppointmentCustomerItem(appointmentId, customer);
        }
    }

    private void createAppointmentServices(AppointmentEvent event) {
        Integer appointmentId = event.getOrigId();
        List<Service> services = event.getServices();

        // Same delete-then-insert replacement as for customers. A repeated event therefore ends
        // with one link per listed service, not duplicates.
        relAppointmentServiceRepository.deleteAllServices(appointmentId);
        for (Service service : services) {
            // Every service dimension is keyed under branch origin id 0 rather than the event's
            // branch.
            getOrCreateAppointmentServiceItem(CALENDAR_BRANCH_ORIG_ID, appointmentId, service);
        }
    }

    /**
     * The object built here carries only a name and a generic flag. The object returned by the
     * repository, not this one, is what the fact insert receives.
     */
    private DimAppointmentEventType getDimAppointmentEventType(AppointmentEvent appointmentEvent) {
        DimAppointmentEventType dimAppointmentEventType = new DimAppointmentEventType();
        dimAppointmentEventType.setName(appointmentEvent.getEventName());
        dimAppointmentEventType.setGeneric(appointmentEvent.getEventType().equals(AppointmentEvent.EventType.GENERIC));
        dimAppointmentEventType = dimAppointmentEventTypeRepository.getOrCreateDimAppointmentEventType(dimAppointmentEventType);

        return dimAppointmentEventType;
    }

    private Long getStaffKey(AppointmentEvent appointmentEvent) {
        Long staffKey = null;
        Staff staff = appointmentEvent.getStaff();

        if (staff != null) {
            // Uses create-or-update, so staff details carried by the event can change the stored
            // staff dimension.
            staffKey = dimStaffDAO.createOrUpdateDimension(staff, DimEventUtil.NO_LONGER_USED_LICENCE_KEY_ID);
        }

        return staffKey;
    }

    private Long getResourceKey(AppointmentEvent appointmentEvent) {
        Long resourceKey = null;
        Resource resource = appointmentEvent.getResource();

        if (resource != null) {
            DimResource dimResource = new DimResource();
            dimResource.setName(resource.getName());
            // The resource id is narrowed to int and the branch id widened to long. Both must be
            // non-null.
            dimResource.setOriginId(resource.getId().intValue());
            dimResource.setBranchOriginId(appointmentEvent.getBranch().getId().longValue());
            resourceKey = dimResourceRepository.getOrCreateResource(dimResource);
        }

        return resourceKey;
    }

    /**
     * Every customer link starts as booked and not served.
     */
    private void getOrCreateAppointmentCustomerItem(Integer appointmentKey, Long customer) {
        RelAppointmentCustomer relAppointmentCustomer = new RelAppointmentCustomer();
        relAppointmentCustomer.setAppointmentId(appointmentKey);
        relAppointmentCustomer.setCustomerId(customer);
        relAppointmentCustomer.setBooked(true);
        relAppointmentCustomer.setServed(false);

        relAppointmentCustomerRepository.createAndGetRelAppointmentCustomer(relAppointmentCustomer);
    }

    private void getOrCreateAppointmentServiceItem(Long branchOriginId, Integer appointmentId, Service service) {
        DimService dimService = getOrCreateDimService(branchOriginId, service);

        RelAppointmentService relAppointmentService = new RelAppointmentService();
        // Links to the service dimension row id returned by getOrCreateDimService, not to the
        // service's origin id.
        relAppointmentService.setServiceKey(dimService.getId());
        relAppointmentService.setAppointmentId(appointmentId);
        relAppointmentService.setServed(false);

        relAppointmentServiceRepository.createAndGetRelAppointmentService(relAppointmentService);
    }

    /**
     * Service id and transaction time are narrowed with intValue and then widened to long, so both
     * must be non-null. The repository may update an existing service row with the name and time
     * sent here.
     */
    private DimService getOrCreateDimService(Long branchOriginId, Service service) {
        DimService dimService = new DimService();
        dimService.setBranchOriginId(branchOriginId);
        dimService.setName(service.getName());
        dimService.setOriginId((long)service.getId().intValue());
        dimService.setTransactionTimeSl((long)service.getTransaction_time_sl().intValue());

        dimService = dimServiceRepository.getCreateOrUpdateDimService(dimService);

        return dimService;
    }

    /**
     * Copies only id and name into the branch shape that DimBranchDAO accepts.
     */
    private SmallBranch getSmallBranch(AppointmentEvent appointmentEvent) {
        SmallBranch branch = new SmallBranch();
        branch.setId(appointmentEvent.getBranch().getId().longValue());
        branch.setName(appointmentEvent.getBranch().getName());
        return branch;
    }

    private void validate(AppointmentEvent appointmentEvent) {
        validateCommon(appointmentEvent);
        validateEvent(appointmentEvent);
    }

    /**
     * The checks run in this order so that each later getter is called on a non-null event. The
     * event type is rejected if it is null or if its text form is blank.
     */
    private void validateCommon(AppointmentEvent appointmentEvent) {
        if (appointmentEvent == null) {
            throw new ValidationException("appointment event cannot be null");
        }
        if (appointmentEvent.getEventType() == null || StringUtils.isBlank(appointmentEvent.getEventType().toString())) {
            throw new ValidationException("event type cannot be null or empty");
        }
        if (appointmentEvent.getBranch() == null) {
            throw new ValidationException("missing branch");
        }
        if (appointmentEvent.getOrigId() == null) {
            throw new ValidationException("missing orig id");
        }
    }

    /**
     * GENERIC events need only a single timestamp. Every other type needs start and end times and,
     * depending on type, services and status.
     */
    private void validateEvent(AppointmentEvent appointmentEvent) {
        if (isGenericAppointmentEvent(appointmentEvent)) {
            validateGenericAppointmentEvent(appointmentEvent);
        } else {
            validateAppointmentEvent(appointmentEvent);
        }
    }

    /**
     * The first failing check decides the message. Start time is checked before end time, and the
     * blank check comes before the format check so isValidTimeStamp never gets null.
     */
    private void validateAppointmentEvent(AppointmentEvent appointmentEvent) {
        if (requiresService(appointmentEvent) && appointmentEvent.getServices().isEmpty()) {
            throw new ValidationException("appointment must have at least one service");
        }
        if (requiresStatus(appointmentEvent) && StringUtils.isBlank(appointmentEvent.getStatus())) {
            throw new ValidationException("missing or empty status");
        }
        if (StringUtils.isBlank(appointmentEvent.getStartTime())) {
            throw new ValidationException("missing or empty start time");
        }
        if (!isValidTimeStamp(appointmentEvent.getStartTime())) {
            throw new ValidationException("invalid start time format");
        }
        if (StringUtils.isBlank(appointmentEvent.getEndTime())) {
            throw new ValidationException("missing or empty end time");
        }
        if (!isValidTimeStamp(appointmentEvent.getEndTime())) {
            throw new ValidationException("invalid end time format");
        }
    }

    /**
     * Only the event time is checked. Services, status and start or end times are not required for
     * GENERIC.
     */
    private void validateGenericAppointmentEvent(AppointmentEvent genericEvent) {
        if (StringUtils.isBlank(genericEvent.getTimestamp())) {
            throw new ValidationException("missing or empty event time");
        }
        if (!isValidTimeStamp(genericEvent.getTimestamp())) {
            throw new ValidationException("invalid event time format");
        }
    }

    /**
     * Only GENERIC is exempt from needing a status.
     */
    private boolean requiresStatus(AppointmentEvent appointmentEvent) {
        switch (appointmentEvent.getEventType()) {
            case GENERIC : return false;
            default : return true;
        }
    }

    /**
     * GENERIC, CANCELLED and NEVER_ARRIVED may carry an empty service list, and every other type
     * must list at least one service. Where a service is required, the isEmpty check also needs
     * the list itself to be non-null.
     */
    private boolean requiresService(AppointmentEvent appointmentEvent) {
        switch (appointmentEvent.getEventType()) {
            case GENERIC : return false;
            case CANCELLED : return false;
            case NEVER_ARRIVED: return  false;
            default: return true;
        }
    }

    /*
     * Validate that the timestamp is in the format, 'yyyy-MM-ddTHH:mm:ss'. <br>
     * Additional validation to check if it is really a valid timestamp is needed if
     * this syntactic check is not sufficient.
     */
    private boolean isValidTimeStamp(String timestamp) {
        // The pattern yyyy-MM-ddTHH:mm:ss has 4+1+2+1+2+1+2+1+2+1+2 = 19 characters, so anything
        // else is rejected without parsing. This matters because DateFormat.parse(String) does not
        // have to consume the whole text and would accept trailing characters such as a zone
        // suffix.
        if (timestamp.length() != 19) {
            return false;
        }

        try {
            // Parsing must hold the lock because concurrent calls on one SimpleDateFormat can
            // corrupt its internal calendar.
            synchronized (dateFormatter) {
                dateFormatter.parse(timestamp);
            }
            return true;
        } catch (Exception e) {
            log.error("Invalid timestamp : \"{}\"", timestamp);
            return false;
        }
    }
}
