/*
 * Reflection helpers that join test beans without a container. wire visits each declared field and
 * each one-argument method across every bean's class chain, and sets or calls it with whatever
 * injected picks for that point.
 */
package com.raltarel.qp.testsupport;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.EJB;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Joins central beans as the EJB container does: each @EJB or @Inject field or setter of each bean gets the first given
 * bean of its type, and each @PersistenceContext one the entity manager.
 */
public final class CentralBeans {

    private CentralBeans() {
    }

    public static void wire(EntityManager em, Object... beans) throws Exception {
        for (Object bean : beans) {
            // Stops at Object and at JDK proxy classes, so a Proxy passed among the beans can be
            // injected into others but is never wired itself. Private members of superclasses are
            // reached through getSuperclass.
            for (Class<?> c = bean.getClass(); c != Object.class && !Proxy.isProxyClass(c); c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Object value = injected(f, f.getType(), em, beans);
                    // A null answer leaves the field as it was, so an unannotated field, a type no
                    // bean matches, or a null entity manager changes nothing.
                    if (value != null) {
                        f.setAccessible(true);
                        f.set(bean, value);
                    }
                }
                for (Method m : c.getDeclaredMethods()) {
                    Object value = m.getParameterCount() == 1 ? injected(m, m.getParameterTypes()[0], em, beans) : null;
                    if (value != null) {
                        m.setAccessible(true);
                        m.invoke(bean, value);
                    }
                }
            }
        }
    }

    private static Object injected(AnnotatedElement point, Class<?> type, EntityManager em, Object[] beans) {
        if (point.isAnnotationPresent(PersistenceContext.class)) {
            return em;
        }
        if (point.isAnnotationPresent(EJB.class) || point.isAnnotationPresent(Inject.class)) {
            for (Object bean : beans) {
                // The first assignable bean in argument order wins, and a bean whose own type
                // matches can receive itself.
                if (type.isInstance(bean)) {
                    return bean;
                }
            }
        }
        return null;
    }
}
