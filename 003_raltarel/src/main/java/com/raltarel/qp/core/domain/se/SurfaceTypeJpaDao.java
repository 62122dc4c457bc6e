package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.core.domain.JpaDao;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * JPA implementation of SurfaceTypeDao.
 */
@Stateless
public class SurfaceTypeJpaDao extends JpaDao<SurfaceType> implements SurfaceTypeDao {

	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager(EntityManager em) {
		this.entityManager = em;
	}


	/**
	 * Find surface type by allowed device type
	 *
	 * @param allowedDevice
	 * @return required surface type
	 */
	@Override
	public SurfaceType findByAllowedDevice(Integer allowedDevice) {
		// The column is unique, so at most one row can match.
		String jpql = "SELECT st FROM SurfaceType st WHERE st.allowedDevice = :allowedDevice";
		TypedQuery<SurfaceType> q = entityManager.createQuery(jpql, SurfaceType.class);
		q.setParameter("allowedDevice", allowedDevice);
		
		// Returns null when no surface type has that device code.
		return q.getResultList().stream().findFirst().orElse(null);
	}
}
