/*
 * Turns results from one shared AppointmentClient into wrapper objects for notification code.
 * Branch lookups fetch full branch information by id and copy its name and time zone onto a
 * BranchWrapper, plus description and parameters when a single branch is fetched. Confirmation and
 * reminder queries wrap each returned appointment with message type "C" or "R", which decides the
 * phone setting AppointmentWrapper reads. Cancelled appointments are rebuilt from deletion
 * history: each entry becomes an Appointment with its first customer fetched, and its start, end
 * and services are read from the "before" state of the change JSON. The remaining methods pass
 * straight through to the client.
 */
package com.raltarel.qp.notification.integration.wrapper;

import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.AppointmentHistory;
import com.raltarel.qp.api.connectors.dto.AppointmentService;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.HistoryWrapper;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.notification.client.connectors.rest.AppointmentClient;
import com.raltarel.qp.notification.integration.sms.domain.Service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentClientWrapper {
  /**
   * Shared by every static method; only getBranches and getBranch are synchronized on the class,
   * so the other calls can reach this client at the same time.
   */
  private static AppointmentClient appointmentClient = new AppointmentClient();

  /**
   * Get a list of branch wrapper
   */
  static synchronized public List<BranchWrapper> getBranches() {
    List<BranchWrapper> branchWrappers = new ArrayList<BranchWrapper>();

    List<TinyBranch> branches = appointmentClient.getBranches();
    for (Iterator<TinyBranch> i = branches.iterator(); i.hasNext();) {
      TinyBranch tiny = i.next();
      // One getBranch call per listed branch, so n branches cost n + 1 client calls; description
      // and branch parameters are not copied here, unlike getBranch.
      BranchInformation branch = appointmentClient.getBranch(tiny.getId());
      BranchWrapper branchWrapper = new BranchWrapper(tiny.getId(), branch.getName());
      branchWrapper.setTimeZone(branch.getTimeZone());
      branchWrapper.setTimeZoneID(branch.getTimeZoneID());
      branchWrappers.add(branchWrapper);
    }

    return branchWrappers;
  }

  /**
   * Also copies description and branch parameters; AppointmentWrapper's appointment-based
   * constructors read the parameters for address labels, so branches passed to them need these
   * set.
   */
  static synchronized public BranchWrapper getBranch(Integer branchId) {
    BranchInformation branch = appointmentClient.getBranch(branchId);
    BranchWrapper branchWrapper = new BranchWrapper(branchId, branch.getName());
    branchWrapper.setTimeZone(branch.getTimeZone());
    branchWrapper.setTimeZoneID(branch.getTimeZoneID());
    branchWrapper.setDescription(branch.getDescription());
    branchWrapper.setBranchParameters(branch.getBranchParameters());

    return branchWrapper;
  }

  static public List<AppointmentService> getServices(Integer branchId) {
    return appointmentClient.getServices(branchId);
  }

  static public AppointmentService getService(Integer branchId, Integer serviceId) {
    return appointmentClient.getService(branchId, serviceId);
  }

  static public Service getCalendarService(Integer serviceId) {
    return appointmentClient.getCalendarService(serviceId);
  }

  static public List<Service> getCalendarServices() {
    return appointmentClient.getCalendarServices();
  }

  static public Appointment getAppointment(String externalId) {
    return appointmentClient.getAppointment(externalId);
  }

  static public Appointment getAppointment(Integer id) {
    return appointmentClient.getAppointment(id);
  }

  static public List<AppointmentWrapper> getAppointmentConfirmations(BranchWrapper branch, List<AppointmentService> services, String updateTimeFrom, String updateTimeTo,
      String maxResults) {
    List<Appointment> appointments = appointmentClient.getAppointmentConfirmations(new Long(branch.getId().intValue()), updateTimeFrom, updateTimeTo, maxResults);
    List<AppointmentWrapper> wrapperList = new ArrayList<>();
    for (Appointment appointment : appointments) {
      // "C" selects the AC_phoneField setting; this constructor rethrows build errors, so one bad
      // appointment aborts the whole list.
      wrapperList.add(new AppointmentWrapper(appointment, "C", branch, services));
    }
    return wrapperList;
  }

  static public List<AppointmentWrapper> getCancelledAppointments(BranchWrapper branch, String timeFrom, String timeTo, String maxResults, String branchTimeZoneID,
      List<Service> services) {
    HistoryWrapper wrapper = appointmentClient.getDeletedAppointments(branch.getId(), timeFrom, timeTo, maxResults);
    List<AppointmentHistory> appointmentHistoryList = wrapper.getHistory();
    ArrayList<AppointmentWrapper> appointments = new ArrayList<>();
    for (AppointmentHistory appointmentHistory : appointmentHistoryList) {
      Appointment appointment = new Appointment();
      // The history entity id serves as both the external id, as a string, and the numeric id set
      // below.
      appointment.setExternalId(appointmentHistory.getEntityId() + "");
      appointment.setBranchId(appointmentHistory.getBranchId());
      // Every history entry is treated as a cancellation, and its time stamp becomes the update
      // time.
      appointment.setStatus(AppointmentStatus.CANCELLED);
      appointment.setUpdateTime(appointmentHistory.getTimeStamp());
      appointment.setId(appointmentHistory.getEntityId());
      ArrayList<GenericCustomer> customers = new ArrayList<>();
      // only the first customer is used
      for (Integer custID : appointmentHistory.getCustomers()) {
        GenericCustomer customer = appointmentClient.getEnrichedCustomer(custID);
        customers.add(customer);
        // Leaving after the first id means at most one getEnrichedCustomer call per entry; an
        // entry with no customers yields an empty list, and the wrapper then leaves customer
        // fields unset.
        break;
      }
      appointment.setCustomers(customers);
      // If the change JSON cannot be read, the error is printed and parsing stops, so only the
      // fields set before the failure are filled.
      manipulateChangedJSON(appointment, appointmentHistory.getChange());
      // This constructor shifts times into branchTimeZoneID and only logs build errors, so a
      // malformed entry still yields a wrapper, possibly with null times.
      appointments.add(new AppointmentWrapper(appointment, branchTimeZoneID, services, branch));
    }
    return appointments;
  }

  /**
   * Expects changed to hold an object "before" with string fields "start" and "end" and an array
   * "services" of integer ids; for example services [3, 7] become two AppointmentService objects
   * carrying only ids 3 and 7, which AppointmentWrapper then matches by id against the calendar
   * services.
   */
  private static void manipulateChangedJSON(Appointment appointment, String changed) {
    try {
      JSONObject changedJSON = new JSONObject(changed);
      JSONObject before = changedJSON.getJSONObject("before");
      appointment.setStartTime(before.getString("start"));
      appointment.setEndTime(before.getString("end"));
      JSONArray servicesJson = before.getJSONArray("services");
      ArrayList<AppointmentService> services = new ArrayList<>();
      for (int i = 0; i < servicesJson.length(); i++) {
        AppointmentService appointmentService = new AppointmentService();
        appointmentService.setId(servicesJson.getInt(i));
        services.add(appointmentService);
      }
      appointment.setServices(services);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  static public List<Integer> getBranchIdsForSendConfirmations(Long fromTime, Long toTime) throws Exception {
    return appointmentClient.getBranchIdsForSendConfirmations(fromTime, toTime);
  }

  static public List<Integer> getBranchIdsForSendReminders(String fromTime, String toTime) throws Exception {
    return appointmentClient.getBranchIdsForSendReminders(fromTime, toTime);
  }

  static public List<Integer> getCalendarFetchedBranchIds() throws Exception {
    return appointmentClient.getCalendarFetchedBranchIds();
  }

  static public List<AppointmentWrapper> getAppointmentReminders(BranchWrapper branch, List<AppointmentService> services, String startTimeFrom, String startTimeTo,
      String updateTimeFrom, String maxResults) {
    List<Appointment> appointments = appointmentClient.getAppointmentReminders(new Long(branch.getId().intValue()), startTimeFrom, startTimeTo, updateTimeFrom, maxResults);

    List<AppointmentWrapper> wrapperList = new ArrayList<>();
    for (Appointment appointment : appointments) {
      // Any message type other than "C", here "R", makes AppointmentWrapper read AR_phoneField.
      wrapperList.add(new AppointmentWrapper(appointment, "R", branch, services));
    }
    return wrapperList;
  }
}
