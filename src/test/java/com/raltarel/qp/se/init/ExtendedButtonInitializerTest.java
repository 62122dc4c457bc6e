/*
 * Checks that linking the extended button template to the touch device type fills the allowed
 * components of a surface type that starts with none. Both DAOs are proxies that answer every call
 * with one fixed object, so any surface type lookup returns the same touch instance the assertion
 * then reads.
 */
package com.raltarel.qp.se.init;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.SurfaceTypeDao;
import com.raltarel.qp.core.domain.se.TemplateType;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

/** Linking the extended button template to the touch surface types at startup. */
public class ExtendedButtonInitializerTest {

    @Test
    public void aSurfaceTypeWithoutComponentsGetsTheButton() {
        SurfaceType touch = new SurfaceType();
        SurfaceComponentTemplate button = new SurfaceComponentTemplate();
        button.setType(TemplateType.BUTTON_EXTENDED);
        new ExtendedButtonInitializer(null, proxy(SurfaceTypeDao.class, touch), proxy(VerticalMessageDao.class, null))
                .connectToSurfaceWithAllowedType(button, DefaultDeviceType.TOUCH);

        assertEquals(Collections.singleton(button), touch.getAllowedComponents());
    }

    /**
     * Every method of the proxy returns result whatever its arguments; a null result for a method
     * with a primitive return type would throw.
     */
    private static <T> T proxy(Class<T> type, Object result) {
        return type.cast(Proxy.newProxyInstance(ExtendedButtonInitializerTest.class.getClassLoader(), new Class<?>[] { type },
                (p, m, a) -> result));
    }
}
