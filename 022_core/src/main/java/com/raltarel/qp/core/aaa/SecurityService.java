package com.raltarel.qp.core.aaa;

/**
 * Common type of the security services; the REST contract is core.connectors.internal.SecurityService.
 */
public interface SecurityService {
}
