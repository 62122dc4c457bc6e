/*
 * Parsing helpers shared by ticket template parsers. parseStyleAttribute splits an element's
 * inline style into a map keyed by CSS.Attribute and strips px from sizes and positions. The other
 * helpers read that map to fill a TicketFont or set the template's height and width, or turn
 * alignment and dimension strings into XML values. Parsing is lenient: unknown properties are
 * dropped and most bad numbers fall back to defaults.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.core.api.se.TicketTemplateConstants;
import com.raltarel.qp.core.xml.ticket.intf.TicketFont;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base ticket template parser;
 * Has all shared utils methods for the ticket template parser object
 *
 */
public abstract class BaseTicketTemplateParser {

	private static Logger log = LoggerFactory.getLogger( BaseTicketTemplateParser.class );

	/**
	 * Returns the text of a text element in a form template <div data-qid="text" ...><div class="text" ...>text</div></div>
	 * <p>
	 * <br> tags become line breaks and span tags are removed
	 */
	protected String parseTextElement( Element textDiv ) {
		// Line breaks are swapped for a placeholder before span tags are stripped and entities
		// unescaped, then turned into newlines, so "a<br/>b<span>c</span>" becomes "a", a newline,
		// then "bc".
		return StringEscapeUtils.unescapeHtml(
				textDiv.html().replaceAll( "(?i)<br[^>]*>", "br2n" ).replaceAll( "(?i)<span[^>]*>", "" ).replaceAll("(?i)</span[^>]*>", "")
						.replaceAll( "br2n", "\n" )
		);
	}

	/**
	 * Expects the map from parseStyleAttribute, where font size has already lost its px. The first
	 * family in the list is used, so "Arial, sans-serif" gives "Arial". A non-integer size becomes
	 * 0. Any weight or style other than "normal", such as "bold", "700" or "italic", sets bold or
	 * italic.
	 */
	protected void transformCssFontToXmlValue( Map<CSS.Attribute, String> textStyleProps, TicketFont ticketFont ) {
		String fontFamily = textStyleProps.get( CSS.Attribute.FONT_FAMILY );
		if (null != fontFamily && !"".equals( fontFamily )) {
			String font = fontFamily.substring( 0, fontFamily.contains( "," ) ? fontFamily.indexOf( "," ) : fontFamily.length() );
			if (null != font && !"".equals( font )) {
				ticketFont.setName( font );
			}
		}
		String fontSizeStr = textStyleProps.get( CSS.Attribute.FONT_SIZE );
		if (null != fontSizeStr) {
			try {
				ticketFont.setSize( Integer.parseInt( fontSizeStr ) );
			} catch (NumberFormatException e) {
				ticketFont.setSize( 0 );
			}
		}

		String fontWeightStr = textStyleProps.get( CSS.Attribute.FONT_WEIGHT );
		if (null != fontWeightStr) {
			try {
				ticketFont.setBold( fontWeightStr.equals( "normal" ) ? false : true );
			} catch (NumberFormatException e) {
				ticketFont.setBold( false );
			}
		}

		String fontStyleStr = textStyleProps.get( CSS.Attribute.FONT_STYLE );
		if (null != fontStyleStr) {
			try {
				ticketFont.setItalic( fontStyleStr.equals( "normal" ) ? false : true );
			} catch (NumberFormatException e) {
				ticketFont.setItalic( false );
			}
		}
	}

	/**
	 * Same mapping as in BaseTicketElementFactory: a lowercase first character picks C, J, L or R,
	 * and anything else gives L.
	 */
	protected char transformCssTextAlignToXmlValue( String horizontalTextAlignStr ) {
		char alignment = 'L';

		if (null != horizontalTextAlignStr) {
			try {
				switch (horizontalTextAlignStr.charAt( 0 )) {
					case 'c':
						alignment = 'C';
						break;
					case 'j':
						alignment = 'J';
						break;
					case 'l':
						alignment = 'L';
						break;
					case 'r':
						alignment = 'R';
						break;
					default:
						alignment = 'L';
						break;
				}
			} catch (NumberFormatException e) {
				alignment = 'L';
			}
		}
		return alignment;
	}

	/**
	 * Integer first, then rounded double, then default: "7.5" gives 8 and "auto" gives
	 * defaultDimension.
	 */
	protected int transformCssDimensionValueToXmlValue( String componentDimension, int defaultDimension ) {
		Integer parsedDimension = defaultDimension;
		if (null != componentDimension) {
			try {
				parsedDimension = Integer.parseInt( componentDimension );
			} catch (NumberFormatException e) {
				log.debug( "Failed to parse the dimension " + componentDimension + " as an integer. The dimension will be rounded to the nearest integer." );
				try {
					Double parsedDoubleDimension = Double.parseDouble( componentDimension );
					parsedDimension = (int)Math.round( parsedDoubleDimension );
				} catch (NumberFormatException nfe) {
					log.debug( "Failed to parse the dimension " + componentDimension + " as a double. The dimension will be set to its default value:" + defaultDimension + "." );
				}
			}
		}
		return parsedDimension;
	}

	/**
	 * A missing, empty or non-integer height or width falls back to the template default, so a map
	 * holding only HEIGHT "300" sets height 300 and the default width.
	 */
	protected void applyStyleToRoot( TicketTemplate dtt, Map<CSS.Attribute, String> styleProperties ) {

		String height = styleProperties.get( CSS.Attribute.HEIGHT );
		try {
			dtt.setHeight( height != null && !"".equals( height ) ? Integer.parseInt( height ) : TicketTemplateConstants.DEFAULT_TICKET_HEIGHT );
		} catch (NumberFormatException e) {
			dtt.setHeight( TicketTemplateConstants.DEFAULT_TICKET_HEIGHT );
		}

		String width = styleProperties.get( CSS.Attribute.WIDTH );
		try {
			dtt.setWidth( width != null && !"".equals( width ) ? Integer.parseInt( width ) : TicketTemplateConstants.DEFAULT_TICKET_WIDTH );
		} catch (NumberFormatException e) {
			dtt.setWidth( TicketTemplateConstants.DEFAULT_TICKET_WIDTH );
		}

	}

	/**
	 * Each declaration is split on ';' and then ':', and it is kept only when it has exactly
	 * CSS_STYLE_PROPERTY_LENGTH parts, non-empty first and second parts, and a key known to
	 * CSS.getAttribute. The key is lowercased and both sides are trimmed. A null element or empty
	 * style yields an empty map, and a later valid duplicate overwrites an earlier one.
	 */
	protected Map<CSS.Attribute, String> parseStyleAttribute( Element elem ) {
		Map<CSS.Attribute, String> styleAttributes = new HashMap<>();
		if (null != elem) {
			String style = elem.attr( "style" );
			if (null != style && !"".equals( style )) {
				String[] cssProps = style.split( ";" );
				for (String cssProp : cssProps) {
					if (!"".equals( cssProp )) {
						String[] styleProperty = cssProp.split( ":" );
						if (null != styleProperty
								&& styleProperty.length == CSS.Attribute.CSS_STYLE_PROPERTY_LENGTH
								&& !"".equals( styleProperty[0] ) && !"".equals( styleProperty[1] )) {
							
							String key = styleProperty[0].toLowerCase().trim();
							String val = styleProperty[1].trim();
							
							CSS.Attribute attrib = CSS.getAttribute( key );
							if ( attrib != null )
							{
								if ( CSS.getAttribute( key ).equals( CSS.Attribute.HEIGHT ) ) {
									// Height and width are kept only with a px unit after at least
									// one character: "width:100px; height:auto" keeps width "100"
									// and drops height, so applyStyleToRoot uses the default
									// height.
									if ( val.indexOf( "px" ) > 0) 
									{
										val = removeLengthUnitFromValue(val);
										styleAttributes.put( CSS.Attribute.HEIGHT, val );
									}
								} else if (CSS.getAttribute( key ).equals( CSS.Attribute.WIDTH )) {
									if ( val.indexOf( "px" ) > 0)
									{
										val = removeLengthUnitFromValue(val);
										styleAttributes.put( CSS.Attribute.WIDTH, val );
									}
								} else if (CSS.getAttribute( key ).equals( CSS.Attribute.LEFT )) {
									// Left, top and font size lose their px unit but are also kept
									// without one, so "top:0" is stored as "0".
									val = removeLengthUnitFromValue(val);
									styleAttributes.put( CSS.Attribute.LEFT, val );
								} else if (CSS.getAttribute( key ).equals( CSS.Attribute.TOP )) {
									val = removeLengthUnitFromValue(val);
									styleAttributes.put( CSS.Attribute.TOP, val );
								} else if (CSS.getAttribute( key ).equals( CSS.Attribute.TEXT_ALIGN )) {
									// Text alignment, font family, weight and style, and z-index
									// are stored as written.
									styleAttributes.put( CSS.Attribute.TEXT_ALIGN, val );
								} else if (CSS.getAttribute( key ).equals( CSS.Attribute.FONT_FAMILY )) {
									styleAttributes.put( CSS.Attribute.FONT_FAMILY, val );
								} else if (CSS.getAttribute( key ).equals( CSS.Attribute.FONT_SIZE )) {
									val = removeLengthUnitFromValue(val);
									styleAttributes.put( CSS.Attribute.FONT_SIZE, val );
								} else if (CSS.getAttribute( key ).equals( CSS.Attribute.FONT_WEIGHT )) {
									styleAttributes.put( CSS.Attribute.FONT_WEIGHT, val );
								} else if (CSS.getAttribute( key ).equals( CSS.Attribute.FONT_STYLE )) {
									styleAttributes.put( CSS.Attribute.FONT_STYLE, val );
								} else if (CSS.getAttribute( key ).equals( CSS.Attribute.Z_INDEX )) {
									styleAttributes.put( CSS.Attribute.Z_INDEX, val );
								}
							}
						}
					}
				}
			}
		}
		return styleAttributes;
	}

	protected String removeLengthUnitFromValue( String val ) {
		// values without a px unit (e.g. "0") are returned unchanged
		int unitIndex = val.indexOf( "px" );
		return unitIndex >= 0 ? val.substring( 0, unitIndex ) : val;
	}
}
