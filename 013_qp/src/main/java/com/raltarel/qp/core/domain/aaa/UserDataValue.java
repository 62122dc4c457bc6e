/*
 * Holds one string value of a UserData field for one SystemUser, and every property has a getter
 * and a setter.
 */
package com.raltarel.qp.core.domain.aaa;

public interface UserDataValue {

	public Integer getId();

	public void setId(Integer id);

	public SystemUser getUser();

	public void setUser(SystemUser systemUser);

	public UserData getUserData();

	public void setUserData(UserData userData);

	public String getValue();

	public void setValue(String value);

}
