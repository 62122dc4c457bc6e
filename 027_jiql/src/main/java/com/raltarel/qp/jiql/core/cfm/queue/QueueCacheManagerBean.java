/*
 * Keeps in-memory caches, per branch, of queue info (size, customers waiting, head-of-queue
 * times), of queue templates keyed by orig id and of each work profile's ordered template list,
 * and keeps them in step with the queue element operations it delegates to
 * QueueElementManagerBean. Every public read or queue mutation first calls init, which loads the
 * branch's queue map from QueueDao and derives the template map under a per-branch lock when the
 * queue map is absent. Each insert or removal first runs in the element manager, then adjusts the
 * cached size and head times. It then evicts every cache of the branch when the element's previous
 * and next links disagree with that size. Deleting, clearing and removing queues goes through the
 * DAO and then evicts, while creating a queue adds one entry to the loaded cache. Errors evict the
 * queue and element caches unless their QException code is in an exempt list.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.QueueDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueInfo;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplate;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitInfoInQueue;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitsInQueue;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The outer maps are ConcurrentHashMaps, but the inner per-branch maps are filled and removed
 * under that branch's monitor from getBranchQueuesCacheLock.
 */
public class QueueCacheManagerBean implements QueueCacheManager {
    private final Logger log = LoggerFactory.getLogger(QueueCacheManagerBean.class);
    /**
     * Injected through the setters at the end of the class and null until then; every queue
     * element operation and sanitizing load goes through it.
     */
    private QueueElementManagerBean queueElementManagerBean;
    private QueueDao queueDao;
    /**
     * The first level of id in the queue data cache maps is the branch id
     */
    protected Map<Integer, Map<Long, QPQueue>> branchQueueIdQueueCache = new ConcurrentHashMap<>();
    /**
     * The first level of id in the cache maps is the branch id
     */
    protected Map<Integer, Map<Integer, CachedQueueTemplate>> branchQueueTemplateOrigIdQueueTemplateCache = new ConcurrentHashMap<>();
    /**
     * Inner map is a plain HashMap from work profile id to that profile's templates in queue
     * order; it is only read and written inside getQueueTemplates under the branch lock.
     */
    protected Map<Integer, Map<Integer, List<CachedQueueTemplate>>> branchWorkProfileIdQueueTemplateCache = new ConcurrentHashMap<>();
    /**
     * Guards branchQueuesCacheLocks, which is a plain HashMap and must not be read or written
     * without it.
     */
    private final Object updateBranchQueuesCacheLockLock = new Object();
    /**
     * One monitor per branch id, created on first use and never removed, so evictions and reloads
     * of the same branch keep locking the same object.
     */
    private Map<Integer, Object> branchQueuesCacheLocks = new HashMap<>();
    /**
     * Each message has three placeholders filled by logQueueCacheModification with the branch id,
     * the queue name and the cached size.
     */
    public static final String DECREASED_QUEUE_AFTER_POLL_QUEUE = "Decreased queue after pollQueue for branch {} and queue {} to queue size {}";
    public static final String INCREASED_QUEUE_AFTER_ADD_FIRST_IN_QUEUE_AFTER_ELEMENTS_WITH_FIRST_INSERT_TYPE = "Increased queue after addFirstInQueueAfterElementsWithFirstInsertType for branch {} and queue name {} to queue size {}";
    public static final String INCREASED_QUEUE_AFTER_INSERT_SORTED = "Increased queue after insertSortedInQueue for branch {} and queue {} to queue size {}";
    public static final String DECREASED_QUEUE_AFTER_DELETE_QUEUE_ELEMENT = "Decreased queue after deleteQueueElement for branch {} and queue {} to queue size {}";
    public static final String INCREASED_QUEUE_AFTER_ADD_LAST = "Increased queue after addLastInQueue for branch {} and queue {} to queue size {}";
    
    /**
     * Check-then-load runs inside the branch lock, so when several threads touch a branch for the
     * first time only one loads it and the others then find the map present.
     */
    private void init(Integer branchId) throws QException {
        Object branchQueuesCacheLock = getBranchQueuesCacheLock(branchId);

        synchronized (branchQueuesCacheLock) {
            Map<Long, QPQueue> cachedQueuesForBranch = branchQueueIdQueueCache.get(branchId);

            if (cachedQueuesForBranch == null) {
                log.debug("Adding cached queues for branch {} into queue cache", branchId);
                // The queue map must be stored before the template map is built, because that step
                // iterates branchQueueIdQueueCache.get(branchId) and would hit a null map
                // otherwise.
                initQueuesForBranchCache(branchId);
                initBranchQueueTemplateOrigIdQueueTemplateCache(branchId);
            }
        }

    }
    
    private void initQueuesForBranchCache(Integer branchId) throws QException {
        Map<Long, QPQueue> cachedQueuesForBranch = queueDao.getQueueInfoForBranch(branchId);

        // The element manager may return a different map than the DAO did, and only the returned
        // map is cached.
        cachedQueuesForBranch = queueElementManagerBean.sanitizeQueuesAndReloadIfRequired(branchId, cachedQueuesForBranch);
        branchQueueIdQueueCache.put(branchId, cachedQueuesForBranch);
    }

    private void initBranchQueueTemplateOrigIdQueueTemplateCache(Integer branchId) throws QException {
        Map<Integer, CachedQueueTemplate> cachedQueueTemplateMap = branchQueueTemplateOrigIdQueueTemplateCache.get(branchId);

        // After evictQueueCache, which removes only the queue map, this map is still present and
        // is kept unchanged while the queue map is reloaded.
        if (cachedQueueTemplateMap == null) {
            cachedQueueTemplateMap = new HashMap<>();
            branchQueueTemplateOrigIdQueueTemplateCache.put(branchId, cachedQueueTemplateMap);
            for (Map.Entry<Long, QPQueue> queue : branchQueueIdQueueCache.get(branchId).entrySet()) {
                Integer queueTemplateId = queue.getValue().getQueueTemplateId();
                Integer queueTemplateOrigId = queue.getValue().getQueueTemplateOrigId();
                // QueueType.valueOf throws IllegalArgumentException when the stored type string
                // matches no constant.
                QueueType queueType = QueueType.valueOf(queue.getValue().getQueueType());
                CachedQueueTemplate cachedQueueTemplate = new CachedQueueTemplate(queueTemplateId, queueTemplateOrigId, queueType);

                // Keyed by orig id, so when two cached queues share an orig id the one iterated
                // later replaces the earlier entry.
                cachedQueueTemplateMap.put(queueTemplateOrigId, cachedQueueTemplate);
                log.debug("Added queue templates for branch id {} and queue template orig id {} into queue templates cache", branchId,
                        queueTemplateOrigId);
            }
        }
    }

    /**
     * The global lock is held only for the lookup or creation of the branch monitor, so work on
     * different branches never waits on each other beyond that.
     */
    private Object getBranchQueuesCacheLock(Integer branchId) {
        synchronized (updateBranchQueuesCacheLockLock) {
            Object branchQueuesCacheLock = branchQueuesCacheLocks.get(branchId);

            if (branchQueuesCacheLock == null) {
                branchQueuesCacheLock = new Object();
                branchQueuesCacheLocks.put(branchId, branchQueuesCacheLock);
            }

            return branchQueuesCacheLock;
        }
    }

    /**
     * Drops the queue, work profile and template caches and then the element manager's cache, so
     * the next init rebuilds the branch completely.
     */
    private void evictAllCaches(Integer branchId) {
        log.debug("Evicted all caches for branch {}", branchId);
        evictQueueAndWorkProfileAndQueueTemplateCaches(branchId);
        queueElementManagerBean.evictCache(branchId);
    }

    /**
     * Flow: load the branch, read the queue's current customers-waiting count, append through the
     * element manager, increment the cached size, then check the result. A queue id missing from
     * the branch cache makes getCustomersWaiting throw NullPointerException.
     */
    @Override
    public QueueElementJpa addLastInQueue(QueueElementJpa queueElement, VisitJpa visit) throws QException {
        Integer branchId = queueElement.getBranchId();
        init(branchId);
        QPQueue queueInfo = getInfoForQueue(branchId, queueElement.getQueue().getId());

        queueElementManagerBean.addLastInQueue(queueElement, queueInfo.getCustomersWaiting(), visit);
        // Runs after the element manager call so the element's previous link is final; a null
        // previous makes it the new head.
        QPQueue qpQueue = increaseQueueCache(queueElement);

        logQueueCacheModification(INCREASED_QUEUE_AFTER_ADD_LAST, branchId, qpQueue);
        // Runs after the increment, so a lone element with no neighbours expects a cached size of
        // exactly 1.
        autoCorrectQueueSizeOne(queueElement, qpQueue);
        return queueElement;
    }

    @Override
    public void evictQueueCache(Integer branchId) {
        log.warn("Evict queue caches");
        evictQueueAndQueueElementCache(branchId);
    }

    @Override
    public void evictQueueCacheOnException(Integer branchId, Throwable error) {
        // Exempt QExceptions only log at debug level and leave every cache in place; any other
        // error evicts the queue and element caches.
        if (isEvictCache(error)) {
            log.warn("Evict queue caches due to some error ({}) that has caused the db to rollback", error.getClass().getName());
            // The Throwable may be an Error, which cannot be passed to QException.getQPStackTrace,
            // so it is logged as is.
            if (error instanceof Exception) {
                log.warn("Message:" + error.getMessage(), QException.getQPStackTrace((Exception) error));
            } else {
                log.error("Message:" + error.getMessage(), error);
            }
            evictQueueAndQueueElementCache(branchId);
        } else if (error instanceof QException) {
            log.debug("Evict branch queue cache skipped for error ({}) on branch {}", error.getMessage(), branchId);
        } else {
            log.error("Skipped cached for none QException", error);
        }
    }

    /**
     * Returns false for the listed QException codes, which leave the cache
     * untouched; every other error evicts the cache.
     */
    private boolean isEvictCache(Throwable error) {
        // Anything that is not a QException falls through to true and always evicts.
        if (error instanceof QException) {
            QException qException = (QException) error;

            // Switching on the enum code throws NullPointerException if a QException carries no
            // code.
            switch (qException.getQExceptionCode()) {
            case E1094:
            case E1150:
            case E5460:
            case E5470:
            case E8000:
            case E8001:
            case E8003:
            case E8004:
            case E8007:
            case E8008:
            case E8009:
            case E8010:
            case E8011:
            case E8012:
            case E8013:
            case E8014:
            case E8016:
            case E8017:
            case E8018:
            case E8019:
            case E8020:
            case E8021:
            case E8022:
            case E8023:
            case E8024:
            case E8025:
            case E8027:
            case E8028:
            case E8029:
            case E8030:
            case E8031:
            case E8033:
            case E8034:
            case E8035:
            case E8036:
            case E8037:
            case E8038:
            case E8039:
            case E8040:
            case E8041:
            case E8042:
            case E8043:
            case E8044:
            case E8045:
            case E8046:
            case E8047:
            case E8048:
            case E8049:
            case E8050:
            case E8053:
            case E8054:
            case E8056:
            case E8057:
            case E8058:
            case E8059:
            case E8060:
            case E8061:
            case E8065:
            case E8066:
            case E8067:
            case E8068:
            case E8082:
            case E8083:
            case E8087:
            case E8088:
                return false;
            default:
                break;
            }
        }
        return true;
    }

    /**
     * The queue map is removed under the branch lock so it cannot interleave with an init that is
     * loading it; the element cache is evicted after the lock is released.
     */
    private void evictQueueAndQueueElementCache(Integer branchId) {
        Object branchQueuesCacheLock = getBranchQueuesCacheLock(branchId);

        synchronized (branchQueuesCacheLock) {
            branchQueueIdQueueCache.remove(branchId);
        }
        queueElementManagerBean.evictCache(branchId);
    }

    /**
     * All three maps are removed in one lock hold, so init never sees a template or work profile
     * map left over from before the eviction.
     */
    private void evictQueueAndWorkProfileAndQueueTemplateCaches(Integer branchId) {
        Object branchQueuesCacheLock = getBranchQueuesCacheLock(branchId);

        synchronized (branchQueuesCacheLock) {
            branchQueueIdQueueCache.remove(branchId);
            branchWorkProfileIdQueueTemplateCache.remove(branchId);
            branchQueueTemplateOrigIdQueueTemplateCache.remove(branchId);
        }
    }

    /**
     * Needs the branch map to exist, which createQueue ensures by calling init first; the template
     * caches are not touched here.
     */
    private void addNewQueueToBranchCache(QueueJpa queue) throws QException {
        Integer branchId = queue.getBranchId();
        Long queueId = queue.getId();

        log.debug("Adding branchQueueIdQueueCache data for branch {} and queue {}", branchId, queueId);
        QPQueue qpQueue = getQPQueueForPoolQueue(queue);

        // Keyed by the id copied from the QueueJpa in getQueueQPQueueForPoolQueue, the same key
        // later lookups compute from the branch and template orig id.
        branchQueueIdQueueCache.get(branchId).put(qpQueue.getQueueId(), qpQueue);

        log.debug("Adding visitQueueCache data for branch {} and queue {}", branchId, queueId);
        queueElementManagerBean.addNewQueueToVisitCache(queue);
    }

    /**
     * A new queue starts with zero customers waiting; its size and head times are left at whatever
     * the QPQueue constructor sets.
     */
    private QPQueue getQPQueueForPoolQueue(QueueJpa queue) {
        QPQueue qpQueue = new QPQueue();

        qpQueue.setQueueId(queue.getId());
        addQueueTemplateData(qpQueue, queue.getQueueTemplate());
        qpQueue.setCustomersWaiting(0);

        return qpQueue;
    }

    /**
     * Copies name, orig id, service level and type string; the template id is not set here.
     */
    private void addQueueTemplateData(QPQueue qpQueue, QueueTemplate queueTemplate) {
        qpQueue.setQueueName(queueTemplate.getName());
        qpQueue.setQueueTemplateOrigId(queueTemplate.getOrigId());
        qpQueue.setServiceLevel(queueTemplate.getServiceLevel());
        qpQueue.setQueueType(queueTemplate.getQueueType().toString());
    }

    @Override
    public QueueElementJpa pollQueue(Long queueId) throws QException {
        // The branch id is derived from the queue id itself, so callers pass only the queue id.
        int branchId = CommonUtil.getBranchId(queueId);
        init(branchId);
        QPQueue queueInfo = getInfoForQueue(branchId, queueId);
        QueueElementJpa queueElementJpa = queueElementManagerBean.pollQueue(branchId, queueId, queueInfo.getCustomersWaiting());
        QPQueue qpQueue;

        // A null result leaves the cache untouched, so polling an empty queue changes nothing.
        if (queueElementJpa != null) {
            qpQueue = decreaseQueueCache(queueElementJpa);
            logQueueCacheModification(DECREASED_QUEUE_AFTER_POLL_QUEUE, branchId, qpQueue);
            // The size has already been decremented, so removing the last element expects a cached
            // size of 0.
            autoCorrectEmptyQueue(queueElementJpa, qpQueue);
        }
        return queueElementJpa;
    }

    /**
     * Evicts all caches of the branch if the element had neither a previous
     * nor a next element, i.e. the queue is now empty, but the cached queue
     * size isn't 0.
     */
    protected void autoCorrectEmptyQueue(QueueElementJpa queueElement, QPQueue qpQueue) throws QException {
        if (queueElement.getPrevious() == null && queueElement.getNext() == null && qpQueue.size() != 0) {
            log.error("Found queue cache out of sync for empty queue. Evicting cache for branch id {}, faulty queue is {}", queueElement
                    .getBranchId(), qpQueue.getQueueName());
            evictAllCaches(queueElement.getBranchId());
        }
    }

    /**
     * Evicts all caches of the branch if the element has neither a previous
     * nor a next element, i.e. it is the only one in the queue, but the cached
     * queue size isn't 1.
     */
    private void autoCorrectQueueSizeOne(QueueElementJpa queueElement, QPQueue qpQueue) throws QException {
        if (queueElement.getPrevious() == null && queueElement.getNext() == null && qpQueue.size() != 1) {
            log.error("Found queue cache out of sync for queue with expected size 1. Evicting cache for branch id {}, faulty queue is {}",
                    queueElement.getBranchId(), qpQueue.getQueueName());
            evictAllCaches(queueElement.getBranchId());
        }
    }

    /**
     * Example: a cached size of 2 and an element inserted with no previous element gives size 3,
     * and the head times become that element's. An insert further back changes only the size. A
     * queue id missing from the branch map throws NullPointerException.
     */
    protected QPQueue increaseQueueCache(QueueElementJpa queueElement) throws QException {
        Integer branchId = queueElement.getBranchId();
        Map<Long, QPQueue> branchQueues = branchQueueIdQueueCache.get(branchId);
        QPQueue qpQueue = branchQueues.get(queueElement.getQueue().getId());

        qpQueue.setSize(qpQueue.size() + 1);
        if (queueElement.getPrevious() == null) {
            qpQueue.setEnterQueueTime(queueElement.getEnterQueueTime());
            qpQueue.setVisitCreateTime(queueElement.getVisitCreateTime());
        }
        return qpQueue;
    }

    /**
     * Example: removing the head of a three-element queue lowers the size to 2 and reads the head
     * times from the next element, loaded by id. Removing a middle element changes only the size.
     */
    protected QPQueue decreaseQueueCache(QueueElementJpa queueElement) throws QException {
        Integer branchId = queueElement.getBranchId();
        Map<Long, QPQueue> branchQueues = branchQueueIdQueueCache.get(branchId);
        QPQueue qpQueue = branchQueues.get(queueElement.getQueue().getId());

        qpQueue.setSize(qpQueue.size() - 1);
        if (queueElement.getPrevious() == null && queueElement.getNext() != null) {
            // Loads the element after the removed one by id, because the removed element holds
            // only its id.
            QueueElementJpa nextVisit = queueElementManagerBean.findById(queueElement.getNext());
            qpQueue.setEnterQueueTime(nextVisit.getEnterQueueTime());
            qpQueue.setVisitCreateTime(nextVisit.getVisitCreateTime());
        }
        // Checked after the head update, so a queue that has just become empty always ends with
        // null head times.
        if (qpQueue.size() == 0) {
            qpQueue.setEnterQueueTime(null);
            qpQueue.setVisitCreateTime(null);
        }
        return qpQueue;
    }

    /**
     * Only QUEUE and APPOINTMENT_QUEUE templates count, in the work profile's queue order. A
     * computed id that is not in the branch cache adds a null entry to the result.
     */
    @Override
    public List<QueueInfo> getQueueInfoForWorkProfile(Integer branchId, Integer workProfileId) throws QException {
        init(branchId);
        List<Long> workProfileQueueIds = getWorkProfileQueueIdsForRegularQueues(branchId, workProfileId);
        List<QueueInfo> queues = new ArrayList<>();
        Map<Long, QPQueue> branchQueues = branchQueueIdQueueCache.get(branchId);

        for (Long queueId : workProfileQueueIds) {
            QPQueue queue = branchQueues.get(queueId);

            queues.add(queue);
        }
        return queues;
    }

    @Override
    public List<VisitInfoInQueue> findByQueue(Integer branchId, Long queueId) throws QException {
        init(branchId);
        VisitsInQueue visitsInQueue = queueElementManagerBean.getVisitsInQueue(branchId, queueId);
        // Returns a new list, so callers can reorder or trim it without changing the cached one;
        // the elements themselves are shared.
        return cloneReturnValueToAvoidCachePollution(visitsInQueue.getVisitsInQueueSorted());
    }

    /**
     * Includes pools: pool ids depend on the user and service point, and any id not found in the
     * branch map is treated as a pool and built on the fly.
     */
    @Override
    public List<QPQueue> getQueueAndPoolInfoForWorkProfile(Integer branchId, Integer workProfileId, Integer userId, Long servicePointId)
            throws QException {
        init(branchId);
        List<Long> workProfileQueueIds = getWorkProfileQueueIds(branchId, workProfileId, userId, servicePointId);
        List<QPQueue> queues = new ArrayList<>();
        Map<Long, QPQueue> branchQueues = branchQueueIdQueueCache.get(branchId);

        for (Long queueId : workProfileQueueIds) {
            QPQueue queue = branchQueues.get(queueId);

            if (queue == null) {
                QPQueue pool = getQpQueueForPool(queueId);

                queues.add(pool);
            } else {
                queues.add(queue);
            }
        }
        return queues;
    }

    /**
     * The type comes from CommonUtil.getQueueType on the id; for a type other than the two pool
     * types only the constructor values are set.
     */
    private QPQueue getQpQueueForPool(Long queueId) {
        QPQueue pool = new QPQueue(queueId, 0, null, null);
        QueueType queueType = CommonUtil.getQueueType(queueId);

        if (queueType == QueueType.USER_POOL) {
            pool.setQueueTemplateOrigId(PoolManagerBean.USER_POOL_ORIG_ID);
            pool.setServiceLevel(PoolManagerBean.USER_POOL_SERVICE_LEVEL);
            pool.setQueueType(QueueType.USER_POOL.toString());
        }
        if (queueType == QueueType.SERVICE_POINT_POOL) {
            pool.setQueueTemplateOrigId(PoolManagerBean.SERVICE_POINT_POOL_ORIG_ID);
            pool.setServiceLevel(PoolManagerBean.SERVICE_POINT_POOL_SERVICE_LEVEL);
            pool.setQueueType(QueueType.SERVICE_POINT_POOL.toString());
        }
        return pool;
    }

    @Override
    public List<QueueInfo> getInfoForQueues(Integer branchId) throws QException {
        init(branchId);

        Map<Long, QPQueue> branchQueues = branchQueueIdQueueCache.get(branchId);
        // Returns the cached QPQueue objects themselves, filtered to regular and appointment
        // queues.
        return getNormalAndAppointmentQueues(branchQueues.values());
    }

    private List<QueueInfo> getNormalAndAppointmentQueues(Collection<QPQueue> branchQueues) {
        List<QueueInfo> result = new ArrayList<>();

        for (QPQueue queue : branchQueues) {
            if (isNormalOrAppointmentQueue(queue.getQueueType())) {
                result.add(queue);
            }
        }
        return result;
    }

    private boolean isNormalOrAppointmentQueue(String queueTypeString) {
        // Throws IllegalArgumentException for a type string that is not a QueueType name.
        QueueType queueType = QueueType.valueOf(queueTypeString);

        switch (queueType) {
        case QUEUE:
        case APPOINTMENT_QUEUE:
            return true;
        default:
            return false;
        }
    }

    @Override
    public QPQueue getInfoForQueue(Integer branchId, Long queueId) throws QException {
        init(branchId);
        Map<Long, QPQueue> branchQueues = branchQueueIdQueueCache.get(branchId);
        // Returns the cached instance itself, so changes made by the caller change the cache; null
        // when the id is not cached for the branch.
        QPQueue qpQueue = branchQueues.get(queueId);

        return qpQueue;
    }

    /**
     * Same flow as addLastInQueue; the element manager places the element and the head times
     * update only if it ends up with no previous element.
     */
    @Override
    public QueueElementJpa addFirstInQueueAfterElementsWithFirstInsertType(QueueElementJpa queueElement, VisitJpa visit) throws QException {
        Integer branchId = queueElement.getBranchId();
        init(branchId);
        QPQueue queueInfo = getInfoForQueue(branchId, queueElement.getQueue().getId());

        queueElementManagerBean.addFirstInQueueAfterElementsWithFirstInsertType(queueElement, queueInfo.getCustomersWaiting(), visit);
        QPQueue qpQueue = increaseQueueCache(queueElement);

        logQueueCacheModification(INCREASED_QUEUE_AFTER_ADD_FIRST_IN_QUEUE_AFTER_ELEMENTS_WITH_FIRST_INSERT_TYPE, branchId, qpQueue);
        autoCorrectQueueSizeOne(queueElement, qpQueue);

        return queueElement;
    }

    @Override
    public void insertSortedInQueue(QueueElementJpa queueElement, VisitJpa visitJpa) throws QException {
        Integer branchId = queueElement.getBranchId();
        init(branchId);
        // The element manager chooses the position, so no customers-waiting count is read or
        // passed here.
        queueElementManagerBean.insertSortedInQueue(queueElement, visitJpa);
        QPQueue qpQueue = increaseQueueCache(queueElement);

        logQueueCacheModification(INCREASED_QUEUE_AFTER_INSERT_SORTED, branchId, qpQueue);
        autoCorrectQueueSizeOne(queueElement, qpQueue);
    }

    /**
     * The element's own previous and next links drive the head-time update after the delete.
     * Unlike pollQueue, no empty-queue size check follows.
     */
    @Override
    public void deleteQueueElement(QueueElementJpa queueElement) throws QException {
        Integer branchId = queueElement.getBranchId();
        init(branchId);
        queueElementManagerBean.delete(queueElement);
        QPQueue qpQueue = decreaseQueueCache(queueElement);

        logQueueCacheModification(DECREASED_QUEUE_AFTER_DELETE_QUEUE_ELEMENT, branchId, qpQueue);
    }

    private void logQueueCacheModification(String logMessage, Integer branchId, QPQueue qpQueue) throws QException {
        // The parameter array is built only when debug logging is on.
        if (log.isDebugEnabled()) {
            Object[] debugParams = { branchId, qpQueue.getQueueName(), qpQueue.size() };

            log.debug(logMessage, debugParams);
        }
    }

    @Override
    public void deleteByBranch(Integer branchId) throws QException {
        // The database change comes first; eviction then makes the next init reload the branch
        // from the DAO.
        queueDao.deleteByBranch(branchId);
        evictAllCaches(branchId);
    }

    @Override
    public void clearQueuesByBranch(Integer branchId) throws QException {
        queueDao.clearQueuesByBranch(branchId);
        log.debug("Removing branch queue cache after clearQueuesByBranch called for branch {}", branchId);
        evictAllCaches(branchId);
    }

    @Override
    public void deleteQueue(Long queueId) throws QException {
        queueDao.deleteById(queueId);
        // The branch is derived from the queue id, and the whole branch is evicted, not just the
        // deleted queue.
        evictAllCaches(CommonUtil.getBranchId(queueId));
    }

    @Override
    public QueueJpa createQueue(QueueJpa queue) throws QException {
        // Stored first so the returned entity carries the id used as the cache key.
        queue = queueDao.create(queue);

        Integer branchId = queue.getBranchId();
        // Ensures the branch map exists before the new entry is put into it; the template caches
        // are not updated for the new queue.
        init(branchId);
        Object[] logParameters = { queue.getQueueTemplate().getQueueType().toString(), queue.getId(), branchId };

        log.debug("Adding queue of type {} with id {} to branch {}", logParameters);
        addNewQueueToBranchCache(queue);
        return queue;
    }

    @Override
    public CachedQueueTemplate getQueueTemplateForBranchAndQueueTemplateId(Integer branchId, Integer queueTemplateOrigId)
            throws QException {
        init(branchId);
        // Null when no cached queue of the branch carries this orig id.
        return branchQueueTemplateOrigIdQueueTemplateCache.get(branchId).get(queueTemplateOrigId);
    }

    /**
     * Pool templates turn into ids only through userId and servicePointId, so callers must supply
     * them whenever the work profile has pool templates.
     */
    private List<Long> getWorkProfileQueueIds(Integer branchId, Integer workProfileId, Integer userId, Long servicePointId)
            throws QException {
        List<CachedQueueTemplate> queueTemplates = getQueueTemplates(branchId, workProfileId);
        List<Long> workProfileQueues = getQueueIds(branchId, userId, servicePointId, queueTemplates);

        return workProfileQueues;
    }

    private List<Long> getWorkProfileQueueIdsForRegularQueues(Integer branchId, Integer workProfileId) throws QException {
        List<CachedQueueTemplate> queueTemplates = getQueueTemplates(branchId, workProfileId);

        // Removes from the copy returned by getQueueTemplates, never from the cached list.
        removeNonRegularQueues(queueTemplates);
        // Passes null user and service point ids, which is possible because every pool template
        // has been removed just before.
        List<Long> workProfileQueues = getQueueIds(branchId, null, null, queueTemplates);

        return workProfileQueues;
    }

    /**
     * Uses the iterator's remove so deleting during the loop does not throw
     * ConcurrentModificationException.
     */
    private void removeNonRegularQueues(List<CachedQueueTemplate> workProfileQueues) {
        Iterator<CachedQueueTemplate> workProfileIter = workProfileQueues.iterator();

        while (workProfileIter.hasNext()) {
            CachedQueueTemplate next = workProfileIter.next();
            boolean isRegularQueue = QueueType.QUEUE.equals(next.getQueueType()) || QueueType.APPOINTMENT_QUEUE.equals(next.getQueueType());

            if (!isRegularQueue) {
                workProfileIter.remove();
            }
        }
    }

    /**
     * The per-branch work profile maps are plain HashMaps, so reads and writes happen under the branch lock. A
     * work profile's list is loaded once and then served from the cache until eviction.
     */
    private List<CachedQueueTemplate> getQueueTemplates(Integer branchId, Integer workProfileId) throws QException {
        Object branchQueueCacheLock = getBranchQueuesCacheLock(branchId);

        synchronized (branchQueueCacheLock) {
            List<CachedQueueTemplate> smallQueueTemplates = null;
            Map<Integer, List<CachedQueueTemplate>> branchWorkProfiles = branchWorkProfileIdQueueTemplateCache.get(branchId);

            if (branchWorkProfiles == null) {
                branchWorkProfiles = new HashMap<>();
                branchWorkProfileIdQueueTemplateCache.put(branchId, branchWorkProfiles);
            }
            smallQueueTemplates = branchWorkProfiles.get(workProfileId);
            if (smallQueueTemplates == null) {
                // Loaded at most once per branch and work profile until the branch's caches are
                // evicted.
                List<QueueTemplateJpa> queueTemplates = queueDao.getQueueTemplatesForWorkProfileOrderedByQueueOrder(branchId, workProfileId);

                smallQueueTemplates = toCachedQueueTemplates(queueTemplates);
                branchWorkProfiles.put(workProfileId, smallQueueTemplates);
                log.debug("Added queue ids for branch {} and work profile with orig id {} to the work profile queue id cache", branchId,
                        workProfileId);
            }
            // The copy is made inside the lock, so no other thread can change the cached list
            // while it is read.
            return cloneReturnValueToAvoidCachePollution(smallQueueTemplates);
        }
    }

    /**
     * Shallow copy: a new list holding the same element objects.
     */
    private <E> List<E> cloneReturnValueToAvoidCachePollution(List<E> smallQueueTemplates) {
        return new ArrayList<>(smallQueueTemplates);
    }

    private List<CachedQueueTemplate> toCachedQueueTemplates(List<QueueTemplateJpa> queueTemplates) {
        // The LinkedHashSet drops duplicates, as judged by CachedQueueTemplate's equals, while
        // keeping the DAO's queue order.
        Set<CachedQueueTemplate> smallQueueTemplateSet = new LinkedHashSet<>();

        for (QueueTemplateJpa queueTemplate : queueTemplates) {
            CachedQueueTemplate smallQueueTemplate = new CachedQueueTemplate(queueTemplate.getId(), queueTemplate.getOrigId(), queueTemplate
                    .getQueueType());

            smallQueueTemplateSet.add(smallQueueTemplate);
        }

        List<CachedQueueTemplate> smallQueueTemplates = new ArrayList<>();

        smallQueueTemplates.addAll(smallQueueTemplateSet);
        return smallQueueTemplates;
    }

    /**
     * Example: a QUEUE template with orig id 5 in branch 3 becomes CommonUtil.calculateQueueId(3,
     * 5); pool templates use the service point's logic id or the user id instead of the orig id.
     */
    private List<Long> getQueueIds(Integer branchId, Integer userId, Long servicePointId,
            List<CachedQueueTemplate> queueTemplates) {
        List<Long> workProfileQueues = new ArrayList<>();

        for (CachedQueueTemplate smallQueueTemplate : queueTemplates) {
            Long queueId = null;

            switch (smallQueueTemplate.getQueueType()) {
            case QUEUE:
                queueId = CommonUtil.calculateQueueId(branchId, smallQueueTemplate.getQueueTemplateOrigId());
                break;
            case APPOINTMENT_QUEUE:
                queueId = CommonUtil.calculateAppointmentQueueId(branchId, smallQueueTemplate.getQueueTemplateOrigId());
                break;
            case SERVICE_POINT_POOL:
                // The service point id is reduced to its logic id before the pool id is computed.
                Integer servicePointLogicId = CommonUtil.getUnitLogicId(servicePointId);

                queueId = CommonUtil.calculateServicePointPoolId(branchId, servicePointLogicId);
                break;
            case USER_POOL:
                queueId = CommonUtil.calculateUserPoolId(branchId, userId);
                break;
            default:
                break;
            }
            // A type matched by no case adds null, so the result stays one entry per template, in
            // template order.
            workProfileQueues.add(queueId);
        }
        return workProfileQueues;
    }

    /**
     * Setter injection; this must run before any cache operation.
     */
    @Autowired
    public void setQueueElementManagerBean(QueueElementManagerBean queueElementManagerBean) {
        this.queueElementManagerBean = queueElementManagerBean;
    }

    /**
     * Setter injection of the DAO used for loading, creating and deleting queues.
     */
    @Autowired
    public void setQueueDao(QueueDao queueDao) {
        this.queueDao = queueDao;
    }

}
