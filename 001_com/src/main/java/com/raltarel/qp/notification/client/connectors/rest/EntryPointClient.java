/*
 * Wraps REST calls against the entry point resource, which is the base URL plus
 * /qsystem/rest/entrypoint, and maps the JSON bodies onto DTOs. init must run first: it builds one
 * shared static Jersey client with POJO JSON mapping and a basic-auth filter, and every request
 * method extends the resulting static webResource. Most calls follow one pattern: take a cookie
 * from getSSOCookie, send it with a referer header of orchestraUrl, pass the response to
 * setCookie, then read the entity. Methods differ on failure: some return null, some rethrow as
 * ClientHandlerException, and some let exceptions propagate.
 */
package com.raltarel.qp.notification.client.connectors.rest;

import com.raltarel.qp.api.connectors.dto.Branch;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.EntryPoint;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyVisit;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.api.json.JSONConfiguration;

import java.util.List;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to communicate with all the branches of the user with role
 * entrypoint
 */
public final class EntryPointClient extends BaseClient {
    private static final Logger log = LoggerFactory.getLogger(EntryPointClient.class);

    /**
     * Stays null until init runs; once it is set, later init calls do nothing, so every caller of
     * this class shares one client and its configuration.
     */
    private static Client client = null;

    /**
     * Base resource that each request method extends with path segments; a request made before
     * init dereferences null and throws NullPointerException.
     */
    private static WebResource webResource = null;

    /**
     * Pause after each failed probe in isEndpointReachable; the timeout is checked only before a
     * probe, so total waiting can exceed the requested timeout by up to this pause plus one
     * request.
     */
    private static final int WAIT_SLEEP_MILLIS = 5000;

    /**
     * Not instantiable; all access goes through the static methods.
     */
    private EntryPointClient() {

    }

    /**
     * Initialize the entry point client
     */
    public static void init() {
        // Only the first call builds the client, takes the user, password and base URL from
        // P.getP, and creates the resource; later calls keep that configuration unchanged.
        if (client == null) {
            ClientConfig clientConfig = new DefaultClientConfig();
            // POJO mapping lets getEntity turn JSON straight into the DTO classes and generic
            // lists used below.
            clientConfig.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
            client = Client.create(clientConfig);
            // The filter sits on the client itself, so every request from this class carries
            // basic-auth credentials, including the retry that sends no cookie.
            client.addFilter(new HTTPBasicAuthFilter(P.getP("ORCHESTRA_API_USER"), P.getP("ORCHESTRA_API_PASS")));

            // Define the wResource
            webResource = client.resource(P.getP("ORCHESTRA_API_URL") + "/qsystem/rest/entrypoint");
        }
    }

    /**
     * Verifies availability of the endpoint
     * 
     * @return true if endpoint is reachable , otherwise false
     * @throws InterruptedException
     * 
     */
    public static boolean isEndpointReachable(int timeoutInMilliSeconds) throws InterruptedException {
        log.info("Verifying availability of global variable endpoint  ...");
        boolean isDone = false;
        long startTime = System.currentTimeMillis();

        log.debug("Waiting for global variable endpoint is available  for {} milliseconds", timeoutInMilliSeconds);
        // Example: with a 12000 ms timeout and a server that keeps failing, probes run at about 0,
        // 5 and 10 seconds, and the check at about 15 seconds ends the loop with false; a timeout
        // of zero or less returns false without any request.
        while (!isTimeout(timeoutInMilliSeconds, startTime)) {

            Cookie cookie = getSSOCookie();
            // Only the status family of this GET matters: the body is never read and the response
            // is not passed to setCookie.
            ClientResponse response = webResource.path("variables").type(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null)
                    .header("referer", orchestraUrl).get(ClientResponse.class);

            // Any 2xx status ends the wait with true, and any other status sleeps and retries; an
            // exception thrown by the request, such as a failed connection, is not caught and ends
            // the wait.
            if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                isDone = true;
                break;
            } else {
                Thread.sleep(WAIT_SLEEP_MILLIS);
                log.debug("Waiting for global variable endpoint ");
            }
        }
        return isDone;
    }

    /**
     * Get the system information from the QP installation
     * 
     * @return System Information
     */
    public static SystemInformation getSystemInformation() {
        // Only UniformInterfaceException becomes null here; other runtime failures from the
        // request or from reading the body reach the caller.
        try {
            Cookie cookie = getSSOCookie();
            ClientResponse response = webResource.path("systemInformation").type(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).cookie(cookie).header("referer", orchestraUrl)
                    .get(ClientResponse.class);
            // The response goes to setCookie whatever its status, before the body is read.
            setCookie(response);
            return response.getEntity(SystemInformation.class);
        } catch (UniformInterfaceException e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while retrieving Branch Variables from {} Exception : {}", webResource,
                        e.getMessage());
            }
            return null;
        }
    }

    /**
     * Get the branch variable
     * 
     * @param branchId
     *            id of the branch
     * @param variableName
     *            name of the variable
     * @return branch variable
     */
    public static BranchVariable getBranchVariable(Long branchId, String variableName) {
        // Example: branch 5 and variable "x" request branches/5/variables/x; a null branchId
        // throws NullPointerException before any request, and the catch below does not handle it.
        try {
            Cookie cookie = getSSOCookie();
            ClientResponse response = webResource.path("branches").path(branchId.toString()).path("variables")
                    .path(variableName).type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                    .cookie(cookie != null ? cookie : null).header("referer", orchestraUrl).get(ClientResponse.class);
            setCookie(response);
            return response.getEntity(BranchVariable.class);
        } catch (UniformInterfaceException e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while retrieving Branch Variables from " + webResource + " Exception : "
                        + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Set the global variable
     * 
     * @param var
     *            global variable
     */
    public static void setGlobalVariable(GlobalVariable var) {
        // The cookie is fetched outside the try, so a failure there propagates without the
        // no-cookie retry.
        Cookie cookie = getSSOCookie();
        try {
            ClientResponse response = webResource.path("variables").type(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null)
                    .header("referer", orchestraUrl).put(ClientResponse.class, var);
            // Only a 2xx response updates the cookie through setCookie on this path.
            if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                log.debug("Successfully set the global variable");
                setCookie(response);
            }
            // A 403 triggers one more PUT with neither cookie nor referer; any other non-success
            // status ends quietly without logging or retry.
            if (response.getStatus() == 403) {
                setGlobalVariableNoCookie(var);
            }
        } catch (Exception e) {
            // Any exception from the first attempt also falls back to the no-cookie PUT, and an
            // exception from that retry reaches the caller.
            setGlobalVariableNoCookie(var);
        }
    }

    /**
     * Set the global variable without cookie
     * 
     * @param var
     *            global variable
     */
    private static void setGlobalVariableNoCookie(GlobalVariable var) {
        // Sends the same body with only the basic-auth filter from init, omitting the cookie and
        // referer; the response goes to setCookie whatever its status, and a failed status is not
        // reported.
        log.debug("Error while setting a global variable. Trying to set it without cookies ");
        ClientResponse response = webResource.path("variables").type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON).put(ClientResponse.class, var);
        if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
            log.debug("Successfully set the global variable");
        }
        setCookie(response);
    }

    /**
     * Returns the global variable with the provided name
     * 
     * @param variableName
     *            name of the global variable to return
     * @return global variable, or null if it does not exist
     * @throws ClientHandlerException
     */
    public static GlobalVariable getGlobalVariable(String variableName) throws ClientHandlerException {
        // A 404 is the only status mapped to null. Any other status reaches getEntity, and any
        // runtime failure in the call is rethrown as ClientHandlerException naming the resource
        // and keeping the cause.
        try {
            Cookie cookie = getSSOCookie();
            ClientResponse response = webResource.path("variables").path(variableName).type(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null)
                    .header("referer", orchestraUrl).get(ClientResponse.class);
            setCookie(response);
            if (response.getStatus() == 404) {
                return null;
            }
            return response.getEntity(GlobalVariable.class);
        } catch (RuntimeException e) {
            throw new ClientHandlerException(
                    "Exception while retrieving Global Variables from " + webResource + " Exception : " + e.getMessage(), e);
        }
    }

    /**
     * Return the global variables
     * 
     * @return List of global variable
     * @throws ClientHandlerException
     */
    public static List<GlobalVariable> getGlobalVariables() throws ClientHandlerException {
        try {
            Cookie cookie = getSSOCookie();
            ClientResponse response = webResource.path("variables").type(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null)
                    .header("referer", orchestraUrl).get(ClientResponse.class);
            setCookie(response);
            // The anonymous GenericType subclass keeps the List element type at run time despite
            // erasure, so the JSON array maps onto GlobalVariable objects.
            return response.getEntity(new GenericType<List<GlobalVariable>>() {
            });
        } catch (RuntimeException e) {
            throw new ClientHandlerException(
                    "Exception while retrieving Global Variables from " + webResource + " Exception : " + e.getMessage(), e);
        }
    }

    /**
     * Set the branch variable
     * 
     * @param branchId
     *            id of the branch
     * @param var
     *            branch variable
     */
    public static void setBranchVariable(Long branchId, BranchVariable var) {
        // The PUT's status is not examined and the response is not passed to setCookie, so the
        // caller learns of a failure only through a thrown exception.
        Cookie cookie = getSSOCookie();
        ClientResponse response = webResource.path("branches").path(branchId.toString()).path("variables")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null)
                .header("referer", orchestraUrl).put(ClientResponse.class, var);
    }

    /**
     * Get all the visits in a queue of a particular branch
     *
     * @param branchId
     *            id of the branch
     * @param queueId
     *            id of the queue
     * @return list of the TinyVisits
     */
    public static List<TinyVisit> getVisits(Long branchId, Long queueId) throws ClientHandlerException {

        // Example: branch 2 and queue 9 request branches/2/queues/9/visits. Nothing is caught, so
        // request and mapping failures reach the caller.
        Cookie cookie = getSSOCookie();
        ClientResponse response = webResource.path("branches").path(branchId.toString()).path("queues")
                .path(queueId.toString()).path("visits").type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null).header("referer", orchestraUrl)
                .get(ClientResponse.class);
        setCookie(response);
        return response.getEntity(new GenericType<List<TinyVisit>>() {
        });
    }

    /**
     * Get the visit for the particular branch and visit id
     * 
     * @param branchId
     *            branch id to find the visit
     * @param visitId
     *            visit id
     * @return visit
     * @throws ClientHandlerException
     */
    public static Visit getVisit(Long branchId, Long visitId) throws ClientHandlerException {
        // Any runtime failure, including a NullPointerException from a null id, is rethrown as
        // ClientHandlerException with the original cause.
        try {
            Cookie cookie = getSSOCookie();
            ClientResponse response = webResource.path("branches").path(branchId.toString()).path("visits")
                    .path(visitId.toString()).type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                    .cookie(cookie != null ? cookie : null).header("referer", orchestraUrl).get(ClientResponse.class);
            setCookie(response);
            return response.getEntity(Visit.class);
        } catch (RuntimeException e) {
            throw new ClientHandlerException(
                    "Exception while retrieving Global Variables from " + webResource + " Exception : " + e.getMessage(), e);
        }
    }

    /**
     * get customer attributes
     * 
     * @param customerId
     *            id of the customer
     * @return customer
     */
    public static GenericCustomer getCustomer(Long customerId) {
        // Customers are addressed by id alone, with no branch segment; failures propagate
        // unwrapped.
        Cookie cookie = getSSOCookie();
        ClientResponse response = webResource.path("customers").path(customerId.toString()).type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null).header("referer", orchestraUrl)
                .get(ClientResponse.class);
        setCookie(response);
        return response.getEntity(GenericCustomer.class);
    }

    /**
     * Get the service point associated with a branch
     * 
     * @param branchId
     *            id of the branch
     * @param servicePointId
     *            id of the service point
     * @return service point
     */
    public static ServicePoint getServicePoint(Long branchId, Long servicePointId) {
        // The path begins with an extra servicepoint segment under the entry point base. Example:
        // branch 3 and service point 7 give servicepoint/branches/3/servicePoints/7.
        Cookie cookie = getSSOCookie();
        ClientResponse response = webResource.path("servicepoint").path("branches").path(branchId.toString())
                .path("servicePoints").path(servicePointId.toString()).type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null).header("referer", orchestraUrl)
                .get(ClientResponse.class);
        setCookie(response);
        return response.getEntity(ServicePoint.class);
    }

    /**
     * Get the users assigned to the service point
     * 
     * @param branchId
     * @param servicePointId
     */
    public static List<User> getUsersForServicePoint(Long branchId, Long servicePointId) {
        // Same path as getServicePoint plus a trailing users segment, read as a list; failures
        // propagate.
        Cookie cookie = getSSOCookie();
        ClientResponse response = webResource.path("servicepoint").path("branches").path(branchId.toString())
                .path("servicePoints").path(servicePointId.toString()).path("users").type(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null).header("referer", orchestraUrl)
                .get(ClientResponse.class);
        setCookie(response);
        return response.getEntity(new GenericType<List<User>>() {
        });
    }

    /**
     * Get the queues for a particular branch
     * 
     * @param branchId
     *            id of the branch
     * @return queues
     */
    public static List<TinyQueue> getQueues(Long branchId) {
        // Returns the queue summaries of one branch as a list; nothing is caught.
        Cookie cookie = getSSOCookie();
        ClientResponse response = webResource.path("branches").path(branchId.toString()).path("queues")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null)
                .header("referer", orchestraUrl).get(ClientResponse.class);
        setCookie(response);
        return response.getEntity(new GenericType<List<TinyQueue>>() {
        });
    }

    /**
     * Get all the branches of the user
     * 
     * @return branches
     * @throws ClientHandlerException
     */
    public static List<Branch> getBranches() throws ClientHandlerException {
        // Lists every branch this resource returns for the authenticated user, wrapping any
        // runtime failure in ClientHandlerException.
        try {
            Cookie cookie = getSSOCookie();
            ClientResponse response = webResource.path("branches").type(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null)
                    .header("referer", orchestraUrl).get(ClientResponse.class);
            setCookie(response);
            return response.getEntity(new GenericType<List<Branch>>() {
            });
        } catch (RuntimeException e) {
            throw new ClientHandlerException(
                    "Exception while retrieving Global Variables from " + webResource + " Exception : " + e.getMessage(), e);
        }
    }

    /**
     * Get branch details of the particular branch id
     * 
     * @param branchId
     * @return branch information, or null on failure
     */
    public static BranchInformation getBranch(Integer branchId) {
        // Any exception, including a NullPointerException from a null id, gives null without
        // logging, so callers cannot tell a missing branch from a failed call.
        try {
            Cookie cookie = getSSOCookie();
            ClientResponse response = webResource.path("branches").path(branchId.toString()).type(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null)
                    .header("referer", orchestraUrl).get(ClientResponse.class);
            setCookie(response);
            return response.getEntity(BranchInformation.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get Entry Point details from the branch id and entry point id
     * 
     * @param branchId
     * @param entryPointId
     * @return entry point
     */
    public static EntryPoint getEntryPoint(Integer branchId, Integer entryPointId) {
        // On any failure, only the two ids are logged, not the exception, before null is returned.
        try {
            Cookie cookie = getSSOCookie();
            ClientResponse response = webResource.path("branches").path(branchId.toString()).path("entryPoints")
                    .path(entryPointId.toString()).type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                    .cookie(cookie != null ? cookie : null).header("referer", orchestraUrl).get(ClientResponse.class);
            setCookie(response);
            return response.getEntity(EntryPoint.class);
        } catch (Exception e) {
            log.error("No Entry Point returned for the branch : " + branchId + ", entryPoint :" + entryPointId);
            return null;
        }
    }

    /**
     * Get Queue details from the branch id and queue id
     * 
     * @param branchId
     * @param queueId
     * @return queue
     */
    public static Queue getQueue(Integer branchId, Integer queueId) {
        // Same failure handling as getEntryPoint: the ids are logged at error level and null is
        // returned.
        try {
            Cookie cookie = getSSOCookie();
            ClientResponse response = webResource.path("branches").path(branchId.toString()).path("queues")
                    .path(queueId.toString()).type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                    .cookie(cookie != null ? cookie : null).header("referer", orchestraUrl).get(ClientResponse.class);
            setCookie(response);
            return response.getEntity(Queue.class);
        } catch (Exception e) {
            log.error("No queue returned for the branch : " + branchId + ", queue :" + queueId);
            return null;
        }
    }

    /**
     * Get Service details from the branch id and service id
     * 
     * @param branchId
     * @param serviceId
     * @return Service
     */
    public static Service getService(Integer branchId, Integer serviceId) {
        // Nothing is caught, so request and mapping failures reach the caller.
        Cookie cookie = getSSOCookie();
        ClientResponse response = webResource.path("branches").path(branchId.toString()).path("services")
                .path(serviceId.toString()).type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .cookie(cookie != null ? cookie : null).header("referer", orchestraUrl).get(ClientResponse.class);
        setCookie(response);
        return response.getEntity(Service.class);
    }
    
    
    /**
     * Utility method for timeout check
     * 
     * @param timeoutInMilliSeconds
     * @param startTime
     * @return true if the timeout has elapsed
     */
    protected static boolean isTimeout(int timeoutInMilliSeconds, long startTime) {
        // Example: start 1000, timeout 3000 and now 2500 leave 1500 ms, so it returns false and
        // logs 1.5 seconds; at now 4000 the remainder is 0, which counts as timed out. The int
        // timeout widens to long in the sum.
        long currentTime = System.currentTimeMillis();
        long remainingTime = startTime + timeoutInMilliSeconds - currentTime;
        boolean isTimeout = remainingTime <= 0;
        if (!isTimeout) {
            log.debug("Time left until timeout: {} seconds", remainingTime / 1000.0);
        }
        return isTimeout;
    }

}
