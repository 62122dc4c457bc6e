package com.raltarel.qp.notification.integration.sms;

import com.raltarel.qp.notification.integration.sms.util.Settings;
import com.raltarel.qp.notification.integration.sms.util.Splicer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to notify customers about the successfull ticket create using SMS and/or EMAIL. 
 */
public class ApplicationLogicTicketPrintThread extends Thread {

  /**
   * Setup logging
   */
  private final Logger	log							= LoggerFactory.getLogger(getClass()); 	
  /**
   * The SMS service that is used for sending the message. 
   */
  private SmsService smsService						= null;
  /**
   * The Email service that is used for sending the message
   */
  private EmailService emailService 				= null;
  /**
   * The QLogic branch id where the customer is.
   */
  private int	branchId							= -1;
  /**
   * The QLogic queue id where the customer is and a qLogic entry point id.
   */
  private int qLogicPartnerEntryPointId				= -1;
  /**
   * The QLogic workstation id (entry point desk id) at that entry point.
   */
  private int	qLogicWorkstationId					= -1;
  /**
   * The QLogic service id for the selected service
   */
  private int	qLogicServiceId						= -1;
  /**
   * The splicer that is used for populating the message body
   */
  private Splicer splicer							= null;
  /**
   * The QLogic customer id 
   */
  private int customerId							= -1;
  /**
   * The ticket number, from pressing button
   */
  private int ticketNumber							= -1;
  
  private String formattedTicketNumber 				= "";
  private String  phoneNumber						= "";
  private String email 								= "";
  protected String	inf								= null;
  private String event								= "VISIT_CREATE_ALERT";
  private String userName							= "Customer";
  
  /**
   * The constructor for <code>ApplicationLogicTicketPrintThread</code>.
   * @param _smsService - the SMS sender service.
   * @param _splicer - the message content splicer
   * @param _branchId - the QLogic branch id
   * @param _qLogicPartnerEntryPointId - the QLogic queue id
   * @param _qLogicWorkstationId - the QLogic workstation id
   * @param _qLogicServiceId - the QLogic service id
   * @param _customerId - the QLogic customer id
   * @param ticketNumber - the ticket number
   * @param formattedTicketNumber - the formatted ticket number
   * @param phoneNumber - the customer phone number
   * @param _email - the customer email address
   * @param _emailService - the email sender service
   */
  public ApplicationLogicTicketPrintThread(SmsService _smsService, 
											Splicer _splicer,
											int _branchId,
											int _qLogicPartnerEntryPointId,
											int _qLogicWorkstationId,
											int _qLogicServiceId,
											int _customerId,
											int   ticketNumber,
											String formattedTicketNumber,
											String phoneNumber,
											String _email,
											EmailService _emailService				
		  									)
  {
	  this.smsService 				= _smsService;
	  this.branchId 				= _branchId;
	  this.qLogicPartnerEntryPointId= _qLogicPartnerEntryPointId;
	  this.qLogicWorkstationId 		= _qLogicWorkstationId;
	  this.qLogicServiceId 			= _qLogicServiceId;
	  this.splicer					= _splicer;
	  this.customerId 				= _customerId;
	  this.ticketNumber				= ticketNumber;
	  this.formattedTicketNumber 	= formattedTicketNumber;
	  this.phoneNumber 		 		= phoneNumber;	  
	  this.email		 			= _email;
	  this.emailService 			= _emailService;


  }
  
    /**
     * Runs this <code>Thread</code> and sends the ticket create notification by SMS and/or email,
     * depending on the configured notification type (default is SMS).
     */
    @Override
    public void run() {
    	if (log.isDebugEnabled()) {
            log.debug("Processing ticket print for branch [" + Long.toString(branchId) +
            								 "] queue [" + Integer.toString(qLogicPartnerEntryPointId) +							 
						  					 "] service [" + Integer.toString(qLogicServiceId) +
						  					 "] customer ["+ Integer.toString(customerId) + 
											"]");  
        }
        // Built before any send, because both send methods prefix their log lines with it.
        inf = "Branch [" + Long.toString(branchId) +
        						 "] queue [" + Integer.toString(qLogicPartnerEntryPointId) +
        						 "] workstation [" + Integer.toString(qLogicWorkstationId) +
						  			 "] service [" + Integer.toString(qLogicServiceId) + 
  						"] customer ["+ Integer.toString(customerId) +  
								"]";
        
    	// Default "3" means SMS only, and it applies only when the setting is null or empty.
    	String notificationType = "3"; 
    	String notificationTypeOverriding = Settings.getString("notificationTicketCreateType");
    	
    	// Any non-empty value replaces the default, even an unrecognised one. An unrecognised
    	// value matches none of the branches below and sends nothing, without a warning.
    	if( (notificationTypeOverriding != null) && (!notificationTypeOverriding.isEmpty())){
    		notificationType = notificationTypeOverriding;
    	}
    	else{
    		log.warn("Notification type hasn't specified for visit create. Switching to default sms notification type ");
    	}
    	// "1" is email with SMS as fallback, "2" email only, "3" SMS only, "4" both.
    	if (notificationType.equals("0")) {
    		log.warn("Not sending ticket Create. Notification type hasn't specified");
        	return;
    	}
    	else if (notificationType.equals("1")) {
    		// sendEmail returns false for a missing service, an empty address or an exception.
    		// Only then is SMS tried, so the customer gets at most one message.
    		if(!sendEmail()){
    			sendSMS();
    		}
    	}
    	else if (notificationType.equals("2")) {
    		sendEmail();
    	} 
    	else if (notificationType.equals("3")) {
    		sendSMS();
    	}
    	else if (notificationType.equals("4")) {
    		// Both are sent in this order, each whatever the other's result.
    		sendSMS(); 
    		sendEmail();
    	}
    	

	} 
    /**
     * Returns true only when sendSms returned without throwing. A null service, a null or empty
     * number, or any exception gives false. Exceptions are logged, not rethrown.
     */
    private boolean sendSMS(){
        // check if the SMS service is available
        if (smsService != null) {
        	if ((phoneNumber != null) && (!phoneNumber.isEmpty())) {
            	if (log.isDebugEnabled()) {
                	log.debug(inf + ", validation passed, sending SMS message to customer");
            	}
            	try {

            		// The template is looked up per service id, so each service can carry its own
            		// text.
            		String BodyContent = Settings.getMessage("TCREATE", new Long(qLogicServiceId));
            		// populate the splicable content
            		BodyContent = splicer.replaceAll(BodyContent);
            		smsService.sendSms(phoneNumber, BodyContent, "text/plain", NotificationEventType.VISIT_CREATE);
            		
            		return true;
            	}
            	catch (Exception e) {
            		log.error("Error while sending ticket create sms: " + e.getMessage());
            	}
        	}
        	else {
        		log.warn(inf + ", no SMS message sent, validation prevents this");
        	}
        }
        else {
        	log.warn("Failed to send sms, service unavailable");
        }	
		return false;
    }
    /**
     * Same contract as sendSMS: true only when sendEmail returned without throwing.
     */
    private boolean sendEmail(){
        // check if the email service is available
        if (emailService != null) {
        	if ((email != null) && (!email.isEmpty())) {
            	if (log.isDebugEnabled()) {
                	log.debug(inf + ", validation passed, sending email to customer");
            	}
            	try {
	            	// The content type is read from settings and handed unchanged to the email
	            	// service.
	            	String sendEmailType = Settings.getString("notificationTicketCreateContentType");
	            	String subject = Settings.getString("notificationTicketCreateSubject");
	            	String message = Settings.getMessage("TCREATE_EMAIL", new Long(qLogicServiceId));
	        		// populate the splicable content
	        		subject = splicer.replaceAll(subject);
	        		message = splicer.replaceAll(message);
	        		emailService.sendEmail(email, subject, message, sendEmailType);
            		
            		return true;
            	}
            	catch (Exception e) {
            		log.error("Error while sending ticket create email: " + e.getMessage());
            	}
        	}
        	else {
        		log.warn(inf + ", no email sent, validation prevents this");
        	}
        	
        }
        else {
        	log.warn("Failed to send email, service unavailable");
        }
		return false;
    	
    }

    
}
