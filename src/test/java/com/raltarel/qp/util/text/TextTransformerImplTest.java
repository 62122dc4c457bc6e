/*
 * Renders the phrase from one ticket text element in 14-point sans-serif, then checks that the
 * bitmap is 100 pixels wide and not blank.
 */
package com.raltarel.qp.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.tmp.InternalTicketTextElement;

import java.awt.Font;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** The bitmap of one text element of a ticket. */
public class TextTransformerImplTest {

    @Test
    public void centredTextThatWrapsIsInTheBitmap() {
        InternalTicketTextElement elem = new InternalTicketTextElement(100, 0, 100, 60, 'C', 0, "text", null, 0, TicketElementType.TEXT);
        BufferedImage image = new TextTransformerImpl().renderTextElement(elem, "Welcome to the branch", new Font(Font.SANS_SERIF, Font.PLAIN, 14),
                400, 200, 200, 20);
        assertEquals(100, image.getWidth());
        assertTrue(hasInk(image));
    }

    private static boolean hasInk(BufferedImage image) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // getRGB puts alpha in the top eight bits, so any pixel that is not fully
                // transparent counts as ink, whatever its colour.
                if ((image.getRGB(x, y) >>> 24) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
