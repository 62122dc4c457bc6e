/*
 * Flattens an appointment, its branch and its first customer into one record of strings and
 * timestamps for confirmation, reminder and cancellation messages. The two appointment-based
 * constructors share initCommonDetails for ids, branch labels, customer names, phones, email,
 * status and properties. They then parse the start, end and update strings, format date and time
 * with patterns from Settings, and look up the appointment's first service id in a supplied
 * service list to set service id and name. The cancellation constructor also shifts start and end
 * from UTC into the branch time zone and records the calendar service's qpServiceId. Equality and
 * hash rest on appointmentId alone, while compareTo orders by start time.
 */
package com.raltarel.qp.notification.integration.wrapper;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.AppointmentService;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.notification.integration.sms.domain.Service;
import com.raltarel.qp.notification.integration.sms.util.C;
import com.raltarel.qp.notification.integration.sms.util.Settings;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * compareTo and equals use different fields: two wrappers with the same start time compare as 0
 * even when their appointmentIds differ.
 */
public class AppointmentWrapper implements Comparable<AppointmentWrapper> {
  private final Logger log = LoggerFactory.getLogger(AppointmentWrapper.class);

  private String appointmentId;
  private String appointmentExtId;
  private Timestamp startTime;
  private Timestamp endTime;
  private Long serviceId;
  private String serviceName;
  private Long branchId;
  private String branchName;
  private String branchDescription;
  private String branchPostcode;
  private String branchCity;
  private String branchAddress1;
  private String branchAddress2;
  private String branchAddress3;
  private String branchCountry;
  private String branchLatitude;
  private String branchLongitude;
  private String customerFirstName;
  private String customerLastName;
  private String customerPhoneMobile;
  private String customerPhoneWork;
  private String customerPhoneHome;
  /**
   * Holds the number read from the configured phone field; initCommonDetails first sets the
   * literal "phoneNumber", which stays when the appointment has no usable first customer.
   */
  private String customerPhoneCustom;
  /**
   * Filled only through setPhoneNumber; no constructor sets it.
   */
  private String phoneNumber;
  private String customerEmail;
  private String date;
  private String time;
  private Date updateTime;
  private String status;
  private String qWebBookId;
  /**
   * No constructor sets this; the cancellation constructor uses its zone argument only for
   * conversion.
   */
  private String branchTimeZoneID;
  private Map<String, Object> properties;
  /**
   * Stays 0 unless the cancellation constructor finds a matching calendar Service.
   */
  private int qpServiceId;

  private AppointmentWrapper() {

  }

  /**
   * An exception while building is logged and thrown on as an IllegalArgumentException, so a
   * caller never receives a partly filled wrapper, for example one with a null startTime.
   */
  public AppointmentWrapper(Appointment appointment, String messageType, BranchWrapper branch, List<AppointmentService> services) {
    try {
      String phoneField;
      // Type "C" reads AC_phoneField and any other type, such as "R", reads AR_phoneField; a null
      // messageType throws here and comes out as IllegalArgumentException.
      if (messageType.equals("C")) {
        phoneField = Settings.getString("AC_phoneField");
      } else {
        phoneField = Settings.getString("AR_phoneField");
      }
      initCommonDetails(appointment, phoneField, branch);
      // Appointment strings carry no zone, so they are parsed and formatted in the JVM default
      // zone with no branch conversion; a start read as 14:05 gives time "14:05" under the default
      // "HH:mm" pattern.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      SimpleDateFormat dateFormatOutput = new SimpleDateFormat(Settings.getString("notificationDateFormat", "dd/MM/yyyy"));
      SimpleDateFormat timeFormat = new SimpleDateFormat(Settings.getString("notificationTimeFormat", "HH:mm"));
      Date startTime = dateFormat.parse(appointment.getStartTime());
      Date endTime = dateFormat.parse(appointment.getEndTime());
      this.time = timeFormat.format(startTime);
      this.date = dateFormatOutput.format(startTime);
      this.startTime = new Timestamp(startTime.getTime());
      this.endTime = new Timestamp(endTime.getTime());
      this.updateTime = dateFormat.parse(appointment.getUpdateTime());

      List<AppointmentService> appointmentServices = appointment.getServices();

      // Only the appointment's first service is matched, comparing int ids; when both lists are
      // nonempty but nothing matches, the loop exits with serviceId and serviceName null and no
      // warning is logged.
      if (appointmentServices != null && appointmentServices.size() > 0 && services != null && services.size() > 0) {
        AppointmentService appointmentService = appointmentServices.get(0);
        int appointmentId = appointmentService.getId().intValue();
        AppointmentService service;
        for (Iterator<AppointmentService> i = services.iterator(); i.hasNext();) {
          service = i.next();
          if (service.getId().intValue() == appointmentId) {
            // Takes the id from the appointment's first service, which equals the matched id.
            this.serviceId = new Long(appointment.getServices().get(0).getId().intValue());
            this.serviceName = service.getName();
            return;
          }
        }
        return;
      }
      // Reached when either list is null or empty: with calendar services present the appointment
      // had none, and vice versa; when both are empty the message ends after "Reason : " with no
      // text.
      String message = "Can't assign a service to the appointment : " + appointment.getId() + ". Reason : ";

      if (services != null && services.size() > 0)
        message += "No services in the appointment";

      if (appointmentServices != null && appointmentServices.size() > 0)
        message += "No matching services found in calendar resources";

      log.warn(message);
    } catch (Exception e) {
      log.error("Fail to create AppointmentWrapper instance", e);
      throw new IllegalArgumentException("Fail to create AppointmentWrapper instance", e);
    }
  }

  /**
   * Used for cancellations, reading APP_CANCEL_phoneField; unlike the other constructor it only
   * logs a failure and returns, so fields set after the failing step stay null or 0.
   */
  public AppointmentWrapper(Appointment appointment, String branchTimeZoneID, List<Service> services, BranchWrapper branch) {
    try {
      String phoneField = Settings.getString("APP_CANCEL_phoneField");
      initCommonDetails(appointment, phoneField, branch);
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      SimpleDateFormat dateFormatOutput = new SimpleDateFormat(Settings.getString("notificationDateFormat", "dd/MM/yyyy"));
      SimpleDateFormat timeFormat = new SimpleDateFormat(Settings.getString("notificationTimeFormat", "HH:mm"));
      Date startTime = dateFormat.parse(appointment.getStartTime());
      Date endTime = dateFormat.parse(appointment.getEndTime());
      // An id unknown to Joda-Time throws IllegalArgumentException, which is caught and logged
      // before any time field is set.
      DateTimeZone dateTimeZone = DateTimeZone.forID(branchTimeZoneID);
      // convertUTCToLocal adds the zone's offset at that instant to the millis, and formatting
      // below uses the default zone again; with a +02:00 branch offset a parsed 10:00 becomes
      // 12:00 in time and in the stored timestamps.
      startTime = new Date(dateTimeZone.convertUTCToLocal(startTime.getTime()));
      endTime = new Date(dateTimeZone.convertUTCToLocal(endTime.getTime()));

      this.time = timeFormat.format(startTime);
      this.date = dateFormatOutput.format(startTime);
      this.startTime = new Timestamp(startTime.getTime());
      this.endTime = new Timestamp(endTime.getTime());
      this.updateTime = dateFormat.parse(appointment.getUpdateTime());

      List<AppointmentService> appointmentServices = appointment.getServices();

      if (appointmentServices != null && appointmentServices.size() > 0 && services != null && services.size() > 0) {
        AppointmentService appointmentService = appointmentServices.get(0);
        int appointmentId = appointmentService.getId().intValue();
        Service service;
        for (Iterator<Service> i = services.iterator(); i.hasNext();) {
          service = i.next();
          // Calendar Service ids are compared as long against the int id from the appointment.
          if (service.getId().longValue() == appointmentId) {
            this.serviceId = new Long(appointment.getServices().get(0).getId().intValue());
            this.serviceName = service.getName();
            // Only this constructor sets qpServiceId.
            this.qpServiceId = service.getQpId();
            return;
          }
        }
        return;
      }
      String message = "Can't assign a service to the appointment : " + appointment.getId() + ". Reason : ";

      if (services != null && services.size() > 0)
        message += "No services in the appointment";

      if (appointmentServices != null && appointmentServices.size() > 0)
        message += "No matching services found in calendar resources";

      log.warn(message);
    } catch (Exception e) {
      log.error("Fail to create AppointmentWrapper instance", e);
    }
  }

  /**
   * Requires a non-null appointment id, status, branch id and branch parameters map; a null among
   * these throws NullPointerException, which the calling constructor catches.
   */
  private void initCommonDetails(Appointment appointment, String phoneField, BranchWrapper branch) {
    this.customerPhoneCustom = "phoneNumber";
    this.appointmentId = appointment.getId().toString();
    this.appointmentExtId = appointment.getExternalId();

    // an "app:" prefix means the phone number is read from the appointment instead of the customer
    boolean getPhoneFromAppointment = false;
    // indexOf == 0 tests for the prefix; "app:mobile" reads the appointment property "mobile",
    // while "phoneMobile" reads that customer property directly.
    if (phoneField.indexOf("app:") == 0) {
      getPhoneFromAppointment = true;
      phoneField = phoneField.substring(4);
    }
    this.branchId = new Long(branch.getId().intValue());
    this.branchName = branch.getName();
    this.branchDescription = branch.getDescription();

    Map<String, String> branchParams = branch.getBranchParameters();
    this.branchPostcode = getBranchParameter(branchParams, "label.postcode");
    this.branchCity = getBranchParameter(branchParams, "label.city");
    this.branchAddress1 = getBranchParameter(branchParams, "label.address1");
    this.branchAddress2 = getBranchParameter(branchParams, "label.address2");
    this.branchAddress3 = getBranchParameter(branchParams, "label.address3");
    this.branchCountry = getBranchParameter(branchParams, "label.country");
    this.branchLatitude = getBranchParameter(branchParams, "label.latitude");
    this.branchLongitude = getBranchParameter(branchParams, "label.longitude");

    List<GenericCustomer> customers = appointment.getCustomers();
    // Only the first customer is read; with no customers or a null first entry, the names, the
    // three fixed phones and the email stay null rather than empty.
    if (customers != null && !customers.isEmpty() && customers.get(0) != null) {
      GenericCustomer customer = customers.get(0);
      if (customer.getFirstName() != null) {
        this.customerFirstName = customer.getFirstName();
      } else {
        this.customerFirstName = "";
      }
      if (customer.getLastName() != null) {
        this.customerLastName = customer.getLastName();
      } else {
        this.customerLastName = "";
      }
      // Property values are cast to String, so a value of another type throws ClassCastException,
      // which the constructors catch.
      if (customer.getProperty("phoneHome") != null) {
        this.customerPhoneHome = (String) customer.getProperty("phoneHome");
      } else {
        this.customerPhoneHome = "";
      }
      if (customer.getProperty("phoneMobile") != null) {
        this.customerPhoneMobile = (String) customer.getProperty("phoneMobile");
      } else {
        this.customerPhoneMobile = "";
      }
      if (customer.getProperty("phoneWork") != null) {
        this.customerPhoneWork = (String) customer.getProperty("phoneWork");
      } else {
        this.customerPhoneWork = "";
      }
      if (getPhoneFromAppointment) {
        if (appointment.getProperty(phoneField) != null) {
          this.customerPhoneCustom = (String) appointment.getProperty(phoneField);
        } else {
          this.customerPhoneCustom = "";
        }
      } else {
        if (customer.getProperty(phoneField) != null) {
          this.customerPhoneCustom = (String) customer.getProperty(phoneField);
        } else {
          this.customerPhoneCustom = "";
        }
      }
      if (customer.getProperty("email") != null) {
        this.customerEmail = (String) customer.getProperty("email");
      } else {
        this.customerEmail = "";
      }
    }
    // Runs whether or not a customer was found.
    this.status = appointment.getStatus().toString();
    properties = appointment.getProperties();
  }

  /**
   * Returns an empty string for a key that is absent or mapped to null, so the label fields are
   * never null once initCommonDetails completes; a null map throws NullPointerException.
   */
  public String getBranchParameter(Map<String, String> branchParams, String key) {
    String value = "";
    if (branchParams.containsKey(key)) {
      String val = branchParams.get(key);
      if (val != null) {
        return val;
      }
    }
    return value;
  }

  /**
   * Fills only the given fields; endTime, updateTime, status, email and the custom phone stay
   * null. date and time come from C.getFormattedDate with the Settings patterns, read without the
   * fallbacks the other constructors pass, and a null startTime throws NullPointerException.
   */
  public AppointmentWrapper(String appointmentId, String appointmentExtId, Timestamp startTime, Long serviceId, String serviceName, Long branchId, String branchName, String customerFirstName,
      String customerLastName, String customerPhoneMobile, String customerPhoneWork, String customerPhoneHome) {
    super();
    this.appointmentId = appointmentId;
    this.appointmentExtId = appointmentExtId;
    this.startTime = startTime;
    this.serviceId = serviceId;
    this.serviceName = serviceName;
    this.branchId = branchId;
    this.branchName = branchName;
    this.customerFirstName = customerFirstName;
    this.customerLastName = customerLastName;
    this.customerPhoneMobile = customerPhoneMobile;
    this.customerPhoneWork = customerPhoneWork;
    this.customerPhoneHome = customerPhoneHome;
    this.date = C.getFormattedDate(startTime.getTime(), Settings.getString("notificationDateFormat"));
    this.time = C.getFormattedDate(startTime.getTime(), Settings.getString("notificationTimeFormat"));
  }

  public String getAppointmentId() {
    return this.appointmentId;
  }

  public String getAppointmentExtId() {
    return this.appointmentExtId;
  }

  public Timestamp getStartTime() {
    return this.startTime;
  }

  public Long getServiceId() {
    return this.serviceId;
  }

  public String getServiceName() {
    return this.serviceName;
  }

  public Long getBranchId() {
    return this.branchId;
  }

  public String getBranchName() {
    return this.branchName;
  }

  public String getCustomerFirstName() {
    return this.customerFirstName;
  }

  public String getCustomerLastName() {
    return this.customerLastName;
  }

  public String getCustomerPhoneMobile() {
    return this.customerPhoneMobile;
  }

  public String getCustomerPhoneCustom() {
    return this.customerPhoneCustom;
  }

  public String getPhoneNumber() {
    return this.phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public String getTime() {
    return this.time;
  }

  public String getDate() {
    return this.date;
  }

  public String getCustomerPhoneWork() {
    return this.customerPhoneWork;
  }

  public String getCustomerPhoneHome() {
    return this.customerPhoneHome;
  }

  public String getCustomerEmail() {
    return this.customerEmail;
  }

  public Date getUpdateTime() {
    return updateTime;
  }

  public String getStatus() {
    return status;
  }

  public String getqWebBookId() {
    return qWebBookId;
  }

  public void setqWebBookId(String qWebBookId) {
    this.qWebBookId = qWebBookId;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes appointmentId alone, giving 31 plus its hash, or 31 when null, which matches equals.
    result = prime * result + ((appointmentId == null) ? 0 : appointmentId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class comparison means an instance of a subclass is never equal to an instance of this
    // class.
    if (getClass() != obj.getClass())
      return false;
    AppointmentWrapper other = (AppointmentWrapper) obj;
    if (appointmentId == null) {
      if (other.appointmentId != null)
        return false;
    } else if (!appointmentId.equals(other.appointmentId))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Needs a non-null appointmentId and startTime; the calendar takes the JVM default zone.
    GregorianCalendar c = new GregorianCalendar();
    c.setTimeInMillis(startTime.getTime());
    return appointmentId.toString() + ", " + appointmentExtId + ", " + C.getFormattedDate(c, "yyyy.MMM.dd HH:mm:ss z");
  }

  @Override
  public int compareTo(AppointmentWrapper other) {
    AppointmentWrapper a = other;
    // Compares start millis directly rather than subtracting, so no overflow; a null startTime on
    // either side throws NullPointerException.
    if (this.startTime.getTime() < a.getStartTime().getTime())
      return -1;
    if (this.startTime.getTime() > a.getStartTime().getTime())
      return 1;
    return 0;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, Object> properties) {
    this.properties = properties;
  }

  public Timestamp getEndTime() {
    return endTime;
  }

  public void setEndTime(Timestamp endTime) {
    this.endTime = endTime;
  }

  public String getBranchTimeZoneID() {
    return branchTimeZoneID;
  }

  public void setBranchTimeZoneID(String branchTimeZoneID) {
    this.branchTimeZoneID = branchTimeZoneID;
  }

  public int getQpServiceId() {
    return qpServiceId;
  }
}
