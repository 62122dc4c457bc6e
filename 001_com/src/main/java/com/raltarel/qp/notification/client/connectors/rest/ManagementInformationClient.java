/*
 * Reads per-branch service point data from the management information resource, which is the base
 * URL plus /qsystem/rest/managementinformation. It keeps its own static client and base resource,
 * separate from EntryPointClient's, and init builds them once with the same JSON mapping and
 * basic-auth setup. init must run before getServicePointData, which sends BaseClient's cookie and
 * orchestraUrl referer and passes the response to setCookie.
 */
package com.raltarel.qp.notification.client.connectors.rest;

import com.raltarel.qp.api.connectors.dto.ServicePointData;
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

public final class ManagementInformationClient extends BaseClient {

    private static Client client = null;

    private static WebResource webResource = null;

    private ManagementInformationClient() {


    }

    /**
     * Initialize the management information client
     */
    public static void init() {
        // Only the first call builds the client and resource; later calls keep the existing
        // configuration.
        if (client == null) {
            ClientConfig clientConfig = new DefaultClientConfig();
            clientConfig.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
            client = Client.create(clientConfig);
            HTTPBasicAuthFilter filter = new HTTPBasicAuthFilter(P.getP("ORCHESTRA_API_USER"), P.getP("ORCHESTRA_API_PASS"));
            client.addFilter(filter);

            // Define the wResource
            webResource = client.resource(P.getP("ORCHESTRA_API_URL")+"/qsystem/rest/managementinformation");
        }
    }

    /**
     * Get the service points of the particular branch id
     * 
     * @param branchId
     * 
     * @return {@link ServicePointData} list of service points
     */
    public static List<ServicePointData> getServicePointData(Integer branchId) {
        // Example: branch 4 requests branches/4/servicePoints. A null branchId throws
        // NullPointerException before any request, and nothing is caught.
        Cookie cookie = getSSOCookie();
        ClientResponse response = webResource.path("branches").path(branchId.toString()).path("servicePoints")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).cookie(cookie != null ? cookie : null)
                .header("referer", orchestraUrl).get(ClientResponse.class);
        setCookie(response);
        return response.getEntity(new GenericType<List<ServicePointData>>() {
        });
    }
}
