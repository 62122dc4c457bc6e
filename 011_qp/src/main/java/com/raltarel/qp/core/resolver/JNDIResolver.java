/*
 * Resolves a command handler or an event listener by looking up the configured JNDI name in a new
 * InitialContext on every call, with no caching. Both getters get a context from getContext, cast
 * the bound object to the interface they need, and close the context in finally, ignoring any
 * error from close. A failure to create the context, or a NamingException from the lookup, becomes
 * a QException with code E1217 that carries the JNDI name. A bound object of the wrong type
 * surfaces as ClassCastException.
 */
package com.raltarel.qp.core.resolver;

import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.api.event.EventListenerResolver;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.CommandHandlerResolver;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNDIResolver implements CommandHandlerResolver, EventListenerResolver {

    private static final Logger log = LoggerFactory.getLogger(JNDIResolver.class);

    private String jndi = "N/A";

    public JNDIResolver(String jndi) {
        // The constructor overwrites the field's default. setJNDI changes the name used by later
        // lookups.
        this.jndi = jndi;
    }

    @Override
    public CommandHandler getCommandHandler() throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Looking up CommandHandler using JNDI: " + jndi);
        }

        InitialContext context = null;
        try {
            context = getContext();
            // The cast runs before the finally block closes the context, which happens whether the
            // lookup succeeds or throws.
            return (CommandHandler) context.lookup(jndi);
        } catch (NamingException e) {
            throw new QException("QPCore", QExceptionCode.E1217, new String[]{getJndi()});
        } finally {
            try {
                if (context != null) {
                    context.close();
                }
            } catch (Exception oe) {
            }
        }
    }

    public void setJNDI(String value) {
        this.jndi = value;
    }

    public String getJndi() {
        return jndi;
    }
    
    private InitialContext getContext() throws QException {
        InitialContext ic = null;
        try {
            // Any exception while creating the context maps to the same E1217 code as a failed
            // lookup, so callers cannot tell the two cases apart.
            return new InitialContext();
        } catch (Exception oe) {
            throw new QException("QPCore", QExceptionCode.E1217, new String[]{getJndi()});
        } finally {
            try {
                if (ic != null) {
                    ic.close();
                }
            } catch (Exception oe) {
            }
        }
    }

    @Override
    public EventListener getEventListener() throws QException {
        InitialContext context = null;
        try {
            context = getContext();
            // Any exception other than NamingException passes through unchanged, after the context
            // is closed.
            return (EventListener) context.lookup(jndi);
        } catch (NamingException e) {
            throw new QException("QPCore", QExceptionCode.E1217, new String[]{getJndi()});
        } finally {
            try {
                if (context != null) {
                    context.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
