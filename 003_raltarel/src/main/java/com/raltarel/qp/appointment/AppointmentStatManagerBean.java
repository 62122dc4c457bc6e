/*
 * Builds journey-statistics AppointmentEvent objects from an AppointmentJpa and passes each one to
 * CentralJourneyEventManagerBean.sendAppointmentEventIfStatIsEnabled. The created, updated,
 * cancelled and never-arrived methods share one path: sendAppointmentEvent creates the event with
 * its type, and setAppointmentEventInformation copies the id, update time, branch, resource,
 * customers, services, times and status onto it. getIndirectStaff then picks the staff member the
 * event is credited to. Staff data comes from the caller's security context through
 * SecurityUtilFacade, with a UserManager lookup when the id or either name is missing. When the
 * current user is "calendar", the account of the passed user name is used instead, or a "-"
 * placeholder. The generic event path builds its event directly and uses the branch passed in.
 */
package com.raltarel.qp.appointment;

import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.appointment.domain.AppointmentJpa;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.stat.CentralJourneyEventManagerBean;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.event.Branch;
import com.raltarel.qp.stat.event.journey.AppointmentEvent;
import com.raltarel.qp.stat.event.journey.Service;
import com.raltarel.qp.stat.json.Resource;
import com.raltarel.qp.stat.json.Staff;
import com.raltarel.qp.usermgmt.api.UserDTO;

import java.util.ArrayList;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.StringUtils;

/**
 *
 * StatManagerBean for building AppointmentEvents and passing them on to the journey event manager
 */
@Stateless
public class AppointmentStatManagerBean {

    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    private CentralJourneyEventManagerBean centralStatJourneyEventManagerBean;
    private UserManager userManager;
    private SecurityUtilFacade securityUtil;

    /**
     * Container constructor: binds the facade to the static SecurityUtil getters, so staff data
     * reflects the security context of the calling thread.
     */
    public AppointmentStatManagerBean() {
        this(new SecurityUtilFacade() {
            @Override
            public String getCurrentUserName() {
                return SecurityUtil.getCurrentUserName();
            }

            @Override
            public Integer getUserId() {
                return SecurityUtil.getUserId();
            }

            @Override
            public String getFirstName() {
                return SecurityUtil.getFirstName();
            }

            @Override
            public String getLastName() {
                return SecurityUtil.getLastName();
            }
        });
    }
    
    /**
     * Package-private constructor through which same-package code can supply its own source of the
     * current user's id, user name and names.
     */
    AppointmentStatManagerBean(SecurityUtilFacade securityUtil) {
        this.securityUtil = securityUtil;
    }
    
    @EJB
    public void setCentralStatJourneyEventManagerBean(CentralJourneyEventManagerBean centralStatJourneyEventManagerBean) {
        this.centralStatJourneyEventManagerBean = centralStatJourneyEventManagerBean;
    }

    @EJB
    public void setUserManager(UserManager useManager) {
        this.userManager = useManager;
    }

    public void sendJmsAppointmentCreatedStatMessage(AppointmentJpa appointmentJpa, String userName) throws QException {
        sendAppointmentEvent(appointmentJpa, userName, AppointmentEvent.EventType.CREATED);
    }

    public void sendJmsAppointmentUpdatedStatMessage(AppointmentJpa appointmentJpa, String userName) throws QException {
        sendAppointmentEvent(appointmentJpa, userName, AppointmentEvent.EventType.UPDATED);
    }

    public void sendJmsAppointmentCanceledStatMessage(AppointmentJpa appointmentJpa, String userName) throws QException {
        sendAppointmentEvent(appointmentJpa, userName, AppointmentEvent.EventType.CANCELLED);
    }

    /**
     * No user name is passed. getIndirectStaff uses the internal user only because it checks the
     * appointment's stored status for NEVER_ARRIVED; this event type alone does not select it.
     */
    public void sendJmsAppointmentNeverArrivedStatMessage(AppointmentJpa appointmentJpa) throws QException {
        sendAppointmentEvent(appointmentJpa, null, AppointmentEvent.EventType.NEVER_ARRIVED);
    }

    /**
     * Sends a generic appointment event, does nothing if stats is disabled
     *
     * @param appointmentJpa
     * @throws QException
     */
    public void sendJmsAppointmentGenericEvent(BranchJpa branchJpa, AppointmentJpa appointmentJpa, String eventName,
                                               String eventTime, Map<String, Object> parameters) throws QException {
        // Unlike sendAppointmentEvent, staff comes from getStaff, so the "calendar" substitution
        // does not apply. The timestamp is the eventTime argument rather than the appointment's
        // update time. No resource, customers, services or status are set.
        AppointmentEvent genericEvent = new AppointmentEvent(AppointmentEvent.EventType.GENERIC);
        genericEvent.setEventName(eventName);
        genericEvent.setOrigId(appointmentJpa.getId());
        genericEvent.setStaff(getStaff());
        genericEvent.setStartTime(appointmentJpa.getStartTime());
        genericEvent.setEndTime(appointmentJpa.getEndTime());
        genericEvent.setTimestamp(eventTime);
        genericEvent.setParameters(parameters);
        genericEvent.setBranch(new Branch(branchJpa.getId(), branchJpa.getName()));

        centralStatJourneyEventManagerBean.sendAppointmentEventIfStatIsEnabled(genericEvent);
    }
    private void sendAppointmentEvent(AppointmentJpa appointmentJpa, String indirectUserName, AppointmentEvent.EventType eventType) throws QException {
        AppointmentEvent appointmentEvent = new AppointmentEvent(eventType);
        setAppointmentEventInformation(appointmentJpa, appointmentEvent, indirectUserName);
        centralStatJourneyEventManagerBean.sendAppointmentEventIfStatIsEnabled(appointmentEvent);
    }

    private void setAppointmentEventInformation(AppointmentJpa appointmentJpa, AppointmentEvent appointmentEvent, String indirectUserName) throws QException {
        // The event timestamp is the appointment's stored update time, not the moment of sending.
        appointmentEvent.setTimestamp(appointmentJpa.getUpdateTime());
        appointmentEvent.setOrigId(appointmentJpa.getId());
        if (appointmentJpa.getResourceId() != null) {
            appointmentEvent.setResource(new Resource(appointmentJpa.getResourceId(), appointmentJpa.getResourceName()));
        }
        // getBranch() must be non-null here; the same Branch object is reused for every Service
        // built in addServicesToEvent.
        Branch branch = new Branch(appointmentJpa.getBranch().getId(), appointmentJpa.getBranch().getName());
        appointmentEvent.setBranch(branch);
        AppointmentStatus status = appointmentJpa.getStatus();
        // NEVER_ARRIVED.equals(status) tolerates a null status, but the toString() call at the end
        // of this method throws NullPointerException on null.
        appointmentEvent.setStaff(getIndirectStaff(indirectUserName, AppointmentStatus.NEVER_ARRIVED.equals(status)));
        addServicesToEvent(appointmentJpa, appointmentEvent, branch);
        appointmentEvent.setCustomerIds(appointmentJpa.getCustomerIds());
        appointmentEvent.setStartTime(appointmentJpa.getStartTime());
        appointmentEvent.setEndTime(appointmentJpa.getEndTime());
        appointmentEvent.setStatus(status.toString());
    }

    /**
     * Example: if the security context user is "calendar" and the user name is "Operator", the
     * "Operator" account is looked up and returned with a lower-cased user name. A null name,
     * "QP-PUBLIC" or an unknown account gives the anonymous "-" staff. Any other current user is
     * returned unchanged.
     */
    private Staff getIndirectStaff(String indirectUserName, boolean useInternalUser) throws QException {
        if (useInternalUser) {
            return compileInternalStaff();
        }
        Staff staff = getStaff();
        // Case-sensitive match, and getUserName() must be non-null or this throws.
        if (staff.getUserName().equals("calendar")) {
            if (indirectUserName == null || indirectUserName.equals("QP-PUBLIC")) {
                return compileAnonymousStaff();
            }
            Account indirectUserAccount = userManager.getAccount(indirectUserName);
            if (indirectUserAccount == null) {
                return compileAnonymousStaff();
            }

            return compileStaffFromAccount(indirectUserAccount);
        }
        return staff;
    }

    /**
     * If the security context has a null id or a blank first or last name, the whole Staff is
     * rebuilt from the UserDTO for the current user name. Partial security data is discarded, not
     * merged.
     */
    private Staff getStaff() throws QException {
        Staff staff = getStaffFromSecurityParameters();
        if (isMissingStaffData(staff)) {
            UserDTO user = userManager.getUser(securityUtil.getCurrentUserName());
            staff = compileStaffFromUser(user);
        }
        return staff;
    }

    private Staff getStaffFromSecurityParameters() {
        Staff staff = new Staff();
        Integer userId = securityUtil.getUserId();
        // A null user id is kept as null, which makes isMissingStaffData force the UserManager
        // lookup.
        staff.setId(userId == null ? null : new Long(userId));
        staff.setUserName(securityUtil.getCurrentUserName());
        staff.setFirstName(securityUtil.getFirstName());
        staff.setLastName(securityUtil.getLastName());
        return staff;
    }

    private boolean isMissingStaffData(Staff staff) {
        // The user name is not checked, so a blank user name alone does not trigger the lookup.
        return staff == null || staff.getId() == null || StringUtils.isBlank(staff.getFirstName()) || StringUtils.isBlank(staff.getLastName());
    }

    private Staff compileStaffFromUser(UserDTO user) {
        Staff staff = new Staff();
        // user must be non-null; a failed lookup throws NullPointerException here.
        staff.setId(new Long(user.getId()));
        staff.setUserName(user.getUsername());
        staff.setFirstName(user.getFirstName());
        staff.setLastName(user.getLastName());
        return staff;
    }

    private Staff compileStaffFromAccount(Account account) {
        Staff staff = new Staff();
        // Only staff built from an account looked up by the passed user name is lower-cased; other
        // paths keep the name as supplied.
        staff.setUserName(ensureUsernameIsLowercase(account));
        staff.setFirstName(account.getFirstName());
        staff.setLastName(account.getLastName());
        staff.setId(new Long(account.getId()));
        return staff;
    }

    private String ensureUsernameIsLowercase(Account account) {
        String userName = account.getUserName();
        if(userName != null) {
            userName = userName.toLowerCase();
        }
        return userName;
    }

    /**
     * Fixed identity used for NEVER_ARRIVED appointments, with id QPConstants.USER_INTERNAL_ID.
     */
    private Staff compileInternalStaff() {
        Staff staff = new Staff();
        staff.setId(QPConstants.USER_INTERNAL_ID);
        staff.setUserName("internal");
        staff.setFirstName("internal");
        staff.setLastName("internal");
        return staff;
    }

    /**
     * Placeholder for public or unresolvable indirect users: id 0 and "-" for every name field.
     */
    private Staff compileAnonymousStaff() {
        Staff staff = new Staff();
        staff.setUserName("-");
        staff.setFirstName("-");
        staff.setLastName("-");
        staff.setId(new Long(0));
        return staff;
    }

    private void addServicesToEvent(AppointmentJpa appointmentJpa, AppointmentEvent appointmentEvent, Branch branch) {
        // Starts a fresh list, so any services already on the event are replaced rather than
        // appended to.
        appointmentEvent.setServices(new ArrayList<Service>());

        for (ServiceJpa serviceJpaItem : appointmentJpa.getServices()) {
            // One Service per ServiceJpa, in the appointment's iteration order, carrying the
            // event's branch and the service's target transaction time.
            Service service = new Service(serviceJpaItem.getId(),
                serviceJpaItem.getInternalName(), branch, serviceJpaItem.getTargetTransactionTime());
            appointmentEvent.getServices().add(service);
        }
    }

    /**
     * Narrow view of the four SecurityUtil values used to fill a Staff, so the bean can read them
     * from a source other than the static utility.
     */
    interface SecurityUtilFacade {

        public String getCurrentUserName();

        public Integer getUserId();

        public String getFirstName();

        public String getLastName();
    }

}
