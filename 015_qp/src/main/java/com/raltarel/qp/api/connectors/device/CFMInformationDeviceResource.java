package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.Branch;
import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitEvent;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Read access to users, visits, queues, branches and work profiles for one branch. setWorkProfile
 * is the exception because it changes state. Visit ids are Long, while branch, queue, service
 * point, user and work profile ids are Integer. Passing an int literal where a Long is expected
 * will not compile without an L suffix. getBranches returns full Branch objects, unlike
 * CFMInformationDeviceResourceV2, which returns TinyBranch. The two interfaces are therefore not
 * interchangeable for callers that read the full branch fields. setWorkProfile identifies the
 * service point by name, not by id.
 */
public interface CFMInformationDeviceResource extends DeviceResource
{
    /**
     * Get list of logged in users
     * 
     * @param branchId
     *            The id of the branch
     * @param workstationName
     *            Filter by given workstation name. If workstationName param is
     *            null no filtration is done
     * @return Users list or empty list if no users are found
     * @throws QException
     */
    List<User> getLoggedInUsers( Integer branchId, String workstationName ) throws QException;

    /**
     * getUsersOnServicePoint
     * 
     * @param branchId
     *            The id of the branch
     * @param servicePointId
     *            The id of the service point
     * @return A list of users on the service point
     * @throws QException
     */
    List<User> getUsersOnServicePoint( Integer branchId, Integer servicePointId ) throws QException;

    /**
     * Gets a visit
     * 
     * @param branchId
     *            The id of the branch
     * @param visitId
     *            the id of the visit
     * @return a complete visit
     */
    Visit getVisit( Integer branchId, Long visitId ) throws QException;

    /**
     * Get the history of the visit
     * 
     * @param branchId
     *            the id of the branch
     * @param visitId
     *            The id of the visit
     * @return A collection representing the command history of the visit
     */
    List<VisitEvent> getVisitHistory( Integer branchId, Long visitId ) throws QException;

    /**
     * Get the visits in the queue
     * 
     * @param branchId
     *            The id of the branch
     * @param queueId
     *            The id of the queue
     * @return A collection of {@link TinyVisitInQueue} for the queue
     */
    List<TinyVisitInQueue> getVisitsInQueue( Integer branchId, Integer queueId ) throws QException;

    /**
     * Get the visits in the Servicepoint pool
     * 
     * @param branchId
     *            The id of the branch
     * @param servicePointId
     *            The id of the servicepoint
     * @return A collection of {@link TinyVisitInQueue} for the servicepoint pool
     */
    List<TinyVisitInQueue> getVisitsInServicePointPool( Integer branchId, Integer servicePointId ) throws QException;

    /**
     * Get the visits in the user pool
     * 
     * @param branchId
     *            The id of the branch
     * @param userId
     *            The id of the user
     * @return A collection of {@link TinyVisitInQueue} for the user pool
     */
    List<TinyVisitInQueue> getVisitsInUserPool( Integer branchId, Integer userId ) throws QException;

    /**
     * Returns all branches on the system
     * 
     * @return A complete collection of branches
     */
    List<Branch> getBranches() throws QException;

    /**
     * Get all queues in the branch
     * 
     * @param branchId
     *            The id of the branch to get the queue for
     * @return A collection of queue representations containing a queue's id and
     *         display name
     */
    List<Queue> getQueues( Integer branchId ) throws QException;

    /**
     * Gets a work profile
     * 
     * @param branchId
     *            The branch id
     * @param name
     *            The name of the work profile
     * @return The work profile or null if no such work profile exists
     * @throws QException
     */
    WorkProfile getWorkProfile( Integer branchId, String name ) throws QException;

    /**
     * Gets all work profiles
     * 
     * @param branchId
     *            The branch id
     * @return All work profiles for the specified branch
     * @throws QException
     */
    List<WorkProfile> getWorkProfiles( Integer branchId ) throws QException;

    /**
     * Sets the work profile for a specified branch. Will detach previous work
     * profiles and implicitly set queue assignments for the specified work
     * profile.
     * 
     * @param branchId
     *            The branch id
     * @param servicePointName
     *            The service point name
     * @param workProfileId
     *            The work profile id
     * @return The new user status
     * @throws QException
     */
    UserStatus setWorkProfile( Integer branchId, String servicePointName, Integer workProfileId ) throws QException;
}
