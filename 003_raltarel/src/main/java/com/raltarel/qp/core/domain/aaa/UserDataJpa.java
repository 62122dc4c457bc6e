/*
 * Maps one row of the user_data table to the UserData interface, keyed by a string parameter key
 * and carrying an optional validation pattern and a view index. The userDataValues list is the
 * inverse side of the userData field in UserDataValueJpa, so the foreign key is written from the
 * value rows. Because of the cascade, persisting, merging or removing this entity also applies to
 * its values.
 */
package com.raltarel.qp.core.domain.aaa;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "user_data")
public class UserDataJpa implements UserData {

    /**
     * There is no generated value, so the parameter key must be set before persisting and must be
     * unique across rows.
     */
    @Id
    @Column(name = "parameter_key")
    private String parameterKey;

    @Column(name = "validation_pattern")
    private String validationPattern;

    @Column(name = "view_index")
    private Integer viewIndex;

    /**
     * The list starts empty, so values can be added to a new entity without a null check. Adding a
     * value here alone does not link it: each value also needs setUserData pointing back to this
     * entity.
     */
    @OneToMany(targetEntity = UserDataValueJpa.class, mappedBy = "userData", cascade = CascadeType.ALL)
    private List<UserDataValueJpa> userDataValues = new ArrayList<>();

    /* (non-Javadoc)
     * @see com.raltarel.qp.core.domain.aaa.UserData#getParameterKey()
     */
    @Override
    public String getParameterKey() {
        return parameterKey;
    }

    public void setParameterKey(String parameterKey) {
        this.parameterKey = parameterKey;
    }

    /* (non-Javadoc)
     * @see com.raltarel.qp.core.domain.aaa.UserData#getValidationPattern()
     */
    @Override
    public String getValidationPattern() {
        return validationPattern;
    }

    public void setValidationPattern(String regexp) {
        this.validationPattern = regexp;
    }

    /* (non-Javadoc)
     * @see com.raltarel.qp.core.domain.aaa.UserData#getViewIndex()
     */
    @Override
    public Integer getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }

    public List<UserDataValueJpa> getUserDataValues() {
        return userDataValues;
    }

    /**
     * This replaces the list reference itself, so later getUserDataValues calls return the new
     * list.
     */
    public void setUserDataValues(List<UserDataValueJpa> userDataValues) {
        this.userDataValues = userDataValues;
    }

}
