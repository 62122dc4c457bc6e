/*
 * Sends a visit-call SMS to one customer on its own thread. run looks up the TCALL message
 * template for the service, fills its placeholders through the splicer, and sends it as plain text
 * tagged VISIT_CALL. The branch, queue, workstation and service ids only feed the debug log and
 * the inf string.
 */
package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.Splicer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLogicTicketCallThread extends Thread {
    private final Logger log = LoggerFactory.getLogger(getClass());

    protected String inf = null;
    /**
     * Package-private, unlike the other fields.
     */
    String phoneNumber;
    private SmsService smsService = null;
    private int branchId = -1;
    private int queueId = -1;
    private int qLogicWorkstationId = -1;
    private Splicer splicer = null;
    private int serviceId = -1;
    private String trackId;
    private String event = "VISIT_CALL_ALERT";
    private String userName = "Customer";

    /**
     * The customerId and visitId arguments are not stored.
     */
    public ApplicationLogicTicketCallThread(final SmsService _smsService, final Splicer _splicer, int _branchId, int _queueId, int customerId, int visitId,
            int _qLogicWorkstationId, int _serviceId, String _trackId, String _phoneNumber) {
        this.smsService = _smsService;
        this.branchId = _branchId;
        this.queueId = _queueId;
        this.qLogicWorkstationId = _qLogicWorkstationId;
        this.splicer = _splicer;
        this.serviceId = _serviceId;
        this.trackId = _trackId;
        this.phoneNumber = _phoneNumber;
    }

    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Processing ticket call for branch [" + Long.toString(this.branchId) + "] queue [" + Integer.toString(this.queueId) + "] service ["
                    + Integer.toString(this.serviceId) + "]");
        }
        this.inf = "Branch [" + Long.toString(this.branchId) + "] queue [" + Integer.toString(this.queueId) + "] workstation ["
                + Integer.toString(this.qLogicWorkstationId) + "] service [" + Integer.toString(this.serviceId) + "]";

        // The template is chosen by the TCALL key together with the service id, so each service
        // can have its own call text.
        String messageText = Settings.getMessage("TCALL", new Long(this.serviceId));
        messageText = this.splicer.replaceAll(messageText);

        // The phone number is passed on as given, with no null or empty check in this class.
        this.smsService.sendSms(this.phoneNumber, messageText, "text/plain", NotificationEventType.VISIT_CALL);
    }

}
