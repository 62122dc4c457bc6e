/*
 * Reads the ids of all rows in the customer table and deletes all of them with native SQL on the
 * qp_central persistence unit, for use during customer export and import.
 */
package com.raltarel.qp.customer.export;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(CustomerExportDao.class)
public class CustomerExportJpaDao implements CustomerExportDao {

	protected final Logger log = LoggerFactory.getLogger(getClass());
    
    protected EntityManager em;

    /**
     * The container injects the entity manager through this setter.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager pEm) {
    	em = pEm;
    }
	
	@Override
	@SuppressWarnings("unchecked")
	public List<Long> getAllCustomerIds() {
		String ql = "SELECT c.id FROM customer c";
        Query query = em.createNativeQuery(ql);
        List<Object> result = query.getResultList();
        return getIntegerList(result);
	}

	/**
	 * Native queries return driver-dependent number types. Long values are kept as they are, other
	 * Number values pass through intValue before becoming Long, and entries that are not numbers
	 * are dropped. For example, a BigInteger 42 becomes 42L.
	 */
	private List<Long> getIntegerList(List<Object> objects){
		List<Long> integers = new ArrayList<Long>();
		for(Object objectItem : objects){
			if(objectItem instanceof Long) {
				integers.add((Long)objectItem);
			}
			else if (objectItem instanceof Number) {
				integers.add(new Long(((Number)objectItem).intValue()));
			}
		}
		return integers;
	}

	@Override
	public void deleteAllCustomers() {
       // Removes every customer row in one statement with no condition.
       String ql = "DELETE FROM customer";
        Query query = em.createNativeQuery(ql);
        query.executeUpdate();
	}
}
