/*
 * Builds what runs a handler definition. Script types get a javax.script engine looked up by the
 * lower-cased type name. JAVA types get a new instance of the class named in the definition's
 * implementation, loaded through the thread's context class loader. isScript decides which path a
 * definition takes, and none of the methods hold state.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.api.handlers.HandlerDefinition;
import com.raltarel.qp.api.handlers.HandlerImplementationType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Creates the runtime of command and event handlers: a script engine for script handlers, an
 * instance of the named class for JAVA handlers.
 */
public class HandlerUtil {

    public static boolean isScript(final HandlerDefinition definition) {
        // Every type other than JAVA counts as a script, so a new script type only needs an engine
        // registered under its lower-cased name.
        return definition.getHandlerImplementationType() != HandlerImplementationType.JAVA;
    }

    /**
     * The engine for the script language, or null when none is on the class path (or for JAVA).
     */
    public static ScriptEngine getScriptEngine(final HandlerImplementationType type) {
        if (type == null || type == HandlerImplementationType.JAVA) {
            return null;
        }
        // The enum constant's lower-cased name must match a name the ScriptEngineManager knows. A
        // new manager is created on each call.
        return new ScriptEngineManager().getEngineByName(type.name().toLowerCase());
    }

    public static CommandHandler getCommandHandler(final HandlerDefinition definition) throws QException {
        // When the named class is not a CommandHandler, the cast throws ClassCastException rather
        // than a QException.
        return (CommandHandler) createInstance(definition.getImplementation());
    }

    public static EventHandler getEventHandler(final HandlerDefinition definition) throws QException {
        return (EventHandler) createInstance(definition.getImplementation());
    }

    private static Object createInstance(final String className) throws QException {
        final Class<?> handlerClass;
        try {
            // The name is trimmed, so surrounding spaces in the implementation text are ignored.
            // Initialization is requested, so the class's static initializers run during this
            // call.
            handlerClass = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new QException(e, "QPCore", QExceptionCode.E1214, new String[] {className});
        }
        try {
            // A new instance is made on every call and needs an accessible no-argument
            // constructor. Without one, the failure becomes E1215 or E1216, carrying the class
            // name and cause message.
            return handlerClass.newInstance();
        } catch (InstantiationException e) {
            throw new QException(e, "QPCore", QExceptionCode.E1215, new String[] {className, e.getMessage()});
        } catch (IllegalAccessException e) {
            throw new QException(e, "QPCore", QExceptionCode.E1216, new String[] {className, e.getMessage()});
        }
    }
}
