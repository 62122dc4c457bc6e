/*
 * Converts the HTML layout held by a ticket surface into a TicketTemplate, and optionally into
 * formatted XML. parseTicketLayout parses the HTML with jsoup and takes the root style from the
 * start-page div. parsePages then collects the start page, plus the last page for double-length
 * tickets. Each page is filled with text, image, vertical-message, system-information and barcode
 * elements, all created through the injected TicketElementFactory. parseTicketLayoutToXml runs the
 * same parse and marshals the result with JAXB.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.api.domain.TicketTemplatePage;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.core.xml.ticket.intf.TicketBarcode;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;
import com.raltarel.qp.core.xml.ticket.intf.TicketFont;
import com.raltarel.qp.core.xml.ticket.intf.TicketImage;
import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TicketTemplateParser extends BaseTicketTemplateParser {

	
	private static final Logger log =  LoggerFactory.getLogger(TicketTemplateParser.class);
	/**
	 * Creates the template, page, font and element objects that the parser fills in; the parser
	 * keeps no other state between calls.
	 */
	private TicketElementFactory ticketElementFactory;
	
	
	public TicketTemplateParser(TicketElementFactory ticketElementFactory) {
		this.ticketElementFactory = ticketElementFactory;
	
	}
	
	/**
	 * Gets the layout of the ticket surface and builds a ticket template from it
	 * 
	 * @param surface - the surface template to build the ticket from
	 * @return the ticket template built from the surface
	 */
	public TicketTemplate parseTicketLayout(com.raltarel.qp.core.api.se.Surface surface){	
		// The template is built before the type check, so a surface that is not a SurfaceTicket
		// gets back the factory's template unfilled.
		TicketTemplate tt = ticketElementFactory.buildTicketTemplate();
		if (surface instanceof SurfaceTicket){
			tt.setId(surface.getId());
			tt.setName(surface.getName());
			tt.setModifyTime(surface.getModifyTime());
			Document doc = Jsoup.parse(surface.getHtml());
			// Only the first start-page div supplies the root style. Its style attribute is turned
			// into a CSS map and applied to the template itself rather than to a page.
			Element dravingCanvas = doc.select("div[type=startpage]").first();
			Map<CSS.Attribute,String> canvasStyleProps = parseStyleAttribute(dravingCanvas);
			applyStyleToRoot(tt, canvasStyleProps);
			// The ticket length decides whether a last page is kept alongside the start page.
			parsePages(doc, tt, ((SurfaceTicket) surface).getTicketLength());
		}
		return tt;
	}


	private void parsePages(Document doc, TicketTemplate tt, TicketLength ticketLength) {
		List<TicketTemplatePage> ticketTemplatePages = new ArrayList<TicketTemplatePage>();
		// div[type] matches every div with a type attribute at any depth. Only those typed
		// startpage, or lastpage when the ticket is DOUBLE, become pages; all others are skipped.
		for (Element page : doc.select("div[type]")){	
			String pageType = page.attr("type");
			String pageName = page.attr("name");
			
			if(null != pageType && (pageType.equals("startpage") 
					|| ticketLength.equals(TicketLength.DOUBLE) && pageType.equals("lastpage"))){					
				List<TicketElement> ticketElements = new ArrayList<TicketElement>();
				// Elements are grouped by kind in this call order, not in their HTML order, so all
				// text elements come before all images, and so on.
				parseTextComponents(ticketElements, page);
				parseImageComponents(ticketElements, page);
				parseVerticalMessageComponents(ticketElements, page);
				parseSystemInformationComponents(ticketElements, page);
				parseBarcodeComponents(ticketElements, page);
				
				TicketTemplatePage ticketTemplatePage = ticketElementFactory.buildTicketTemplatePage();
				ticketTemplatePage.setName(pageName);
				ticketTemplatePage.setType(pageType);
				ticketTemplatePage.setTemplateElements(ticketElements);
				
				// A start page is moved to the front even when it follows the last page in the
				// HTML. For a DOUBLE ticket with lastpage before startpage, the list goes from
				// [lastpage] to [startpage, lastpage].
				if(pageType.equals("startpage") && ticketTemplatePages.size() > 0){
					ticketTemplatePages.add(0, ticketTemplatePage);
				}
				else{
					ticketTemplatePages.add(ticketTemplatePage);
				}
			}

		}
		tt.setTicketTemplatePages(ticketTemplatePages);
	}

	/**
	 * Builds the template through parseTicketLayout and serialises it as indented XML. The JAXB
	 * context is made from the runtime class the factory returned. A failure while creating the
	 * context or the marshaller, or while setting the formatting property, is logged and an empty
	 * string is returned.
	 */
	public String parseTicketLayoutToXml(com.raltarel.qp.core.api.se.Surface surface){
		TicketTemplate dtt = parseTicketLayout(surface);
		JAXBContext jc;
		try {
			jc = JAXBContext.newInstance(dtt.getClass());
		} catch (JAXBException e) {
			log.error("Could not create new JAXB instance of "+TicketTemplate.class.getName(), ExceptionUtil.getQStackTrace(e));
			return "";
		}
		Marshaller marshaller;
		try {
			marshaller = jc.createMarshaller();
		} catch (JAXBException e) {
			log.error("Could not create JAXB marshaller", ExceptionUtil.getQStackTrace(e));
			return "";
		}
		try {
			marshaller.setProperty ("jaxb.formatted.output", true);
		} catch (PropertyException e) {
			log.error("Could not set propertyjaxb.formatted.output", ExceptionUtil.getQStackTrace(e));
			return "";
		}
		StringWriter writerTo = new StringWriter();
		try {
			// If marshalling fails, the error is only logged and whatever text the writer already
			// holds is returned.
			marshaller.marshal (dtt, writerTo);
		} catch (JAXBException e) {
			log.error("Could marshall xml to string", ExceptionUtil.getQStackTrace(e));
		}
		return writerTo.toString();
	}



	private void parseTextComponents(List<TicketElement> ticketElements, Element page) {
		// Each div with class text_component becomes one text element, whose font is derived from
		// the div's CSS style.
		for (Element textDiv : page.select("div.text_component")){
			if (textDiv != null){
				Map<CSS.Attribute,String> textStyleProps = parseStyleAttribute(textDiv);
				// Text stays null for a div without text, and that null is passed on to the
				// factory.
				String text = null;
				if(textDiv.hasText()){
					text = parseTextElement(textDiv);
				}
				TicketFont ticketFont = ticketElementFactory.buildTicketFontElement();
				transformCssFontToXmlValue(textStyleProps, ticketFont);
				TicketTextElement tte = ticketElementFactory.buildTicketTextElement(textDiv, textStyleProps, text, ticketFont);
				ticketElements.add(tte);
			}
		}
	}
	private void parseVerticalMessageComponents(List<TicketElement> ticketElements, Element page) {
		for (Element verticalMessageDiv : page.select("div.vertical_message_component")){
			if (verticalMessageDiv != null){
				Map<CSS.Attribute,String> imageStyleProps = parseStyleAttribute(verticalMessageDiv);
				TicketElement tie = ticketElementFactory.buildTicketVerticalMessageElement(imageStyleProps);
				ticketElements.add(tie);
			}
		}
	}
	private void parseImageComponents(List<TicketElement> ticketElements, Element page) {
		for (Element imageDiv : page.select("div.image_component")){
			if (imageDiv != null){
				Map<CSS.Attribute,String> imageStyleProps = parseStyleAttribute(imageDiv);
				Element imgElement = imageDiv.select("img").first();
				String src = imgElement.attr("src");
				String url = null;
				//Test to exclude presence of request paremeters of the url
				if(src != null){
					// Splitting on '?' drops a query string: "logo.png?v=2" gives ["logo.png",
					// "v=2"] and url "logo.png". A src without '?' is kept whole, while one with
					// two or more '?' leaves url null.
					String[] parts = src.split("\\?");
					if(parts.length == 1 || parts.length == 2){
						url = parts[0];
					}
				}
				TicketImage tie = ticketElementFactory.buildTicketImageElement(imageDiv, imageStyleProps, url);
				ticketElements.add(tie);
			}
		}
	}
	
	private void parseSystemInformationComponents(List<TicketElement> ticketElements, Element page) {
		for (Element systemInformationDiv : page.select("div.system_information_component")){
			if (systemInformationDiv != null){
				Map<CSS.Attribute,String> systemInformationStyleProps = parseStyleAttribute(systemInformationDiv);
				// System-information elements get their font from CSS like text elements do, but
				// carry no parsed text.
				TicketFont font = ticketElementFactory.buildTicketFontElement();
				transformCssFontToXmlValue(systemInformationStyleProps, font);
				TicketTextElement tte = ticketElementFactory.buildTicketSystemInformationElement(systemInformationDiv, systemInformationStyleProps, font);
				ticketElements.add(tte);
			}
		}
	}
	
	private void parseBarcodeComponents(List<TicketElement> ticketElements, Element page) {
		for (Element barcodeDiv : page.select("div.barcode_component")){
			if (barcodeDiv != null){
				Map<CSS.Attribute,String> barcodeStyleProps = parseStyleAttribute(barcodeDiv);
				TicketFont font = ticketElementFactory.buildTicketFontElement();
				// The barcode_type attribute becomes the font name and the size is fixed at 16.
				// Unlike text elements, this font is not derived from the CSS style.
				String realFontName = barcodeDiv.attr("barcode_type");
				font.setName(realFontName);
				font.setSize(16);
				TicketBarcode ticketBarcode = ticketElementFactory.buildTicketBarcodeElement(barcodeDiv, barcodeStyleProps, font);
				ticketElements.add(ticketBarcode);
			}
		}
	}
	
}
