/*
 * Implements DeviceTypeDao as a stateless EJB that runs JPQL on the qp_central persistence unit.
 * Unexpected runtime errors are wrapped into QException, and a missing result is returned as a
 * special value rather than thrown.
 */
package com.raltarel.qp.core.unit.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

@Stateless
@Local({DeviceTypeDao.class})
public class DeviceTypeJpaDao extends JpaDao<DeviceTypeJpa> implements DeviceTypeDao {

	// Returns null when no device type has the name; several rows with the same name raise a
	// runtime exception that is wrapped as QException.
	public DeviceTypeJpa findByName(String deviceTypeName) throws QException {
		try {
			return (DeviceTypeJpa) entityManager.createQuery(JPQL_FIND_DEVICE_TYPE_BY_STRING).setParameter("name", deviceTypeName).getSingleResult();
		} catch (NoResultException nre) {
			return null;
		} catch (RuntimeException rte) {
			throw QExceptionUtil.createQException(rte);
		}
	}

	public Integer findNextAvailableId() throws QException {
		try {
			Integer maxId = (Integer) entityManager.createQuery(JPQL_FIND_MAX_DEVICE_TYPE).getSingleResult();
			// MAX over an empty table is null, giving 1; otherwise the highest id plus one, so a
			// highest id of 41 gives 42.
			return maxId == null ? 1 : maxId+1;
		} catch (NoResultException nre) {
			// Returns -1 as the no-result value.
			return -1;
		} catch (RuntimeException rte) {
			throw QExceptionUtil.createQException(rte);
		}
	}

	private final static String JPQL_FIND_DEVICE_TYPE_BY_STRING = "SELECT dt FROM DeviceTypeJpa dt WHERE dt.name = :name";
	private final static String JPQL_FIND_MAX_DEVICE_TYPE = "SELECT MAX(dt.id) FROM DeviceTypeJpa dt";
	// The container injects the qp_central entity manager into the field that both queries use.
	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
}
