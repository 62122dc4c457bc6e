/*
 * Moves visits into per-branch pools owned by a user or a service point, and takes them out again
 * when a visit is called. A transfer first finds the visit's current queue element and checks that
 * it may move. It then derives the pool id from the branch and the user id or service-point logic
 * id, and loads the pool queue or creates it on first use with a shared pool template. Finally it
 * builds a new element, keeps the old timing, and deletes the old element before inserting the new
 * one through QueueCacheManager. The call methods verify that the visit sits in the expected pool
 * and then delete its element.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.Queues;
import com.raltarel.qp.jiql.core.domain.cfm.QueueDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PoolManagerBean {
    private final Logger log = LoggerFactory.getLogger(PoolManagerBean.class);
    
    /**
     * Written to the template's orig id and service level when createServicePointPoolTemplateJpa
     * builds a service-point pool template; USER_POOL_ORIG_ID and USER_POOL_SERVICE_LEVEL serve
     * the same purpose for user pools.
     */
    public static final int SERVICE_POINT_POOL_ORIG_ID = -2;
    public static final int SERVICE_POINT_POOL_SERVICE_LEVEL = 1;

    public static final int USER_POOL_ORIG_ID = -1;
    public static final int USER_POOL_SERVICE_LEVEL = 0;

    private QueueDao queueDao;
    private QueueElementManagerBean queueElementManagerBean;
    private QueueTemplateDao queueTemplateDao;
    private QueueCacheManager queueCacheManager;

    public void setQueueDao(QueueDao queueDao) {
        this.queueDao = queueDao;
    }

    @Autowired
    public void setQueueElementManagerBean(QueueElementManagerBean queueElementManagerBean) {
        this.queueElementManagerBean = queueElementManagerBean;
    }

    public void setQueueTemplateDao(QueueTemplateDao queueTemplateDao) {
        this.queueTemplateDao = queueTemplateDao;
    }

    @Autowired
    public void setQueueCacheManager(QueueCacheManager queueCacheManager) {
        this.queueCacheManager = queueCacheManager;
    }

    /**
     * Returns the old element, which is null when the visit was in no queue, together with the new
     * pool element. The transfer check runs before the pool is looked up or created, and the pool
     * id comes from the visit's own branch id.
     */
    public Queues transferVisitToUserPool(
            EventTime eventTime,
            VisitJpa visit,
            Integer toBranchId,
            Integer userId,
            Long usersVisitId,
            UnitType origin,
            boolean recycle)
            throws QException {
        QueueElementJpa oldQueueElement = queueElementManagerBean.findByVisitId(visit.getId());
        QueueManagerUtil.checkThatVisitCanBeTransferred(oldQueueElement, usersVisitId, visit);

        Long userPoolId = CommonUtil.calculateUserPoolId(visit.getBranchId(), userId);
        QueueJpa userPool = getPoolQueue(visit, userPoolId, QueueType.USER_POOL);

        return transferVisitToPool(eventTime, visit, recycle, userPool, oldQueueElement);
    }

    /**
     * Follows the same flow as transferVisitToUserPool, with the pool id derived from the visit's
     * branch and the service point's logic id.
     */
    public Queues transferVisitToServicePointPool(
            EventTime eventTime,
            VisitJpa visit,
            Integer toBranchId,
            Integer servicePointLogicId,
            Long usersVisitId,
            UnitType origin,
            boolean recycle)
            throws QException {
        QueueElementJpa oldQueueElement = queueElementManagerBean.findByVisitId(visit.getId());
        QueueManagerUtil.checkThatVisitCanBeTransferred(oldQueueElement, usersVisitId, visit);

        Long servicePointPoolId = CommonUtil.calculateServicePointPoolId(visit.getBranchId(), servicePointLogicId);

        QueueJpa servicePointPool = getPoolQueue(visit, servicePointPoolId, QueueType.SERVICE_POINT_POOL);

        return transferVisitToPool(eventTime, visit, recycle, servicePointPool, oldQueueElement);
    }

    /**
     * Looks the pool up by its computed id first, and only a missing pool triggers template lookup
     * and creation, so repeated transfers to one user or service point reuse a single queue.
     */
    private QueueJpa getPoolQueue(VisitJpa visit, Long poolId, QueueType queueType) throws QException {
        QueueJpa poolQueue = queueDao.findById(poolId);

        if (poolQueue != null) {
            return poolQueue;
        }

        QueueTemplateJpa queueTemplateForPool = getQueueTemplateForPool(queueType);
        poolQueue = createPoolQueue(visit, poolId, queueTemplateForPool);
        return poolQueue;
    }

    /**
     * Only the two pool types are handled; any other type is logged and yields a null template.
     */
    private QueueTemplateJpa getQueueTemplateForPool(QueueType queueType) throws QException {
        switch (queueType) {
            case SERVICE_POINT_POOL:
                return getServicePointPoolQueueTemplate();
            case USER_POOL:
                return getUserPoolQueueTemplate();
            default:
                log.error("Trying to fetch queue template for queue type : {}", queueType.toString());
                return null;
        }
    }

    /**
     * The queue is created through queueCacheManager.createQueue, and its return value is the
     * queue that callers insert into.
     */
    private QueueJpa createPoolQueue(VisitJpa visit, Long poolId, QueueTemplateJpa queueTemplate) throws QException {
        QueueJpa queueJpa = new QueueJpa(visit.getBranchId(), queueTemplate, poolId);
        return queueCacheManager.createQueue(queueJpa);
    }

    /**
     * The servicePointPool parameter receives whichever pool was resolved, user or service point.
     */
    private Queues transferVisitToPool(EventTime eventTime, VisitJpa visit, boolean recycle, QueueJpa servicePointPool, QueueElementJpa oldQueueElement) throws QException {
        QueueElementJpa newQueueElement = new QueueElementJpa(servicePointPool, visit);

        // Every pool element is marked with insert type LAST, whichever way it is then placed.
        newQueueElement.setInsertType(TransferSortPolicy.LAST);
        // For a visit coming from no queue, the create time comes from its VISIT_CREATE event; the
        // enter time is the visit's stored enterQueueTime parameter when recycling, and the
        // current event time otherwise.
        if (oldQueueElement == null) {
            newQueueElement.setVisitCreateTime(getVisitCreateTime(visit));
            if (recycle) {
                newQueueElement.setEnterQueueTime((String) visit.getParameter("enterQueueTime"));
            } else {
                newQueueElement.setEnterQueueTime(eventTime.getEventTime());
            }

        } else {
            // A visit moving from another queue keeps its original create and enter times, and its
            // old element is deleted before the new one is inserted.
            newQueueElement.setVisitCreateTime(oldQueueElement.getVisitCreateTime());
            newQueueElement.setEnterQueueTime(oldQueueElement.getEnterQueueTime());
            removeVisitFromOldQueue(oldQueueElement);
        }

        // Recycled visits go to the front of the pool, behind the elements whose insert type is
        // first; all other visits are appended at the end.
        if (recycle) {
            newQueueElement = queueCacheManager.addFirstInQueueAfterElementsWithFirstInsertType(newQueueElement, visit);
        } else {
            newQueueElement = queueCacheManager.addLastInQueue(newQueueElement, visit);
        }

        return new Queues(oldQueueElement, newQueueElement);
    }

    /**
     * Returns the time of the first VISIT_CREATE event, or null when the visit has none.
     */
    private String getVisitCreateTime(VisitJpa visit) {
        for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
            if (visitEvent.getEventName().equals(VisitEventType.VISIT_CREATE.name())) {
                return visitEvent.getEventTime();
            }
        }
        return null;
    }

    protected void removeVisitFromOldQueue(QueueElementJpa queueElement) throws QException {
        if (queueElement != null) {
            queueCacheManager.deleteQueueElement(queueElement);
        }
    }

    /**
     * Throws E8011 when the visit has no queue element, and E8028 when its element belongs to a
     * pool other than this service point's. On success the element is deleted and returned. The
     * service point id is reduced to its logic id before the pool id is computed.
     */
    public QueueElementJpa callVisitFromServicePointPool(Integer branchId, Long servicePointId, Long visitId) throws QException {

        QueueElementJpa queueElement = queueElementManagerBean.findByVisitId(visitId);
        if (queueElement == null) {
            throw new QException(QExceptionCode.E8011, visitId.toString());
        }

        Integer servicePointLogicId = CommonUtil.getUnitLogicId(servicePointId);
        Long servicePointPoolId = CommonUtil.calculateServicePointPoolId(branchId, servicePointLogicId);

        if (!queueElement.getQueue().getId().equals(servicePointPoolId)) {
            throw new QException(QExceptionCode.E8028, visitId.toString(), servicePointLogicId.toString());
        }

        queueCacheManager.deleteQueueElement(queueElement);

        return queueElement;
    }

    /**
     * Runs the same checks for user pools, raising E8029 when the visit sits outside this user's
     * pool.
     */
    public QueueElementJpa callVisitFromUserPool(Integer branchId, Integer userId, Long visitId) throws QException {
        QueueElementJpa queueElement = queueElementManagerBean.findByVisitId(visitId);

        if (queueElement == null) {
            throw new QException(QExceptionCode.E8011, visitId.toString());
        }

        Long userPoolId = CommonUtil.calculateUserPoolId(branchId, userId);

        if (!queueElement.getQueue().getId().equals(userPoolId)) {
            throw new QException(QExceptionCode.E8029, visitId.toString(), userId.toString());
        }

        queueCacheManager.deleteQueueElement(queueElement);

        return queueElement;
    }

    /**
     * Reuses the first template named "userPool" and persists a new one only when none exists, so
     * every user pool created here shares one template.
     */
    public QueueTemplateJpa getUserPoolQueueTemplate() throws QException {
        QueueTemplateJpa userPoolQueueTemplate = null;

        List<QueueTemplateJpa> queueTemplateJpaList = queueTemplateDao.findByName("userPool");
        if ((queueTemplateJpaList == null) || (queueTemplateJpaList.size() == 0)) {
            userPoolQueueTemplate = createUserPoolTemplateJpa();
            userPoolQueueTemplate = queueTemplateDao.create(userPoolQueueTemplate);
        } else {
            userPoolQueueTemplate = queueTemplateJpaList.get(0);
        }
        return userPoolQueueTemplate;
    }

    /**
     * Builds an unsaved template; getUserPoolQueueTemplate persists it through the DAO.
     */
    protected QueueTemplateJpa createUserPoolTemplateJpa() {
        QueueTemplateJpa userPoolQueueTemplate = new QueueTemplateJpa();
        userPoolQueueTemplate.setOrigId(USER_POOL_ORIG_ID);
        userPoolQueueTemplate.setServiceLevel(USER_POOL_SERVICE_LEVEL);
        userPoolQueueTemplate.setName("userPool");
        userPoolQueueTemplate.setQueueType(QueueType.USER_POOL);
        return userPoolQueueTemplate;
    }

    /**
     * Uses the same lookup-or-create pattern, keyed by the name "servicePointPool".
     */
    public QueueTemplateJpa getServicePointPoolQueueTemplate() throws QException {
        QueueTemplateJpa servicePointPoolQueueTemplate = null;

        List<QueueTemplateJpa> queueTemplateJpaList = queueTemplateDao.findByName("servicePointPool");
        if ((queueTemplateJpaList == null) || (queueTemplateJpaList.size() == 0)) {
            servicePointPoolQueueTemplate = createServicePointPoolTemplateJpa();
            servicePointPoolQueueTemplate = queueTemplateDao.create(servicePointPoolQueueTemplate);
        } else {
            servicePointPoolQueueTemplate = queueTemplateJpaList.get(0);
        }
        return servicePointPoolQueueTemplate;
    }

    /**
     * Builds an unsaved template; getServicePointPoolQueueTemplate persists it through the DAO.
     */
    protected QueueTemplateJpa createServicePointPoolTemplateJpa() {
        QueueTemplateJpa servicePointPoolQueueTemplate = new QueueTemplateJpa();
        servicePointPoolQueueTemplate.setOrigId(SERVICE_POINT_POOL_ORIG_ID);
        servicePointPoolQueueTemplate.setServiceLevel(SERVICE_POINT_POOL_SERVICE_LEVEL);
        servicePointPoolQueueTemplate.setName("servicePointPool");
        servicePointPoolQueueTemplate.setQueueType(QueueType.SERVICE_POINT_POOL);
        return servicePointPoolQueueTemplate;
    }
}
