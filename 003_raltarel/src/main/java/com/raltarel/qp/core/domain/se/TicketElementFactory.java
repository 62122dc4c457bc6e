/*
 * Declares the builders that turn parsed HTML nodes (jsoup Elements) and their CSS attribute maps
 * into ticket model objects: fonts, images, barcodes, text and system-information elements,
 * vertical message elements, and ticket templates with pages. The text, system-information and
 * barcode builders take a TicketFont argument, which buildTicketFontElement can supply.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.api.domain.TicketTemplatePage;
import com.raltarel.qp.core.xml.ticket.intf.TicketBarcode;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;
import com.raltarel.qp.core.xml.ticket.intf.TicketFont;
import com.raltarel.qp.core.xml.ticket.intf.TicketImage;
import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;

import java.util.Map;

import org.jsoup.nodes.Element;

public interface TicketElementFactory {
	TicketFont buildTicketFontElement();
	
	TicketElement buildTicketVerticalMessageElement(Map<CSS.Attribute, String> styles);
	
	/**
	 * The image URL is passed separately from the node, so it need not be read from the element
	 * itself.
	 */
	TicketImage buildTicketImageElement(
			Element node, 
			Map<CSS.Attribute, String> styles, 
			String url);
	
	TicketTextElement buildTicketSystemInformationElement(
			Element qpfieldNode,
			Map<CSS.Attribute, String> styles,
			TicketFont font
			);

	TicketBarcode buildTicketBarcodeElement(
			Element node, 
			Map<CSS.Attribute, String> styles, 
			TicketFont font);

	TicketTextElement buildTicketTextElement(
			Element node, 
			Map<CSS.Attribute, String> styles, 
			String text,
			TicketFont font);

	/**
	 * Templates and pages are built empty, with no node or style input.
	 */
	TicketTemplate buildTicketTemplate();

	TicketTemplatePage buildTicketTemplatePage();
}
