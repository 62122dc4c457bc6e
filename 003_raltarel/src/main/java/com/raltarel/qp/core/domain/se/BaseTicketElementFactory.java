/*
 * Shared helpers that turn ticket element attributes and CSS values, read from jsoup elements,
 * into values for the ticket XML. Most converters fall back to a default on missing or unparseable
 * input and log the failure instead of throwing.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.core.domain.ticket.TicketTemplateSystemInformationType;
import com.raltarel.qp.core.util.ExceptionUtil;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseTicketElementFactory {

	private static Logger log = LoggerFactory.getLogger( BaseTicketElementFactory.class );
	
	
	/**
	 * Tries an integer first, then a rounded double, then the default: "12" gives 12, "12.6" gives
	 * 13, "12px" gives defaultDimension.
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
	 * The attribute counts quarter turns: "1" gives 90 and "3" gives 270, while "4" or "-1" fall
	 * outside the allowed set and become 0, as does an unparseable value.
	 */
	protected int transformRotationAttributeToXmlValue( Element element ) {
		int rotation = 0;
		String rotationAttribute = element.attr( "rotation" );
		if (null != rotationAttribute && !rotationAttribute.equals( "" )) {
			try {
				rotation = Integer.parseInt( rotationAttribute );
				rotation = rotation * 90;
				// only rotations of 0, 90, 180 and 270 degrees are supported
				if (!(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270)) {
					rotation = 0;
				}
			} catch (NumberFormatException nfe) {
				log.error( "Could not parse rotation attribute value", ExceptionUtil.getQStackTrace( nfe ) );
			}
			
		}
		return rotation;
	}

	/**
	 * Only center, fit, fill and stretch are kept; a missing, empty or other value becomes fit.
	 */
	protected String transformScalingAttributeToXmlValue( Element element ) {
		String scaling = "fit"; // default value
		String scalingAttributeValue = element.attr( "scaling" );
		if (null != scalingAttributeValue && !scalingAttributeValue.equals( "" )) {
			scaling = scalingAttributeValue;
			if (!(scaling.equals( "center" ) || scaling.equals( "fit" ) || scaling.equals( "fill" ) || scaling.equals( "stretch" ))) {
				scaling = "fit";
			}
		}
		return scaling;
	}

	/**
	 * Only the first character decides, and it must be lowercase: "center" gives 'C', while
	 * "Center" or null gives 'L'.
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
	 * Cuts at the first "px", so "24px" gives "24"; val must contain "px".
	 */
	protected String removeLengthUnitFromValue( String val ) {
		return val.substring( 0, val.indexOf( "px" ) );
	}

	/**
	 * Prefixes the value with "prm:". A value equal to a system information type name yields that
	 * name, and any other value passes through unchanged.
	 */
	protected String transformSystemInformationAttributeToXmlValue(String systemInformationAttribute) {
		TicketTemplateSystemInformationType ticketTemplateSystemInformationType = null;
		if (null != systemInformationAttribute) {
			for (TicketTemplateSystemInformationType systemInformationType : TicketTemplateSystemInformationType
					.values()) {
				if (systemInformationType.getName().equals( systemInformationAttribute )) {
					ticketTemplateSystemInformationType = systemInformationType;
				}
			}
		}
		return "prm"
				+ (ticketTemplateSystemInformationType == null ? ":" + systemInformationAttribute : ":"
						+ ticketTemplateSystemInformationType.getName());
	}

	/**
	 * Reads the named attribute as an int, keeping defaultValue when the attribute is empty or not
	 * an integer.
	 */
	protected int transformAttributeValueToInt( Element element, String attributeName, int defaultValue ) {
		int maxRows = defaultValue;
		String attributeValue = element.attr( attributeName );
		if (!StringUtils.isEmpty( attributeValue )) {
			try {
				maxRows = Integer.parseInt( attributeValue );
			} catch (NumberFormatException e) {
				log.error( "Could not parse value for attribute '" + attributeName + "'. Using default value '" + defaultValue);
			}
		}
		return maxRows;
	}
}
