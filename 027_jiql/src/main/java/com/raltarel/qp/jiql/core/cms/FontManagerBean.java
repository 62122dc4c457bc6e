/*
 * Reads every font entity from the DAO and turns each into a transfer object whose family list is
 * rewritten as a quoted, comma-separated CSS font stack, with its styles copied alongside.
 * getAllFonts drives the loop, and convertFontToDto normalises the family string and then calls
 * convertFontStyleEntities to fill the style set. The DAO must be injected through setFontDao
 * before any listing call, since it is the only source of fonts here.
 */
package com.raltarel.qp.jiql.core.cms;

import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.core.domain.cms.ContentResourceDTO;
import com.raltarel.qp.core.domain.cms.FontConverter;
import com.raltarel.qp.core.domain.cms.FontDTO;
import com.raltarel.qp.core.domain.cms.FontStyleDTO;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cms.FontDao;
import com.raltarel.qp.jiql.core.domain.cms.FontJpa;
import com.raltarel.qp.jiql.core.domain.cms.FontStyleJpa;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FontManagerBean implements FontConverter {

    /**
     * Source of the font entities; it stays null until setFontDao is called, so listing fonts
     * before injection fails.
     */
    private FontDao fontDao;

    public FontDTO createFont(FontDTO fontDTO) throws QException {
        return null;
    }

    public FontDTO updateFont(FontDTO fontDTO) throws QException {
        return null;
    }

    /**
     * Builds a new style set for the DTO from the entity's styles. A style with an uploaded
     * content resource gets that path both as its resource file path and as its URL; otherwise the
     * entity's own URL is kept. Because the result is a HashSet, the order of the entity's styles
     * is not kept.
     */
    private void convertFontStyleEntities(FontJpa fontJpa, FontDTO fontDto) {

        Set<FontStyleDTO> fontStyleDTOs = new HashSet<FontStyleDTO>();
        for (FontStyleJpa fontStyleJpa : fontJpa.getFontStyles()) {

            FontStyleDTO fontStyleDTO = new FontStyleDTO();
            fontStyleDTO.setId(fontStyleJpa.getId());
            fontStyleDTO.setWeight(fontStyleJpa.getWeight());
            fontStyleDTO.setStyle(fontStyleJpa.getStyle());
            if (fontStyleJpa.getContentResource() != null) {
                ContentResourceDTO contentResourceDTO = new ContentResourceDTO();
                contentResourceDTO.setFilePath(fontStyleJpa.getContentResource());
                fontStyleDTO.setContentResource(contentResourceDTO);

                // in case a font has no content resource uploaded then the url
                // field could have a remote resource url
                fontStyleDTO.setUrl(fontStyleJpa.getContentResource());
            } else {
                fontStyleDTO.setUrl(fontStyleJpa.getUrl());
            }

            fontStyleDTOs.add(fontStyleDTO);
        }
        fontDto.setFontStyles(fontStyleDTOs);

    }

    /**
     * The device type is not used, so every caller gets the same full list.
     */
    public List<FontDTO> getAllFonts(Integer deviceType) throws QException {

        return this.getAllFonts();
    }

    @Override
    public List<FontDTO> getAllFonts() throws QException {
        List<FontDTO> fontDTOs = new ArrayList<FontDTO>();

        for (FontJpa fontJpa : fontDao.getAll()) {
            fontDTOs.add(convertFontToDto(fontJpa));
        }
        return fontDTOs;
    }

    private FontDTO convertFontToDto(FontJpa fontJpa) {
        FontDTO fontDTO = new FontDTO();
        fontDTO.setId(fontJpa.getId());

        // Splitting on commas gives one entry per font name. Trailing empty entries are dropped by
        // split, so "Arial," yields one name, but an empty family yields a single empty name that
        // ends up as ''. A null family throws here.
        String[] fontAndFallbacks = fontJpa.getFontFamily().split(",");
        String bulletProofFontFamilyName = "";

        // i counts the names already handled, so comparing it with the array length after each
        // append leaves the separator off the last name only.
        int i = 0;
        for (String fontName : fontAndFallbacks) {
            i++;
            // replacing (") with single ('), so a family like
            // ""Corbel Light", Sans-serif" becomes "'Corbel Light', 'Sans-serif'"
            fontName = fontName.replaceAll("\"", "'");
            //remove any white spaces
            fontName = fontName.trim();
            // A name is wrapped only when it neither starts nor ends with a single quote, so Arial
            // becomes 'Arial' while 'Arial' stays as it is.
            if (!fontName.startsWith("\'") && !fontName.endsWith("'")) {
                //adding ' to font family, only when it is not already quoted, so
                // 'Corbel Light' does not become ''Corbel Light''
                fontName = "\'" + fontName + "\'";
            }

            //lets build the bullet proof font family string
            //concat every string for each iteration.
            bulletProofFontFamilyName = bulletProofFontFamilyName + fontName;
            //if its not end of array add comaseparator, otherwise leave it.
            if (i != fontAndFallbacks.length) {
                bulletProofFontFamilyName = bulletProofFontFamilyName + ", ";
            }
        }


        fontDTO.setFontFamily(bulletProofFontFamilyName);
        fontDTO.setFormat(fontJpa.getFormat());
        convertFontStyleEntities(fontJpa, fontDTO);

        return fontDTO;
    }

    public String validateFontFamily(String fontFamily) throws QException {
        return Boolean.FALSE.toString();
    }

    public FontDTO getFont(Integer fontId, Integer deviceType) throws QException {
        return null;
    }

    public List<ContentResourceDTO> getFontContentResources() throws QException {
        return null;
    }

    public FontDTO getFont(String fontFamily) throws QException {
        return null;
    }

    public FontDTO getFont(Integer fontId) throws QException {
        return null;
    }

    public List<IdAndNameDTO> deleteFont(Integer fontId) throws QException {
        return null;
    }

    public List<IdAndNameDTO> isFontUsedBySurfaceApplication(Integer fontId) throws QException {
        return null;
    }

    public void setFontDao(FontDao fontDao) {
        this.fontDao = fontDao;
    }
}
