/*
 * Two constants marking when a security-configuration publish starts and finishes.
 */
package com.raltarel.qp.api.agent;

public enum SecurityConfigurationState {
    PUBLISH_STARTED,
    PUBLISH_FINISHED;
}
