/*
 * Lists the states an agent's prepared profile passes through, including the interrupted and
 * failed outcomes.
 */
package com.raltarel.qp.core.agent;

/**
 * Where an agent stands with the profile prepared for it: media synchronization, then deployment.
 */
public enum AgentProfileState {
    PREPARED_FOR_SYNCHRONIZATION, SYNCHRONIZING, SYNCHRONIZATION_INTERRUPTED, SYNCHRONIZED, DEPLOYING, DEPLOYED, DEPLOY_FAILED
}
