package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.PresentationPoint;
import com.raltarel.qp.api.connectors.dto.ServicePointStatus;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.rest.DigitalSignageService;
import com.raltarel.qp.core.connectors.transformers.PresentationPointServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.QueueServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.ServicePointServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.VariableServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.VisitServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.semaphore.BranchInfoBranchSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.QueueInfoSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.UserBranchSemaphore;

import java.util.List;

import javax.ws.rs.PathParam;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Business bean for the DigitalSignageService REST services
 */
public class DigitalSignageJiqlServiceBean implements DigitalSignageService {

    /**
     * The transformers are set by setter; the semaphores below are autowired. Any dependency left
     * unset is null when its endpoint is called.
     */
    private QueueServiceTransformer queueServiceTransformer;
    private VariableServiceTransformer variableServiceTransformer;
    private VisitServiceTransformer visitServiceTransformer;
    private PresentationPointServiceTransformer presentationPointServiceTransformer;
    private ServicePointServiceTransformer servicePointServiceTransformer;
    private BranchInfoBranchSemaphore branchInfoBranchSemaphore;
    private UserBranchSemaphore userBranchSemaphore;
    private QueueInfoSemaphore queueInfoSemaphore;


    public DigitalSignageJiqlServiceBean() {
    }

    public void setQueueServiceTransformer(QueueServiceTransformer queueServiceTransformer) {
        this.queueServiceTransformer = queueServiceTransformer;
    }

    public void setVariableServiceTransformer(VariableServiceTransformer variableServiceTransformer) {
        this.variableServiceTransformer = variableServiceTransformer;
    }

    public void setVisitServiceTransformer(VisitServiceTransformer visitServiceTransformer) {
        this.visitServiceTransformer = visitServiceTransformer;
    }

    /**
     * The setter name differs from the field name, so the bean property is
     * displayPointServiceTransformer. Wiring by property name must use that name.
     */
    public void setDisplayPointServiceTransformer(PresentationPointServiceTransformer presentationPointServiceTransformer) {
        this.presentationPointServiceTransformer = presentationPointServiceTransformer;
    }

    public void setServicePointServiceTransformer(ServicePointServiceTransformer servicePointServiceTransformer) {
        this.servicePointServiceTransformer = servicePointServiceTransformer;
    }

    /**
     * Provides both the branch list and the system information for this bean.
     */
    @Autowired
    public void setBranchInfoBranchSemaphore(BranchInfoBranchSemaphore branchInfoBranchSemaphore) {
        this.branchInfoBranchSemaphore = branchInfoBranchSemaphore;
    }

    @Autowired
    public void setUserBranchSemaphore(UserBranchSemaphore userBranchSemaphore) {
        this.userBranchSemaphore = userBranchSemaphore;
    }

    @Autowired
    public void setQueueInfoSemaphore(QueueInfoSemaphore queueInfoSemaphore) {
        this.queueInfoSemaphore = queueInfoSemaphore;
    }


    /**
     * Get a list of configured branches
     *
     * @return Every configured branch
     * @throws QException something could have gone wrong
     */
    @Override
    public List<TinyBranch> getBranches() throws QException {
        // The semaphore's list is returned as is. Unlike the appointment bean, no module filter is
        // applied here.
        return branchInfoBranchSemaphore.getBranches();
    }

    /**
     * Get a list of configured queues
     *
     * @param branchId The branch id
     * @return The queues
     * @throws QException Throws exceptions if something could have gone wrong
     */
    @Override
    public List<TinyQueue> getQueues(Integer branchId) throws QException {
        // Queues come from the transformer, while the visits in a queue come from
        // queueInfoSemaphore.
        return queueServiceTransformer.getQueues(branchId);
    }

    /**
     * Get a list of visits in queue
     *
     * @param branchId
     * @param queueTemplateId
     * @return the list of visits found
     * @throws QException
     */
    public List<TinyVisitInQueue> getVisitsInQueue(Integer branchId, Integer queueTemplateId) throws QException {
        // The queue is identified by its template id within the branch, not by a queue instance
        // id.
        return queueInfoSemaphore.getTinyVisitsInQueue(branchId, queueTemplateId);
    }

    /**
     * Get a list of presentation points based on the given device type
     *
     * @param branchId   The branch id
     * @param deviceType The device type
     * @return presentation point list
     * @throws QException the exception
     */
    @Override
    public List<PresentationPoint> getPresentationPointsByDeviceType(Integer branchId, String deviceType) throws QException {
        // The device type string is passed unchanged to the transformer.
        return presentationPointServiceTransformer.getPresentationPointsByDeviceType(branchId, deviceType);
    }

    /**
     * Allows the retrieval of the basic status of a display point
     *
     * @param branchId The branch id
     * @param unitId   It is the unit id
     * @return the status of the unit
     * @throws QException
     */
    @Override
    public ServicePointStatus getServicePointStatusForDisplay(Integer branchId, String unitId) throws QException {
        // The unit id is a String here, while the branch id stays an Integer.
        return servicePointServiceTransformer.getServicePointStatusForDisplay(branchId, unitId);

    }

    /**
     * Performs a logout of the current user, returning the user status
     * Ensure to use the UserBranchSemaphore
     *
     * @return The user status
     * @throws QException
     */
    @Override
    public UserStatus logout() throws QException {
        // Logout goes through UserBranchSemaphore, as its Javadoc requires. The argument is the
        // literal string "false", not a boolean.
        return userBranchSemaphore.logout("false");
    }

    /**
     * Sets the branch variable for the given key and value
     *
     * @param branchId       branchId selected
     * @param branchVariable the branch variable info
     * @throws QException the exception
     */
    @Override
    public void setBranchVariable(Integer branchId, BranchVariable branchVariable) throws QException {
        // The key and value are both taken from branchVariable; the branch id only selects the
        // branch.
        variableServiceTransformer.setBranchVariable(branchId, branchVariable);
    }

    /**
     * Gets a branch variable from a branch with the provided name
     *
     * @param branchId branchId selected
     * @param name     The name of the branch variable
     * @return the branch variable found with the provided name
     * @throws QException the exception
     */
    @Override
    public BranchVariable getBranchVariable(Integer branchId, String name) throws QException {
        return variableServiceTransformer.getBranchVariable(branchId, name);
    }

    /**
     * Gets all branch variables from a branch
     *
     * @param branchId branchId selected
     * @return the branch variable list
     * @throws QException the exception
     */
    @Override
    public List<BranchVariable> getBranchVariables(@PathParam("branchId") Integer branchId) throws QException {
        // The @PathParam annotation is repeated on the implementation. It does not change which
        // value is passed.
        return variableServiceTransformer.getBranchVariables(branchId);
    }

    /**
     * Gets a global variable identified by name
     *
     * @param name The name of the global variable
     * @return The global variable with the given name
     * @throws QException the exception
     */
    @Override
    public GlobalVariable getGlobalVariable(String name) throws QException {
        return variableServiceTransformer.getGlobalVariable(name);
    }

    /**
     * Sets a global variable
     *
     * @param globalVariable The global variable
     * @throws QException the exception
     */
    @Override
    public void setGlobalVariable(GlobalVariable globalVariable) throws QException {
        // The name to set is carried inside globalVariable itself.
        variableServiceTransformer.setGlobalVariable(globalVariable);
    }

    /**
     * Gets all global variables
     *
     * @return The global variables
     * @throws QException The exception
     */
    @Override
    public List<GlobalVariable> getGlobalVariables() throws QException {
        return variableServiceTransformer.getGlobalVariables();
    }

    /**
     * Deletes a global variable identified by name
     *
     * @param name the name of the global variable
     * @throws QException the exception
     */
    @Override
    public void deleteGlobalVariable(String name) throws QException {
        variableServiceTransformer.deleteGlobalVariable(name);
    }

    @Override
    public SystemInformation getSystemInformation() throws QException {
        // Comes from the same branch semaphore as getBranches, like the appointment bean's
        // getSystemInformation.
        return this.branchInfoBranchSemaphore.getSystemInformation();
    }
}
