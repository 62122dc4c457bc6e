/*
 * Contract for building a visit's status URL and exposing its base.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

public interface VisitURLGenerator {
	String generate(VisitJpa visit);

	String getBaseURL();
}
