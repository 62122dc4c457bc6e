/*
 * Finds Setting rows by group with a JPQL query and hands create, update and delete straight to
 * JpaDao, whose entityManager runs all the queries.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Setting;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * JPA repository for Setting rows, looked up by their group.
 */
@Repository
public class SettingJpaDao extends JpaDao<Setting> implements SettingDao {

	/**
	 * Returns null when no setting has the group. Should several have it, the one with the lowest
	 * id is returned.
	 */
	@Override
	public Setting findByGroup(String group) throws CalException {
		// Sorting by id makes the pick repeatable, so it does not depend on database row order;
		// every match is loaded even though only the first is used.
		List<Setting> settings = entityManager
				.createQuery("SELECT s FROM Setting s WHERE s.group = :settingGroup ORDER BY s.id", Setting.class)
				.setParameter("settingGroup", group).getResultList();
		return settings.isEmpty() ? null : settings.get(0);
	}

	/**
	 * This override and the ones below only delegate to JpaDao and add no behavior of their own.
	 */
	@Override
	public Setting update(Setting o) throws CalException {
		return super.update(o);
	}

	@Override
	public void create(Setting o) throws CalException {
		super.create(o);
	}

	@Override
	public void delete(Setting o) throws CalException {
		super.delete(o);
	}

	@Override
	public void deleteById(Long id) throws CalException {
		super.deleteById(id);
	}
}
