/*
 * Looks up users by username with JPQL on the inherited entityManager, and reads a stored password
 * with a native SQL query on the users table. Both username lookups touch the branch group
 * collection before returning, so it is loaded while the persistence context is open. A missing
 * row gives false or null instead of an exception.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.User;

import javax.persistence.NoResultException;

import org.springframework.stereotype.Repository;

@Repository
public class UserJpaDao  extends JpaDao<User> implements UserDao {


	@Override
	public boolean userExists(String username) {
		try {
		// getSingleResult throws NonUniqueResultException if two users share the name; only
		// NoResultException is caught here.
		User u = (User) entityManager.createQuery("SELECT u FROM User u WHERE u.username = :username")
				.setParameter("username", username).getSingleResult();

		if (u.getBranchGroups()!=null) {
			u.getBranchGroups().size();
		}
		return true;

		} catch (NoResultException nre) {
			return false;
		}
	}

	@Override
	public User findByUsername(String username) throws CalException {
		try {
		User u = (User) entityManager.createQuery("SELECT u FROM User u WHERE u.username = :username")
				.setParameter("username", username).getSingleResult();

		if (u.getBranchGroups()!=null) {
			u.getBranchGroups().size();
		}
		return u;

		} catch (NoResultException nre) {
			return null;
		}
	}

	@Override
	public String getCurrentPassword(Long userId) throws CalException {
	       try {
	            return (String) entityManager.createNativeQuery("SELECT u.password FROM users u WHERE u.id = :uid")
	                    .setParameter("uid", userId)
	                    .getSingleResult();
	        } catch (NoResultException nre) {
	            return null;
	        }
	}

 

 
}
