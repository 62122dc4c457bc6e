/*
 * One flat row for each pairing of a user with a role at a branch. Each side is carried as id and
 * name together, so a user with two roles appears in two rows.
 */
package com.raltarel.qp.json.model;

/**
 * A role of a user at a branch, as served by UserRolesServlet (POJO).
 */
public class UserRole {

    private Long branchId;
    private Long userId;
    private String userName;
    private Long roleId;
    private String roleName;

    public Long getBranchId() {
        return branchId;
    }

    public void setBranchId(Long branchId) {
        this.branchId = branchId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
