/*
 * Turns the pieces of a parsed ticket page into concrete ticket objects from the
 * com.raltarel.qp.core.xml.ticket package. Those pieces are a jsoup Element, its CSS style values
 * in a map keyed by CSS.Attribute, and for some elements a font, text or url. Callers first obtain
 * a font from buildTicketFontElement and then pass it to the text, barcode and system-information
 * builders, which cast it to TicketFontXml. Every numeric value is converted by helpers inherited
 * from BaseTicketElementFactory. The class declares no fields, and each method returns a new
 * object.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.api.domain.TicketTemplatePage;
import com.raltarel.qp.core.xml.ticket.TicketBarcodeXml;
import com.raltarel.qp.core.xml.ticket.TicketFontXml;
import com.raltarel.qp.core.xml.ticket.TicketImageXml;
import com.raltarel.qp.core.xml.ticket.TicketSystemInformationXml;
import com.raltarel.qp.core.xml.ticket.TicketTemplatePageXml;
import com.raltarel.qp.core.xml.ticket.TicketTemplateXml;
import com.raltarel.qp.core.xml.ticket.TicketTextXml;
import com.raltarel.qp.core.xml.ticket.TicketVerticalMessageXml;
import com.raltarel.qp.core.xml.ticket.intf.TicketBarcode;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;
import com.raltarel.qp.core.xml.ticket.intf.TicketFont;
import com.raltarel.qp.core.xml.ticket.intf.TicketImage;
import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;

import java.util.Map;

import org.jsoup.nodes.Element;

public class TicketElementFactoryV1 extends BaseTicketElementFactory implements TicketElementFactory {

	@Override
	public TicketTemplate buildTicketTemplate() {
		return new TicketTemplateXml();
	}

	@Override
	public TicketTemplatePage buildTicketTemplatePage() {
		return new TicketTemplatePageXml();
	}

	/**
	 * The TicketFontXml made here is the type that the text, barcode and system-information
	 * builders cast their font argument to. A font object of any other class makes those casts
	 * throw ClassCastException.
	 */
	@Override
	public TicketFont buildTicketFontElement() {
		return new TicketFontXml();
	}

	/**
	 * Only the four box values are read from the map, each converted by
	 * transformCssDimensionValueToXmlValue with 0 as its second argument. The remaining
	 * constructor arguments are fixed at 0, an empty string and 0. No element is passed in, so no
	 * rotation or other attribute is read.
	 */
	@Override
	public TicketElement buildTicketVerticalMessageElement(Map<CSS.Attribute, String> imageStyleProps) {
		return new TicketVerticalMessageXml(
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.WIDTH), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.HEIGHT), 0), 0, "", 0);
	}

	/**
	 * Position, size and z-index come from the style map, while rotation and scaling are read from
	 * imageDiv itself, and url is passed on unchanged. For a standard Map, a key that is absent
	 * reaches the helper as null.
	 */
	@Override
	public TicketImage buildTicketImageElement(Element imageDiv, Map<CSS.Attribute, String> imageStyleProps, String url) {
		return new TicketImageXml(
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
	 * Left, top, text-align and z-index come from the style map. Width and height are read as
	 * attributes of systemInformationDiv, named by CSS.Attribute.WIDTH and HEIGHT, and their unit
	 * is stripped by removeLengthUnitFromValue before conversion. jsoup's attr returns an empty
	 * string for an absent attribute, so a div without them, or without information, passes an
	 * empty string on.
	 */
	@Override
	public TicketTextElement buildTicketSystemInformationElement(Element systemInformationDiv, Map<CSS.Attribute, String> systemInformationStyleProps, TicketFont font) {
		return new TicketSystemInformationXml(
				this.transformCssDimensionValueToXmlValue(systemInformationStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(systemInformationStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(systemInformationDiv.attr(CSS.Attribute.WIDTH.toString())), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(systemInformationDiv.attr(CSS.Attribute.HEIGHT.toString())), 0),
				this.transformCssTextAlignToXmlValue(systemInformationStyleProps.get(CSS.Attribute.TEXT_ALIGN)),
				this.transformRotationAttributeToXmlValue(systemInformationDiv),
				this.transformSystemInformationAttributeToXmlValue(systemInformationDiv.attr("information")),
				(TicketFontXml) font,
				this.transformCssDimensionValueToXmlValue(systemInformationStyleProps.get(CSS.Attribute.Z_INDEX), 0));
	}

	/**
	 * The barcode takes its whole box from the style map, not from element attributes. Its content
	 * comes from the information attribute through the same helper the system-information builder
	 * uses. The checksum flag is true only when barcode_checksum equals "true" ignoring case, so
	 * "TRUE" gives true, while "yes", "1" or a missing attribute give false.
	 */
	@Override
	public TicketBarcode buildTicketBarcodeElement(Element barcodeDiv, Map<CSS.Attribute, String> barcodeStyleProps, TicketFont font) {
		return new TicketBarcodeXml(
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.WIDTH), 0),
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.HEIGHT), 0),
				this.transformCssTextAlignToXmlValue(barcodeStyleProps.get(CSS.Attribute.TEXT_ALIGN)),
				this.transformRotationAttributeToXmlValue(barcodeDiv),
				this.transformSystemInformationAttributeToXmlValue(barcodeDiv.attr("information")),
				(TicketFontXml) font,
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.Z_INDEX), 0),
				Boolean.parseBoolean(barcodeDiv.attr("barcode_checksum")));
	}

	/**
	 * jsoup's hasText is true only when textDiv or one of its descendants holds non-whitespace
	 * text. So the caller's text is kept only in that case, and a div holding just spaces yields
	 * "" even when text is not empty. Width and height come from the div's own attributes, as in
	 * the system-information builder.
	 */
	@Override
	public TicketTextElement buildTicketTextElement(Element textDiv, Map<CSS.Attribute, String> textStyleProps, String text, TicketFont ticketFont) {
		return new TicketTextXml(
				this.transformCssDimensionValueToXmlValue(textStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(textStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(textDiv.attr(CSS.Attribute.WIDTH.toString())), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(textDiv.attr(CSS.Attribute.HEIGHT.toString())), 0),
				this.transformCssTextAlignToXmlValue(textStyleProps.get(CSS.Attribute.TEXT_ALIGN)),
				this.transformRotationAttributeToXmlValue(textDiv),
				textDiv.hasText() ? text : "",
				(TicketFontXml) ticketFont,
				this.transformCssDimensionValueToXmlValue(textStyleProps.get(CSS.Attribute.Z_INDEX), 0));
	}
}
