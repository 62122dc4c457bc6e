/*
 * Registers the mobile REST resources with JAX-RS: the exception mapper by class, and both API
 * versions as container-injected EJB instances.
 */
package com.raltarel.qp.mobile.connector;

import com.raltarel.qp.core.connectors.QExceptionMapper;

import java.util.HashSet;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ws.rs.core.Application;

@Singleton
public class JerseyRestServiceBootstrapper extends Application {
    @EJB(name = "mobile-ejb/MobileService")
    private MobileServiceV1 mobileServiceV1;
    @EJB(name = "mobile-ejb/MobileServiceV2")
    private MobileServiceV2 mobileServiceV2;

    @Override
    public Set<Class<?>> getClasses() {
        Set<Class<?>> s = new HashSet<>();
        s.add(QExceptionMapper.class);
        return s;
    }

    @Override
    public Set<Object> getSingletons() {
        // Passing the injected beans as instances stops the JAX-RS runtime from creating its own
        // copies outside the EJB container.
        Set<Object> s = new HashSet<>();
        s.add(mobileServiceV1);
        s.add(mobileServiceV2);
        return s;
    }
}
