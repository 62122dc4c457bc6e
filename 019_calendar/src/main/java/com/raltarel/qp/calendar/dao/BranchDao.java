/*
 * Declares branch lookups by public id, qpId, name and service, a LIKE search driven by a
 * parameter map, and a search by a list of services. Spring cache annotations are placed on the
 * write methods and on findById.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Branch;

import java.util.List;
import java.util.Map;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

public interface BranchDao extends Dao<Branch> {
  Branch findByPublicId(String publicId) throws CalException;

  Branch findByQpId(Integer qpId) throws CalException;

  /**
   * Create, update and deleteById evict from entityCache.
   */
  @CacheEvict("entityCache")
  Branch update(Branch branch) throws CalException;

  @CacheEvict("entityCache")
  Branch create(Branch branch) throws CalException;

  @CacheEvict("entityCache")
  void deleteById(Long id) throws CalException;

  @Cacheable(value = "branchCache", condition = "#publicId != null", key = "#publicId")
  Branch findById(Long id) throws CalException;

  Branch findByName(String name) throws CalException;

  List<Branch> getBranchesForService(String servicePublicId) throws CalException;

  List<Branch> searchWithLike(Map<String, List<String>> params) throws CalException;

  List<Branch> getAvailableBranches(List<String> servicePublicIds) throws CalException;
}
