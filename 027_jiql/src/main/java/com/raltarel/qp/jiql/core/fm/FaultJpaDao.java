/*
 * JPA lookup of stored faults not yet delivered to central, using an entity manager injected from
 * the qp_agent persistence unit.
 */
package com.raltarel.qp.jiql.core.fm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class FaultJpaDao extends JpaDao<FaultJpa> implements FaultDao {

	@Override
	public List<FaultJpa> getAllUnsentFaults(Integer severityLevel) throws QException {
		// Matches rows not yet stored centrally whose level is at most the argument; for example,
		// with argument 3 a level-2 fault is returned and a level-4 fault is not.
		Query q = entityManager.createQuery("SELECT f FROM FaultJpa f WHERE f.storedCentral = :stored AND f.severityLevel <= :level" );
		q.setParameter("stored", false);
		q.setParameter("level", severityLevel);
		return q.getResultList();
	}

	@PersistenceContext(unitName="qp_agent")
	public void setEntityManager(EntityManager entityManager){
			this.entityManager = entityManager;
	}

}
