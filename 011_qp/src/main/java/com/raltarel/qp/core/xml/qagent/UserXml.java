/*
 * Maps a <user> element onto a field-bound JAXB bean. Scalar account fields become attributes,
 * while permissions and user properties are nested lists, each inside its own wrapper element.
 * JAXB reads and writes the fields directly, so the accessors serve program code only. Any logic
 * added to them would not run during XML conversion.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.api.util.UserUtil;
import com.raltarel.qp.core.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "user")
public class UserXml implements XmlUtil.Xml {

    /**
     * id is an Integer, so a missing attribute reads back as null, and a null id is omitted from
     * the written XML.
     */
    @XmlAttribute(name = "id")
    private Integer id;

    @XmlAttribute(name = "username")
    private String username;

    @XmlAttribute(name = "firstName")
    private String firstName;

    @XmlAttribute(name = "lastName")
    private String lastName;

    @XmlAttribute(name = "password")
    private String password;

    @XmlAttribute(name = "passwordSalt")
    private String passwordSalt;

    /**
     * pinCode is parsed as a number, so leading zeros are lost: an attribute value of "0123" reads
     * as 123 and is written back as "123". A missing attribute leaves null.
     */
    @XmlAttribute(name = "pinCode")
    private Integer pinCode;

    @XmlAttribute(name = "localeCode")
    private String localeCode;

    @XmlAttribute(name = "status")
    private UserUtil.UserStatus status;

    /**
     * branches is one string attribute; any structure inside it is not parsed here.
     */
    @XmlAttribute(name = "branches")
    private String branches;

    /**
     * permissions starts as an empty list, so a new UserXml writes an empty <permissions/>
     * wrapper. Callers can also add to getPermissions() without a null check. Only
     * setPermissions(null) makes it null, after which the wrapper is left out.
     */
    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission")
    private List<PermissionXml> permissions = new ArrayList<PermissionXml>();

    /**
     * userProperties has no initial list, so it is null until set or until a <properties> element
     * is read. Callers of getUserProperties must handle null.
     */
    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    private List<UserPropertyXml> userProperties;

    public UserXml() {
    }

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

    public String getLocaleCode() {
        return localeCode;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    public UserUtil.UserStatus getStatus() {
        return status;
    }

    public void setStatus(UserUtil.UserStatus status) {
        this.status = status;
    }

    public String getBranches() {
        return branches;
    }

    public void setBranches(String branches) {
        this.branches = branches;
    }

    public List<PermissionXml> getPermissions() {
        return permissions;
    }

    /**
     * Both list setters store the given list itself, not a copy, so later changes to the caller's
     * list show up here.
     */
    public void setPermissions(List<PermissionXml> permissions) {
        this.permissions = permissions;
    }

    public List<UserPropertyXml> getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(List<UserPropertyXml> userProperties) {
        this.userProperties = userProperties;
    }
}
