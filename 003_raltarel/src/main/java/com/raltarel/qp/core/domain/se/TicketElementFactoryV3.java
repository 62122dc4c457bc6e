/*
 * Builds the ticket objects in the com.raltarel.qp.core.xml.ticket.v3 package from a parsed page.
 * Each builder reads a jsoup Element together with its CSS style values, keyed by CSS.Attribute.
 * Values pass through conversion helpers inherited from BaseTicketElementFactory before reaching a
 * V3 constructor. The system-information builder also reads a data-max-rows attribute and passes
 * it as an extra trailing argument. Fonts come from buildTicketFontElement and are cast to
 * TicketFontXmlV3 by the builders that take one. The class holds no fields of its own.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.api.domain.TicketTemplatePage;
import com.raltarel.qp.core.xml.ticket.intf.TicketBarcode;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;
import com.raltarel.qp.core.xml.ticket.intf.TicketFont;
import com.raltarel.qp.core.xml.ticket.intf.TicketImage;
import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;
import com.raltarel.qp.core.xml.ticket.v3.TicketBarcodeXmlV3;
import com.raltarel.qp.core.xml.ticket.v3.TicketFontXmlV3;
import com.raltarel.qp.core.xml.ticket.v3.TicketImageXmlV3;
import com.raltarel.qp.core.xml.ticket.v3.TicketSystemInformationXmlV3;
import com.raltarel.qp.core.xml.ticket.v3.TicketTemplatePageXmlV3;
import com.raltarel.qp.core.xml.ticket.v3.TicketTemplateXmlV3;
import com.raltarel.qp.core.xml.ticket.v3.TicketTextXmlV3;
import com.raltarel.qp.core.xml.ticket.v3.TicketVerticalMessageXmlV3;

import java.util.Map;

import org.jsoup.nodes.Element;

public class TicketElementFactoryV3 extends BaseTicketElementFactory implements TicketElementFactory {

	@Override
	public TicketTemplate buildTicketTemplate() {
		return new TicketTemplateXmlV3();
	}

	@Override
	public TicketTemplatePage buildTicketTemplatePage() {
		return new TicketTemplatePageXmlV3();
	}

	/**
	 * The returned TicketFontXmlV3 is the class that the system-information, barcode and text
	 * builders cast their font to. Passing a font of another class to them throws
	 * ClassCastException.
	 */
	@Override
	public TicketFont buildTicketFontElement() {
		return new TicketFontXmlV3();
	}

	/**
	 * Reads only left, top, width and height from the map, converting each with 0 as the helper's
	 * second argument. The rest of the constructor is filled with the constants 0, "" and 0, since
	 * this builder receives no element to read them from.
	 */
	@Override
	public TicketElement buildTicketVerticalMessageElement(Map<CSS.Attribute, String> imageStyleProps) {
		return new TicketVerticalMessageXmlV3(
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.WIDTH), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.HEIGHT), 0), 0, "", 0);
	}

	/**
	 * Reads position, size and z-index from the style map, and rotation and scaling from the image
	 * element's attributes. The url is forwarded untouched. A missing map key reaches the
	 * conversion helper as null, because a standard Map.get returns null for absent keys.
	 */
	@Override
	public TicketImage buildTicketImageElement(Element imageDiv, Map<CSS.Attribute, String> imageStyleProps, String url) {
		return new TicketImageXmlV3(
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.WIDTH), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.HEIGHT), 0),
				this.transformRotationAttributeToXmlValue(imageDiv),
				this.transformScalingAttributeToXmlValue(imageDiv),
				url,
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.Z_INDEX), 0));
	}

	/**
	 * The width and height attributes of systemInformationDiv, with the unit stripped, are used
	 * instead of the style map. The last argument is the data-max-rows attribute, converted by
	 * transformAttributeValueToInt with 1 as its third argument. As with information, jsoup's attr
	 * yields "" for a missing attribute.
	 */
	@Override
	public TicketTextElement buildTicketSystemInformationElement(Element systemInformationDiv, Map<CSS.Attribute, String> systemInformationStyleProps, TicketFont font) {
		return new TicketSystemInformationXmlV3(
				this.transformCssDimensionValueToXmlValue(systemInformationStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(systemInformationStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(systemInformationDiv.attr(CSS.Attribute.WIDTH.toString())), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(systemInformationDiv.attr(CSS.Attribute.HEIGHT.toString())), 0),
				this.transformCssTextAlignToXmlValue(systemInformationStyleProps.get(CSS.Attribute.TEXT_ALIGN)),
				this.transformRotationAttributeToXmlValue(systemInformationDiv),
				this.transformSystemInformationAttributeToXmlValue(systemInformationDiv.attr("information")),
				(TicketFontXmlV3) font,
				this.transformCssDimensionValueToXmlValue(systemInformationStyleProps.get(CSS.Attribute.Z_INDEX), 0),
				this.transformAttributeValueToInt(systemInformationDiv, "data-max-rows", 1));
	}

	/**
	 * The whole barcode box comes from the style map, and its content from the information
	 * attribute through the system-information helper. Boolean.parseBoolean makes the checksum
	 * flag true only for "true" in any case, so "True" enables it, while "on" or an absent
	 * attribute disables it.
	 */
	@Override
	public TicketBarcode buildTicketBarcodeElement(Element barcodeDiv, Map<CSS.Attribute, String> barcodeStyleProps, TicketFont font) {
		return new TicketBarcodeXmlV3(
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.WIDTH), 0),
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.HEIGHT), 0),
				this.transformCssTextAlignToXmlValue(barcodeStyleProps.get(CSS.Attribute.TEXT_ALIGN)),
				this.transformRotationAttributeToXmlValue(barcodeDiv),
				this.transformSystemInformationAttributeToXmlValue(barcodeDiv.attr("information")),
				(TicketFontXmlV3) font,
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.Z_INDEX), 0),
				Boolean.parseBoolean(barcodeDiv.attr("barcode_checksum")));
	}

	/**
	 * The size is read from textDiv's width and height attributes rather than from the style map.
	 * hasText is false when the div and its descendants hold only whitespace, and in that case an
	 * empty string replaces the given text.
	 */
	@Override
	public TicketTextElement buildTicketTextElement(Element textDiv, Map<CSS.Attribute, String> textStyleProps, String text, TicketFont ticketFont) {
		return new TicketTextXmlV3(
				this.transformCssDimensionValueToXmlValue(textStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(textStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(textDiv.attr(CSS.Attribute.WIDTH.toString())), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(textDiv.attr(CSS.Attribute.HEIGHT.toString())), 0),
				this.transformCssTextAlignToXmlValue(textStyleProps.get(CSS.Attribute.TEXT_ALIGN)),
				this.transformRotationAttributeToXmlValue(textDiv),
				textDiv.hasText() ? text : "",
				(TicketFontXmlV3) ticketFont,
				this.transformCssDimensionValueToXmlValue(textStyleProps.get(CSS.Attribute.Z_INDEX), 0));
	}
}
