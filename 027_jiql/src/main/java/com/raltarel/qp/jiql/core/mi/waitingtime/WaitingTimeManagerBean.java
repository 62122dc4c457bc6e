package com.raltarel.qp.jiql.core.mi.waitingtime;

import com.raltarel.qp.exception.QRuntimeException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager used to calculate the waiting time.
 */
public class WaitingTimeManagerBean {

    private static final Logger log = LoggerFactory.getLogger(WaitingTimeManagerBean.class);

    /**
     * The constructor replaces this map with the caller's map itself, and syncConfiguration later
     * writes into that same map.
     */
    private Map<Integer, MIBranchCfmConfiguration> branchConfigurations = new ConcurrentHashMap<>();
    /**
     * An entry is created on first access by getQueuingStatus or getServicePoints, or replaced
     * whole by syncQueueStatus.
     */
    private Map<Integer, MIBranchQueingData> branchQueuingData = new ConcurrentHashMap<>();

    public WaitingTimeManagerBean(Map<Integer, MIBranchCfmConfiguration> branchConfigurations) {
        this.branchConfigurations = branchConfigurations;
    }

    /**
     * Calculates the estimated waiting time for a given branch and queue.
     * Returns <tt>-1</tt> if no open service points serve the queue.
     */
    public Integer getEstimatedWaitingTime(Integer branchId, Long queueId) {

        if (log.isDebugEnabled()) {
            log.debug("ENTER - getWaitingTime() for queueId [" + queueId + "]");
        }

        // This is the sum of this queue's share over every logged-in service point whose profile
        // includes it. Example: two points with shares 0.5 and 1.0 give 1.5.
        Float weightForQueue = getWeightForQueue(branchId, queueId);

        // The weight is also 0 when this queue asks no capacity but other queues of the serving
        // profiles do. If nothing waits in any queue of a serving profile, its share is 0/0 = NaN.
        // NaN fails this test, and the final cast turns it into 0.
        if (weightForQueue == 0.0) {
            if (getOpenServicePoints(branchId, queueId) > 0) {
                return 0;
            }
            if (log.isDebugEnabled()) {
                log.debug("Calculated weight is 0.0, i.e. no open service points available. Returning -1.");
            }
            return -1;
        }

        if (log.isDebugEnabled()) {
            log.debug("Weight for queue: [" + queueId + "]: " + weightForQueue);
        }

        Integer capacityAsked = getCapacityAsked(branchId, queueId);
        if (log.isDebugEnabled()) {
            log.debug("capacityAsked for queue: [" + queueId + "]: " + capacityAsked);
        }

        // The result uses the unit of the target transaction time. Example: 900 / 1.5 = 600. A
        // non-integer quotient rounds up, so 100 / 0.3 gives 334.
        return (int) Math.ceil(capacityAsked / weightForQueue);
    }

    /**
     * Queue and service entries are created on first use, so the first increase for a combination
     * takes its count from 0 to 1.
     */
    public void increaseCustomersWaiting(Integer branchId, Long queueId, Integer serviceId) {

        validateHasRequiredParameters(branchId, queueId, serviceId);

        // This must run before the lookup below, so that getQueueServices never returns null.
        initCustomersWaitingHashMapIfNull(branchId, queueId);

        MIQueueServices queueServices = getQueuingStatus(branchId).getQueueServices(queueId);

        if (!queueServices.containsService(serviceId)) {
            queueServices.addQueueService(new MIQueueService(serviceId));
        }

        queueServices.getQueueService(serviceId).increaseCustomersWaiting();

    }

    public void decreaseCustomersWaiting(Integer branchId, Long queueId, Integer serviceId) {

        if (log.isDebugEnabled()) {
            log.debug("Decreasing number of visits for branch {}, queue {} and service {}", branchId, queueId, serviceId);
        }

        validateHasRequiredParameters(branchId, queueId, serviceId);

        initCustomersWaitingHashMapIfNull(branchId, queueId);

        MIQueueServices queueServices = getQueuingStatus(branchId).getQueueServices(queueId);

        // An unknown combination is created with count 0, so the zero check below then warns and
        // returns.
        if (!queueServices.containsService(serviceId)) {
            queueServices.addQueueService(new MIQueueService(serviceId));
        }

        // The count never goes below 0. A decrease with no matching increase is dropped.
        if (queueServices.getQueueService(serviceId).getCustomersWaiting() == 0) {
            log.warn("Customers waiting for branch [" + branchId + "], queue: [" + queueId + "], service: [" + serviceId
                    + "] was 0 when decreasing. Cache is obviously out of sync.");
            return;
        }

        queueServices.getQueueService(serviceId).decreaseCustomersWaiting();
    }

    /**
     * Replaces any earlier session of the same user. The work profile id must exist in the branch
     * configuration, because the weight and open-point lookups dereference it.
     */
    public void loginServicePoint(Integer branchId, Integer userId, Integer workProfileId) {

        validateHasRequiredParameters(branchId, userId, workProfileId);

        MIUserServicePointSessions servicePoints = getServicePoints(branchId);

        if (servicePoints.containsSessionForUserId(userId)) {
            servicePoints.removeSessionForUser(userId);
        }

        servicePoints.addUserServicePointSession(new MIUserServicePointSession(userId, workProfileId));
    }

    public void logoutServicePoint(Integer branchId, Integer userId) {

        validateHasRequiredParameters(branchId, userId);

        MIUserServicePointSessions servicePoints = getServicePoints(branchId);

        if (servicePoints.containsSessionForUserId(userId)) {
            servicePoints.removeSessionForUser(userId);
        } else if (log.isDebugEnabled()) {
            log.debug("Could not remove Service Point session for user [{}], not registered as active on branch with id [{}].", userId, branchId);
        }

    }

    /**
     * Gets the number of customers waiting for the specified branch and queue, i.e.
     * all services listed. <br>
     * Returns <tt>0</tt> if no visits for the specified branch and queue are cached.
     * 
     * @param branchId
     *            the id of the branch to get waiting customers for.
     * @param queueId
     *            the queueId to get waiting customers for.
     * @return the number of waiting customers. Returns <tt>0</tt> if no visits for
     *         the specified branch and queue are cached.
     */
    Integer getCustomersWaiting(Integer branchId, Long queueId) {

        // This sums over all services of the queue. The lookup adds an empty entry for an unknown
        // branch.
        if (!getQueuingStatus(branchId).containsQueue(queueId)) {
            return 0;
        }

        MIQueueServices queueServices = getQueuingStatus(branchId).getQueueServices(queueId);

        int count = 0;
        for (MIQueueService qs : queueServices.getQueueServices()) {
            count += qs.getCustomersWaiting();
        }

        return count;
    }

    /**
     * Gets the number of customers waiting for the specified branch, queue and
     * service. <br>
     * Returns <tt>0</tt> if no visits for the specified combination are cached.
     * 
     * @param branchId
     *            the id of the branch to get waiting customers for.
     * @param queueId
     *            the queue id to get waiting customers for.
     * @param serviceId
     *            the service id to get waiting customers for.
     * @return the number of waiting customers, i.e. <tt>n</tt>. Returns <tt>0</tt>
     *         if no visits for the specified combination are cached.
     */
    public Integer getCustomersWaiting(Integer branchId, Long queueId, Integer serviceId) {

        if (!getQueuingStatus(branchId).containsQueue(queueId)) {
            return 0;
        }

        MIQueueServices queueServices = getQueuingStatus(branchId).getQueueServices(queueId);

        if (!queueServices.containsService(serviceId)) {
            return 0;
        }

        return queueServices.getQueueService(serviceId).getCustomersWaiting();
    }

    /**
     * Determines the waiting capacity for the specified branch, queue and service,
     * i.e. number of waiting customers times the expected transaction time.
     * 
     * @param branchId
     *            the branch id to get waiting capacity for.
     * @param queueId
     *            the queue id to get waiting capacity for.
     * @param serviceId
     *            the service id to get waiting capacity for.
     * @return the waiting capacity, or <tt>0</tt> if no visits for the specified
     *         combination are cached or the service is unknown.
     */
    Integer getWaitingCapacity(Integer branchId, Long queueId, Integer serviceId) {

        // Precondition: the branch has a configuration, otherwise getServices is called on null.
        MIBranchCfmConfiguration miBranchCfmConfiguration = branchConfigurations.get(branchId);
        MIBranchServices services = miBranchCfmConfiguration.getServices();
        MIServiceInfo service = services.getService(serviceId);

        if (service == null) {
            log.warn("Problem getting waitingCapacity for branchId: " + branchId + ", queueId: " + queueId + ", serviceId: " + serviceId
                    + ". No MIServiceInfo instance found.");
            return 0;
        }

        Integer expectedTxTime = service.getTargetTransactionTime();
        // Example: 3 customers with a target time of 300 give 900.
        return getCustomersWaiting(branchId, queueId, serviceId) * expectedTxTime;
    }

    Integer getNumberOfLoggedInServicePoints(Integer branchId) {
        MIUserServicePointSessions servicePoints = getServicePoints(branchId);
        return servicePoints.size();
    }

    /**
     * Each queue of the user's profile gets its fraction of the capacity the whole profile asks.
     * Example: queue A asks 900 and queue B asks 300, so A gets 0.75 and B gets 0.25. The user
     * must hold a session on this branch.
     */
    Map<Long, Float> getWeightsForServicePoint(Integer branchId, Integer userId) {

        MIUserServicePointSessions userServicePointSessions = getServicePoints(branchId);
        MIUserServicePointSession userServicePointSession = userServicePointSessions.getUserServicePointSession(userId);
        MIWorkProfile workProfile = getWorkProfile(branchId, userServicePointSession.getWorkProfileId());

        Map<Long, Float> map = new HashMap<Long, Float>();
        Map<Long, Integer> capacityAskedPerQueue = new HashMap<Long, Integer>();

        int totalCapacity = 0;

        // Two passes are needed, because the total must be known before dividing. The per-queue
        // values are kept so that each queue is computed once.
        for (Long queueId : workProfile.getQueueIds()) {

            int asked = getCapacityAsked(branchId, queueId);
            capacityAskedPerQueue.put(queueId, asked);
            totalCapacity += asked;
        }

        for (Long queueId : workProfile.getQueueIds()) {
            // The float casts avoid integer division. With a total of 0, every share is NaN.
            map.put(queueId, (float) capacityAskedPerQueue.get(queueId) / (float) totalCapacity);
        }

        toStr(map);

        return map;
    }

    /**
     * Calculates the weight for a given queue and branch, i.e. the sum of the
     * weights of that queue over all logged in service points serving it.
     */
    Float getWeightForQueue(Integer branchId, Long queueId) {

        float totalWeight = 0.0f;
        MIUserServicePointSessions servicePoints = getServicePoints(branchId);

        // For each serving point this recomputes the capacity of every queue in its profile.
        for (MIUserServicePointSession sp : servicePoints.getUserServicePointSessions()) {

            MIWorkProfile workProfile = getWorkProfile(branchId, sp.getWorkProfileId());

            if (workProfile.getQueueIds().contains(queueId)) {
                Map<Long, Float> weightsForServicePoint = getWeightsForServicePoint(branchId, sp.getUserId());
                totalWeight += weightsForServicePoint.get(queueId);
            }
        }

        return totalWeight;
    }

    /**
     * Returns null for an unknown profile id. Callers use the result directly.
     */
    private MIWorkProfile getWorkProfile(Integer branchId, Integer workProfileId) {
        return branchConfigurations.get(branchId).getWorkProfiles().getWorkProfile(workProfileId);
    }

    /**
     * Creates the branch entry on first access, so reading an unknown branch leaves an empty entry
     * behind.
     */
    private MICustomersWaitingPerQueues getQueuingStatus(Integer branchId) {
        if (!branchQueuingData.containsKey(branchId)) {
            branchQueuingData.put(branchId, new MIBranchQueingData());
        }
        return branchQueuingData.get(branchId).getCustomersWaitingPerQueue();
    }

    private MIUserServicePointSessions getServicePoints(Integer branchId) {
        if (!branchQueuingData.containsKey(branchId)) {
            branchQueuingData.put(branchId, new MIBranchQueingData());
        }
        return branchQueuingData.get(branchId).getUserServicePointSessions();
    }

    /**
     * Gets the capacity asked for the given branch and queue.
     * <p>
     * Capacity asked translates as the sum of the expected transaction time
     * for all waiting customers.
     */
    private Integer getCapacityAsked(Integer branchId, Long queueId) {

        if (!getQueuingStatus(branchId).containsQueue(queueId)) {
            return 0;
        }

        MIQueueServices queueServices = getQueuingStatus(branchId).getQueueServices(queueId);

        int capacityAsked = 0;
        for (MIQueueService qs : queueServices.getQueueServices()) {
            capacityAsked += getWaitingCapacity(branchId, queueId, qs.getServiceId());
        }

        return capacityAsked;
    }

    private void initCustomersWaitingHashMapIfNull(Integer branchId, Long queueId) {

        if (!getQueuingStatus(branchId).containsQueue(queueId)) {
            getQueuingStatus(branchId).addQueueServices(queueId, new MIQueueServices(queueId));
        }
    }

    private void toStr(Map<Long, Float> map) {

        Iterator<Map.Entry<Long, Float>> i = map.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry<Long, Float> entry = i.next();
        }
    }

    /**
     * Replaces the whole branch state, meaning both the waiting counts and the logged-in sessions.
     */
    public void syncQueueStatus(Integer branchId, MIBranchQueingData status) {
        branchQueuingData.put(branchId, status);
    }

    public void syncConfiguration(Integer branchId, MIBranchCfmConfiguration config) {
        branchConfigurations.put(branchId, config);
    }

    /**
     * Checks that all parameters are not null.
     * 
     * @param parameters
     *            the parameters to check.
     */
    private void validateHasRequiredParameters(Object... parameters) {
        int index = 0;
        for (Object p : parameters) {
            if (p == null)
                throw new QRuntimeException("Required parameter [" + index + "] is null");
            index++;
        }
    }

    /**
     * Counts every logged-in session whose profile includes the queue, whatever its weight.
     */
    public Integer getOpenServicePoints(Integer branchId, Long queueId) {
        MIUserServicePointSessions servicePoints = getServicePoints(branchId);
        Collection<MIUserServicePointSession> userServicePointSessions = servicePoints.getUserServicePointSessions();
        int openServicePointsServingFromQueue = 0;
        for (MIUserServicePointSession sps : userServicePointSessions) {

            Integer workProfileId = sps.getWorkProfileId();
            MIWorkProfile wp = getWorkProfile(branchId, workProfileId);

            if (wp.getQueueIds().contains(queueId)) {
                openServicePointsServingFromQueue++;
            }
        }
        return openServicePointsServingFromQueue;
    }

    public Integer getOpenServicePoints(Integer branchId) {
        MIUserServicePointSessions servicePoints = getServicePoints(branchId);
        return servicePoints.size();
    }

    /**
     * Returns null when the branch configuration, its services or the service itself is missing.
     */
    public Integer getTargetTransactionForService(Integer branchId, Integer serviceId) {
        Integer targetTransactionTime = null;
        try {
            MIBranchCfmConfiguration miBranchCfmConfiguration = branchConfigurations.get(branchId);
            MIBranchServices services = miBranchCfmConfiguration.getServices();
            MIServiceInfo service = services.getService(serviceId);
            targetTransactionTime = service.getTargetTransactionTime();
        } catch (NullPointerException e) {
            return null;
        }
        return targetTransactionTime;
    }

}
