/*
 * Implements BranchManager by delegating branch data to a BranchDao, per-branch variables to a
 * BranchVariableDao, and the question of which branch ids a user may see to a UserManager. All
 * three collaborators are injected through setters and must be set before any call that uses them.
 * The per-user queries first fetch the user's branch ids and then pass them to the DAO.
 * getFullBranches treats a null id list as unrestricted and an empty list as no branches.
 */
package com.raltarel.qp.jiql.core;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchDao;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.BranchVariable;
import com.raltarel.qp.jiql.core.domain.BranchVariableDao;
import com.raltarel.qp.jiql.core.domain.BranchVariableJpa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BranchManagerBean implements BranchManager{

    private BranchDao branchDao;

    private BranchVariableDao branchVariableDao;

    private UserManager userManager;

    @Override
    public List<Branch> findAllBranches() throws QException {
        // The DAO's untyped list is returned as List<Branch> without any element type check, so a
        // wrong element type surfaces only when a caller reads it.
        List br = branchDao.getAll();
        return br;
    }

    @Override
    public List<Integer> findAllBranchIds() throws QException{
        return branchDao.getAllBranchIds();
    }

    @Override
    public List<TinyBranch> getBranches(String userName) throws QException {
        List<Integer> branchIds = userManager.getBranchIdsForUser(userName);
        return getBranches(branchIds);
    }

    @Override
    public List<BranchJpa> getFullBranches(String userName) throws QException {
        List<Integer> branchIds = userManager.getBranchIdsForUser(userName);
        // A null list loads every branch, while an empty list returns a new empty list without
        // querying. For example, ids [3, 5] load only those two branches.
        if (branchIds == null) {
            return branchDao.getAll();
        }
        else if (branchIds.isEmpty()) {
            return new ArrayList<BranchJpa>();
        }
        else {
            return branchDao.getBranches(branchIds);
        }
    }

    @Override
    public List<TinyBranch> getBranches(List<Integer> branchIds) throws QException {
        // Only a non-null empty list short-circuits, returning the shared immutable empty list
        // that callers must not modify. A null list goes on to the DAO, and the DAO decides its
        // result.
        if (branchIds != null && branchIds.size() <= 0) {
            return Collections.EMPTY_LIST;
        }
        List<Object[]> branchList = branchDao.getBranchNames(branchIds);
        List<TinyBranch> branches = new ArrayList<TinyBranch>(branchList.size());
        // Each row is read by position: index 0 must be the Integer id and index 1 the name. The
        // name is converted with toString, so a null name throws. For example, the row {7,
        // "North"} becomes a TinyBranch with id 7 and name "North".
        for (Object[] branchRow : branchList) {
            TinyBranch branch = new TinyBranch();
            branch.setId((Integer) branchRow[0]);
            branch.setName(branchRow[1].toString());
            branches.add(branch);
        }
        return branches;
    }

    public BranchJpa getBranch(Integer id) throws QException {
        // The cast assumes the DAO's findById yields a BranchJpa, and it fails at runtime
        // otherwise.
        return (BranchJpa) branchDao.findById(id);
    }

    @Override
    public BranchJpa getBranch(String name) {
        return branchDao.getBranch(name);
    }

    public Branch getBranchByPrefix(String shortName) throws QException {
        return branchDao.getBranchByPrefix(shortName);
    }


    public Branch update(Branch branch) throws QException {
        // The branch is converted to an entity before the DAO sees it, and the DAO result is cast
        // back to Branch.
        return (Branch) branchDao.update(transformToBranchJpa(branch));
    }

    @Override
    public BranchVariable getBranchVariable(Integer branchId, String name) throws QException {
        return branchVariableDao.getBranchVariable(branchId, name);
    }

    @Override
    public List<BranchVariable> getBranchVariables(Integer branchId) throws QException {
        return branchVariableDao.getBranchVariables(branchId);
    }

    @Override
    public BranchVariableJpa setBranchVariable(Integer branchId, String varName, String varValue) throws QException {
        // Builds a new entity from the three values and hands it to the DAO's update. The returned
        // object is whatever the DAO gives back.
        BranchVariableJpa branchVariableJpa = new BranchVariableJpa(branchId, varName, varValue);

        return branchVariableDao.update(branchVariableJpa);

    }

    @Override
    public Integer getBranchConfigurationVersion(Integer branchId) {
        try {
            // A null id and any QException from the DAO both produce 0, which is why this method
            // needs no throws clause. Callers see 0 both for failures and for a real version of 0.
            return branchId != null ? branchDao.getBranchConfigurationVersion(branchId) : 0;
        }
        catch (QException e) {
            return 0;
        }
    }

    @Override
    public void deleteBranchVariable(Integer branchId, String name) throws QException {
        branchVariableDao.deleteBranchVariable(branchId, name);
    }

    public void setBranchDao(BranchDao branchDao) {
        this.branchDao = branchDao;
    }

    public void setBranchVariableDao(BranchVariableDao branchVariableDao) {

        this.branchVariableDao = branchVariableDao;
    }

    /**
     * A BranchJpa passes through unchanged. Any other Branch is copied field by field, and only
     * id, name, description and time zone are carried into the new entity.
     */
    private final static BranchJpa transformToBranchJpa(Branch branch) {
        if (branch instanceof BranchJpa) {
            return (BranchJpa) branch;
        }else {
            BranchJpa jpa = new BranchJpa();
            jpa.setId(branch.getId());
            jpa.setName(branch.getName());
            jpa.setDescription(branch.getDescription());
            jpa.setTimeZone(branch.getTimeZone());
            return jpa;
        }
    }

    @Override
    public String getTimeZoneForBranch(Integer branchId) throws QException {
        // Returns the identifier string from the getID of the object the DAO supplies for this
        // branch.
        return branchDao.getTimeFromBranch(branchId).getID();
    }

    public String getBranchName(Integer branchId) throws QException {
        return branchDao.getBranchName(branchId);
    }

    public void setUserManager(UserManager userManager){
        this.userManager = userManager;
    }
}
