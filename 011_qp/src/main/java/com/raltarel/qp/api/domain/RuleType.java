/*
 * Names the two rule kinds: segmentation rules and calling rules.
 */
package com.raltarel.qp.api.domain;

public enum RuleType {
    SEGMENTATION_RULE, CALLING_RULE
}
