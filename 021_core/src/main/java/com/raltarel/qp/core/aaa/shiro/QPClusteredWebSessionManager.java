/*
 * Keeps all behavior of QPLocalWebSessionManager and adds only its own logger.
 */
package com.raltarel.qp.core.aaa.shiro;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QPClusteredWebSessionManager extends QPLocalWebSessionManager {
    private static final Logger log = LoggerFactory.getLogger(QPClusteredWebSessionManager.class);
}
