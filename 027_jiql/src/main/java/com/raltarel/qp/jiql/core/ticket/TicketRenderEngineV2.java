/*
 * Renders ticket templates into monochrome BMP images. Each template page is painted onto a
 * transparent ARGB canvas of the template's size, with its elements drawn in comparator order as
 * text, images, barcodes or a vertical message. The finished pages are then packed two per output
 * sheet. An element's value is either its data key taken literally or, for keys prefixed "prm:", a
 * String from the caller's parameter map. Text is shrunk a point at a time until it fits, drawn by
 * a TextTransformer into a separate image, then placed and rotated onto the page.
 */
package com.raltarel.qp.jiql.core.ticket;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltarel.qp.api.domain.TicketRenderer;
import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.api.domain.TicketTemplatePage;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.xml.ticket.TicketElementComparator;
import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketBarcode;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;
import com.raltarel.qp.core.xml.ticket.intf.TicketFont;
import com.raltarel.qp.core.xml.ticket.intf.TicketImage;
import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;
import com.raltarel.qp.core.xml.ticket.tmp.InternalTicketTextElement;
import com.raltarel.qp.core.xml.ticket.v3.TicketFontXmlV3;
import com.raltarel.qp.core.xml.ticket.v3.TicketSystemInformationXmlV3;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.ticket.cache.ImageCache;
import com.raltarel.qp.util.text.TextInfo;
import com.raltarel.qp.util.text.TextTransformer;
import com.raltarel.qp.util.text.TextTransformerImpl;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.krysalis.barcode4j.BarcodeGenerator;
import org.krysalis.barcode4j.ChecksumMode;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.datamatrix.DataMatrixBean;
import org.krysalis.barcode4j.impl.datamatrix.SymbolShapeHint;
import org.krysalis.barcode4j.impl.int2of5.ITF14Bean;
import org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-ticket state between calls, since every page and sheet lives in locals; only the
 * outline flag and the text transformer carry over and apply to every later call.
 */
public class TicketRenderEngineV2 implements TicketRenderer {

    /**
     * Character class for the restricted barcode alphabet: upper-case letters, digits, space and $
     * % + - . /; the commas inside the brackets are literal, so a comma also matches and code39
     * must reject it separately.
     */
    public static final String ASCII = "^[A-Z,0-9,$,%,\\+,\\-,\\.,/,\\s]*$";
    /**
     * Matches digits only; because of the star, an empty message also matches.
     */
    public static final String NUMERIC = "^[0-9]*$";
    /**
     * When true, renderPage draws a cross through the page centre on top of the elements.
     */
    private boolean outlines = false;
    /**
     * Prefixed to image values that begin with "/", turning root-relative paths into full URLs.
     */
    private final String cmsServerUrl;
    /**
     * Draws each text element into its own image; can be replaced through setTextTransformer.
     */
    private TextTransformer textTransformer = new TextTransformerImpl();
    /**
     * Resolution handed to the barcode4j bitmap canvas, so it decides the pixel size of linear and
     * Data Matrix symbols before they are drawn at the element position.
     */
    private static final int DOTS_PER_INCH = 812;
    private static final Logger log = LoggerFactory.getLogger(TicketRenderEngineV2.class);

    /**
     * Only the base URL is taken here; each call to renderTicket builds its pages afresh.
     */
    public TicketRenderEngineV2(String cmsServerUrl) {
        this.cmsServerUrl = cmsServerUrl;
    }

    @Override
    public List<byte[]> renderTicket(TicketTemplate template, Map<String, Serializable> parameters) throws QException {
        // Since the parameter already has this type, the check only fails for a null template.
        if (!(template instanceof TicketTemplate)) {
            throw new QException(
                    "Unsupported TicketTemplate format. Only the DefaultTicketTemplate is currently supported.");
        }
        TicketTemplate tpl = template;
        List<BufferedImage> renderedPages = new ArrayList<BufferedImage>();
        // Pages are rendered in the template's order, and that order decides how
        // convertRenderedImagesToByteArrayList pairs them.
        for (Object objectPage : tpl.getTicketTemplatePages()) {
            TicketTemplatePage ticketTemplatePage = (TicketTemplatePage) objectPage;
            renderedPages.add(renderPage(tpl, ticketTemplatePage, parameters));
        }

        // Yields one BMP per pair of pages, not one per page.
        return convertRenderedImagesToByteArrayList(renderedPages);
    }

    private List<byte[]> convertRenderedImagesToByteArrayList(List<BufferedImage> renderedPages) throws QException {
        List<byte[]> tickets = new ArrayList<byte[]>();
        ByteArrayOutputStream baos = null;
        ImageOutputStream ios = null;
        // Steps two pages at a time, so with 3 pages the loop runs for i = 0 (pages 0 and 1 on one
        // tall sheet) and i = 2 (page 2 alone on a short sheet).
        for (int i = 0; i < renderedPages.size(); i = i + 2) {
            try {
                baos = new ByteArrayOutputStream();
                ios = new MemoryCacheImageOutputStream(baos);
                BufferedImage concatenatedImage;
                if (i + 1 < renderedPages.size()) {
                    // The tall sheet stacks two 460-pixel-high slots; the second page goes at y =
                    // 460, below the first.
                    concatenatedImage = new BufferedImage(432, 920, BufferedImage.TYPE_BYTE_BINARY);
                    ((Graphics2D) concatenatedImage.getGraphics()).setColor(Color.WHITE);
                    ((Graphics2D) concatenatedImage.getGraphics()).fillRect(0, 0, 432, 920);

                    // Drawing the ARGB page onto a TYPE_BYTE_BINARY sheet turns every pixel into
                    // black or white.
                    concatenatedImage.createGraphics().drawImage((Image) renderedPages.get(i), 0, 0, null);
                    concatenatedImage.createGraphics().drawImage((Image) renderedPages.get(i + 1), 0, 460, null);
                } else {
                    // Odd page count: the last page gets a single-slot sheet of half the height.
                    concatenatedImage = new BufferedImage(432, 460, BufferedImage.TYPE_BYTE_BINARY);
                    ((Graphics2D) concatenatedImage.getGraphics()).setColor(Color.WHITE);
                    ((Graphics2D) concatenatedImage.getGraphics()).fillRect(0, 0, 432, 460);

                    concatenatedImage.createGraphics().drawImage((Image) renderedPages.get(i), 0, 0, null);
                }

                // The in-memory output stream must be flushed before baos holds the full file.
                ImageIO.write(concatenatedImage, "bmp", ios);
                ios.flush();
                // Inserting at index 0 reverses the sheet order: with 3 pages the result is [sheet
                // of page 2, sheet of pages 0 and 1].
                tickets.add(0, baos.toByteArray());
            } catch (IOException e) {
                // Only the message survives; the cause is not attached to the QException.
                throw new QException(e.getMessage());
            } finally {
                // Close failures, including a NullPointerException if a stream was never created,
                // are swallowed so they cannot hide the real result or exception.
                try {
                    baos.close();
                } catch (Exception ignore) {
                    // Ignore
                }
                try {
                    ios.close();
                } catch (Exception ignore) {
                    // Ignore
                }
            }
        }
        return tickets;
    }

    private BufferedImage renderPage(TicketTemplate tpl, TicketTemplatePage ticketPage,
            Map<String, Serializable> parameters) throws QException {
        BufferedImage image = null;
        // Each page gets a fresh ARGB canvas of the template's full size, so pages share no
        // pixels.
        image = new BufferedImage(tpl.getWidth(), tpl.getHeight(), BufferedImage.TYPE_INT_ARGB);
        renderElements(image, tpl, ticketPage, parameters);
        // Debug aid: the two lines split the page into quarters so positions can be checked by
        // eye.
        if (this.outlines) {
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setColor(Color.BLACK);
            Stroke s = new BasicStroke();
            g.setStroke(s);

            g.drawLine(tpl.getWidth() / 2, 0, tpl.getWidth() / 2, tpl.getHeight()); // vertical line
            g.drawLine(0, tpl.getHeight() / 2, tpl.getWidth(), tpl.getHeight() / 2);// horizontal line
        }

        image.getGraphics().dispose();
        return image;
    }

    /**
     * Callers must pass a canvas at least as large as the template, because the clear covers the
     * template's width and height.
     */
    private void renderElements(BufferedImage image, TicketTemplate tpl, TicketTemplatePage tplPage,
            Map<String, Serializable> parameters) throws QException {

        Graphics2D g = (Graphics2D) image.getGraphics();
        // A fully transparent background, so unpainted areas stay clear until the page is
        // flattened onto a white sheet.
        g.setBackground(new Color(0, 0, 0, 0));
        g.clearRect(0, 0, tpl.getWidth(), tpl.getHeight());

        // Sorts the page's own element list in place, so the template is left reordered; elements
        // later in the order paint over earlier ones.
        Collections.sort(tplPage.getTemplateElements(), new TicketElementComparator());

        for (Object o : tplPage.getTemplateElements()) {
            TicketElement elem = (TicketElement) o;
            switch (elem.getTicketElementType()) {
            case TEXT:
                renderText(image, tpl, (TicketTextElement) elem, parameters);
                break;
            case IMAGE:
                renderImage(image, (TicketImage) elem, parameters);
                break;
            // System information is drawn by the text path; prepareInternalTicketTextElement gives
            // it its row limit.
            case SYSTEM_INFORMATION:
                renderText(image, tpl, (TicketTextElement) elem, parameters);
                break;
            case VERTICAL_MESSAGE:
                renderVerticalMessage(image, tpl, elem, parameters);
                break;
            case BARCODE:
                renderBarcode(image, tpl, (TicketBarcode) elem, parameters);
                break;
            // Element types with no case are skipped silently.
            default:
                break;
            }
        }
    }

    /**
     * Picks a barcode4j bean or ZXing hints from the font name, checks that the message fits that
     * symbology, and draws nothing when it does not.
     */
    private void renderBarcode(BufferedImage image, TicketTemplate tpl, TicketBarcode elem,
            Map<String, Serializable> parameters) {
        String message = getValue(elem, parameters);
        // A missing or non-String "prm:" parameter leaves message null, and then nothing is drawn.
        if (message != null) {
            Object o = null;
            Hashtable hints = null;
            CharsetEncoder isoCharsetEncoder = Charset.forName("ISO-8859-1").newEncoder();
            Matcher messageMatcher;

            // The ticket font's name selects the symbology; an unknown name returns at the default
            // case before anything is drawn.
            switch (elem.getTicketFont().getName()) {
            // Interleaved 2 of 5 takes digits only, with no length limit here.
            case "code25I":
                messageMatcher = Pattern.compile(NUMERIC).matcher(message);
                if (messageMatcher.find()) {
                    o = new Interleaved2Of5Bean();
                    if (elem.getChecksumCalculationNeeded()) {
                        ((Interleaved2Of5Bean) o).setChecksumMode(ChecksumMode.CP_ADD);
                    } else {
                        ((Interleaved2Of5Bean) o).setChecksumMode(ChecksumMode.CP_IGNORE);
                    }
                    ((Interleaved2Of5Bean) o).setDisplayChecksum(false);
                }
                break;

            case "itf14":
                messageMatcher = Pattern.compile(NUMERIC).matcher(message);
                // With a computed check digit the payload is at most 13 digits, since the bean
                // appends the 14th; without it, up to 14 digits are passed through unchanged.
                if (((message.length() <= 13 && elem.getChecksumCalculationNeeded())
                        || (message.length() <= 14 && (!elem.getChecksumCalculationNeeded())))
                        && messageMatcher.find()) {
                    o = new ITF14Bean();
                    if (elem.getChecksumCalculationNeeded()) {
                        ((ITF14Bean) o).setChecksumMode(ChecksumMode.CP_ADD);
                    } else {
                        ((ITF14Bean) o).setChecksumMode(ChecksumMode.CP_IGNORE);
                    }
                    ((ITF14Bean) o).setDisplayChecksum(false);
                }
                break;

            case "code39":
                // Upper-case letters, digits, space and $ % + - . / only; lower-case letters fail
                // the pattern.
                messageMatcher = Pattern.compile(ASCII).matcher(message);
                // Code 39 has no comma, so a message containing one is not drawn.
                if (messageMatcher.find() && message.indexOf(',') < 0) {
                    o = new Code39Bean();
                    if (elem.getChecksumCalculationNeeded()) {
                        ((Code39Bean) o).setChecksumMode(ChecksumMode.CP_ADD);
                    } else {
                        ((Code39Bean) o).setChecksumMode(ChecksumMode.CP_IGNORE);
                    }
                    ((Code39Bean) o).setDisplayChecksum(false);
                }
                break;
            case "code128":
                // Code 128 is limited here to 7-bit ASCII and at most 43 characters.
                messageMatcher = Pattern.compile("^[\\x00-\\x7F]*$").matcher(message);
                if (message.length() <= 43 && messageMatcher.find()) {
                    o = new Code128Bean();
                }
                break;
            case "ean13":
                messageMatcher = Pattern.compile(NUMERIC).matcher(message);
                // Same rule as itf14, one digit shorter: 12 digits when the check digit is added,
                // 13 when it is supplied.
                if (((message.length() <= 12 && elem.getChecksumCalculationNeeded())
                        || (message.length() <= 13 && (!elem.getChecksumCalculationNeeded())))
                        && messageMatcher.find()) {
                    o = new EAN13Bean();
                    if (elem.getChecksumCalculationNeeded()) {
                        ((EAN13Bean) o).setChecksumMode(ChecksumMode.CP_ADD);
                    } else {
                        ((EAN13Bean) o).setChecksumMode(ChecksumMode.CP_IGNORE);
                    }
                }
                break;
            case "datamatrixsquare":
                isoCharsetEncoder = Charset.forName("ISO-8859-1").newEncoder();
                // Accepts up to 2335 characters that all encode in ISO-8859-1; the symbol is
                // forced square.
                if (message.length() <= 2335 && isoCharsetEncoder.canEncode(message)) {
                    o = new DataMatrixBean();
                    ((DataMatrixBean) o).setShape(SymbolShapeHint.FORCE_SQUARE);
                }
                break;
            case "datamatrixrect":
                isoCharsetEncoder = Charset.forName("ISO-8859-1").newEncoder();
                // Same limits as the square variant, but the symbol is forced rectangular.
                if (message.length() <= 2335 && isoCharsetEncoder.canEncode(message)) {
                    o = new DataMatrixBean();
                    ((DataMatrixBean) o).setShape(SymbolShapeHint.FORCE_RECTANGLE);
                }
                break;
            case "qrcode":
                // The limits match the largest QR symbol's capacities for numeric, alphanumeric
                // and byte content; any of these paths encodes as UTF-8.
                if ((message.length() <= 7089 && Pattern.compile(NUMERIC).matcher(message).find())
                        || (message.length() <= 4296 && Pattern.compile(ASCII).matcher(message).find())
                        || (message.length() <= 2953
                                && Charset.forName("ISO-8859-1").newEncoder().canEncode(message))) {
                    hints = new Hashtable<>();
                    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                } else {
                    // Text that fits none of the above may still go as Shift_JIS up to 1817
                    // characters; otherwise hints stays null and no QR code is drawn.
                    if (message.length() <= 1817 && Charset.forName("Shift_JIS").newEncoder().canEncode(message)) {
                        hints = new Hashtable<>();
                        hints.put(EncodeHintType.CHARACTER_SET, "Shift_JIS");
                    }
                }
                break;
            default:
                return;
            }

            BufferedImage barcode = null;
            // Only barcode4j cases set o; the QR case leaves o null and is picked up by the hints
            // branch.
            if (o != null) {
                // One-bit, non-antialiased canvas at DOTS_PER_INCH with no orientation, so the
                // symbol's pixel size follows from the resolution, not from the element box.
                BitmapCanvasProvider canvasProvider = new BitmapCanvasProvider(DOTS_PER_INCH, BufferedImage.TYPE_BYTE_BINARY, false, 0);
                ((BarcodeGenerator) o).generateBarcode(canvasProvider, message);
                try {
                    // A failure to finish is only logged; the image obtained afterwards is still
                    // drawn if present.
                    canvasProvider.finish();

                } catch (IOException e) {
                   log.debug("Error finishing pending operation on barcode canvas: " + e.getMessage());
                }
                barcode = canvasProvider.getBufferedImage();
            } else if ( hints != null){
                QRCodeWriter qrCodeWriter = new QRCodeWriter();
                BitMatrix qrCode = null;
                try {
                    // ZXing is asked directly for a matrix of the element's width and height; an
                    // encode failure is logged at debug level and nothing is drawn.
                    qrCode = qrCodeWriter.encode(message, BarcodeFormat.QR_CODE, elem.getWidth(), elem.getHeight(), hints);
                } catch (WriterException e) {
                    log.debug("Failed to create QR code for value {}. Error: {}.", message, e.getMessage());
                }
                if ( qrCode != null) {
                    barcode = MatrixToImageWriter.toBufferedImage(qrCode); 
                }
            }

            if (barcode != null) {
                Graphics2D g = (Graphics2D) image.getGraphics();
                // Only positive angles take the rotated path, which draws the symbol at its
                // natural size, turned about the element's half-width and the symbol's
                // half-height; zero or negative angles draw it scaled into the element box.
                if (elem.getRotation() > 0) {
                    AffineTransform affineTransform = new AffineTransform();
                    affineTransform.setToTranslation(elem.getX(), elem.getY());

                    affineTransform.rotate(Math.toRadians(elem.getRotation()), elem.getWidth() / 2,
                            barcode.getHeight(null) / 2);
                    g.drawImage(barcode, affineTransform, null);
                } else {
                    g.drawImage(barcode, elem.getX(), elem.getY(), elem.getWidth(), elem.getHeight(), null);
                }
            }
        }
    }

    protected void renderText(BufferedImage image, TicketTemplate tpl, TicketTextElement elem,
            Map<String, Serializable> parameters) {

        // Yields null for an element that is not a text element, and the lines below would then
        // fail on it.
        InternalTicketTextElement internalTicketTextElement = prepareInternalTicketTextElement((TicketElement) elem);
        String value = getValue(internalTicketTextElement, parameters);

        if (value != null) {
            String fontFamilyName = parseFontFamilyName(internalTicketTextElement);
            Font currentFont = new Font(fontFamilyName, getFontStyle(internalTicketTextElement.getTicketFont()),
                    internalTicketTextElement.getTicketFont().getSize());
            
            // Starts from the template's font size and lets resolveFinalFont shrink it; the limit
            // for system information is the visible advance computed by TextTransformerImpl from
            // the element and the template size.
            currentFont = resolveFinalFont(currentFont, (Graphics2D) image.getGraphics(), value, internalTicketTextElement, TextTransformerImpl.calculateMaxAvailableVisibleAdvance(internalTicketTextElement, tpl.getWidth(), tpl.getHeight()));
            // Width and height are measured with the final font, because the transformer sizes the
            // text image from them.
            double textWidth = calculateActualWidth(value, currentFont, (Graphics2D) image.getGraphics());
	        double textHeight = calculateActualHeight(value, currentFont, (Graphics2D) image.getGraphics());
	        int templateWidth = tpl.getWidth();
	        int templateHeight = tpl.getHeight();
            BufferedImage textImage = textTransformer.renderTextElement(internalTicketTextElement, value, currentFont,
                    templateWidth, templateHeight, textWidth, textHeight);
            // The text image carries no position, so placement and rotation happen only in
            // renderTextImageOntoFinalTicket.
            renderTextImageOntoFinalTicket (internalTicketTextElement, (Graphics2D)image.getGraphics(), textImage, tpl);
        }
    }

	/**
	 * Only one kind of quote is stripped: "'Arial'" becomes Arial, but a name holding both kinds
	 * keeps its double quotes.
	 */
	private String parseFontFamilyName(InternalTicketTextElement internalTicketTextElement) {
		String fontFamilyName = internalTicketTextElement.getTicketFont().getName();
        // Strip quotes from the font family name
        if (fontFamilyName.contains("'")) {
            fontFamilyName = fontFamilyName.replaceAll("'", "");
        } else if (fontFamilyName.contains("\"")) {
            fontFamilyName = fontFamilyName.replaceAll("\"", "");
	    }
		return fontFamilyName;
	}

	private Font resolveFinalFont(Font currentFont, Graphics2D graphics, String value, InternalTicketTextElement elem, int maxVisibleAdvance) {
		
		// absolute bottom border: the font is not reduced below size 6
		if (currentFont.getSize() <= 6){
			return currentFont;
		}
				
		// split never yields null, but a value made only of newlines gives an empty array, so the
		// whole value is measured instead.
		String[] lines = value.split("\n");
		if (lines == null || lines.length == 0) {
			lines = new String[]{value};
		}
		// The widest line decides, because lines are drawn separately and each must fit.
		double maxWidth = 0;
		for (String line : lines) {
			double width = calculateActualWidth(line, currentFont, graphics);
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		if ( elem.getTicketElementType() == TicketElementType.SYSTEM_INFORMATION ) {
	       // System information is shrunk only when it is limited to one row; multi-row text keeps
	       // its size and relies on wrapping.
	       if (maxWidth >= maxVisibleAdvance && elem.getMaxRenderedRows() == 1) {
	    	   return resolveFinalFont(new Font(currentFont.getName(), getFontStyle(elem.getTicketFont()), currentFont.getSize() - 1), graphics, value, elem, maxVisibleAdvance);
	       } else {
	    	   return currentFont;
	       }
		} else {
			// Other text is measured against the element's own width, not the visible advance.
			if (maxWidth >= elem.getWidth()) {
				// Keeps the font name and reapplies the template's bold and italic flags, so only
				// the size changes between steps.
				return resolveFinalFont(new Font(currentFont.getName(), getFontStyle(elem.getTicketFont()), currentFont.getSize() - 1), graphics, value, elem, maxVisibleAdvance);
			} else {
				return currentFont;
			}
		}
	}

    /**
     * Wraps each element type as the internal text element the transformer expects; any element
     * that is not a text element falls through to null.
     */
    private InternalTicketTextElement prepareInternalTicketTextElement(TicketElement ticketElement) {
        InternalTicketTextElement elem = null;
        switch (ticketElement.getTicketElementType()) {
        case SYSTEM_INFORMATION:
            elem = new InternalTicketTextElement((TicketTextElement) ticketElement,
                    ((TicketSystemInformationXmlV3) ticketElement).getMaxRows());
            break;
        case VERTICAL_MESSAGE:
            // A vertical message keeps only its geometry, rotation, data key, z-index and type; it
            // gets left alignment and an empty default font, since its real font and alignment
            // come from the textInfo parameter.
            elem = new InternalTicketTextElement(ticketElement.getX(), ticketElement.getY(), ticketElement.getWidth(),
                    ticketElement.getHeight(), 'L', ticketElement.getRotation(), ticketElement.getDataKey(),
                    new TicketFontXmlV3(), ticketElement.getZIndex(), ticketElement.getTicketElementType());
            break;
        default:
            if (ticketElement instanceof TicketTextElement) {
                elem = new InternalTicketTextElement((TicketTextElement) ticketElement);
            }
            break;
        }
        return elem;
    }

    private String getValue(TicketElement elem, Map<String, Serializable> parameters) {
        String value = null;

        if (elem.getDataKey().startsWith("prm:")) {
            // Removes the four-character prefix, so "prm:name" looks up "name".
            String key = elem.getDataKey().substring(("prm".length()) + ":".length());
            // Missing keys and values of any other type both give null, so the element is skipped
            // by its caller.
            if (parameters.get(key) instanceof String) {
                value = (String) parameters.get(key);
            }
        } else {
            // Without the prefix the data key itself is the value, for example fixed text or an
            // image path.
            value = elem.getDataKey();
        }
        return value;
    }

    private double calculateActualWidth(String text, Font font, Graphics2D g) {
        Rectangle2D stringBounds = font.getStringBounds(text, g.getFontRenderContext());
        return stringBounds.getWidth();
    }

    /**
     * Rounds the bounds height to whole pixels, unlike calculateActualWidth, which keeps
     * fractions.
     */
    private int calculateActualHeight(String text, Font font, Graphics2D g) {
        Rectangle2D stringBounds = font.getStringBounds(text, g.getFontRenderContext());
        return (int) (Math.round(stringBounds.getHeight()));
    }

    private int getFontStyle(TicketFont ticketFont) {
        if (ticketFont.isBold() && ticketFont.isItalic()) {
            // Gives Font.BOLD + Font.ITALIC, which is 3.
            return Font.BOLD + Font.ITALIC;
        } else if (ticketFont.isBold()) {
            return Font.BOLD;
        } else if (ticketFont.isItalic()) {
            return Font.ITALIC;
        }
        return Font.PLAIN;
    }
    
    /**
     * Same mapping as the TicketFont variant, for callers holding only the two flags, such as the
     * vertical message.
     */
    private int getFontStyle(boolean isBold, boolean isItalic) {
        if (isBold && isItalic) {
            return Font.BOLD + Font.ITALIC;
        } else if (isBold) {
            return Font.BOLD;
        } else if (isItalic) {
            return Font.ITALIC;
        }
        return Font.PLAIN;
    }

    private void renderImage(BufferedImage image, TicketImage elem, Map<String, Serializable> parameters)
            throws QException {
        String value = getValue(elem, parameters);
        BufferedImage img = null;
        BufferedImage transformedImage = null;
        // Root-relative paths are resolved against the CMS base URL before the scheme check.
        if (value.startsWith("/"))
            value = cmsServerUrl + value;

        if (isUrl(value)) {
            try {
                // Image bytes come through the shared cache by URL, and getBufferedImage then
                // decodes them as BMP.
                ImageCache cache = ImageCache.getInstance();
                if (cache == null) {
                    cache = ImageCache.getInstance();
                }
                img = getBufferedImage(cache.getImage(new URL(value)));
                transformedImage = transformImage(img, elem);
            } catch (IOException e) {
                // Both a failed fetch and undecodable bytes end rendering of the whole ticket with
                // this exception.
                throw new QException("Unreadable image data: " + e.getMessage());
            }

            Graphics2D g = (Graphics2D) image.getGraphics();

            // As with barcodes, positive angles rotate about the element's half-width and the
            // scaled image's half-height after moving to the element position.
            if (elem.getRotation() > 0) {
                AffineTransform affineTransform = new AffineTransform();
                affineTransform.setToTranslation(elem.getX(), elem.getY());

                affineTransform.rotate(Math.toRadians(elem.getRotation()), Math.round(elem.getWidth() / 2f),
                        Math.round(transformedImage.getHeight(null) / 2f));
                g.drawImage(transformedImage, affineTransform, null);
            } else {
                // transformImage has already produced an image of the element's size, so it is
                // drawn without further scaling.
                g.drawImage(transformedImage, elem.getX(), elem.getY(), null);
            }

        } else {
            // Values with any other scheme, or none, end the ticket with an exception rather than
            // skipping the element.
            throw new QException(
                    "Could not render ticket, image URL does not start with either of: 'http://', 'https://' or 'file://'");
        }
    }

    /**
     * Works out the picture's new size for the scaling mode, centres it in the element box and
     * lets resize crop anything that overflows.
     */
    private BufferedImage transformImage(BufferedImage img, TicketImage elem) {
        int picOriginalWidth = img.getWidth();
        int picOriginalHeight = img.getHeight();
        int picNewWidth = img.getWidth();
        int picNewHeight = img.getHeight();
        int elmtHeight = elem.getHeight();
        int elmtWidth = elem.getWidth();
        float ratioX = (float) elmtWidth / picOriginalWidth;
        float ratioY = (float) elmtHeight / picOriginalHeight;

        // Any scaling string not matched below leaves the original size, just as "center" does.
        if (elem.getScaling().equals("center")) {
            picNewWidth = picOriginalWidth;
            picNewHeight = picOriginalHeight;
        } else if (elem.getScaling().equals("fill")) {
            // "fill" takes the larger ratio so the box is covered: a 200x100 picture in a 100x100
            // box stays 200x100, with marginLeft -50 cropping both sides.
            float ratio = (ratioX > ratioY) ? ratioX : ratioY;
            picNewWidth = Math.round(picOriginalWidth * ratio);
            picNewHeight = Math.round(picOriginalHeight * ratio);

        } else if (elem.getScaling().equals("fit")) {
            // "fit" takes the smaller ratio so everything shows: the same 200x100 picture becomes
            // 100x50 with marginTop 25.
            float ratio = (ratioX < ratioY) ? ratioX : ratioY;
            picNewWidth = Math.round(picOriginalWidth * ratio);
            picNewHeight = Math.round(picOriginalHeight * ratio);

        } else if (elem.getScaling().equals("stretch")) {
            // "stretch" ignores the aspect ratio and fills the box exactly.
            picNewWidth = elmtWidth;
            picNewHeight = elmtHeight;
        }

        // A negative margin means the picture is larger than the box and overflows evenly on both
        // sides.
        int marginLeft = Math.round(((float) elmtWidth - picNewWidth) / 2f);
        int marginTop = Math.round(((float) elmtHeight - picNewHeight) / 2f);
        BufferedImage resizedImage = resize(img, elem, marginLeft, marginTop, picNewWidth, picNewHeight);

        return resizedImage;
    }

    private BufferedImage resize(BufferedImage image, TicketImage elem, int marginLeft, int marginTop, int picNewWidth,
            int picNewHeight) {
        // Type 0 (TYPE_CUSTOM) cannot be used to create a new image, so such pictures get an ARGB
        // canvas instead.
        int type = (image.getType() == 0) ? BufferedImage.TYPE_INT_ARGB : image.getType();

        // The canvas is always the element's size, so whatever falls outside is clipped.
        BufferedImage resizedImage = new BufferedImage(elem.getWidth(), elem.getHeight(), type);
        Graphics2D g = resizedImage.createGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, elem.getWidth(), elem.getHeight());
        // Src replaces the destination pixels, alpha included, so transparent parts of the source
        // stay transparent over the white clear.
        g.setComposite(AlphaComposite.Src);

        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Scales the whole source into the target rectangle at the margins; the target may extend
        // past the canvas.
        g.drawImage(image, marginLeft, marginTop, marginLeft + picNewWidth, marginTop + picNewHeight, 0, 0,
                image.getWidth(), image.getHeight(), null);
        g.dispose();

        return resizedImage;
    }

    private boolean isUrl(String url) {
        return (url.toLowerCase().startsWith("file://")) || (url.toLowerCase().startsWith("http://"))
                || (url.toLowerCase().startsWith("https://"));
    }

    private BufferedImage getBufferedImage(byte[] bytes) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        // Always uses the first registered BMP reader, so image bytes in any other format fail to
        // decode; next() throws if none is registered.
        Iterator<?> readers = ImageIO.getImageReadersByFormatName("bmp");
        ImageReader reader = (ImageReader) readers.next();
        ImageInputStream iis = null;
        try {
            iis = ImageIO.createImageInputStream(bis);
            // Seek-forward-only is enough because only image 0 is read.
            reader.setInput(iis, true);
            ImageReadParam param = reader.getDefaultReadParam();
            return reader.read(0, param);
        } finally {
            if (iis != null) {
                try {
                    iis.close();
                } catch (Exception ignore) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Switches the debug cross in renderPage on or off for all later renders.
     */
    public void setRenderOutline(boolean b) {
        outlines = b;
    }

    /**
     * Text, font, size and alignment come from the JSON in the "textInfo" parameter; the element
     * gives only geometry and rotation, and any failure is logged so the rest of the ticket still
     * renders.
     */
    private void renderVerticalMessage(BufferedImage image, TicketTemplate tpl, TicketElement elem,
            Map<String, Serializable> parameters) {

        try {
            // A non-String textInfo would throw a ClassCastException there, which the catch below
            // also absorbs.
            if (verticalMessageContentIsMissing(parameters)) {
                if (log.isDebugEnabled()) {
                    log.debug("Not drawing Vertical Message, no message text specified.");
                }
                return;
            }

            // Extract the TextInfo object that contains all the information for
            // the vertical message
            TextInfo textInfo = (JsonUtil.convert((String) parameters.get("textInfo"), TextInfo.class));

            // Create the font for the vertical message (1 = bold, 2 = italic, 3 = bold italic)
            boolean isItalic = textInfo.getFontStyle() == 2 || textInfo.getFontStyle() == 3;
            // Style code 0, or any value outside 1 to 3, gives a plain font.
            boolean isBold = textInfo.getFontStyle() == 1 || textInfo.getFontStyle() == 3;
            Font currentFont = new Font(textInfo.getFontFamily(), getFontStyle(isBold, isItalic), textInfo.getFontSize());
            // Only the width is measured; the element's own height is passed as the text height
            // below.
            double actualTextWidth = calculateActualWidth(textInfo.getTextValue(), currentFont,
                    (Graphics2D) image.getGraphics());
            InternalTicketTextElement internalTicketTextElement = prepareInternalTicketTextElement(elem);
            // The textInfo alignment replaces the left default set in
            // prepareInternalTicketTextElement.
            internalTicketTextElement.setHorizontalAlignment(getHorizontalAlignment(textInfo));

            // Creates a image only containing the text from the vertical
            // message
            BufferedImage renderedVerticalMessageImage = textTransformer.renderTextElement(internalTicketTextElement,
                    textInfo.getTextValue(), currentFont, tpl.getWidth(), tpl.getHeight(), actualTextWidth,
                    elem.getHeight());

            // Render the vertical message on the ticket
            renderTextImageOntoFinalTicket(internalTicketTextElement, (Graphics2D) image.getGraphics(),
                    renderedVerticalMessageImage, tpl);

        } catch (Exception e) {
		   // Logged instead of rethrown, so a bad vertical message never stops the other elements.
		   log.error("Got an error drawing vertical message: " + e.getMessage(), QException.getQPStackTrace(e));
       }
    }

    /**
     * Only RIGHT maps to 'R'; centre or any other alignment falls back to left.
     */
    private char getHorizontalAlignment(TextInfo textInfo) {
        if (textInfo.getAlignment() == TextInfo.Alignment.RIGHT) {
            return 'R';
        }
        return 'L';
    }

    private boolean verticalMessageContentIsMissing(Map<String, Serializable> parameters) {

        // Check if 'textInfo' parameter is missing from the request
		return parameters.get("textInfo") == null || ((String) parameters.get("textInfo")).trim().length() == 0;
    }

    /**
	 * Renders a text image onto the ticket, rotating it according to the text element's properties.
     */
    private void renderTextImageOntoFinalTicket (InternalTicketTextElement elem, Graphics2D g, BufferedImage textImage, TicketTemplate tpl) {
        // The text image is moved to its computed x and the element's y, and rotated there about a
        // pivot that depends on alignment.
        AffineTransform affineTransform = new AffineTransform();      
        // The x depends on the text image's width and the element's alignment, so it can differ
        // from the element's own x.
        int newX = TextTransformerImpl.calculateNewX(elem, textImage.getWidth(), tpl);
        affineTransform.setToTranslation(newX, elem.getY());
        if (elem.getRotation() != 0) {
            // The pivot's vertical position is always half the element height; horizontally it is
            // the text image's middle for 'C', the element's middle for 'L' and 'J', and for 'R'
            // the image width minus half the element width, which is the element's middle counted
            // from the right edge.
            switch (elem.getHorizontalAlignment()) {
            case 'C':
            	affineTransform.rotate(Math.toRadians(elem.getRotation()), Math.round(textImage.getWidth() / 2f), Math.round(elem.getHeight() / 2f));
            	break;
            case 'J':
            case 'L':
            	affineTransform.rotate(Math.toRadians(elem.getRotation()), Math.round(elem.getWidth() / 2f), Math.round(elem.getHeight() / 2f));
            	break;
            case 'R':
            	affineTransform.rotate(Math.toRadians(elem.getRotation()), textImage.getWidth() - Math.round(elem.getWidth() / 2f),
						Math.round(elem.getHeight() / 2f));
                break;
            // Unknown alignments get no rotation, so the text is drawn level even when a rotation
            // is set.
            default:
                break;
            }
        }
        g.drawImage(textImage, affineTransform, null);
    }

	
	/**
	 * Lets subclasses or tests swap the transformer used by both the text path and the vertical
	 * message.
	 */
	protected void setTextTransformer(TextTransformer textTransformer) {
		this.textTransformer = textTransformer;
	}
	
	protected TextTransformer getTextTransformer() {
		return this.textTransformer;
	}

}
