/*
 * Runs on its own thread to deliver one arrival alert, by SMS or by email depending on which
 * constructor built it. run reads the alert settings, parses the event's full string into a JSON
 * object, adds the appointment start time, the appointment's external id and the first customer's
 * names to it, and passes the result to the splicer as source text. It then resolves a list of
 * users from the receiver type and sends each user the message, with placeholders filled in by the
 * splicer. The JSON copy and the splicer are shared state that the two private helpers change, so
 * they must run before any message is spliced.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.notification.client.connectors.rest.AppointmentClient;
import com.raltarel.qp.notification.integration.sms.dataholder.UsersRolesSettings;
import com.raltarel.qp.notification.integration.sms.domain.User;
import com.raltarel.qp.notification.integration.sms.domain.UserRoles;
import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.Splicer;
import com.raltarel.qp.notification.integration.wrapper.AppointmentClientWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLogicArrivalThread extends Thread {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Only one of smsService and emailService is set, chosen by the constructor; sendSMS records
     * which one, and the other stays null.
     */
    private SmsService smsService = null;
    private EmailService emailService = null;
    private int branchId = -1;
    private int serviceId = -1;
    private int appointmentId = -1;
    private JSONObject alert;
    private Splicer splicer = null;
    private int ticketNumber = -1;
    protected String inf = null;
    private boolean sendSMS;
    private String receiverType;
    private String receiverInput;
    private String message;
    private String smsMessage;
    private String emailMessage;
    private String subject;
    private ArrivalEvent event;
    /**
     * JSON copy of the arrival event that gets extra keys added and is then pushed into the
     * splicer as its source text.
     */
    private JSONObject splicerSourceString;

    /**
     * Email variant: sendSMS is false, so run sends through emailService and reads each user's
     * email address.
     */
    public ApplicationLogicArrivalThread(final EmailService _emailService, final int _branchId, final int _appointmentId, final int _serviceId,
            final JSONObject _alert, final Splicer _splicer, final ArrivalEvent _event) {
        this.emailService = _emailService;
        this.branchId = _branchId;
        this.serviceId = _serviceId;
        this.alert = _alert;
        this.splicer = _splicer;
        this.sendSMS = false;
        this.appointmentId = _appointmentId;
        this.event = _event;
    }

    /**
     * SMS variant: sendSMS is true, so run sends through smsService and reads each user's mobile
     * phone.
     */
    public ApplicationLogicArrivalThread(final SmsService _smsService, final int _branchId, final int _appointmentId, final int _serviceId,
            final JSONObject _alert, final Splicer _splicer, final ArrivalEvent _event) {
        this.smsService = _smsService;
        this.branchId = _branchId;
        this.serviceId = _serviceId;
        this.alert = _alert;
        this.splicer = _splicer;
        this.sendSMS = true;
        this.appointmentId = _appointmentId;
        this.event = _event;
    }

    @Override
    public void run() {
        log.debug("Processing arrival event for branch [" + Long.toString(this.branchId) + "]  service [" + Integer.toString(this.serviceId) + "]");
        this.inf = "Branch [" + Long.toString(this.branchId) + "]  service [" + Integer.toString(this.serviceId) + "]";
        // getString throws JSONException on a missing key, so all four alert keys are required; a
        // missing key or an unparsable event string ends run before anything is sent.
        try {
            this.receiverType = this.alert.getString("receiverType");
            this.receiverInput = this.alert.getString("receiverInput");
            this.message = this.alert.getString("message");
            this.subject = this.alert.getString("subject");
            // Add info from event to splicer
            this.splicerSourceString = new JSONObject(this.event.getFullEventString());
        } catch (JSONException e) {
            log.error(inf + ", not sending arrival alert, error reading alert configuration or arrival event", e);
            return;
        }

        Appointment app = null;

        // An appointment is looked up only for a positive id; with no appointment, no time or
        // appointmentExtId is added to the splicer source.
        if (this.appointmentId > 0) {
            app = AppointmentClientWrapper.getAppointment(appointmentId);
            setAppointmentDetails(app);
        }

        // Runs after setAppointmentDetails and rebuilds the splicer source from the same JSON
        // object, so the source it sets still holds the time and external id added before.
        setCustomerNames();

        String userName = null;
        List<User> users = new ArrayList<>();

        // The receiver type decides where users come from. An unrecognised type leaves the list
        // empty, so nothing is sent and nothing is logged.
        if (this.receiverType.equals("STAFFAPP")) {

            if (app == null) {
                log.warn(inf + ", not sending arrival alert, no appointment found for id [" + this.appointmentId + "]");
                return;
            }
            // The three named inputs map to appointment getters; any other value is read as a
            // custom appointment property and cast to String.
            switch (this.receiverInput) {
            case "resourceName":
                userName = app.getResourceName();
                break;
            case "resourceGroupName":
                userName = app.getResourceGroupName();
                break;
            case "externalId":
                userName = app.getExternalId();
                break;
            default:
                userName = (String) app.getProperty(this.receiverInput);
                break;
            }

            if (userName == null || userName.length() == 0) {
                log.warn("Staff Member could not be read from given appointment field " + this.receiverInput);
                return;
            }

            User user = UsersRolesSettings.getUser(userName);

            if (user == null) {
                log.warn("Staff member with userName [" + userName + "] could not be found.");
                return;
            }

            users.add(user);
        } else if (this.receiverType.equals("STAFFTICKET")) {

            // Reads the staff user name from a field of the arrival event itself. A parse failure
            // or missing field leaves userName null, and the check below then ends run.
            try {
                JSONObject properties;
                properties = new JSONObject(this.event.getFullEventString());
                userName = properties.getString(this.receiverInput);

            } catch (JSONException e) {
                log.error("Error parsing arrival event properties");
            }

            if (userName == null || userName.length() == 0) {
                log.warn("Staff Member could not be read from given ticket field " + this.receiverInput);
                return;
            }

            User user = UsersRolesSettings.getUser(userName);

            if (user == null) {
                log.warn("Staff member with userName [" + userName + "] could not be found.");
                return;
            }

            users.add(user);
        } else if (this.receiverType.equals("ROLE")) {
            UserRoles userRoles = UsersRolesSettings.findUserRole(this.branchId, this.receiverInput);

            if (userRoles == null) {
                log.warn(inf + ", not sending arrival alert, no userroles found");
                return;
            }

            // Replaces the empty list with every user assigned to that role in this branch.
            users = userRoles.getUsers();
        } else if (this.receiverType.equals("EMAIL")) { // comma separated email addresses

            // Each comma-separated entry becomes its own User, with the entry as the last
            // constructor argument. Entries are not trimmed, so "a@x, b@x" keeps the leading space
            // on the second.
            String[] emails = this.receiverInput.split(",");
            for (int i = 0; i < emails.length; i++) {
                User user = new User(0, "dummy", "", emails[i]);
                users.add(user);
            }
        }

        for (Iterator<User> i = users.iterator(); i.hasNext();) {
            User user = i.next();

            if (this.sendSMS) {
                // A user without a phone number is skipped with a warning; the loop goes on to the
                // next user.
                if (user.getMobilePhone() == null || user.getMobilePhone().trim().length() == 0) {
                    log.warn(inf + ", user [" + user.getId() + "] has no mobile phone number set");
                } else {
                    // The phone placeholder is filled before splicing. For example, "Call
                    // {{phoneNumber}}" with phone 555 becomes "Call 555", and the splicer then
                    // fills the remaining placeholders.
                    this.smsMessage = this.message.replace("{{phoneNumber}}", user.getMobilePhone());
                    this.smsMessage = this.splicer.replaceAll(this.smsMessage);

                    log.debug(inf + ", sending sms to user [" + user.getId() + "]");
                    this.smsService.sendSms(user.getMobilePhone(), this.smsMessage, "text/plain", com.raltarel.qp.notification.integration.sms.NotificationEventType.ARRIVAL_ALERT);

                }
            } else {
                if (user.getEmail() == null || user.getEmail().trim().length() == 0) {
                    log.warn(inf + ", user [" + user.getId() + "] has no email address set");
                } else {
                    this.emailMessage = this.message.replace("{{email}}", user.getEmail());
                    this.emailMessage = this.splicer.replaceAll(this.emailMessage);
                    // The spliced subject is written back to the field, so the next user in the
                    // loop starts from the already spliced subject.
                    this.subject = this.splicer.replaceAll(this.subject);

                    log.debug(inf + ", sending arrival alert to  [" + user.getEmail() + "]");
                    this.emailService.sendEmail(user.getEmail(), this.subject, this.emailMessage, "text/plain");
                }
            }
        }
    }

    /**
     * Parses the appointment start time in yyyy-MM-dd'T'HH:mm:ss form and reformats it with the
     * notificationTimeFormat setting as the "time" key. A parse or JSON failure is only logged at
     * debug level, and the splicer source then stays unchanged.
     */
    private void setAppointmentDetails(Appointment app) {
        if (app != null) {
            try {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date startTime = dateFormat.parse(app.getStartTime());
                SimpleDateFormat timeFormat = new SimpleDateFormat(Settings.getString("notificationTimeFormat"));
                String time = timeFormat.format(startTime);

                splicerSourceString.put("time", time);

                if (app.getExternalId() != null) {
                    splicerSourceString.put("appointmentExtId", app.getExternalId());
                }

                // Pushes the enriched JSON into the splicer so placeholders such as time and
                // appointmentExtId can be filled.
                this.splicer.setSourceText(splicerSourceString.toString());
            } catch (ParseException e) {
                log.debug("Error parsing date : appointment start time");
            } catch (JSONException e) {
                log.debug("Error adding arrival event properties : time/appointmentExtId");
            }
        }
    }

    /**
     * Only the first id in customerIds is used: "12,34" fetches customer 12 and adds that
     * customer's first and last names for the splicer.
     */
    private void setCustomerNames() {
        if (splicerSourceString.has("customerIds")) {
            try {
                String customerIdStr = splicerSourceString.getString("customerIds");

                String[] customerIds = customerIdStr.split(",");

                if (customerIds != null && customerIds.length > 0) {
                    int customerId = Integer.parseInt(customerIds[0]);

                    AppointmentClient appointmentClient = new AppointmentClient();

                    GenericCustomer customer = appointmentClient.getEnrichedCustomer(customerId);

                    splicerSourceString.put("customerFirstName", customer.getFirstName());
                    splicerSourceString.put("customerLastName", customer.getLastName());

                    this.splicer.setSourceText(splicerSourceString.toString());
                }
            } catch (JSONException e) {
                log.debug("Error adding arrival event properties : customerFirstName/customerLastName");
            }
        }
    }

}
