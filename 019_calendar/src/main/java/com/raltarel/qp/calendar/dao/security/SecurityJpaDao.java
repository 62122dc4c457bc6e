/*
 * Stores user roles as UserRole rows keyed by username and role name, reading and writing them
 * with JPQL on the calendarPU persistence context. Lookups that start from a user id first load
 * the User to get its username, then query role rows by that username. Lookups by role go the
 * other way, resolving each row's username back to a User. Missing rows give false, null or an
 * E120 exception depending on the method.
 */
package com.raltarel.qp.calendar.dao.security;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.model.User;
import com.raltarel.qp.calendar.model.UserRole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;

@Repository
public class SecurityJpaDao implements SecurityDao {
 

	@PersistenceContext(unitName = "calendarPU")
	EntityManager entityManager;

	protected EntityManager getEntityManager() {
		return entityManager;
	}
	
	@Override
	public UserRole createUserRole(UserRole userRole) throws CalException {
		entityManager.persist(userRole);
		// flush sends the insert now, so database constraint errors surface from this call rather
		// than later at commit.
		entityManager.flush();
		return userRole;
	}

	@Override
	public boolean roleExists(String rolename) {
		try {
			// COUNT comes back as a Number whose concrete type depends on the JPA provider, so it
			// is read through intValue.
			Number n = (Number) entityManager.createQuery("SELECT COUNT(ur) as cnt FROM UserRole ur WHERE ur.roleName = :roleName")
					.setParameter("roleName", rolename).getSingleResult();

			return n.intValue() > 0;

		} catch (NoResultException nre) {
			return false;
		}
	}

	@Override
	public List<String> getRoles() {
		List<String> roles = entityManager.createQuery("SELECT ur.roleName FROM UserRole ur ORDER BY ur.roleName").getResultList();
		// The list goes through a HashSet to drop duplicates, so rows admin, admin, user give two
		// names, in hash order rather than the query's ORDER BY order.
		Set<String> set = new HashSet<String>();
		set.addAll(roles);
		return new ArrayList<String>(set);
	}

	@Override
	public List<UserRole> getRolesOfUser(Long userId)
	{
		// The id is looked up as a User key, and every role row with that user's username is
		// returned. An unknown id gives a NullPointerException.
		User u = entityManager.find(User.class, userId);
		return entityManager.createQuery("SELECT ur FROM UserRole ur WHERE ur.username = :username")
				.setParameter("username", u.getUsername()).getResultList();
	}

	@Override
	public void deleteUserRole(UserRole ur) throws CalException {
		try {
			// getSingleResult throws NoResultException when the username and role pair is absent
			// and NonUniqueResultException when it appears twice; the broad catch turns either,
			// and any failure in remove, into E120.
			UserRole toDelete = (UserRole) entityManager.createQuery("SELECT ur FROM UserRole ur WHERE ur.username = :username AND ur.roleName = :roleName")
					.setParameter("username", ur.getUsername())
					.setParameter("roleName", ur.getRoleName())
					.getSingleResult();
			entityManager.remove(toDelete);
		} catch (Exception nre) {
			throw new CalException("Cannot remove role from user, the specified role [" + ur.getRoleName() + "] is not present on the user", CalExceptionCode.E120);
		}
	}

	@Override
	public List<String> getRolesForUser(Long userId, Map<String, List<String>> params) throws CalException {
		User u = entityManager.find(User.class, userId);

		List<UserRole> userRoles = entityManager.createQuery("SELECT ur FROM UserRole ur WHERE ur.username = :username")
				.setParameter("username", u.getUsername()).getResultList();
		// One name is copied per row, so duplicate role rows give duplicate names.
		List<String> roles = new ArrayList<String>();
		for (UserRole ur: userRoles) {
			roles.add(ur.getRoleName());
		}
		return roles;

	}

	@Override
	public List<User> getUsersHavingRole(String roleName, Map<String, List<String>> params) throws CalException {
		List<UserRole> userRoles = entityManager.createQuery("SELECT ur FROM UserRole ur WHERE ur.roleName = :roleName")
				.setParameter("roleName", roleName).getResultList();

		List<User> users = new ArrayList<User>();

		for (UserRole ur: userRoles) {
			// A role row whose username matches no User adds a null entry to the list.
			users.add(findByUsername(ur.getUsername()));
		}
		return users;
	}



	/**
	 * Touching the branch group collection loads it before the user is returned; a missing
	 * username gives null.
	 */
	private User findByUsername(String username) throws CalException {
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

}
