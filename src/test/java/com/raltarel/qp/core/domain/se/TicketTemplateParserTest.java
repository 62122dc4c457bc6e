/*
 * Checks that parsing a ticket surface's layout keeps an image's src as its data key, without any
 * query string. The helper wraps the src in a one-page layout holding one image element. It parses
 * that layout with the V3 element factory and returns the data key of the first element.
 */
package com.raltarel.qp.core.domain.se;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.api.domain.TicketTemplatePage;
import com.raltarel.qp.core.xml.ticket.intf.TicketImage;

import org.junit.Test;

/** The ticket template that a ticket surface's layout gives the printers. */
public class TicketTemplateParserTest {

    @Test
    public void anImageKeepsItsSourceWithOrWithoutAQuery() {
        assertEquals("/qsystem/surfaceeditor/common/img/placeholder.gif", imageUrl("/qsystem/surfaceeditor/common/img/placeholder.gif"));
        // The query "?1500" is dropped, so only the path is kept.
        assertEquals("/media/logo.png", imageUrl("/media/logo.png?1500"));
    }

    private static String imageUrl(String src) {
        SurfaceTicket surface = new SurfaceTicket();
        surface.setHtml("<div name='First page' type='startpage' style='width: 432px; height: 460px;'>"
                + "<div class='img_element image_component rotation_0' style='height: 100px; width: 200px; z-index: 1;'"
                + " scaling='fit' rotation='0'><img src='" + src + "'/></div></div>");
        TicketTemplate template = new TicketTemplateParser(new TicketElementFactoryV3()).parseTicketLayout(surface);
        TicketTemplatePage page = (TicketTemplatePage) template.getTicketTemplatePages().get(0);
        // The image is the page's only element, so index 0 is it.
        return ((TicketImage) page.getTemplateElements().get(0)).getDataKey();
    }
}
