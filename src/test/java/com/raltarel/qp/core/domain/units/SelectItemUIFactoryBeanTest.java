/*
 * Gives SelectItemUIFactoryBean a UnitTypeManager proxy that answers every call with the same two
 * global units of different types, then asks for the units of one type. This shows that the
 * factory filters by type itself and turns each kept unit's id into the item value as text.
 */
package com.raltarel.qp.core.domain.units;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.api.domain.GlobalUnitDTO;
import com.raltarel.qp.api.domain.SelectItemDto;
import com.raltarel.qp.api.domain.UnitTypeManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The choice lists that the unit type editor offers for a parameter that names a unit. */
public class SelectItemUIFactoryBeanTest {

    @Test
    public void theGlobalUnitsOfferedForATypeAreOnlyThoseOfThatType() throws Exception {
        List<GlobalUnitDTO> units = Arrays.asList(unit(1, "Counter", "SERVICE_POINT"), unit(2, "Lobby screen", "DISPLAY_POINT"));
        SelectItemUIFactoryBean factory = new SelectItemUIFactoryBean();
        // Whatever method the factory calls, the proxy returns the full list, so any filtering
        // seen comes from the factory.
        factory.setUnitTypeManager((UnitTypeManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { UnitTypeManager.class }, (p, m, a) -> units));

        // Of the two units, only the one of type SERVICE_POINT should remain.
        List<SelectItemDto> items = factory.getUnitOfType("SERVICE_POINT", null);

        assertEquals(1, items.size());
        // The item value is unit id 1 written as a string.
        assertEquals("1", items.get(0).getValue());
    }

    private static GlobalUnitDTO unit(int id, String name, String type) {
        GlobalUnitDTO unit = new GlobalUnitDTO();
        unit.setId(id);
        unit.setName(name);
        unit.setType(type);
        return unit;
    }
}
