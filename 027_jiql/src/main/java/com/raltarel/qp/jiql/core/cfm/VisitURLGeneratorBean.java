/*
 * Builds a visit URL by appending branch, visit and checksum query parameters to a base read from
 * the system parameter cache. The cache must be injected through the setter before generate or
 * getBaseURL is called.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

import org.springframework.beans.factory.annotation.Autowired;

public class VisitURLGeneratorBean implements VisitURLGenerator {

	private static final String BRANCH = "branch";
	private static final String VISIT = "visit";
	private static final String CHECKSUM = "checksum";
	private SystemParameterCache systemParameterCache;

	@Override
	public String generate(VisitJpa visit) {
		// Example: branch 3 and visit 42 give base?branch=3&visit=42&checksum=<visit checksum>.
		// The values are appended as they are, without URL encoding.
		return new StringBuilder().append(getBaseURL()).append("?").append(BRANCH).append("=").append(visit.getBranchId()).append("&").append(VISIT).append("=").append(visit.getId()).append("&")
				.append(CHECKSUM).append("=").append(visit.getChecksum()).toString();
	}

	@Override
	public String getBaseURL() {
		return systemParameterCache.getSystemParameterValue("mobile.api.url", "http://MobileTicket/MyVisit/CurrentStatus");
	}

	@Autowired
	public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
		this.systemParameterCache = systemParameterCache;
	}
}
