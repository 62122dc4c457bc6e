/*
 * Declares a JSON REST endpoint under /cache whose GET /metrics returns a map from a name to a map
 * of named long counters.
 */
package com.raltarel.qp.jiql.core.connectors;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path(CacheMetricService.PATH)
public interface CacheMetricService {

    public static final String PATH = "/cache";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/metrics")
    public Map<String, Map<String, Long>> cacheMetrics();

}
