package com.raltarel.qp.util.text;

import com.raltarel.qp.cms.util.image.ImageInfo;
import com.raltarel.qp.core.xml.ticket.tmp.InternalTicketTextElement;

import java.awt.Font;
import java.awt.image.BufferedImage;

/**
 * The purpose of this interface is to transform the text of eTickets and waiting cards into bitmaps in order to be able to
 * render those to printer or to GUI.
 */
public interface TextTransformer {

    /**
     * Render text to the specified TextInfo and ImageInfo.
     * 
     * @param textInfo
     * @param imageInfo
     * @return result as bufferedimage
     */
    public BufferedImage toMonochromeImage(final TextInfo textInfo, final ImageInfo imageInfo);
    
    
    /**
     * Render text for eTicket 
     * 
     * templateWidth and templateHeight are the size of the ticket template; for details of the
     * element's own position and size consult InternalTicketTextElement class
     * 
     * @param textElement
     * @param text
     * @param font
     * @param templateWidth
     * @param templateHeight
     * @param textWidth
     * @param textHeight
     * @return result as bufferedimage
     */
    public BufferedImage renderTextElement(InternalTicketTextElement textElement, String text, Font font, int templateWidth, int templateHeight, double textWidth, double textHeight);
    

}
