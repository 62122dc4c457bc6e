/*
 * Serializable message copy of a system user: name, id, active flag, assigned branch ids and role
 * messages. The only constructor takes all of them from a SystemUserJpa and fills branchIds and
 * roles through private overloads of the public setters.
 */
package com.raltarel.qp.core.aaa.dto;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.util.UserUtil;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class InternalUserMessageDTO implements Serializable {

    private String username;

    private Integer userId;

    private Boolean active;

    private List<Integer> branchIds;

    private List<InternalRoleMessageDTO> roles;


    public InternalUserMessageDTO(SystemUserJpa user) {
        this.username = user.getUsername();
        this.userId = user.getId();
        // A null status counts as active; otherwise only UserStatus.ACTIVE gives true.
        this.active = user.getStatus() != null ? user.getStatus().equals(UserUtil.UserStatus.ACTIVE) : true;
        setBranchIds(user);
        setRoles(user);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<Integer> getBranchIds() {
        return branchIds;
    }

    public void setBranchIds(List<Integer> branchIds) {
        this.branchIds = branchIds;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public List<InternalRoleMessageDTO> getRoles() {
        return roles;
    }

    public void setRoles(List<InternalRoleMessageDTO> roles) {
        this.roles = roles;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Null branches leave branchIds null, while an empty list gives an empty list. For example,
     * branches with ids 4 and 9 give [4, 9], in the same order.
     */
    private void setBranchIds(SystemUserJpa user) {
        final List<Branch> branches = user.getAssignedBranches();
        if (branches == null) {
            return;
        }
        branchIds = new ArrayList<>(branches.size());
        for (int i = 0; i < user.getAssignedBranches().size(); i++) {
            branchIds.add(branches.get(i).getId());
        }
    }

    /**
     * Unlike branches, both a null and an empty role set leave roles null, so callers must
     * null-check it. Role order follows the set's iteration order.
     */
    private void setRoles(SystemUserJpa userJpa) {
        final Set<RoleJpa> userRoles = userJpa.getRoles();
        if (userRoles == null || userRoles.isEmpty()) {
            return;
        }

        this.roles = new ArrayList<>(userRoles.size());
        for (RoleJpa role : userRoles) {
            this.roles.add(new InternalRoleMessageDTO(role));
        }
    }


}
