/*
 * Talks to the Orchestra appointment REST API and the calendar-backend API through Jersey with
 * basic authentication and JSON mapping, and hands branch ID lookups to an
 * AppointmentJDBCConnectorImpl. Each request method builds a path under one of three WebResources
 * and attaches the SSO cookie shared through BaseClient plus a referer header holding
 * orchestraUrl. Calls that receive a ClientResponse pass it to setCookie, so a newly issued SSO
 * cookie is reused by later requests from any client. Responses become DTOs through getEntity, but
 * the two calendar service calls read their DTO directly and never refresh the cookie.
 */
package com.raltarel.qp.notification.client.connectors.rest;

import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.AppointmentService;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.HistoryWrapper;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.notification.client.connectors.api.AppointmentJDBCConnector;
import com.raltarel.qp.notification.client.connectors.api.AppointmentJDBCConnectorImpl;
import com.raltarel.qp.notification.integration.sms.domain.Service;
import com.raltarel.qp.notification.integration.sms.domain.ServiceResponse;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.api.json.JSONConfiguration;

import java.util.List;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;

public class AppointmentClient extends BaseClient {
    /**
     * One Jersey client carries the basic-auth filter, so every resource derived from it sends the
     * same credentials.
     */
    private Client client;
    private WebResource webResource;
    /**
     * Always rooted at ORCHESTRA_API_URL plus /calendar-backend/api/v1, whichever constructor ran.
     */
    private WebResource calendarResource;
    /**
     * Used only by getEnrichedCustomer; both constructors give it the same base as webResource.
     */
    private WebResource customerResource;
    /**
     * Created by each constructor; the three branch ID methods only forward to it.
     */
    private AppointmentJDBCConnector appointmentJDBCConnector;
    
    /**
     * Initialize HTTP Client with credentials and base URL.
     */
    public AppointmentClient(String baseUrl, String userName, String password){
        // POJO mapping lets Jersey convert the DTO classes to and from JSON bodies through
        // Jackson.
        ClientConfig clientConfig = new DefaultClientConfig();
        clientConfig.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
        client = Client.create(clientConfig);
        client.addFilter(new HTTPBasicAuthFilter(userName, password));
        // Request paths are appended directly to baseUrl, so getBranches here requests
        // baseUrl/branches.
        webResource = client.resource(baseUrl);
        customerResource = webResource;
        // The calendar base ignores baseUrl and is built from ORCHESTRA_API_URL.
        calendarResource = client.resource (P.getP("ORCHESTRA_API_URL") + "/calendar-backend/api/v1");
        appointmentJDBCConnector = new AppointmentJDBCConnectorImpl();
    }
    public AppointmentClient(){
        ClientConfig clientConfig = new DefaultClientConfig();
        clientConfig.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
        client = Client.create(clientConfig);
        // Credentials are the values P.getP returns for ORCHESTRA_API_USER and ORCHESTRA_API_PASS.
        client.addFilter(new HTTPBasicAuthFilter(P.getP("ORCHESTRA_API_USER"),P.getP("ORCHESTRA_API_PASS")));
        // For example, getBranch(12) then requests ORCHESTRA_API_URL +
        // /qsystem/rest/appointment/branches/12.
        webResource = client.resource (P.getP("ORCHESTRA_API_URL") + "/qsystem/rest/appointment");
        customerResource = client.resource (P.getP("ORCHESTRA_API_URL") + "/qsystem/rest/appointment");
        calendarResource = client.resource (P.getP("ORCHESTRA_API_URL") + "/calendar-backend/api/v1");
        appointmentJDBCConnector = new AppointmentJDBCConnectorImpl();
    }

    /**
     * Get the available branches.
     * 
     * @return the available branches
     */

        public List<TinyBranch> getBranches() {
            // The shared cookie is null until some earlier response has supplied one.
            Cookie cookie = getSSOCookie();
            ClientResponse response = webResource.path("branches").type(MediaType.APPLICATION_JSON)
                .cookie((cookie != null) ? cookie : null)
            .header(REFERER_HEADER, orchestraUrl)
            .accept(MediaType.APPLICATION_JSON)
            .get(ClientResponse.class);
            // Stores any SSO cookie this response sets, so the next request from any client sends
            // it.
            setCookie(response);
            // The anonymous GenericType subclass keeps the List element type at runtime, so the
            // JSON array becomes TinyBranch objects.
            return response.getEntity(new GenericType<List<TinyBranch>>() {});
        }
      
      public List<Integer> getBranchIdsForSendConfirmations(Long FromTime,Long ToTime) throws Exception{
      	// Runs against the calendar database, not the REST API; the bounds are epoch milliseconds
      	// compared inclusively with appointment update times.
      	return appointmentJDBCConnector.getBranchIdsForSendConfirmations(FromTime,ToTime);
      }

      public List<Integer> getBranchIdsForSendReminders(String FromTime,String ToTime) throws Exception{
      	// The strings are bound unchanged and compared inclusively with appointment start times in
      	// the calendar database.
      	return appointmentJDBCConnector.getBranchIdsForSendReminders(FromTime,ToTime);
      }
      
      public List<Integer> getCalendarFetchedBranchIds() throws Exception{
      	// Returns the distinct qpId of every branch row in the calendar database.
      	return appointmentJDBCConnector.getCalendarFetchedBranchIds();
      }

    /**
     * Get the information of a branch.
     * 
     * @param branchId
     *            the ID of the branch to retrieve
     * @return the information
     */
    public BranchInformation getBranch(Integer branchId) {
      Cookie cookie = getSSOCookie();
        // branchId.toString() throws NullPointerException for a null ID before any request is
        // sent.
        ClientResponse response = webResource.path("branches").path(branchId.toString()).type(MediaType.APPLICATION_JSON)
            .cookie((cookie != null) ? cookie : null)
          .header(REFERER_HEADER, orchestraUrl)
            .accept(MediaType.APPLICATION_JSON)
            .get(ClientResponse.class);
        setCookie(response);
        return response.getEntity((BranchInformation.class));
    }

    /**
     * Get the available services in a branch.
     * 
     * @param branchId
     *            the ID of the branch from which to get the services
     */
    public List<AppointmentService> getServices(Integer branchId) {
      Cookie cookie = getSSOCookie();
        ClientResponse response = webResource.path("branches").path(branchId.toString()).path("services").type(MediaType.APPLICATION_JSON)
            .cookie((cookie != null) ? cookie : null)
          .header(REFERER_HEADER, orchestraUrl)
            .accept(MediaType.APPLICATION_JSON)
            .get(ClientResponse.class);
        setCookie(response);
        return response.getEntity(new GenericType<List<AppointmentService>>() {});
      }     
      
      public AppointmentService getService(Integer branchId, Integer serviceId) {
          Cookie cookie = getSSOCookie();
            // For example, branch 3 and service 7 give the path branches/3/services/7.
            ClientResponse response = webResource.path("branches").path(branchId.toString()).path("services").path(serviceId.toString()).type(MediaType.APPLICATION_JSON)
                .cookie((cookie != null) ? cookie : null)
                .header(REFERER_HEADER, orchestraUrl).accept(MediaType.APPLICATION_JSON)
                .get(ClientResponse.class);
            setCookie(response);
            
            return response.getEntity(AppointmentService.class);
        }
      
    public Service getCalendarService(Integer serviceId) {
      Cookie cookie = getSSOCookie();
        // Asking Jersey for ServiceResponse directly makes it throw UniformInterfaceException on a
        // status of 300 or more and leaves no ClientResponse for setCookie, so this call never
        // updates the SSO cookie.
        ServiceResponse serviceResponse = calendarResource.path("services").path(serviceId.toString()).type(MediaType.APPLICATION_JSON)
                .cookie((cookie != null) ? cookie : null)
                .header(REFERER_HEADER, orchestraUrl).accept(MediaType.APPLICATION_JSON)
                .get(ServiceResponse.class);
      // Returns the single service held in the response object; getCalendarServices reads
      // getServiceList from the same type instead.
      return serviceResponse.getService();
    }
    
    public List<Service> getCalendarServices() {
        Cookie cookie = getSSOCookie();
        ServiceResponse serviceResponses = calendarResource.path("services").type(MediaType.APPLICATION_JSON)
                .cookie((cookie != null) ? cookie : null)
                .header(REFERER_HEADER, orchestraUrl).accept(MediaType.APPLICATION_JSON)
                .get(ServiceResponse.class);
      return serviceResponses.getServiceList();
    }


    /**
     * Create a scheduled appointment.
     * 
     * @return the created appointment
     */
    public Appointment createAppointment(Appointment appointment) {
      Cookie cookie = getSSOCookie();
        // POST sends the appointment as JSON, and the body returned is read as the created
        // appointment.
        ClientResponse response = webResource.path("appointments").type(MediaType.APPLICATION_JSON)
            .cookie((cookie != null) ? cookie : null)
          .header(REFERER_HEADER, orchestraUrl)
            .accept(MediaType.APPLICATION_JSON)
            .post(ClientResponse.class, appointment);
        setCookie(response);
        return response.getEntity(Appointment.class);
    }

    /**
     * Get the scheduled appointment details.
     * 
     * @param id
     *            the ID of the appointment
     */
    public Appointment getAppointment(Integer id) {
      Cookie cookie = getSSOCookie();
        ClientResponse response = webResource.path("appointments").path(id.toString()).type(MediaType.APPLICATION_JSON)
            .cookie((cookie != null) ? cookie : null)
          .header(REFERER_HEADER, orchestraUrl)
            .accept(MediaType.APPLICATION_JSON)
            .get(ClientResponse.class);
        setCookie(response);
        return response.getEntity(Appointment.class);
    }

    /**
     * Get the scheduled appointment details for a specific external appointment.
     */
    public Appointment getAppointment(String externalId) {
      Cookie cookie = getSSOCookie();
        // Looks the appointment up by external ID under appointments/external, unlike the
        // numeric-ID overload above.
        ClientResponse response = webResource.path("appointments").path("external").path(externalId).type(MediaType.APPLICATION_JSON)
            .cookie((cookie != null) ? cookie : null)
          .header(REFERER_HEADER, orchestraUrl)
            .accept(MediaType.APPLICATION_JSON)
            .get(ClientResponse.class);
        setCookie(response);
        return response.getEntity(Appointment.class);
    }

    
    public void updateAppointment(Integer appointmentId, Appointment appointment) {
      Cookie cookie = getSSOCookie();
      // The body is never read; the response is kept only so setCookie can take a new SSO cookie
      // from it.
      ClientResponse response = webResource.path("appointments").path(appointmentId.toString()).type(MediaType.APPLICATION_JSON)
            .cookie((cookie != null) ? cookie : null)
          .header(REFERER_HEADER, orchestraUrl)
            .accept(MediaType.APPLICATION_JSON)
            .put(ClientResponse.class, appointment);
      setCookie(response);
        return;
    }

    public void deleteAppointment(Integer appointmentId) {
      Cookie cookie = getSSOCookie();
        // As in updateAppointment, the DELETE response is used only for the cookie.
        ClientResponse response = webResource.path("appointments").path(appointmentId.toString()).type(MediaType.APPLICATION_JSON)
            .cookie((cookie != null) ? cookie : null)
          .header(REFERER_HEADER, orchestraUrl)
            .accept(MediaType.APPLICATION_JSON)
            .delete(ClientResponse.class);
        setCookie(response);
        return;
    }

    public List<Appointment> getAppointmentConfirmations(Long branchId, String updateTimeFrom, String updateTimeTo,
            String maxResults) {
      Cookie cookie = getSSOCookie();
        // Searches by branch and update-time window; the time strings and maxResults go out as
        // query parameters unchanged, so their format is whatever the search endpoint accepts.
        ClientResponse response = webResource.path("appointments").path("search").queryParam("branchId", branchId.toString())
            .queryParam("updateTimeFrom", updateTimeFrom).queryParam("updateTimeTo", updateTimeTo)
            .queryParam("maxResults", maxResults).type(MediaType.APPLICATION_JSON).cookie((cookie != null) ? cookie : null)
            .header(REFERER_HEADER, orchestraUrl).accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        setCookie(response);
        
        return response.getEntity(new GenericType<List<Appointment>>() {
        });
    }
    
    public HistoryWrapper getDeletedAppointments(Integer branchId, String timeFrom, String timeTo,
            String maxResults) {
      Cookie cookie = getSSOCookie();
        // Reads the calendar backend's appointment history, filtered to DELETE operations for the
        // given qpBranchId between start and end.
        ClientResponse response = calendarResource.path("appointments")
        .path("history")
        .queryParam("qpBranchId", branchId.toString())
            .queryParam("start", timeFrom)
            .queryParam("end", timeTo)
        .queryParam("operation", "DELETE")
            .queryParam("maxResults", maxResults)
            .type(MediaType.APPLICATION_JSON)
            .cookie((cookie != null) ? cookie : null)
            .header(REFERER_HEADER, orchestraUrl)
        .accept(MediaType.APPLICATION_JSON)
        .get(ClientResponse.class);
        setCookie(response);
        return response.getEntity(HistoryWrapper.class);
    }
    
    public GenericCustomer getEnrichedCustomer(int customerID) {
    	  Cookie cookie = getSSOCookie();
    	  // Uses customerResource, which both constructors point at the same base as webResource.
    	  ClientResponse response = customerResource.path("customers")
    			  .path(Integer.toString(customerID))
    			  .type(MediaType.APPLICATION_JSON)
    			  .cookie((cookie != null) ? cookie : null)
    			  .header(REFERER_HEADER, orchestraUrl)
    			  .accept(MediaType.APPLICATION_JSON)
    	          .get(ClientResponse.class);
    	        setCookie(response);
    	        return response.getEntity(GenericCustomer.class);
      }




    public List<Appointment> getAppointmentReminders(Long branchId, String startTimeFrom, String startTimeTo, String updateTimeFrom,
      String maxResults) {
    Cookie cookie = getSSOCookie();
      // Unlike getAppointmentConfirmations, this search passes startTimeFrom and startTimeTo as
      // fromDate and toDate, and sends updateTimeFrom with no updateTimeTo.
      ClientResponse response = webResource.path("appointments").path("search").queryParam("branchId", branchId.toString())
          .queryParam("fromDate", startTimeFrom).queryParam("toDate", startTimeTo)
          .queryParam("updateTimeFrom", updateTimeFrom)
          .queryParam("maxResults", maxResults).type(MediaType.APPLICATION_JSON).cookie((cookie != null) ? cookie : null)
          .header(REFERER_HEADER, orchestraUrl).accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
      setCookie(response);
      return response.getEntity(new GenericType<List<Appointment>>() {
      });
    }
}
