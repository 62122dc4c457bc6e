/*
 * Stateless local EJB that gives JPQL access to stat_data rows through the qp_central persistence
 * unit. It pages rows in save order, counts rows flagged for resend, deletes rows not flagged, and
 * finds the oldest row's id.
 */
package com.raltarel.qp.core.domain.stat;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
@Local(StatDataDao.class)
public class StatDataJpaDao extends JpaDao<StatDataJpa> implements StatDataDao{

	/**
	 * The container injects the entity manager through this setter into the field inherited from
	 * JpaDao, which every query below uses.
	 */
	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public List<StatDataJpa> getAllStatData() throws QException{
		Query q  = entityManager.createQuery("SELECT sd FROM StatDataJpa sd");
		return q.getResultList();
	}

	@Override
	public List<StatDataJpa> getStatDataMessages(Integer count, Integer startFrom) throws QException {
		Query q  = entityManager.createQuery("SELECT sd FROM StatDataJpa sd ORDER BY sd.savedDate ");
		// startFrom is a zero-based offset and count a maximum; for example, count 10 with
		// startFrom 20 returns the 21st to 30th rows by savedDate.
		q.setFirstResult(startFrom).setMaxResults(count);
		return q.getResultList();
	}

	@Override
	public Long getUnsentStatMessageCount() throws QException{
		// Counts rows still waiting to be resent. JPQL COUNT yields a Long, hence the cast.
		Query q  = entityManager.createQuery("SELECT COUNT(*) FROM StatDataJpa sd WHERE sd.resend = true ");
		return (Long) q.getSingleResult();
	}

	@Override
	public void deleteSentMessages() throws QException {
		// Bulk JPQL delete that runs directly against the database without loading the entities
		// first.
		Query q = entityManager.createQuery("DELETE FROM StatDataJpa sd WHERE sd.resend = false ");
		q.executeUpdate();

	}

	@Override
	public Integer getNextMessageId() throws QException {
		// Stays -1 when the table is empty; otherwise it becomes the id of the earliest-saved row.
		Integer result = -1;
		Query q  = entityManager.createQuery("SELECT sd.id FROM StatDataJpa sd ORDER BY sd.savedDate ");
		q.setFirstResult(0).setMaxResults(1);
		if(q.getResultList().size() > 0){
			result = (Integer) q.getResultList().get(0);
		}
		return result;
	}



}
