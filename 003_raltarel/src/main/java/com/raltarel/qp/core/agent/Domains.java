/*
 * Holds event service domain constants as static fields created once at class load; the private
 * constructor prevents instances.
 */
package com.raltarel.qp.core.agent;

import de.novanic.eventservice.client.event.domain.Domain;
import de.novanic.eventservice.client.event.domain.DomainFactory;

/**
 * The event service domains the administration pages listen to.
 */
public final class Domains {

    public static final Domain ADMINISTRATION_AGENTS = DomainFactory.getDomain("administration_agents");

    private Domains() {
    }
}
