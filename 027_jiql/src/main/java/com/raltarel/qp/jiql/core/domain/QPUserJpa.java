/*
 * JPA entity for a user, mapped by field access. It holds profile fields, a stored password with
 * its salt, a PIN, and two owned child collections. Both collections are the inverse side of the
 * children's user field, so each child must point at this user before saving. Cascade ALL carries
 * persist, merge and remove down to the children, and orphan removal deletes children taken out of
 * a collection. same() compares content to tell whether incoming user data differs from what is
 * stored.
 */
package com.raltarel.qp.jiql.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A user as sent from central; the id is central's user id. Branches and permissions are owned
 * by the user and saved and removed with it.
 */
@Entity
@Table(name = "users")
public class QPUserJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned from outside with no generator; must be set before persist.
     */
    @Id
    @Column(name = "id")
    private Integer id;

    @Column(name = "username", nullable = false, unique = true)
    private String username;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "l10n_code")
    private String localizationCode;

    @Column(name = "pin_code")
    private Integer pinCode;

    @Column(name = "password")
    private String password;

    @Column(name = "password_salt")
    private String passwordSalt;

    /**
     * Because mappedBy names the child's user field, only that field writes user_id. A child added
     * here without its user set has no user_id, which the non-nullable column refuses.
     */
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<QPUserBranchIdJpa> branchIds = new HashSet<QPUserBranchIdJpa>();

    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<QPUserPermissionJpa> permissions = new ArrayList<QPUserPermissionJpa>();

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

    public String getLocalizationCode() {
        return localizationCode;
    }

    public void setLocalizationCode(String localizationCode) {
        this.localizationCode = localizationCode;
    }

    public Integer getPinCode() {
        return pinCode;
    }

    public void setPinCode(Integer pinCode) {
        this.pinCode = pinCode;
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

    public Set<QPUserBranchIdJpa> getBranchIds() {
        return branchIds;
    }

    public void setBranchIds(Set<QPUserBranchIdJpa> branchIds) {
        this.branchIds = branchIds;
    }

    public List<QPUserPermissionJpa> getPermissions() {
        return permissions;
    }

    /**
     * The user XML hands in a set; it is kept as the list that getPermissions returns.
     */
    public void setPermissions(Set<QPUserPermissionJpa> permissions) {
        // Copies into a new ArrayList, so later changes to the given set do not reach the entity;
        // the list order is the set's iteration order, and a null set throws NullPointerException.
        this.permissions = new ArrayList<QPUserPermissionJpa>(permissions);
    }

    /**
     * True when the other user has the same values, branch ids and permissions; row ids are not
     * compared.
     */
    public boolean same(QPUserJpa other) {
        // Branches and permissions are compared as sets of their string values, so order and
        // duplicates do not count; e.g. permissions [a, b, a] and [b, a] are the same.
        return other != null && Objects.equals(id, other.id) && Objects.equals(username, other.username)
                && Objects.equals(firstName, other.firstName) && Objects.equals(lastName, other.lastName)
                && Objects.equals(localizationCode, other.localizationCode) && Objects.equals(pinCode, other.pinCode)
                && Objects.equals(password, other.password) && Objects.equals(passwordSalt, other.passwordSalt)
                && branchValues().equals(other.branchValues()) && permissionValues().equals(other.permissionValues());
    }

    private Set<String> branchValues() {
        Set<String> values = new HashSet<String>();
        // A null branch string goes into the set as a null element, so two users with one null
        // branch each still compare as the same here.
        for (QPUserBranchIdJpa branch : branchIds) {
            values.add(branch.getBranchId());
        }
        return values;
    }

    private Set<String> permissionValues() {
        Set<String> values = new HashSet<String>();
        for (QPUserPermissionJpa permission : permissions) {
            values.add(permission.getPermission());
        }
        return values;
    }
}
