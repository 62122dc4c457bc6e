/*
 * Implements the original root-path API by mapping each endpoint onto the shared base bean,
 * passing the optional delay straight through when issuing a ticket.
 */
package com.raltarel.qp.mobile.connector;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.mobile.dto.Ticket;
import com.raltarel.qp.mobile.dto.VisitParams;

import java.util.HashMap;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(MobileServiceV1.class)
public class MobileServiceBeanV1 extends MobileServiceAbstractBean implements MobileServiceV1 {

    @Override
    public Ticket issueTicket(Long serviceId, Long branchId, Integer delay) throws QException {
        // With no parameter body, an empty map is passed so the visit is created without extra
        // parameters.
        return createVisit(branchId, serviceId, delay, new HashMap<String, String>());
    }

    @Override
    public Ticket issueTicket(Long serviceId, Long branchId, Integer delay, VisitParams params) throws QException {
        return createVisit(branchId, serviceId, delay, params.getParameters());
    }

    @Override
    public void deleteTicket(Long serviceId, Long branchId, Long visitId) throws QException {
        // The serviceId is not used, and removal needs only the branch and visit ids.
        deleteTicket(branchId, visitId);
    }

    @Override
    public void disposeTicket(Long serviceId, Long branchId, Long visitId) throws QException {
        // Dispose does exactly the same removal as the DELETE endpoint.
        deleteTicket(branchId, visitId);
    }

}
