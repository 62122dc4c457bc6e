/*
 * getPluginInstance builds on getPluginClass, so both report failure as an unchecked
 * QRuntimeException that wraps the reflective cause.
 */
package com.raltarel.qp.api.plugin;

import com.raltarel.qp.exception.QRuntimeException;

/**
 * Loads the implementation class of a plugin.
 */
public class PluginUtil {

    /**
     * Loads the class the plugin names, through the context class loader of the current thread.
     *
     * @throws QRuntimeException if the class is not found
     */
    @SuppressWarnings("rawtypes")
    public static Class getPluginClass(Plugin plugin) {
        try {
            // Passing true runs the class's static initializers at this point, and the context
            // class loader lets classes visible to the calling thread be found.
            return Class.forName(plugin.getImplementation(), true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new QRuntimeException(e);
        }
    }

    /**
     * Creates an instance of the plugin's class with its no-argument constructor.
     *
     * @throws QRuntimeException if the class cannot be loaded or instantiated
     */
    public static Object getPluginInstance(Plugin plugin) {
        try {
            // A private constructor, an abstract class or a constructor that throws all end in a
            // ReflectiveOperationException, which is wrapped here; a missing class arrives already
            // wrapped by getPluginClass and passes through.
            return getPluginClass(plugin).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new QRuntimeException(e);
        }
    }
}
