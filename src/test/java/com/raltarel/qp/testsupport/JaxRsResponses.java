/*
 * install sets a cglib subclass of ResteasyProviderFactory as the global RuntimeDelegate. Its
 * createResponseBuilder returns a cglib subclass of ResponseBuilderImpl, in which a two-argument
 * status call runs status(code) and drops the second argument. Every other call runs the real
 * method. The delegate is static for the whole JVM, so uninstall clears it and the next lookup
 * finds one again.
 */
package com.raltarel.qp.testsupport;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.RuntimeDelegate;

import org.jboss.resteasy.specimpl.ResponseBuilderImpl;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;

/**
 * Lets Response.status/ok build in tests: the JAX-RS implementation on the test classpath predates the API's
 * status(code, reason), which it answers as status(code).
 */
public final class JaxRsResponses {

    private JaxRsResponses() {
    }

    public static void install() {
        MethodInterceptor status = (o, m, a, p) -> "status".equals(m.getName()) && a.length == 2
                ? ((Response.ResponseBuilder) o).status((Integer) a[0]) : p.invokeSuper(o, a);
        RuntimeDelegate.setInstance((RuntimeDelegate) Enhancer.create(ResteasyProviderFactory.class, (MethodInterceptor) (o, m, a, p) ->
                "createResponseBuilder".equals(m.getName()) ? Enhancer.create(ResponseBuilderImpl.class, status) : p.invokeSuper(o, a)));
    }

    public static void uninstall() {
        RuntimeDelegate.setInstance(null);
    }
}
