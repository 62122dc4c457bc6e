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
     * For details of width, height, x and y position consult InternalTicketTextElement class   
     * 
     * @param textElement
     * @param text
     * @param font
     * @param x
     * @param y
     * @param width
     * @param height
     * @return result as bufferedimage
     */
    public BufferedImage renderTextElement(InternalTicketTextElement textElement, String text, Font font, int x, int y, double width, double height);
    

}
