/*
 * Declares a single cache-reset operation that takes a branch id.
 */
package com.raltarel.qp.jiql.core.cm.cache;

public interface JiqlCacheManager {
    public void resetSpringCaches(Integer branchId);
}
