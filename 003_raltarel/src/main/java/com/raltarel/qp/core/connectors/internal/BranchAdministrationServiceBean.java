/*
 * Implements the branch administration REST contract as a stateless local bean that delegates to
 * BranchManager, BranchGroupManager and PublishConfigurationManager, each injected through an @EJB
 * setter. Most methods pass their arguments straight through. The extra logic lies in the search
 * fallback, copying the path key into a parameter, applying a group rename to the stored group,
 * and publishing. Range and full publishing runs log and skip per-branch failures, while
 * single-branch publishing lets errors propagate.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.api.connectors.dto.BranchParameter;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyBranchGroup;
import com.raltarel.qp.api.domain.BranchUnitDTO;
import com.raltarel.qp.api.domain.SimpleBranch;
import com.raltarel.qp.cfm.api.BranchGroupManager;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.cfm.manager.publish.PublishConfigurationManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local ({BranchAdministrationService.class})
public class BranchAdministrationServiceBean implements BranchAdministrationService {

    private static final Logger log = LoggerFactory.getLogger(BranchAdministrationServiceBean.class);
    private BranchManager branchManager;
    private PublishConfigurationManager publishManager;    
    private BranchGroupManager branchGroupManager;
    
    @EJB
    public void setPublishManager(PublishConfigurationManager publishManager) {
        this.publishManager = publishManager;
    } 
    
    @EJB
    public void setBranchGroupManager(BranchGroupManager branchGroupManager) {
        this.branchGroupManager = branchGroupManager;
    } 
    
    @EJB
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    } 

    @Override
    public SimpleBranch createBranch(SimpleBranch branch) throws QException {
        return this.branchManager.createBranch(branch);
    }
    
    @Override
    public List<TinyBranch> getBranches(String search) throws QException {
        // A null, empty or whitespace-only search such as "  " lists every branch. A non-blank
        // term is trimmed and sent to findBranches, and a null result from it also falls back to
        // the full list.
        List<TinyBranch> branches = null;
        if (search != null) {
            search = search.trim();
            if (search.length()>0) {
                branches = this.branchManager.findBranches(search);
            }
        }
        if (branches == null) {
            branches = this.branchManager.getBranches();
        }
        return branches;
    }
    
    @Override
    public SimpleBranch getBranch(Integer branchId) throws QException  {
       return this.branchManager.getSimpleBranch(branchId);
    }
    
    @Override
    public SimpleBranch updateBranch(Integer branchId, SimpleBranch branch) throws QException {
        return this.branchManager.updateBranch(branch);
    }
    
    @Override
    public void deleteBranch(Integer branchId) throws QException {
        this.branchManager.deleteBranch(branchId);
    }

    @Override
    public void deleteBranchAndRemoveFromUsers(Integer branchId) throws QException {
        this.branchManager.deleteBranchAndRemoveFromAssignedUsers(branchId);
    }
     
    @Override
    public List<BranchParameter> getBranchParameters(Integer branchId) throws QException {
        return this.branchManager.getBranchParameters(branchId);
    }
    
    @Override
    public void setBranchParameter(Integer branchId, String key, BranchParameter parameter) throws QException {
        // The key from the URL path overwrites any key in the body, so the path decides which
        // parameter is updated.
        parameter.setKey(key);
        this.branchManager
                .updateBranchParameter(branchId, parameter);
    }
    
    @Override
    public List<BranchUnitDTO> getBranchUnits(Integer branchId) throws QException {
        return this.branchManager.getBranchUnits(branchId, null, null);
    }
    
    @Override
    public BranchUnitDTO updateBranchUnit(@PathParam("branchId") Integer branchId,
            BranchUnitDTO branchUnitDTO) throws QException {
        return this.branchManager.updateBranchUnit(branchId, branchUnitDTO);
    }
    
    @Override
    public void publishBranches(@QueryParam("fromId") Integer fromId, @QueryParam("toId") Integer toId)
            throws QException {
        // Only a full pair selects a range; if either id is missing, every branch is published
        // instead.
        if (fromId != null && toId != null) {
            // A reversed range is rejected with a validation error before anything is published.
            if (fromId.intValue() > toId.intValue()) {
                log.error("Invalid parameters fromId={}, toId={} to publish branches.", fromId, toId);
                throw new QValidationException().addError("branches", QExceptionCode.E5032);
            }
            // The range is inclusive: fromId=3, toId=5 publishes 3, 4 and 5. Each id goes through
            // publish(), so a failing id is logged and the loop moves on, and the boolean result
            // is not checked.
            for (int i = fromId.intValue(); i <= toId.intValue(); i++) {
                publish(i);
            }
        } else {
            publishAll();
        }
    }
    
    @Override
    public void publishBranch(@PathParam("branchId") Integer branchId) throws QException {
        log.debug("Publishing branch " + branchId);
        // The returned branch is not used, but any QException from this lookup stops the request
        // before publishing. Failures of publishBranch also propagate here, unlike the batch
        // paths.
        this.branchManager.getBranch(branchId);
        publishManager.publishBranch(branchId);
    }    
    
    // Catches every Exception and reports it as false, logging the stack trace only at debug level
    // and just the id at error level.
    protected Boolean publish(Integer branchId) {
        try {
            this.publishManager.publishBranch(branchId);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Branch published failed: ", e);
            }
            log.error("Failed to publish branch {}", branchId);
            return false;
        }
        return true;
    }

    protected void publishAll() throws QException {
        log.debug("Publishing all branches");
        
        List<TinyBranch> branches;
        // A failure to list branches is logged and rethrown, so nothing is published.
        try {
            branches = this.branchManager.getBranches();
        } catch (QException e) {
            log.error("Could not retreive list of branches");
            throw e;
        }
        
        for (TinyBranch branch : branches) {
            // Per-branch failures are caught so that one bad branch does not stop the rest of the
            // loop.
            try {
                this.publishManager.publishBranch(branch.getId());
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Branch published failed: ", e);
                }
                log.error("Failed to publish branch {}", branch.getId());
            }
        }
    }

    @Override
    public List<TinyBranchGroup> getBranchGroups() throws QException {
        return branchGroupManager.getBranchGroups();
    }

    @Override
    public TinyBranchGroup getBranchGroup(Integer branchGroupId) throws QException {
        return branchGroupManager.getBranchGroup(branchGroupId);
    }

    @Override
    public TinyBranchGroup createSubGroup(Integer branchGroupId, TinyBranchGroup subGroup) throws QException {
        return branchGroupManager.createSubGroup(branchGroupId, subGroup);
    }

    @Override
    public TinyBranchGroup createGroupingUnit(TinyBranchGroup subGroup) throws QException {
        // Passes a null parent id to createSubGroup; that null is all that separates this
        // top-level case from createSubGroup above.
        return branchGroupManager.createSubGroup(null, subGroup);
    }

    @Override
    public TinyBranchGroup updateBranchGroup(Integer branchGroupId, TinyBranchGroup branchGroup) throws QException {
        // Loads the stored group and copies only the name from the request onto it, so any other
        // fields sent in the body are ignored.
        TinyBranchGroup currentGroup = branchGroupManager.getBranchGroup(branchGroupId);
        currentGroup.setName(branchGroup.getName());
        return branchGroupManager.updateBranchGroup(branchGroupId, currentGroup);
    }

    @Override
    public void deleteBranchGroup(Integer branchGroupId) throws QException {
        branchGroupManager.deleteBranchGroup(branchGroupId);
    }

    @Override
    public TinyBranchGroup addBranchToBranchGroup(Integer branchGroupId, Integer branchId) throws QException {
        return branchGroupManager.addBranchToBranchGroup(branchGroupId, branchId);
    }

    @Override
    public TinyBranchGroup removeBranchFromBranchGroup(Integer branchGroupId, Integer branchId) throws QException {
        return branchGroupManager.removeBranchFromBranchGroup(branchGroupId, branchId);
    }
}
