/*
 * JPA entity for a row of users. It holds the login name, names, password and salt, PIN, privilege
 * level, status, save time, image URL and grouping unit. It also links to a language, roles,
 * branches, branch groups and user data values. Roles load eagerly, while branches and branch
 * groups use the default lazy fetch. The user owns the users_language, users_roles and
 * user_selected_branch join tables but is the inverse side for branch groups. getBranchIds
 * flattens the assigned branches into a comma-separated id string.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.api.util.UserUtil;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "users")
public class SystemUserJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come from the id_gen row "users", one value per insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "users", allocationSize = 1)
    private Integer id;

    @Column(name = "username", nullable = false, unique = true)
    private String username;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    /**
     * Stored exactly as given; this class neither transforms nor checks the password or salt, so
     * setters must receive the values meant for the columns.
     */
    @Column(name = "password")
    private String password;

    @Column(name = "password_salt")
    private String passwordSalt;

    @Column(name = "pin_code")
    private Integer pinCode;

    @Column(name = "privilege_level")
    private Integer privilegeLevel;

    /**
     * Stored by constant name, so renaming a UserStatus constant stops rows holding the old name
     * from loading into it.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private UserUtil.UserStatus status;

    /**
     * Mapped as a timestamp column, keeping both date and time.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "saved_date")
    private Calendar savedDate;

    @Column(name = "image_url")
    private String imageUrl;

    @Column(name = "grouping_unit_id")
    private Integer groupingUnitId;

    /**
     * A many-to-one link kept in the users_language join table rather than in a column of users.
     * The field is typed by the Language interface, so the value must be a LanguageJpa to be
     * stored.
     */
    @ManyToOne(targetEntity = LanguageJpa.class)
    @JoinTable(name = "users_language", joinColumns = { @JoinColumn(name = "user_id") }, inverseJoinColumns = { @JoinColumn(name = "language_id") })
    private Language language;

    /**
     * Eager, so every load of a user also loads its roles, and through RoleJpa's eager collections
     * their modules and permissions too.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "users_roles", joinColumns = { @JoinColumn(name = "user_id") }, inverseJoinColumns = { @JoinColumn(name = "role_id") })
    private Set<RoleJpa> roles = new HashSet<>();

    /**
     * Typed by Branch but mapped to BranchJpa through user_selected_branch. getBranchIds follows
     * the order of this list.
     */
    @ManyToMany(targetEntity = BranchJpa.class)
    @JoinTable(name = "user_selected_branch", joinColumns = { @JoinColumn(name = "user_id") }, inverseJoinColumns = { @JoinColumn(name = "branch_id") })
    private List<Branch> assignedBranches = new ArrayList<>();

    /**
     * Inverse side of BranchGroupJpa.users: an assignment is stored only when the user is added to
     * the group's users collection, not when a group is added here alone.
     */
    @ManyToMany(mappedBy = "users")
    private List<BranchGroupJpa> assignedBranchGroups = new ArrayList<>();

    /**
     * Owned by the user field of UserDataValueJpa, so each value must point back to this user.
     * With cascade ALL and orphanRemoval, saving or deleting the user cascades to its values, and
     * a value removed from the list is deleted.
     */
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<UserDataValueJpa> userData = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordSalt() {
        return passwordSalt;
    }

    public void setPasswordSalt(String passwordSalt) {
        this.passwordSalt = passwordSalt;
    }

    public Integer getPinCode() {
        return pinCode;
    }

    public void setPinCode(Integer pinCode) {
        this.pinCode = pinCode;
    }

    public Integer getPrivilegeLevel() {
        return privilegeLevel;
    }

    public void setPrivilegeLevel(Integer privilegeLevel) {
        this.privilegeLevel = privilegeLevel;
    }

    public UserUtil.UserStatus getStatus() {
        return status;
    }

    public void setStatus(UserUtil.UserStatus status) {
        this.status = status;
    }

    public Calendar getSavedDate() {
        return savedDate;
    }

    public void setSavedDate(Calendar savedDate) {
        this.savedDate = savedDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Integer getGroupingUnitId() {
        return groupingUnitId;
    }

    public void setGroupingUnitId(Integer groupingUnitId) {
        this.groupingUnitId = groupingUnitId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Set<RoleJpa> getRoles() {
        return roles;
    }

    public void setRoles(Set<RoleJpa> roles) {
        this.roles = roles;
    }

    public List<Branch> getAssignedBranches() {
        return assignedBranches;
    }

    public void setAssignedBranches(List<Branch> branches) {
        this.assignedBranches = branches;
    }

    public List<BranchGroupJpa> getAssignedBranchGroups() {
        return assignedBranchGroups;
    }

    public void setAssignedBranchGroups(List<BranchGroupJpa> branchGroups) {
        this.assignedBranchGroups = branchGroups;
    }

    public List<UserDataValueJpa> getUserData() {
        return userData;
    }

    public void setUserData(List<UserDataValueJpa> userData) {
        this.userData = userData;
    }

    /**
     * The ids of the assigned branches, comma separated.
     */
    public String getBranchIds() throws QException {
        StringBuilder sb = new StringBuilder();
        for (Branch branch : assignedBranches) {
            // A comma goes before every id but the first. For example, branches 3, 7 and 12 give
            // "3,7,12", and no branches give an empty string.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(branch.getId());
        }
        return sb.toString();
    }
}
