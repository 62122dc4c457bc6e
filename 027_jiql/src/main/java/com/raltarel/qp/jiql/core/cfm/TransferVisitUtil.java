/*
 * Copies the source and destination of a visit transfer into parameters of the sending unit's
 * visit event. populateTransferParameters fills the from side and then the to side, looking up
 * service points and users through ServicePointManager and UserManager, which must be set through
 * the setters before a pool transfer is processed. Each side switches on the queue template's type
 * to add pool-specific details and then adds the queue's own logic id, name, type and service
 * level.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.UserManager;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplate;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

public class TransferVisitUtil {

    private UserManager userManager;
    private ServicePointManager servicePointManager;

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public void setServicePointManager(ServicePointManager servicePointManager) {
        this.servicePointManager = servicePointManager;
    }

    /**
     * Parameters are written first and transaction ids cleared last; with a null from queue both
     * transaction ids keep their values.
     */
    public void populateTransferParameters(Queues queues, VisitEventJpa visitEventForSendingUnit, Integer toUserId) throws QException {
        populateFromParameters(visitEventForSendingUnit, queues);
        populateToParameters(visitEventForSendingUnit, queues, toUserId);
        // In case of transfer from a queue the transaction ids are cleared
        if (queues.getFromQueue() != null) {
            visitEventForSendingUnit.setServicePointTransactionId(null);
            visitEventForSendingUnit.setStaffTransactionId(null);
        }
    }

    public void populateFromParameters(VisitEventJpa visitEventForSendingUnit, Queues queues) throws QException {
        QueueTemplate fromQueueTemplate = queues.getFromQueueTemplate();
        // A null from queue template adds nothing at all, not even the queue keys.
        if (fromQueueTemplate != null) {

            switch (fromQueueTemplate.getQueueType()) {
                case SERVICE_POINT_POOL:
                    // A null pool id or an unknown service point adds no service point keys, but
                    // the queue keys are still written after the switch.
                    Long fromServicePointPoolId = queues.getIdIfTransferFromQueueType(QueueType.SERVICE_POINT_POOL);
                    ServicePointJpa servicePoint = getServicePoint(fromServicePointPoolId);
                    if (servicePoint != null) {
                        visitEventForSendingUnit.setParameter("fromServicePointLogicId", servicePoint
                                .getLogicId());
                        visitEventForSendingUnit.setParameter("fromServicePointName", servicePoint
                                .getName());
                        visitEventForSendingUnit.setParameter("fromServicePointProfileUnitName", servicePoint
                                .getProfileUnitName());
                    }
                    break;
                case QUEUE:
                case APPOINTMENT_QUEUE:
                    if (fromQueueTemplate.getServiceLevel() != null) {
                        // The service level is multiplied by 60 before storing, so a template
                        // service level of 5 is stored as 300.
                        visitEventForSendingUnit.setParameter("fromQueueServiceLevel", fromQueueTemplate.getServiceLevel() * 60);
                    }
                    break;
                case USER_POOL:
                    Long fromUserPoolUserId = queues.getIdIfTransferFromQueueType(QueueType.USER_POOL);
                    // The pool id is a unit id; it is reduced to the user's logic id, which is
                    // both the id looked up in UserManager and the value stored as fromUserId.
                    Integer userId = CommonUtil.getUnitLogicId(fromUserPoolUserId);
                    User fromUserPoolUser = getUser(userId);
                    if (fromUserPoolUser != null) {
                        visitEventForSendingUnit.setParameter("fromUserName", fromUserPoolUser.getUserName());
                        visitEventForSendingUnit.setParameter("fromFirstName", fromUserPoolUser.getFirstName());
                        visitEventForSendingUnit.setParameter("fromLastName", fromUserPoolUser.getLastName());
                        visitEventForSendingUnit.setParameter("fromUserId", userId);

                    }
                    break;
                default:
                    break;
            }

            // Runs after the switch for every queue type, including types that fall to default.
            populateFromQueueParameters(visitEventForSendingUnit, fromQueueTemplate);
        }

    }

    /**
     * Requires a non-null template with a set queue type, since its name() is called
     * unconditionally; the service level key is written only when a level exists.
     */
    void populateFromQueueParameters(VisitEventJpa visitEventForSendingUnit, QueueTemplate template) throws QException {
        visitEventForSendingUnit.setParameter("fromQueueLogicId", template.getOrigId());
        visitEventForSendingUnit.setParameter("fromQueueName", template.getName());
        visitEventForSendingUnit.setParameter("fromQueueType", template.getQueueType().name());
        if (template.getServiceLevel() != null) {
            visitEventForSendingUnit.setParameter("fromQueueServiceLevel", template.getServiceLevel() * 60);
        }
    }

    /**
     * Unlike the from side, a user pool target takes its user from toUserId rather than from the
     * queues; a null toUserId breaks out of the switch only, so the to queue keys are still
     * written.
     */
    public void populateToParameters(VisitEventJpa visitEventForSendingUnit, Queues queues, Integer toUserId) throws QException {

        QueueTemplate queue = queues.getToQueueTemplate();
        if (queue != null) {

            switch (queue.getQueueType()) {
                case SERVICE_POINT_POOL:
                    Long toServicePointPoolId = queues.getIdIfTransferToQueueType(QueueType.SERVICE_POINT_POOL);
                    ServicePointJpa servicePoint = getServicePoint(toServicePointPoolId);
                    if (servicePoint != null) {
                        visitEventForSendingUnit.setParameter("toServicePointLogicId", servicePoint
                                .getLogicId());
                        visitEventForSendingUnit.setParameter("toServicePointName", servicePoint
                                .getName());
                        visitEventForSendingUnit.setParameter("toServicePointProfileUnitName", servicePoint
                                .getProfileUnitName());
                    }
                    break;
                case QUEUE:
                case APPOINTMENT_QUEUE:
                    if (queue.getServiceLevel() != null) {
                        visitEventForSendingUnit.setParameter("toQueueServiceLevel", queue.getServiceLevel() * 60);
                    }
                    break;
                case USER_POOL:
                    if (toUserId == null)
                        break;
                    User toUserPoolUser = getUser(toUserId);
                    if (toUserPoolUser != null) {
                        visitEventForSendingUnit.setParameter("toUserName", toUserPoolUser.getUserName());
                        visitEventForSendingUnit.setParameter("toFirstName", toUserPoolUser.getFirstName());
                        visitEventForSendingUnit.setParameter("toLastName", toUserPoolUser.getLastName());
                    }
                    break;
                default:
                    break;
            }

            // These keys are written for every destination type after the switch; with a null
            // service level the toQueueServiceLevel key is not written.
            visitEventForSendingUnit.setParameter("toQueueLogicId", queue.getOrigId());
            visitEventForSendingUnit.setParameter("toQueueName", queue.getName());
            visitEventForSendingUnit.setParameter("toQueueType", queue.getQueueType().name());
            if (queue.getServiceLevel() != null) {
                visitEventForSendingUnit.setParameter("toQueueServiceLevel", queue.getServiceLevel() * 60);
            }
        }
    }

    /**
     * Returns null for a null id without calling UserManager, so callers skip the user keys
     * instead of failing.
     */
    private User getUser(Integer userId) throws QException {
        User user = null;
        if (userId != null) {
            user = userManager.getUser(userId);
        }
        return user;
    }

    /**
     * Same null handling as getUser: a null id returns null without calling ServicePointManager.
     */
    private ServicePointJpa getServicePoint(Long servicePointId) throws QException {
        ServicePointJpa servicePoint = null;
        if (servicePointId != null) {
            servicePoint = servicePointManager.getServicePoint(servicePointId);
        }
        return servicePoint;
    }
}
