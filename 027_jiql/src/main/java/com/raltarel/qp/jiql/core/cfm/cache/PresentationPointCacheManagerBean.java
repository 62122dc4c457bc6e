package com.raltarel.qp.jiql.core.cfm.cache;

import com.raltarel.qp.jiql.core.domain.cfm.PresentationPoint;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointDao;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointJpa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class contains the logic to cache {@link PresentationPoint} objects in
 * memory.
 */
public class PresentationPointCacheManagerBean
{
  /**
   * A Map that contains the branch specific caches. It is indexed by branch and
   * contains another Map that contains the cached objects. This latter Map is
   * indexed by the id of the {@link PresentationPoint} objects.
   */
  private Map<Integer, Map<Long, PresentationPoint>> branchPresentationPointMap = new HashMap<Integer, Map<Long, PresentationPoint>>();
  /**
   * A Map that contains a branch specific cache. It is indexed by branch then
   * by a "servicePointId:queueId" key, the values are {@link List}s of
   * {@link PresentationPoint}s.
   */
  private Map<Integer, Map<String, List<PresentationPoint>>> branchQueueServicePointToPresentationPointMap = new HashMap<Integer, Map<String, List<PresentationPoint>>>();
  /**
   * A Map that contains a branch specific cache. It is indexed by branch then
   * by service point id, the values are {@link List}s of {@link PresentationPoint}s.
   */
  private Map<Integer, Map<Long, List<PresentationPoint>>> branchServicePointToPresentationPointMap = new HashMap<Integer, Map<Long, List<PresentationPoint>>>();
  /**
   * The dao object used to fetch the data.
   */
  @Autowired
  private PresentationPointDao presentationPointDao;


  /**
   * Returns the List of {@link PresentationPoint} objects for a given branch
   * and servicePoint.
   *
   * @param branchId The branch id.
   * @param servicePointId The service point id.
   * @return The List of {@link PresentationPoint}s.
   */
  public List<PresentationPoint> findPresentationPointsForServicePoint(Integer branchId, Long servicePointId)
  {
    // Fetch the Map that contains the cache of presentationPoints related to
    // the
    // relevant service points for the branch.
    List<PresentationPoint> ppList = null;

    // The branch map is created on first use and is never removed here. clearCache puts null for
    // the branch, which sends the next call back into this creation step.
    Map<Long, List<PresentationPoint>> branchSpecificMap = branchServicePointToPresentationPointMap.get(branchId);
    if (branchSpecificMap == null)
    {
      branchSpecificMap = new HashMap<Long, List<PresentationPoint>>();
      branchServicePointToPresentationPointMap.put(branchId, branchSpecificMap);
    }
    // containsKey is used, not a null check, so an empty result from the DAO is cached too and is
    // not fetched again.
    if (branchSpecificMap.containsKey(servicePointId))
    {
      ppList = branchSpecificMap.get(servicePointId);
    }
    else
    {
      List<PresentationPointJpa> jpaList = presentationPointDao.findPresentationPointsForServicePoint(branchId, servicePointId);
      ppList = convertJpaListToPresentationPointList(branchId, jpaList);
      branchSpecificMap.put(servicePointId, ppList);
    }
    return ppList;
  }

  /**
   * Returns the List of {@link PresentationPoint} objects for a given branch,
   * servicePoint and queue.
   *
   * @param branchId The branch id.
   * @param servicePointId The service point id.
   * @param queueId The queue id.
   * @return The List of {@link PresentationPoint}s.
   */
  public List<PresentationPoint> findPresentationPointsForQueueAndServicePointAndBranch(Integer branchId, Long servicePointId,
      Long queueId)
  {
    List<PresentationPoint> ppList = null;
    // start by finding the list of presentationPoints.
    String compositeKey = servicePointId + ":" + queueId;

    Map<String, List<PresentationPoint>> branchSpecificMap = branchQueueServicePointToPresentationPointMap.get(branchId);
    if (branchSpecificMap == null)
    {
      branchSpecificMap = new HashMap<String, List<PresentationPoint>>();
      branchQueueServicePointToPresentationPointMap.put(branchId, branchSpecificMap);
    }
    // The same containsKey rule applies: an empty list stays cached until clearCache runs.
    if (branchSpecificMap.containsKey(compositeKey))
    {
      ppList = branchSpecificMap.get(compositeKey);
    }
    else
    {
      List<PresentationPointJpa> jpaList = presentationPointDao.findPresentationPointsForQueueAndServicePointAndBranch(branchId,
          servicePointId, queueId);
      ppList = convertJpaListToPresentationPointList(branchId, jpaList);
      branchSpecificMap.put(compositeKey, ppList);
    }
    return ppList;
  }

  /**
   * Reuses any point already cached for this branch and id. Both list caches therefore hold the
   * same instances, and a point already cached keeps its old field values even if the entity has
   * changed.
   */
  private List<PresentationPoint> convertJpaListToPresentationPointList(Integer branchId, List<PresentationPointJpa> jpaList)
  {
    // we found the list of jpa objects from the database. Now convert that
    // list of entities to objects and add to the cache if not already
    // cached.
    // Find or construct the object.
    Map<Long, PresentationPoint> branchSpecificMap = branchPresentationPointMap.get(branchId);
    if (branchSpecificMap == null)
    {
      branchSpecificMap = new HashMap<Long, PresentationPoint>();
      branchPresentationPointMap.put(branchId, branchSpecificMap);
    }
    List<PresentationPoint> presentationPointList = new ArrayList<PresentationPoint>();
    for (PresentationPointJpa jpa : jpaList)
    {
      Long id = jpa.getId();
      // The lookup is per branch, so the same id in two branches gives two separate objects.
      PresentationPoint pp = branchSpecificMap.get(id);
      if (pp == null)
      {
        pp = new CachedPresentationPoint(jpa);
        branchSpecificMap.put(id, pp);
      }
      presentationPointList.add(pp);
    }
    return presentationPointList;
  }

  /**
   * A clear method to be used to clear cached data.
   *
   * @param branchId If null all branches are cleared, otherwise we only
   *        clear the cache for the specific branch.
   */
  public void clearCache(Integer branchId)
  {
    if (branchId == null)
    {
      branchQueueServicePointToPresentationPointMap.clear();
      branchServicePointToPresentationPointMap.clear();
      branchPresentationPointMap.clear();
    }
    else
    {
      // Putting null rather than removing has the same effect for the find methods. Each one sees
      // null and starts a fresh branch map.
      branchQueueServicePointToPresentationPointMap.put(branchId, null);
      branchServicePointToPresentationPointMap.put(branchId, null);
      branchPresentationPointMap.put(branchId, null);
    }
  }
}
