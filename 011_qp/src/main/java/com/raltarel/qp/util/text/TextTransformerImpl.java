/*
 * Renders text into bitmap images with Java2D. toMonochromeImage draws black text on a cleared
 * binary image: each newline-separated line is drawn at a fixed start point, and the baseline
 * steps down by the font size for the next line. renderTextElement draws a ticket text element
 * into a transparent ARGB canvas, then returns a subimage cropped around the drawn text. The
 * canvas width comes from the element's rotation and alignment, and the crop's start x must match
 * where the pen placed the text. The public static width and x helpers let callers size the canvas
 * and place the cropped image on a template.
 */
package com.raltarel.qp.util.text;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.cms.util.image.ImageInfo;
import com.raltarel.qp.core.common.Tuple;
import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;
import com.raltarel.qp.core.xml.ticket.tmp.InternalTicketTextElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;

import org.apache.commons.lang.StringUtils;

public class TextTransformerImpl implements TextTransformer {

	public static final String LINE_SEPARATOR = "\n"; //$NON-NLS-1$
	/**
	 * On a TYPE_BYTE_BINARY image these two colours map to the two entries of the default black
	 * and white palette.
	 */
	private final Color BACKGROUND_WHITE = new Color(255, 255, 255);
	private final Color TEXT_BLACK = new Color(0, 0, 0);
	// points per inch in the Java default DPI (dots per inch)
	private static final int POINTS_PER_INCH = 72;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BufferedImage toMonochromeImage(TextInfo textInfo, ImageInfo imageInfo) {
		// draw black text on a white binary image
		BufferedImage bufferedImage = createBufferedImage(imageInfo, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setBackground(BACKGROUND_WHITE);
		graphics2D.setColor(TEXT_BLACK);
		
		Font font = new Font(textInfo.getFontFamily(), textInfo.getFontStyle(), textInfo.getFontSize());
		graphics2D.setFont(font);
		// clearRect fills with the background set above, so setBackground must come first; a new
		// binary image starts with all bits zero, which this palette shows as black.
		graphics2D.clearRect(0, 0, imageInfo.getWidth(), imageInfo.getHeight());
		
		// Null or empty text yields a blank white image of the full requested size.
		if (textInfo.getTextValue() != null && !textInfo.getTextValue().isEmpty()) {
			drawText(graphics2D, textInfo, imageInfo);
		}

		return bufferedImage;
	}

	/**
	 * Width and height come straight from imageInfo, so a zero or negative size makes the
	 * BufferedImage constructor throw IllegalArgumentException.
	 */
	BufferedImage createBufferedImage(ImageInfo imageInfo, int typeByte) {
		return new BufferedImage(imageInfo.getWidth(), imageInfo.getHeight(), typeByte);
	}
	
	private void drawText(Graphics2D graphics2D, TextInfo textInfo, ImageInfo imageInfo) {
		// StringUtils.split treats adjacent separators as one and drops empty tokens, so "A\n\nB"
		// draws two lines with no blank line between them.
		String[] messageLines = StringUtils.split(textInfo.getTextValue(), LINE_SEPARATOR);
		// drawString takes a baseline, so yStart is the baseline of the first line, not the top of
		// its glyphs.
		int y = imageInfo.getyStart();
		for (String messageLine : messageLines) {
			int xOffsetPixels = calculateXOffset(messageLine, textInfo.getAlignment(), imageInfo, graphics2D);
			graphics2D.drawString(messageLine, xOffsetPixels, y);
			// Move the baseline down by the font size for the next line.
			y += textInfo.getFontSize();
		}
	}

	/**
	 * Only RIGHT is handled specially; every other alignment uses the left margin. Example: width
	 * 200, margin 10, text 50 wide gives 140; a 190-wide text gives 0, which is raised to 10 and
	 * runs past the right edge.
	 */
	private int calculateXOffset(String message, TextInfo.Alignment alignment, ImageInfo imageInfo, Graphics2D graphics2D) {
		int horizonalMarginPixels = imageInfo.getxStart();
		switch (alignment) {
		case RIGHT:
			FontMetrics fontMetrics = graphics2D.getFontMetrics();
			int textWidthPixels = fontMetrics.stringWidth(message);
			int desiredXOffset = imageInfo.getWidth() - horizonalMarginPixels - textWidthPixels;
			return Math.max(horizonalMarginPixels, desiredXOffset);
		default:
			return horizonalMarginPixels;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public BufferedImage renderTextElement(InternalTicketTextElement elem, String value, Font currentFont, int templateWidth, int templateHeight, double textWidth, double textHeight) {
		// The canvas is as wide as the space the rotated, aligned element may use and as tall as
		// the template; it is only later cropped down.
		int maxAvailableVisibleWidth = calculateMaxAvailableVisibleAdvance(elem, templateWidth, templateHeight);
		BufferedImage textImage = new BufferedImage(maxAvailableVisibleWidth, templateHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = setupTextGraphics(textImage, currentFont, maxAvailableVisibleWidth, templateHeight);

		BufferedImage finalImage;
		// textWidth is a caller-measured width; the multi-line decision and the single-line crop
		// both use it rounded.
		int currentTextWidth = (int) Math.round(textWidth);
		if (isMultiLine(elem, currentTextWidth)) {
			Tuple<Integer, Integer> renderedWidthAndHeight = renderMultiLinesOfText(elem, value, g, currentFont, templateWidth, templateHeight);
			int croppedX = cropMultiline(elem, maxAvailableVisibleWidth, renderedWidthAndHeight);
			// getSubimage shares the canvas raster and throws RasterFormatException if the
			// requested region extends past the canvas.
			finalImage = textImage.getSubimage(croppedX, 0, renderedWidthAndHeight.getX(), renderedWidthAndHeight.getY());
		} else {
			LineMetrics lineMetrics = currentFont.getLineMetrics(value, g.getFontRenderContext());
			// Using the rounded ascent as the baseline puts the tops of the tallest glyphs at y 0,
			// so the crop can start at row 0.
			int startPositionY = Math.round(lineMetrics.getAscent());
			renderSingleLineOfText(elem.getHorizontalAlignment(), value, g, currentTextWidth, startPositionY, maxAvailableVisibleWidth);
			// Clamp so the crop width never exceeds the canvas; wider text has been drawn partly
			// off-canvas by renderSingleLineOfText.
			if (currentTextWidth > maxAvailableVisibleWidth) {
				currentTextWidth = maxAvailableVisibleWidth;
			}
			int croppedX = cropSingleLine(elem, maxAvailableVisibleWidth, currentTextWidth);
			finalImage = textImage.getSubimage(croppedX, 0, currentTextWidth, (int) Math.round(textHeight));
		}		
		return finalImage;
	}

	/**
	 * Mirrors the pen positions in renderSingleLineOfText so the crop starts where the text was
	 * drawn. Example C: canvas 300, text 101 gives round(199 / 2) = 100 in both methods.
	 */
	private int cropSingleLine(InternalTicketTextElement elem, int maxAvailableVisibleWidth, int currentTextWidth) {
		int croppedX;
		switch (elem.getHorizontalAlignment()) {
		case 'C':
			float spaceLeft = maxAvailableVisibleWidth - currentTextWidth;
			croppedX = Math.round(spaceLeft / 2.0f);
			break;
		case 'J':
		case 'L':
			croppedX = 0;
			break;
		case 'R':
			if (currentTextWidth > maxAvailableVisibleWidth) {
				croppedX = 0;
			} else {
				croppedX = maxAvailableVisibleWidth - currentTextWidth;
			}
			break;
		default:
			croppedX = 0;
			break;
		}
		return croppedX;
	}

	private int cropMultiline(InternalTicketTextElement elem, int maxAvailableVisibleWidth, Tuple<Integer, Integer> renderedWidthAndHeight) {
		int croppedX;
		// Non-system text is drawn within the element width from x 0.
		if (elem.getTicketElementType() != TicketElementType.SYSTEM_INFORMATION) {
			return 0;
		}
		switch (elem.getHorizontalAlignment()) {
		case 'C':
			float spaceLeft = maxAvailableVisibleWidth - renderedWidthAndHeight.getX();
			croppedX = Math.round(spaceLeft / 2.0f);
			break;
		case 'J':
		case 'L':
			croppedX = 0;
			break;
		case 'R':
			// For right alignment the block's right edge sits at the canvas edge, so the crop
			// starts at the canvas width minus the rendered width.
			croppedX = maxAvailableVisibleWidth - renderedWidthAndHeight.getX();
			break;
		default:
			croppedX = 0;
			break;
		}
		return croppedX;
	}

	/**
	 * Returns the width and height of the drawn block for cropping. System-information text is
	 * wrapped at the canvas width up to the element's row limit; other text is wrapped at the
	 * element width.
	 */
	private Tuple<Integer, Integer> renderMultiLinesOfText(InternalTicketTextElement elem, String value, Graphics2D g, Font currentFont, int templateWidth, int templateHeight) {
		Point2D.Float pen = new Point2D.Float(18.0f, 18.0f);
		// Only y is reset; x keeps 18 for an alignment character that no switch case matches.
		pen.y = 0.0f;
		int renderedWidth;
		int renderedHeight;
		if (elem.getTicketElementType() == TicketElementType.SYSTEM_INFORMATION) {
			AttributedString paragraphText = new AttributedString(value);
			paragraphText.addAttribute(TextAttribute.FONT, currentFont);
			// The measuring context (identity transform, no antialiasing, fractional metrics) is
			// independent of g's own render context.
			LineBreakMeasurer lineBreaker = new LineBreakMeasurer(paragraphText.getIterator(), new FontRenderContext(null, false, true));
			// A row limit of zero or less draws nothing and yields a zero-height result.
			int numberOfLinesToRender = elem.getMaxRenderedRows();
			float maxAvailableVisibleAdvance = calculateMaxAvailableVisibleAdvance(elem, templateWidth, templateHeight);
			float maxRenderedVisibleAdvance = 0.0f;
			int renderedLines = 0;
			// Can not use dynamic width here since we have certain length for the ticket
			// when prints. So if the text to wide we should cut the width.
			while (renderedLines < numberOfLinesToRender) {
				int positionBefore = lineBreaker.getPosition();
				// With requireNextWord true the call returns null when the next word does not fit
				// at the start of a line, as well as at the end of the text.
				TextLayout layout = lineBreaker.nextLayout(maxAvailableVisibleAdvance, value.length(), true);
				if (layout == null) {
					// Rewind and retry without the word rule. A second null means the text is used
					// up; otherwise the too-long word is cut at the available width.
					lineBreaker.setPosition(positionBefore);
					layout = lineBreaker.nextLayout(maxAvailableVisibleAdvance);
					if (layout == null) {
						break;
					} 
					// Try to find next position 
					int numberOfCharsForLine = layout.getCharacterCount();
					// After drawing the cut fragment, skip the rest of the word by resuming after
					// the next space.
					int newNextPos = value.indexOf(" ", positionBefore + numberOfCharsForLine);
					if (newNextPos == -1) {
						// With no later space, setting the counter to the limit ends the loop once
						// this fragment is drawn.
						renderedLines = numberOfLinesToRender;
					} else {
						lineBreaker.setPosition(newNextPos + 1);
					}
				}
				float visibleAdvance = layout.getVisibleAdvance();
				calculateCurrentPen(elem, pen, layout, maxAvailableVisibleAdvance, visibleAdvance);
				if (visibleAdvance > maxRenderedVisibleAdvance) {
					maxRenderedVisibleAdvance = visibleAdvance;
				}
				layout.draw(g, pen.x, pen.y);
				// Each line adds ascent (in calculateCurrentPen) plus descent and leading, so
				// after the loop pen.y is the total block height.
				pen.y += (layout.getDescent() + layout.getLeading());
				renderedLines++;
			}
			// The width is that of the widest line, not the canvas width; cropMultiline centres or
			// right-aligns on this value.
			renderedWidth = Math.round(maxRenderedVisibleAdvance);
			renderedHeight = Math.round(pen.y);
		} else {
			// Each newline-separated line starts a new paragraph; pen.y keeps growing across them.
			String[] lines = StringUtils.split(value, LINE_SEPARATOR);
			for (String line : lines) {
				AttributedString paragraphText = new AttributedString(line);
				paragraphText.addAttribute(TextAttribute.FONT, currentFont);
				LineBreakMeasurer lineBreaker = new LineBreakMeasurer(paragraphText.getIterator(), new FontRenderContext(null, false, true));
				// Can not use dynamic width here since we have certain length for the ticket when prints.
				// So if the text to wide we should cut the width.
				TextLayout layout;
				while ((layout = lineBreaker.nextLayout(elem.getWidth())) != null) {
					// Move y-coordinate by the ascent of the layout.
					pen.y += layout.getAscent();
					// Compute pen x position.
					// Note: the pen position is always where the LEFT of the text is placed.
					switch (elem.getHorizontalAlignment()) {
					case 'J':
						// We don't support justification yet...
					case 'L':
						pen.x = 0;
						break;
					case 'C':
						// Centring here is rounded to whole pixels, unlike calculateCurrentPen,
						// which keeps the fraction.
						float spaceLeft = elem.getWidth() - layout.getVisibleAdvance();
						pen.x = Math.round(spaceLeft / 2.0f);
						break;
					case 'R':
						pen.x = elem.getWidth() - layout.getVisibleAdvance();
						break;
					default:
						break;
					}
					// Draw the TextLayout at the pen position.
					layout.draw(g, pen.x, pen.y);
					// Move y-coordinate in preparation for next layout.
					pen.y += layout.getDescent() + layout.getLeading();
				}
			}
			// The element's own size is returned whatever was drawn, so text below the element
			// height is cut off by the crop.
			renderedWidth = elem.getWidth();
			renderedHeight = elem.getHeight();
		}
		return new Tuple<Integer, Integer>(renderedWidth, renderedHeight);
	}

	/**
	 * Mutates the shared pen. x is measured against the canvas width, so cropMultiline's offset of
	 * zero for 'L' and the canvas edge for 'R' lines up with it.
	 */
	private void calculateCurrentPen(InternalTicketTextElement elem, Point2D.Float pen, TextLayout layout, float maxAvailableVisibleAdvance, float visibleAdvance) {
		// Move y-coordinate by the ascent of the layout.
		pen.y += layout.getAscent();
		// Compute pen x position.
		// Note: the pen position is always where the LEFT of the text is placed.
		switch (elem.getHorizontalAlignment()) {
		case 'J':
			// We don't support justification yet...
		case 'L':
			pen.x = 0;
			break;
		case 'C':
			pen.x = (maxAvailableVisibleAdvance - visibleAdvance) / 2;
			break;
		case 'R':
			pen.x = maxAvailableVisibleAdvance - visibleAdvance;
			break;
		default:
			break;
		}
	}
	
	/**
	 * For 'R' or 'C' text wider than the canvas, penX is negative and the text starts left of the
	 * canvas. With 'R' its right end stays visible, which the caller's crop from x 0 keeps.
	 */
	private void renderSingleLineOfText(char horizontalAlignment, String value, Graphics2D g, int textWidth, int startPositionY, int theoreticalMaxRenderedTextElementWidth) {
		int penX = 0;
		switch (horizontalAlignment) {
		case 'J':
			//We don't support justification yet...
		case 'L':
			penX = 0;
			break;
		case 'C':
			float spaceLeft = theoreticalMaxRenderedTextElementWidth - textWidth;
			penX = Math.round(spaceLeft / 2.0f);
			break;
		case 'R':
			penX = theoreticalMaxRenderedTextElementWidth - textWidth;
			break;
		default:
			break;
		}
		g.drawString(value, penX, startPositionY);
	}		

	/**
	 * System-information elements count as multi-line purely by row limit; others only when the
	 * measured text is wider than the element.
	 */
	private boolean isMultiLine(TicketElement elem, int textWidth) {
		boolean isMultiLine = false;
		if (elem.getTicketElementType() == TicketElementType.SYSTEM_INFORMATION) {
			// This cast holds because renderTextElement passes an InternalTicketTextElement.
			if (((InternalTicketTextElement)elem).getMaxRenderedRows() > 1) {
				isMultiLine = true;
			}
		} else {
			isMultiLine = elem.getWidth() < textWidth;
		}
		return isMultiLine;
	}

	private Graphics2D setupTextGraphics(BufferedImage textImage, Font currentFont, int renderedTextElementWidth, int templateHeight) {
		Graphics2D textGraphics = (Graphics2D) textImage.getGraphics();
		// The fully transparent background leaves only glyph pixels opaque, so the cropped image
		// can be laid over a template.
		textGraphics.setBackground(new Color(255, 255, 255, 0));
		textGraphics.clearRect(0, 0, renderedTextElementWidth, templateHeight);
		textGraphics.setFont(currentFont);
		textGraphics.setColor(Color.BLACK);
		return textGraphics;
	}
	
	
	/**
	 * Calculates the maximum available rendering advance(Width) for the bitmap. The calculation depends on what orientation the element have, and the text alignment.
	 */
	public static int calculateMaxAvailableVisibleAdvance(InternalTicketTextElement elem, int templateWidth, int templateHeight) {
		// Rotations other than 90, 180 and 270 are treated as unrotated; for 90 and 270 the text
		// runs along the template height.
		switch (elem.getRotation()) {
		case 90:
			return calculateMaxWidthRotatedClockwise90(elem, templateHeight);
		case 180:
			return calculateMaxWidthRotatedClockwise180(elem, templateWidth);
		case 270:
			return calculateMaxWidthRotatedClockwise270(elem, templateHeight);
		case 0:
		default:
			return calculateMaxWidthNoRotation(elem, templateWidth);
		}
	}

	private static int calculateMaxWidthRotatedClockwise90(InternalTicketTextElement elem, int templateHeight) {
		int maximumVisibleAdvance = templateHeight;
		// Top of the element's box after rotating it about its centre. Example: y 100, height 40,
		// width 200 gives 100 + 20 - 100 = 20.
		int newY = elem.getY() + Math.round(elem.getHeight() / 2.0f) - Math.round(elem.getWidth() / 2.0f);
		if (elem.getHorizontalAlignment() == 'L' || elem.getHorizontalAlignment() == 'J') {
			maximumVisibleAdvance = templateHeight - newY;
		}

		if (elem.getHorizontalAlignment() == 'C') {
			//Since only full pixels are supported the content needs to be aligned as good as possible
			float centerOfElem = elem.getWidth() / 2.0f;
			int distanceFromTopToCenterOfElem = newY + Math.round(centerOfElem);
			int distanceFromBottomToCenterOfElem = templateHeight - distanceFromTopToCenterOfElem;
			// Twice the shorter distance from the centre to either template edge keeps centred
			// text inside the template. Continuing the example with template height 500: centre
			// 120, bottom distance 380, result 240.
			maximumVisibleAdvance = 2 * Math.min(distanceFromTopToCenterOfElem, distanceFromBottomToCenterOfElem);
		}
		if (elem.getHorizontalAlignment() == 'R') {
			maximumVisibleAdvance = newY + elem.getWidth();
		}
		return maximumVisibleAdvance;
	}


	private static int calculateMaxWidthRotatedClockwise180(InternalTicketTextElement elem, int templateWidth) {
	
		int maximumVisibleAdvance = templateWidth;

		if (elem.getHorizontalAlignment() == 'L' || elem.getHorizontalAlignment() == 'J') {
			// After a half turn, left-aligned text grows leftward, so the room is from the
			// template's left edge to the element's right edge.
			maximumVisibleAdvance = elem.getX() + elem.getWidth();
		}

		if (elem.getHorizontalAlignment() == 'C') {
			//Since only full pixels are supported the content needs to be aligned as good as possible
			float centerOfElem = elem.getWidth() / 2.0f;
			int distanceFromLeftSideToCenterOfElem = elem.getX() + Math.round(centerOfElem);
			int distanceFromRightSideToCenterOfElem = templateWidth - distanceFromLeftSideToCenterOfElem;
			maximumVisibleAdvance = 2 * Math.min(distanceFromLeftSideToCenterOfElem, distanceFromRightSideToCenterOfElem);
		}
		if (elem.getHorizontalAlignment() == 'R') {
			maximumVisibleAdvance = templateWidth - elem.getX();
		}
		
		return maximumVisibleAdvance;
	}


	private static int calculateMaxWidthRotatedClockwise270(InternalTicketTextElement elem, int templateHeight) {
		int maximumVisibleAdvance = templateHeight;
		
		// Same rotated top as in the 90-degree case, but 'L' and 'R' swap their limits because the
		// text runs the other way.
		int newTopLeftY = elem.getY() + Math.round(elem.getHeight() / 2.0f) - Math.round(elem.getWidth() / 2.0f);
		
		if (elem.getHorizontalAlignment() == 'L' || elem.getHorizontalAlignment() == 'J') {
			maximumVisibleAdvance = newTopLeftY + elem.getWidth();
		}

		if (elem.getHorizontalAlignment() == 'C') {
			//Since only full pixels are supported the content needs to be aligned as good as possible
			float centerOfElem = elem.getWidth() / 2.0f;
			int distanceFromTopToCenterOfElem = newTopLeftY + Math.round(centerOfElem);
			int distanceFromBottomToCenterOfElem = templateHeight - distanceFromTopToCenterOfElem;
			maximumVisibleAdvance = 2 * Math.min(distanceFromTopToCenterOfElem, distanceFromBottomToCenterOfElem);
		}
		if (elem.getHorizontalAlignment() == 'R') {
			maximumVisibleAdvance = templateHeight - newTopLeftY;
		}
		
		return maximumVisibleAdvance;
	}
	

	/**
	 * Example with template width 400, x 50, width 100: 'L' gives 350; 'C' has centre 100 and
	 * right distance 300, giving 200; 'R' gives 150.
	 */
	private static int calculateMaxWidthNoRotation(InternalTicketTextElement elem, int templateWidth) {
		int maximumVisibleAdvance = templateWidth;

		if (elem.getHorizontalAlignment() == 'L' || elem.getHorizontalAlignment() == 'J') {
			maximumVisibleAdvance= templateWidth - elem.getX();
		}

		if (elem.getHorizontalAlignment() == 'C') {
			//Since only full pixels are supported the content needs to be aligned as good as possible
			float centerOfElem = elem.getWidth() / 2.0f;
			int distanceFromLeftSideToCenterOfElem = elem.getX() + Math.round(centerOfElem);
			int distanceFromRightSideToCenterOfElem = templateWidth - distanceFromLeftSideToCenterOfElem;
			maximumVisibleAdvance = 2 * Math.min(distanceFromLeftSideToCenterOfElem, distanceFromRightSideToCenterOfElem);
		}
		if (elem.getHorizontalAlignment() == 'R') {
			maximumVisibleAdvance = elem.getX() + elem.getWidth();
		}
		return maximumVisibleAdvance;
	}
	
	/**
	 * Gives the template x for a rendered image of renderedWidth; alignment characters outside J,
	 * L, C and R return the template width.
	 */
	public static int calculateNewX(InternalTicketTextElement elem, int renderedWidth, TicketTemplate tpl) {
		int newX = tpl.getWidth();

		switch (elem.getHorizontalAlignment()) {
		case 'J':
			// We do not yet support justification
		case 'L':
			newX = elem.getX();
			break;
		case 'C':
			// Since only full pixels are supported the content needs to be
			// aligned as good as possible
			float centerOfElem = elem.getWidth() / 2.0f;
			// Example: x 50, width 100, rendered 60 gives 50 + 1 + 50 - 30 = 71.
			int distanceFromLeftSideToCenterOfElem = elem.getX() + 1 + Math.round(centerOfElem);
			newX = distanceFromLeftSideToCenterOfElem - Math.round(renderedWidth / 2.0f);
			break;
		case 'R':
			newX = elem.getX() + elem.getWidth() - renderedWidth;
			break;
		default:
			break;
		}
		return newX;
	}
}
