/*
 * Finds or creates visit call type rows by name, with no end dates or change detection.
 * getOrCreateCallType checks an instance cache keyed by name, then the DAO, and on a miss enters
 * the synchronized persist, which repeats the lookup before inserting so two threads on this
 * instance cannot both insert the same name. Rows found in the DAO or inserted are cached under
 * their name.
 */
package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.journey.visit.dao.DimVisitCallTypeDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimVisitCallType;
import com.raltarel.qp.stat.shared.repository.DimRepositoryBase;
import com.raltarel.qp.stat.shared.repository.EntityCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimVisitCallTypeRepository extends DimRepositoryBase {

	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Instance field, not static like the other repositories' caches, so it lives and is cleared
	 * per instance.
	 */
	private EntityCache<String, DimVisitCallType> cache = new EntityCache<String, DimVisitCallType>();

    private DimVisitCallTypeDAO visitCallTypeDao;

	@Autowired
	public void setDimVisitCallTypeDAO(DimVisitCallTypeDAO visitCallTypeDAO){
        visitCallTypeDao = visitCallTypeDAO;
    }

	/**
	 * The input is not validated; a null argument throws NullPointerException at getName.
	 */
	public DimVisitCallType getOrCreateCallType(DimVisitCallType visitCallType){
		DimVisitCallType retCallType = getVisitCallType(visitCallType.getName());
		if(retCallType == null){
			retCallType = persist(visitCallType);
		}else {
			log.debug("Using cached value for visit call type: {}", retCallType.getName());
		}
		return retCallType;
	}

	/**
	 * The second lookup inside the lock catches a row another thread inserted after this caller's
	 * first miss.
	 */
	private synchronized DimVisitCallType persist(DimVisitCallType visitCallType){
		String callTypeName = visitCallType.getName();
		DimVisitCallType persisted = getVisitCallType(callTypeName);
		if(persisted == null){
			persisted = visitCallTypeDao.insert(visitCallType);
			cache.store(callTypeName, persisted);
			log.debug("Created and cached entry for visit call type: {}", persisted);
		}

		return persisted;
	}

	/**
	 * A missing name is not cached, so repeated misses reach the DAO each time; found rows are
	 * cached under the returned row's name.
	 */
	public DimVisitCallType getVisitCallType(String visitCallType) {
		DimVisitCallType retCallType = cache.get(visitCallType);
		if(retCallType == null) {
			log.debug("No cached visit call type found for [{}], checking DB", visitCallType);
			retCallType = visitCallTypeDao.getVisitCallType(visitCallType);
			if(retCallType == null){
				log.debug("No visit call type found for: {}", visitCallType);
			}else {
				cache.store(retCallType.getName(), retCallType);
			}
		}else {
			log.debug("Found visit call type [{}] in cache.", visitCallType);
		}
		return retCallType;
	}

	public void evictCache() {
		cache.clear();
	}

}
