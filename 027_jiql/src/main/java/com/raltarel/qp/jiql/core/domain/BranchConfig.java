/*
 * Accessors for a branch's stored configuration text, keyed by branch id, with its last-modified
 * value kept as a string.
 */
package com.raltarel.qp.jiql.core.domain;

public interface BranchConfig {

	public abstract Integer getBranchId();

	public abstract void setBranchId(Integer branchId);

	public abstract String getConfiguration();

	public abstract void setConfiguration(String configuration);

	public abstract String getLastModified();

	public abstract void setLastModified(String lastModified);

}
