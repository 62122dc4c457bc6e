/*
 * Declares one endpoint, POST /adm/installer/events/branch, which accepts a BranchEvent as JSON
 * and returns no body.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.event.BranchEvent;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

@Path("/adm")
public interface InstallerService {

    @Path("/installer/events/branch")
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    void processBranchEvent(BranchEvent branchEvent) throws QException;

}
