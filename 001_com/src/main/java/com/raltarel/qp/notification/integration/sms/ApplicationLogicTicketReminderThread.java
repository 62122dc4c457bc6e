package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.Splicer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class <code>ApplicationLogicTicketReminderThread</code> is an extension of
 * the <code>Thread</code> class and is responsible for sending the ticket
 * reminder SMS.
 * 
 */
public class ApplicationLogicTicketReminderThread extends Thread {

    /**
     * Setup logging
     */
    private final Logger	log							= LoggerFactory.getLogger(getClass());	
    protected String		inf							= null;

    /**
     * The SMS service that is used for sending the message. 
     */
    private SmsService		smsService					= null;
    /**
     * The QLogic branch id where the customer is.
     */
    private int				branchId					= -1;
    /**
     * The QLogic queue id where the customer is.
     */
    private int				qLogicPartnerEntryPointId	= -1;
    /**
     * The QLogic workstation id (entry point desk id) at that entry point.
     */
    private int				qLogicWorkstationId			= -1;
    /**
     * The QLogic service id for the selected service
     */
    private int				qLogicServiceId				= -1;
    /**
     * The splicer that is used for populating the message body
     */
    private Splicer			splicer						= null;
    private String 			trackId = "";
    String					phoneNumber					= "";
    private String event								= "VISIT_REMIND_ALERT";
    
    private String userName								= "Customer";
    
    /**
     * The constructor for <code>ApplicationLogicTicketReminderThread</code>.
     * @param _smsService - the SMS sender service.
     * @param _splicer - the message content splicer
     * @param _branchId - the QLogic branch id
     * @param _qLogicPartnerEntryPointId - the QLogic queue id
     * @param customerId - the customer id
     * @param visitId - the visit id
     * @param _qLogicWorkstationId - the QLogic workstation id
     * @param _qLogicServiceId - the QLogic service id
     * @param _trackId - the track id
     * @param _phoneNumber - the customer phone number
     */
    public ApplicationLogicTicketReminderThread(SmsService _smsService, 
										Splicer _splicer,
										int _branchId,
										int _qLogicPartnerEntryPointId,
										int customerId,
										int visitId,
										int _qLogicWorkstationId,
										int _qLogicServiceId,
										String _trackId,
										String _phoneNumber) {
    	this.smsService = _smsService;
    	this.branchId = _branchId;
    	this.qLogicPartnerEntryPointId = _qLogicPartnerEntryPointId;
    	this.qLogicWorkstationId = _qLogicWorkstationId;
    	this.splicer = _splicer;
    	this.qLogicServiceId = _qLogicServiceId;
    	this.trackId = _trackId;
    	this.phoneNumber = _phoneNumber;
    }
    
    /**
     * Runs this <code>Thread</code> and sends the ticket reminder SMS to the customer phone number.
     */
    @Override
    public void run() {
    	log.debug("Processing ticket reminder for branch [" + Long.toString(branchId) +
    								 "] queue [" + Integer.toString(qLogicPartnerEntryPointId) +							 
				  					 "] service [" + Integer.toString(qLogicServiceId) +
    								"]");
    	// Kept in a field so the context string stays readable after run() has built it.
    	inf = "Branch [" + Long.toString(branchId) +
						 "] queue [" + Integer.toString(qLogicPartnerEntryPointId) +
						 "] workstation [" + Integer.toString(qLogicWorkstationId) +
			  			 "] service [" + Integer.toString(qLogicServiceId) +
			"]";
    	
    	// populate the splicable content
    	String BodyContent = Settings.getMessage("TREMIND", new Long(qLogicServiceId));
		BodyContent = splicer.replaceAll(BodyContent);
    	// Always sent as plain text with the VISIT_REMINDER event type. This thread sends SMS
    	// only, with no email path.
    	smsService.sendSms(phoneNumber, BodyContent, "text/plain", NotificationEventType.VISIT_REMINDER);
	}
}
