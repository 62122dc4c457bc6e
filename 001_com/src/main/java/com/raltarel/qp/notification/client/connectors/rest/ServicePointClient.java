/*
 * Wraps the service point REST API in static calls that fetch queues, work profiles, services,
 * service points and branches as JSON mapped to DTOs. init builds one shared Jersey client with
 * basic authentication and a base resource, and every request method appends path segments to that
 * resource. Each request sends the SSO cookie and referer taken from BaseClient, then passes the
 * response to setCookie before reading the entity. The single-object lookups return null on any
 * exception, while the two list lookups let exceptions reach the caller.
 */
package com.raltarel.qp.notification.client.connectors.rest;

import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.notification.integration.sms.util.P;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.util.List;

import javax.ws.rs.core.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the client class for helping us making http requests out to the servicepoint  REST API.
 */
public final class ServicePointClient extends BaseClient {


    private static final Logger log = LoggerFactory.getLogger(ServicePointClient.class);

    /**
     * Shared by every call. Both stay null until init runs, so calling a request method first
     * dereferences a null webResource.
     */
    private static Client client = null;
    private static WebResource webResource = null;

    private ServicePointClient() {
    }

    // creates the shared client once
    public static void init() {

        // Only the first call builds the client; later calls keep the existing client and
        // resource.
        if (client == null) {

            ClientConfig clientConfig = new DefaultClientConfig();
            // Turns on Jersey's JSON-to-POJO mapping so getEntity can bind JSON bodies to DTO
            // classes and lists.
            clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
            client = Client.create(clientConfig);
            // The filter adds the same basic-auth credentials to every request made through this
            // client.
            client.addFilter(new HTTPBasicAuthFilter(P.getP("ORCHESTRA_API_USER"), P.getP("ORCHESTRA_API_PASS")));
            // The base ends in /qsystem/rest/servicepoint. For example, branchId 1614 and
            // workProfileId 138 give .../servicepoint/branches/1614/workProfiles/138/queues.
            webResource = client.resource(P.getP("ORCHESTRA_API_URL") + "/qsystem/rest/servicepoint");
        }
    }

    /**
     * http://localhost:8080/qsystem/rest/servicepoint--
     * /branches/1614/workProfiles/138/queues
     *
     * @param branchId
     * @return List of queue information
     */
    public static List<com.raltarel.qp.api.connectors.dto.Queue> getQueuesForWorkProfile(Integer branchId, Integer workProfileId) {
        Cookie cookie = getSSOCookie();

        // The ternary yields the cookie unchanged, null included. A null branchId or workProfileId
        // throws on toString here, and with no try block it reaches the caller.
        ClientResponse response = webResource.path("branches").path(branchId.toString()).path("workProfiles").path(workProfileId.toString()).path("queues").type("application/json").cookie((cookie != null ? cookie : null)).header("referer", orchestraUrl).accept("application/json").get(ClientResponse.class);

        // setCookie gets the response before its entity is read, the same order every method
        // follows.
        setCookie(response);

        // The anonymous GenericType subclass keeps the List<Queue> element type at runtime, so a
        // JSON array maps to Queue objects.
        return response.getEntity(new GenericType<List<Queue>>() {
        });
    }

    public static Service getService(Integer branchId, Integer serviceId) {

        // Any failure is logged with both ids and turned into null: a bad id, a transport error or
        // an unmappable body.
        try {
            Cookie cookie = getSSOCookie();

            ClientResponse response = webResource.path("branches").path(branchId.toString()).path("services").path(serviceId.toString()).type("application/json").cookie((cookie != null ? cookie : null)).header("referer", orchestraUrl).accept("application/json").get(ClientResponse.class);

            setCookie(response);

            return response.getEntity(Service.class);
        } catch (Exception e) {
            log.error("No service returned for the branch : " + branchId + ", service :" + serviceId);
            return null;
        }
    }

    /**
     * http://localhost:8080/qsystem/rest/servicepoint--
     * /branches/1614/workProfiles
     *
     * @param branchId
     * @return List of workProfile information
     */
    public static List<WorkProfile> getWorkProfiles(Integer branchId) {
        Cookie cookie = getSSOCookie();

        ClientResponse response = webResource.path("branches").path(branchId.toString()).path("workProfiles").type("application/json").cookie((cookie != null ? cookie : null)).header("referer", orchestraUrl).accept("application/json").get(ClientResponse.class);

        setCookie(response);

        // Uses the same GenericType technique as the queue list, with WorkProfile as the element
        // type.
        return response.getEntity(new GenericType<List<WorkProfile>>() {
        });
    }


    public static ServicePoint getServicePoint(Integer branchId, Integer servicePointId) {

        // Uses the same catch-all as getService, so callers have to handle a null ServicePoint.
        try {
            Cookie cookie = getSSOCookie();

            ClientResponse response = webResource.path("branches").path(branchId.toString()).path("servicePoints").path(servicePointId.toString()).type("application/json").cookie((cookie != null ? cookie : null)).header("referer", orchestraUrl).accept("application/json").get(ClientResponse.class);

            setCookie(response);

            return response.getEntity(ServicePoint.class);
        } catch (Exception e) {
            log.error("No servicePoint returned for the branch : " + branchId + ", servicePoint :" + servicePointId);
            return null;
        }
    }

    public static Queue getQueue(Integer branchId, Integer queueId) {

        // A failed lookup is logged and returns null, not an exception.
        try {
            Cookie cookie = getSSOCookie();

            ClientResponse response = webResource.path("branches").path(branchId.toString()).path("queues").path(queueId.toString()).type("application/json").cookie((cookie != null ? cookie : null)).header("referer", orchestraUrl).accept("application/json").get(ClientResponse.class);

            setCookie(response);

            return response.getEntity(Queue.class);
        } catch (Exception e) {
            log.error("No queue returned for the branch : " + branchId + ", queue :" + queueId);
            return null;
        }
    }

    public static BranchInformation getBranch(Integer branchId) {
        // Unlike the other single-object lookups, the catch logs nothing, so a null result carries
        // no trace of its cause.
        try {
            Cookie cookie = getSSOCookie();

            ClientResponse response = webResource.path("branches").path(branchId.toString()).type("application/json").accept("application/json").cookie((cookie != null ? cookie : null)).header("referer", orchestraUrl).get(ClientResponse.class);

            setCookie(response);

            return response.getEntity(BranchInformation.class);
        } catch (Exception e) {
            return null;
        }
    }
}
