/*
 * Runs on its own thread to deliver one custom-event alert to the staff in a configured role, by
 * SMS or by email depending on the constructor used. run reads the role, branch id, message,
 * subject and the onlyStaffServingQueues flag from the alert JSON, then loads the role's users for
 * that branch. When the flag is "true", it builds a list of staff names from open service points
 * whose work profile includes the target queue, and sends only to users in that list. Placeholders
 * are filled per user, first the contact placeholder and then through the splicer. Any exception
 * inside run is caught and logged, so a failure ends the thread quietly.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.ServicePointData;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.notification.client.connectors.rest.ManagementInformationClient;
import com.raltarel.qp.notification.client.connectors.rest.ServicePointClient;
import com.raltarel.qp.notification.integration.sms.dataholder.UsersRolesSettings;
import com.raltarel.qp.notification.integration.sms.domain.Branch;
import com.raltarel.qp.notification.integration.sms.domain.User;
import com.raltarel.qp.notification.integration.sms.domain.UserRoles;
import com.raltarel.qp.notification.integration.sms.util.Splicer;
import com.sun.jersey.api.client.ClientHandlerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLogicCustomEventThread extends Thread {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private SmsService smsService = null;
    private EmailService emailService = null;
    private Branch branch = null;
    private int queueId = -1;
    private JSONObject alert = null;
    private Splicer splicer = null;
    /**
     * Overwritten by both constructors; true selects smsService and false selects emailService.
     */
    private boolean sendSMS = true;
    private String event = null;

    protected String inf = null;

    public ApplicationLogicCustomEventThread(final SmsService _smsService, int branchId, final int _queueId, final JSONObject _alert, final Splicer _splicer,
            final String event) {
        this.smsService = _smsService;
        // Used only for log text; the branch id used for lookups comes from the alert's branchId
        // key, not from this constructor argument.
        this.branch = new Branch(branchId);
        this.queueId = _queueId;
        this.alert = _alert;
        this.splicer = _splicer;
        this.sendSMS = true;
        this.event = event;
    }
    public ApplicationLogicCustomEventThread(final EmailService _emailService, int branchId, final int _queueId, final JSONObject _alert, final Splicer _splicer,
            final String event) {
        this.emailService = _emailService;
        this.branch = new Branch(branchId);
        this.queueId = _queueId;
        this.alert = _alert;
        this.splicer = _splicer;
        this.sendSMS = false;
        this.event = event;
    }

    @Override
    public void run() {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Processing call for branch [" + this.branch + "] queue [" + Long.toString(this.queueId) + "]");
            }
            this.inf = "Branch [" + this.branch + "] queue [" + Long.toString(this.queueId) + "]";

            String roleName = "";
            String branch = "";
            String message = "";
            String subject = "";
            String onlyStaffServingQueues = "";

            // A missing role or branchId leaves branch as "". Message, subject and
            // onlyStaffServingQueues are read on their own and default to "". An empty
            // onlyStaffServingQueues turns the staff filter off.
            try {
                roleName = this.alert.getString("role");
                branch = this.alert.getString("branchId");
                message = this.alert.optString("message");
                subject = this.alert.optString("subject");
                onlyStaffServingQueues = this.alert.optString("onlyStaffServingQueues");
            } catch (JSONException e) {
                log.error(e.getMessage(), e);
            } catch (ClientHandlerException e1) {
                log.error(e1.getMessage().toString(), e1);
            } catch (Exception e2) {
                log.error(e2.getMessage().toString(), e2);
            }

            // Converting an empty or non-numeric branch string throws NumberFormatException, which
            // the outer catch logs before run ends.
            Integer branchId = new Integer(branch);

            UserRoles userRoles = UsersRolesSettings.findUserRole(branchId, roleName);

            if (userRoles == null) {
                log.warn(this.inf + ", not sending custom alert [" + this.event + "], no userroles found");
                return;
            }

            List<User> users = userRoles.getUsers();

            if (users == null) {
                log.warn(this.inf + ", not sending custom alert [" + this.event + "], no user assigned");
                return;
            }

            if (log.isDebugEnabled())
                log.debug(this.inf + "Found " + users.size() + " users for this alert:" + users.toString());

            // Work profiles are fetched on every run, even when the staff filter is off and the
            // list is never read.
            List<WorkProfile> workProfiles = ServicePointClient.getWorkProfiles(branchId);
            List<String> loggedInUsersServingQueue = new ArrayList<String>();

            // Only the exact string "true" turns the filter on; "TRUE" or "yes" leave it off.
            if (onlyStaffServingQueues.equals("true")) {
                List<ServicePointData> servicePoints = ManagementInformationClient.getServicePointData(branchId);

                for (Iterator<ServicePointData> j = servicePoints.iterator(); j.hasNext();) {
                    ServicePointData servicePoint = j.next();
                    // Closed service points are ignored, so only staff at open points can count as
                    // serving the queue.
                    if (!servicePoint.getStatus().name().equals("CLOSED")) {
                        Integer workProfileId = -1;
                        String workProfileName = servicePoint.getWorkProfileName();

                        // Matches by profile name with no break, so if two profiles share a name
                        // the last one's id is used.
                        for (Iterator<WorkProfile> wpIt = workProfiles.iterator(); wpIt.hasNext();) {
                            WorkProfile workProfile = wpIt.next();
                            if (workProfile.getName().equals(workProfileName)) {
                                workProfileId = workProfile.getId();
                            }
                        }
                        // -1 means no profile had this name; the service point is then skipped.
                        if (workProfileId == -1) {
                            log.error("Workprofile with name " + workProfileName + " could not be found.");
                            continue;
                        }
                        log.debug("Workprofile found with id: " + workProfileId);

                        List<Queue> queues = ServicePointClient.getQueuesForWorkProfile(branchId, workProfileId);

                        for (Iterator<Queue> k = queues.iterator(); k.hasNext();) {
                            Queue queue = k.next();
                            // A staff name is recorded when any queue of the profile has this
                            // alert's id. The same name may be added more than once, which does
                            // not change the contains check below.
                            if (queue.getId().intValue() == this.queueId && servicePoint.getStaffName() != null) {
                                loggedInUsersServingQueue.add(servicePoint.getStaffName());
                            }

                        }
                        if (log.isDebugEnabled()) {
                            log.debug("Logged in Users: " + loggedInUsersServingQueue.toString());
                        }
                    }
                }
            }

            for (Iterator<User> i = users.iterator(); i.hasNext();) {
                User user = i.next();

                // Users are compared by user name against the service points' staff names, so the
                // two must match exactly.
                if (onlyStaffServingQueues.equals("true") && !loggedInUsersServingQueue.contains(user.getUserName())) {
                    log.debug("User is not logged in and serving this queue:" + user.getUserName());
                    continue;
                }

                if (this.sendSMS) {
                    if (user.getMobilePhone() == null || user.getMobilePhone().trim().length() == 0) {
                        log.warn(this.inf + ", user [" + user.getId() + "] has no mobile phone number set");
                    } else {
                        // Copies are built per user, so message keeps its placeholder for the next
                        // user.
                        String messageSMS = message.replace("{{phoneNumber}}", user.getMobilePhone());
                        messageSMS = this.splicer.replaceAll(messageSMS);

                        log.debug(this.inf + ", sending sms type [" + roleName + "] sent to user [" + user.getId() + "]");
                        // Custom alerts are tagged with the SLA_ALERT event type.
                        this.smsService.sendSms(user.getMobilePhone(), messageSMS, "text/plain", com.raltarel.qp.notification.integration.sms.NotificationEventType.SLA_ALERT);
                    }

                } else {
                    if (user.getEmail() == null || user.getEmail().trim().length() == 0) {
                        log.warn(this.inf + ", user [" + user.getId() + "] has no email address set");
                    } else {
                        String messageEmail = message.replace("{{email}}", user.getEmail());
                        messageEmail = this.splicer.replaceAll(messageEmail);
                        // The subject is spliced into a local, so the shared subject stays
                        // unspliced between users.
                        String subjectEmail = this.splicer.replaceAll(subject);

                        log.debug(this.inf + ", sending custom alert [" + roleName + "] sent to user [" + user.getId() + "]");

                        this.emailService.sendEmail(user.getEmail(), subjectEmail, messageEmail, "text/plain");
                    }
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

}
