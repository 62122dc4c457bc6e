/*
 * Runs the version 5 upgrade against an in-memory map holding one template per TemplateType, each
 * starting with an empty property set. It then checks that the ticket text markup survives
 * unchanged while the plain button gets new markup. Both injected services are proxies that answer
 * findByType from that map and return null otherwise, so the upgrade edits the very template
 * objects the assertions read afterwards.
 */
package com.raltarel.qp.se.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.TemplateType;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;

import java.lang.reflect.Proxy;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/** The surface editor's upgrade to version 5 on an installation whose templates version 4 left. */
public class UpgradeTo5Test {

    /**
     * Markup the upgrade must leave exactly as it was; the assertion compares the whole string.
     */
    private static final String TICKET_TEXT = "<div id='ticket_text' class='text_component rotation_0'><span class='text_area_element'></span></div>";

    @Test
    public void keepsTheTicketTextMarkupAndSetsTheButtonMarkup() throws Exception {
        Map<TemplateType, SurfaceComponentTemplate> templates = new EnumMap<>(TemplateType.class);
        for (TemplateType type : TemplateType.values()) {
            SurfaceComponentTemplate template = new SurfaceComponentTemplate();
            template.setType(type);
            // Each template gets its own empty set rather than null or a set shared with other
            // types.
            template.setSurfaceComponentProperties(new HashSet<String>());
            templates.put(type, template);
        }
        templates.get(TemplateType.TICKET_TEXT).setHtmlContent(TICKET_TEXT);
        SurfaceEditorApplicationInitManagerSingleton initManager = new SurfaceEditorApplicationInitManagerSingleton();
        CentralJpa.inject(initManager, "surfaceApplicationManager", proxy(SurfaceApplicationManager.class, templates));
        CentralJpa.inject(initManager, "verticalMessageDao", proxy(VerticalMessageDao.class, templates));

        new UpgradeTo5().upgrade(initManager);

        assertEquals(TICKET_TEXT, templates.get(TemplateType.TICKET_TEXT).getHtmlContent());
        assertTrue(templates.get(TemplateType.BUTTON).getHtmlContent().startsWith("<div id='button' class='button_component'"));
    }

    private static <T> T proxy(Class<T> type, Map<TemplateType, SurfaceComponentTemplate> templates) {
        // findByType answers with the map entry for its first argument, and every other method
        // returns null, so changes exist only in the template objects held by the map.
        return type.cast(Proxy.newProxyInstance(UpgradeTo5Test.class.getClassLoader(), new Class<?>[] { type },
                (p, m, a) -> "findByType".equals(m.getName()) ? templates.get(a[0]) : null));
    }
}
