/*
 * Resolves an incoming visit to its stored row with a static two-level cache in front of the DAO,
 * inserting the row when none exists and updating it when its attributes differ. The cache is
 * keyed by branch origin id, then by a string built from origin id and timestamp.
 * getCreateOrUpdateVisit validates, looks up through getVisit (cache first, then DB), and then
 * picks insert, update or reuse. An update evicts the entry so the next lookup reloads and
 * re-caches the stored row. A generic visit may have no timestamp; the latest stored visit for its
 * branch and origin id is then used.
 */
package com.raltarel.qp.stat.journey.visit.repository;

import com.raltarel.qp.stat.event.InvalidEventResourceException;
import com.raltarel.qp.stat.journey.visit.dao.DimVisitDAO;
import com.raltarel.qp.stat.journey.visit.dto.DimVisit;
import com.raltarel.qp.stat.shared.repository.TwoLevelEntityCache;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimVisitRepository {
	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Static, so every instance shares one cache; entries are removed here only through the evict
	 * methods.
	 */
	private static final TwoLevelEntityCache<String, DimVisit> cache = new TwoLevelEntityCache<String, DimVisit>();
	private DimVisitDAO dimVisitDAO;

	@Autowired
	public void setDimVisitDAO(DimVisitDAO dimVisitDAO) {
		this.dimVisitDAO = dimVisitDAO;
	}

	public DimVisit getCreateOrUpdateVisit(DimVisit visit, boolean isGeneric) throws InvalidEventResourceException {
		validateMandatoryFields(visit, isGeneric);

		DimVisit retVisit = getVisit(visit.getOriginId(), visit.getBranchOriginId(), visit.getTimestamp(), isGeneric);
		if (retVisit == null) {
			retVisit = dimVisitDAO.insert(visit);
			// The entry is cached under the incoming visit's ids, so a repeat call with the same
			// values hits the cache instead of inserting again.
			cache.store(visit.getBranchOriginId(), getCacheKey(visit.getOriginId(), visit.getTimestamp()), retVisit);
			log.debug("Created and cached entry for visit: {}, {}, {}", new Object[] { visit.getBranchOriginId(),
					visit.getOriginId(), visit.getTimestamp() });
		} else if (hasChanged(retVisit, visit, isGeneric)) {
			updateVisit(visit);
			// The entry was evicted by updateVisit, so this lookup reads the DB copy and caches it
			// again.
			retVisit = getVisit(visit.getOriginId(), visit.getBranchOriginId(), visit.getTimestamp(), isGeneric);
			log.debug("Updated and cached visit: {}, {}, {}",
					new Object[] { visit.getOriginId(), visit.getBranchOriginId(), visit.getTimestamp() });
		} else {
			log.debug("Using cached value for visit: {}, {}, {}",
					new Object[] { visit.getOriginId(), visit.getBranchOriginId(), visit.getTimestamp() });
		}
		return retVisit;
	}

	void updateVisit(DimVisit dimVisit) {
		dimVisitDAO.update(dimVisit);
		evictVisitFromCache(dimVisit);
	}

	/**
	 * Failures throw IllegalArgumentException, not the declared checked exception; timestamp is
	 * optional only for generic visits.
	 */
	private void validateMandatoryFields(DimVisit visit, boolean isGeneric) {
		if (visit == null) {
			throw new IllegalArgumentException("Visit must not be null");
		}
		if (visit.getBranchOriginId() == null) {
			throw new IllegalArgumentException("Branch origin id must be specified");
		}
		if (!isGeneric && visit.getTimestamp() == null) {
			throw new IllegalArgumentException("Timestamp must be specified");
		}
		if (visit.getOriginId() == null) {
			throw new IllegalArgumentException("Visit origin id must be specified");
		}
	}

	/**
	 * Keys compare by value and strings ignore case, with two nulls counting as equal, so vip
	 * level "gold" against "GOLD" is no change. A generic visit without a timestamp is never
	 * treated as changed, so the latest stored visit is returned untouched.
	 */
	private boolean hasChanged(DimVisit oldVisit, DimVisit newVisit, boolean isGeneric) {
		if (isGeneric && newVisit.getTimestamp() == null) {
			return false;
		}

		return !idsAreEqual(oldVisit.getGenderKey(), newVisit.getGenderKey()) ||
				!idsAreEqual(oldVisit.getLanguageKey(), newVisit.getLanguageKey()) ||
				!StringUtils.equalsIgnoreCase(oldVisit.getVipLevel(), newVisit.getVipLevel()) ||
				!StringUtils.equalsIgnoreCase(oldVisit.getTicketId(), newVisit.getTicketId()) ||
				!StringUtils.equalsIgnoreCase(oldVisit.getCustom1(), newVisit.getCustom1()) ||
				!StringUtils.equalsIgnoreCase(oldVisit.getCustom2(), newVisit.getCustom2()) ||
				!StringUtils.equalsIgnoreCase(oldVisit.getCustom3(), newVisit.getCustom3()) ||
				!StringUtils.equalsIgnoreCase(oldVisit.getCustom4(), newVisit.getCustom4()) ||
				!StringUtils.equalsIgnoreCase(oldVisit.getCustom5(), newVisit.getCustom5());
	}

	private boolean idsAreEqual(Long firstId, Long secondId) {
		return firstId == null && secondId == null || firstId != null && secondId != null
				&& firstId.equals(secondId);
	}

	private boolean idsAreEqual(Integer firstId, Integer secondId) {
		return firstId == null && secondId == null || firstId != null && secondId != null
				&& firstId.equals(secondId);
	}

	private DimVisit getVisit(Long originId, Long branchOriginId, Long timestamp, boolean isGeneric)
			throws InvalidEventResourceException {
		DimVisit retVisit = null;
		if (isGeneric && timestamp == null) {
			retVisit = dimVisitDAO.getLastDimVisit(branchOriginId, originId);
		} else {
			retVisit = cache.get(branchOriginId, getCacheKey(originId, timestamp));
		}
		if (retVisit == null) {
			log.debug("No cached visits found for [{}, {}, {}], checking DB", new Object[] { originId, branchOriginId,
					timestamp });
			// The DB fallback takes origin id, branch origin id and timestamp in that order; the
			// timestamp is null here for a generic visit that has none.
			retVisit = dimVisitDAO.getSingleResult(new Object[] { originId, branchOriginId, timestamp });
			if (retVisit == null) {
				log.debug("No visit found for: {}, {}, {}", originId, branchOriginId, timestamp);
			} else {
				cache.store(branchOriginId, getCacheKey(originId, timestamp), retVisit);
			}
		} else {
			log.debug("Found visit [{}, {}, {}] in cache.", new Object[] { originId, branchOriginId, timestamp });
		}
		return retVisit;
	}

	/**
	 * Origin id 42 and timestamp 1700 give "42:1700"; a null timestamp gives "42:null".
	 */
	private String getCacheKey(Long originId, Long timestamp) {
		return originId + ":" + timestamp;
	}

	public void evictVisitFromCache(DimVisit visit) {
		cache.remove(visit.getBranchOriginId(), getCacheKey(visit.getOriginId(), visit.getTimestamp()));
	}

	public void evictCache(Integer branchOriginId) {
		// Drops every cached visit of one branch; the Integer is widened to long for the cache's
		// first-level key.
		cache.clear(branchOriginId.longValue());
	}

	protected void evictCache() {
		cache.clear();
	}

}
