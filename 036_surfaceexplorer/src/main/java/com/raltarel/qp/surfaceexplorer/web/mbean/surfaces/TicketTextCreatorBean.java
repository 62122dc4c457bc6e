/*
 * edits and renders the text of one ticket template surface. Selecting a surface, or calling paint
 * with an id marker, runs initValues, which copies the surface's area size and text settings into
 * this bean's fields. The setters and the bold and italic toggles then change those fields,
 * saveCurrentText writes them back into the selected surface as a new TextInfo, and paint draws
 * them as a monochrome BMP. Bold and italic are kept as two booleans and turned into an AWT style
 * int only when a TextInfo is built.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.surfaces;

import com.raltarel.qp.cms.util.image.ImageInfo;
import com.raltarel.qp.surfaceexplorer.manager.domain.TicketSurfaceDto;
import com.raltarel.qp.surfaceexplorer.util.MessageUtil;
import com.raltarel.qp.util.text.TextInfo;
import com.raltarel.qp.util.text.TextInfo.Alignment;
import com.raltarel.qp.util.text.TextTransformer;
import com.raltarel.qp.util.text.TextTransformerImpl;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;
import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.subject.Subject;

public class TicketTextCreatorBean {
    private TicketTemplateModelBean ticketTemplateModelBean;
    private final int HORIZONTAL_MARGIN = 4;
    /**
     * font sizes read from a surface outside 10 to 80 fall back to DEFAULT_FONT_SIZE; both bounds
     * are also exposed to the page through getters.
     */
    private final int MIN_FONT_SIZE = 10;
    private final int MAX_FONT_SIZE = 80;
    private final int DEFAULT_FONT_SIZE = 34;
    private final String DEFAULT_FONT_FAMILY = "SansSerif";

    private TicketSurfaceDto selectedTicketSurface;
    /**
     * width and height come only from the selected surface's area and stay 0 until initValues has
     * run.
     */
    private int width;
    private int height;
    private int fontSize;
    private boolean isTextBold;
    private boolean isTextItalic;
    private String fontFamily;
    private TextInfo.Alignment alignment;
    private String textValue;

    /**
     * paint data marks the template id as "[id=" followed by the number and "]_"; parseIdFromData
     * reads what lies between these two markers.
     */
    protected static final String ID_START = "[id=";
    protected static final String ID_END = "]_";

    private final TextTransformer textTransformer = new TextTransformerImpl();

    public static TextInfo.Alignment lookupDefaultAlignment() {
        return lookupPreferredUserAlignment();
    }

    private static TextInfo.Alignment lookupPreferredUserAlignment() {
        if (isRightToLeftAlignmentPreferred()) {
            return TextInfo.Alignment.RIGHT;
        } else {
            return TextInfo.Alignment.LEFT;
        }
    }

    /**
     * true only when the current Shiro session holds Boolean.TRUE under "rtl"; with no security
     * manager available the exception is caught and left-to-right is assumed.
     */
    private static boolean isRightToLeftAlignmentPreferred() {
        try {
            Subject subject = SecurityUtils.getSubject();
            return Boolean.TRUE.equals(subject.getSession().getAttribute("rtl"));
        } catch (UnavailableSecurityManagerException e) {
            return false;
        }
    }

    /**
     * synchronized so two renders on this bean cannot interleave loading the fields and reading
     * them. data must be a String; when it carries an id marker the matching template from
     * ticketTemplateModelBean is loaded first, otherwise the values currently held, including
     * unsaved edits, are drawn.
     */
    public synchronized void paint(OutputStream out, Object data) throws IOException {
        Integer ticketId = parseIdFromData((String) data);
        if (ticketId != null) {
            TicketSurfaceDto current = ticketTemplateModelBean.findById(ticketId);
            initValues(current);
        }

        TextInfo textInfo = new TextInfo(textValue, fontFamily, getFontStyle(), fontSize, alignment);
        ImageInfo imageInfo = new ImageInfo(width, height, HORIZONTAL_MARGIN, fontSize);
        BufferedImage img = textTransformer.toMonochromeImage(textInfo, imageInfo);

        ImageIO.write(img, "bmp", out);
    }

    // extracts the ticket template id found between ID_START and ID_END
    protected Integer parseIdFromData(final String data) {
        // for "[id=12]_x", idStart is 0, start is 4, end is 6 and the substring is "12", so 12 is
        // returned; with either marker missing the result is null, and non-digits between them
        // make Integer.parseInt throw NumberFormatException.
        Integer id = null;
        final int idStart = data.indexOf(ID_START);
        final int end = data.indexOf(ID_END);
        if (idStart != -1 && end != -1) {
            final int start = idStart + ID_START.length();
            final String idString = data.substring(start, end);
            id = Integer.parseInt(idString);
        }
        return id;
    }

    private void initValues(TicketSurfaceDto current) {
        // the reset must come first because setFontStyle only ever sets flags to true; without it
        // bold or italic from a previous surface would carry over.
        resetDefaultValues();
        width = current.getVerticalMessageArea().getWidth();
        height = current.getVerticalMessageArea().getHeight();

        textValue = StringUtils.defaultIfEmpty(current.getTextContent().getTextValue(), "");
        fontSize = current.getTextContent().getFontSize();
        // for example, a stored size of 8 or 90 becomes 34, while 10 and 80 are kept.
        if (fontSize < MIN_FONT_SIZE || fontSize > MAX_FONT_SIZE) {
            fontSize = DEFAULT_FONT_SIZE;
        }
        fontFamily = StringUtils.defaultIfEmpty(current.getTextContent().getFontFamily(), DEFAULT_FONT_FAMILY);
        alignment = current.getTextContent().getAlignment();
        if (alignment == null) {
            alignment = lookupDefaultAlignment();
        }
        setFontStyle(current.getTextContent().getFontStyle());
    }

    public void resetDefaultValues() {
        textValue = "";
        fontSize = DEFAULT_FONT_SIZE;
        fontFamily = DEFAULT_FONT_FAMILY;
        alignment = lookupDefaultAlignment();
        isTextBold = false;
        isTextItalic = false;
    }

    /**
     * does nothing when no surface is selected; edits held only in this bean's fields are
     * overwritten by the next initValues unless saved here first.
     */
    public void saveCurrentText() {
        if (selectedTicketSurface != null) {
            selectedTicketSurface.setTextContent(new TextInfo(textValue, fontFamily, getFontStyle(), fontSize,
                    alignment));
        }
    }

    /**
     * both flags give Font.BOLD + Font.ITALIC, which is 3; neither gives Font.PLAIN, which is 0.
     */
    private int getFontStyle() {
        int fontStyle = Font.PLAIN;
        if (this.isTextBold && this.isTextItalic) {
            fontStyle = Font.BOLD + Font.ITALIC;
        } else if (this.isTextBold) {
            fontStyle = Font.BOLD;
        } else if (this.isTextItalic) {
            fontStyle = Font.ITALIC;
        }
        return fontStyle;
    }

    /**
     * any value other than 1, 2 or 3 leaves both flags as they are.
     */
    private void setFontStyle(int fontStyle) {
        if (fontStyle == (Font.BOLD + Font.ITALIC)) {
            this.isTextBold = true;
            this.isTextItalic = true;
        } else if (fontStyle == Font.BOLD) {
            this.isTextBold = true;
        } else if (fontStyle == Font.ITALIC) {
            this.isTextItalic = true;
        }
    }

    public TicketSurfaceDto getSelectedTicketSurface() {
        return selectedTicketSurface;
    }

    /**
     * loads the surface's values at once, replacing any unsaved edits; the argument must not be
     * null because initValues reads its area and text content.
     */
    public void setSelectedTicketSurface(TicketSurfaceDto selectedTicketSurface) {
        this.selectedTicketSurface = selectedTicketSurface;
        initValues(selectedTicketSurface);
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isTextBold() {
        return isTextBold;
    }

    public boolean isTextItalic() {
        return isTextItalic;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    /**
     * a null alignment is reported as the user's default, LEFT or RIGHT, without being stored.
     */
    public String getAlignment() {
        if (alignment == null) {
            return lookupDefaultAlignment().name();
        }
        return alignment.name();
    }

    /**
     * the name must match an Alignment constant exactly, or valueOf throws
     * IllegalArgumentException; getAlignments offers only the LEFT and RIGHT names.
     */
    public void setAlignment(String alignment) {
        this.alignment = Alignment.valueOf(alignment);
    }

    public int getMIN_FONT_SIZE() {
        return MIN_FONT_SIZE;
    }

    public int getMAX_FONT_SIZE() {
        return MAX_FONT_SIZE;
    }

    /**
     * labels come from the resource bundle; values are enum names that setAlignment can parse
     * back.
     */
    public List<SelectItem> getAlignments() {
        List<SelectItem> alignments = new ArrayList<SelectItem>();
        alignments.add(new SelectItem(Alignment.LEFT.name(), MessageUtil.getResourceBundle().getString(
                "verticalmessage.editor.alignment_left")));

        alignments.add(new SelectItem(Alignment.RIGHT.name(), MessageUtil.getResourceBundle().getString(
                "verticalmessage.editor.alignment_right")));

        return alignments;
    }

    public void updateBold() {
        if (this.isTextBold) {
            this.isTextBold = false;
        } else {
            this.isTextBold = true;
        }
    }

    public void updateItalic() {
        if (this.isTextItalic) {
            this.isTextItalic = false;
        } else {
            this.isTextItalic = true;
        }
    }

    public List<SelectItem> getTextFonts() {
        List<SelectItem> fonts = new ArrayList<SelectItem>();

        // logical fonts that are always available on the java platform
        fonts.add(new SelectItem(Font.SANS_SERIF, Font.SANS_SERIF));
        fonts.add(new SelectItem(Font.SERIF, Font.SERIF));
        fonts.add(new SelectItem(Font.MONOSPACED, Font.MONOSPACED));

        return fonts;
    }

    public void setTicketTemplateModelBean(TicketTemplateModelBean ticketTemplateModelBean) {
        this.ticketTemplateModelBean = ticketTemplateModelBean;
    }
}
