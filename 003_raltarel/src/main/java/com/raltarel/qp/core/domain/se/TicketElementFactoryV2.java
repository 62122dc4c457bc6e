/*
 * Maps a parsed ticket page onto the classes in the com.raltarel.qp.core.xml.ticket.v2 package.
 * Each builder reads positions and sizes from a style map keyed by CSS.Attribute and from
 * attributes of a jsoup Element. It converts them through helpers inherited from
 * BaseTicketElementFactory and calls the matching V2 constructor. The font returned by
 * buildTicketFontElement is meant to be passed back into the text, barcode and system-information
 * builders, which cast it to TicketFontXmlV2. No fields are declared, and every call creates a
 * fresh object.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.api.domain.TicketTemplatePage;
import com.raltarel.qp.core.xml.ticket.intf.TicketBarcode;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;
import com.raltarel.qp.core.xml.ticket.intf.TicketFont;
import com.raltarel.qp.core.xml.ticket.intf.TicketImage;
import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;
import com.raltarel.qp.core.xml.ticket.v2.TicketBarcodeXmlV2;
import com.raltarel.qp.core.xml.ticket.v2.TicketFontXmlV2;
import com.raltarel.qp.core.xml.ticket.v2.TicketImageXmlV2;
import com.raltarel.qp.core.xml.ticket.v2.TicketSystemInformationXmlV2;
import com.raltarel.qp.core.xml.ticket.v2.TicketTemplatePageXmlV2;
import com.raltarel.qp.core.xml.ticket.v2.TicketTemplateXmlV2;
import com.raltarel.qp.core.xml.ticket.v2.TicketTextXmlV2;
import com.raltarel.qp.core.xml.ticket.v2.TicketVerticalMessageXmlV2;

import java.util.Map;

import org.jsoup.nodes.Element;

public class TicketElementFactoryV2 extends BaseTicketElementFactory implements TicketElementFactory {

	@Override
	public TicketTemplate buildTicketTemplate() {
		return new TicketTemplateXmlV2();
	}

	@Override
	public TicketTemplatePage buildTicketTemplatePage() {
		return new TicketTemplatePageXmlV2();
	}

	/**
	 * The text-like builders below cast their TicketFont argument to TicketFontXmlV2. A font made
	 * by this method satisfies that cast, while one of another concrete class throws
	 * ClassCastException.
	 */
	@Override
	public TicketFont buildTicketFontElement() {
		return new TicketFontXmlV2();
	}

	/**
	 * Despite the parameter name, this builds a vertical message. Left, top, width and height are
	 * read from the map, each converted with 0 as the helper's second argument. The last three
	 * constructor arguments are constants (0, "" and 0), because no element is supplied from which
	 * to read them.
	 */
	@Override
	public TicketElement buildTicketVerticalMessageElement(Map<CSS.Attribute, String> imageStyleProps) {
		return new TicketVerticalMessageXmlV2(
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.WIDTH), 0),
				this.transformCssDimensionValueToXmlValue(imageStyleProps.get(CSS.Attribute.HEIGHT), 0), 0, "", 0);
	}

	/**
	 * Rotation and scaling come from attributes on imageDiv, and the four box values and z-index
	 * come from the style map. The url string is handed to the constructor as given.
	 */
	@Override
	public TicketImage buildTicketImageElement(Element imageDiv, Map<CSS.Attribute, String> imageStyleProps, String url) {
		return new TicketImageXmlV2(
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
	 * Width and height are not looked up in the style map. They are taken from
	 * systemInformationDiv's width and height attributes and stripped of their length unit before
	 * conversion. The information attribute selects the content, and jsoup returns "" when it is
	 * missing, so the helper receives an empty string rather than null.
	 */
	@Override
	public TicketTextElement buildTicketSystemInformationElement(Element systemInformationDiv, Map<CSS.Attribute, String> systemInformationStyleProps, TicketFont font) {
		return new TicketSystemInformationXmlV2(
				this.transformCssDimensionValueToXmlValue(systemInformationStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(systemInformationStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(systemInformationDiv.attr(CSS.Attribute.WIDTH.toString())), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(systemInformationDiv.attr(CSS.Attribute.HEIGHT.toString())), 0),
				this.transformCssTextAlignToXmlValue(systemInformationStyleProps.get(CSS.Attribute.TEXT_ALIGN)),
				this.transformRotationAttributeToXmlValue(systemInformationDiv),
				this.transformSystemInformationAttributeToXmlValue(systemInformationDiv.attr("information")),
				(TicketFontXmlV2) font,
				this.transformCssDimensionValueToXmlValue(systemInformationStyleProps.get(CSS.Attribute.Z_INDEX), 0));
	}

	/**
	 * Unlike the text builders, all four box values for the barcode are read from the style map.
	 * The checksum flag uses Boolean.parseBoolean, so only "true" in any letter case enables it.
	 * An absent barcode_checksum attribute comes back from jsoup as "" and therefore yields false.
	 */
	@Override
	public TicketBarcode buildTicketBarcodeElement(Element barcodeDiv, Map<CSS.Attribute, String> barcodeStyleProps, TicketFont font) {
		return new TicketBarcodeXmlV2(
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.WIDTH), 0),
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.HEIGHT), 0),
				this.transformCssTextAlignToXmlValue(barcodeStyleProps.get(CSS.Attribute.TEXT_ALIGN)),
				this.transformRotationAttributeToXmlValue(barcodeDiv),
				this.transformSystemInformationAttributeToXmlValue(barcodeDiv.attr("information")),
				(TicketFontXmlV2) font,
				this.transformCssDimensionValueToXmlValue(barcodeStyleProps.get(CSS.Attribute.Z_INDEX), 0),
				Boolean.parseBoolean(barcodeDiv.attr("barcode_checksum")));
	}

	/**
	 * The text argument is used only when hasText finds non-whitespace text inside textDiv or its
	 * children. Otherwise an empty string is stored, for example when the div contains only a line
	 * break. The size comes from the div's own width and height attributes with their unit
	 * removed.
	 */
	@Override
	public TicketTextElement buildTicketTextElement(Element textDiv, Map<CSS.Attribute, String> textStyleProps, String text, TicketFont ticketFont) {
		return new TicketTextXmlV2(
				this.transformCssDimensionValueToXmlValue(textStyleProps.get(CSS.Attribute.LEFT), 0),
				this.transformCssDimensionValueToXmlValue(textStyleProps.get(CSS.Attribute.TOP), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(textDiv.attr(CSS.Attribute.WIDTH.toString())), 0),
				this.transformCssDimensionValueToXmlValue(removeLengthUnitFromValue(textDiv.attr(CSS.Attribute.HEIGHT.toString())), 0),
				this.transformCssTextAlignToXmlValue(textStyleProps.get(CSS.Attribute.TEXT_ALIGN)),
				this.transformRotationAttributeToXmlValue(textDiv),
				textDiv.hasText() ? text : "",
				(TicketFontXmlV2) ticketFont,
				this.transformCssDimensionValueToXmlValue(textStyleProps.get(CSS.Attribute.Z_INDEX), 0));
	}
}
