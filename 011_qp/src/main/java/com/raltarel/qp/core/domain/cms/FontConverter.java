/*
 * Declares font operations that all exchange FontDTO values or lists of them. These are create,
 * update, list, look up, validate and delete, and each one may throw QException.
 */
package com.raltarel.qp.core.domain.cms;

import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface FontConverter {
    public FontDTO createFont(FontDTO fontDTO) throws QException;

    public FontDTO updateFont(FontDTO fontDTO) throws QException;

    public List<FontDTO> getAllFonts() throws QException;

    /**
     * Overload of getAllFonts that takes a device type as an Integer.
     */
    public List<FontDTO> getAllFonts(Integer deviceType) throws QException;

    public String validateFontFamily(String name) throws QException;

    /**
     * Three getFont overloads look a font up by id with a device type, by family unique name, or
     * by id alone.
     */
    public FontDTO getFont(Integer fontId, Integer deviceType) throws QException;

    public List<ContentResourceDTO> getFontContentResources() throws QException;

    public FontDTO getFont(String fontFamilyUniqueName) throws QException;

    public FontDTO getFont(Integer id) throws QException;

    /**
     * Returns a list of IdAndNameDTO rather than nothing.
     */
    public List<IdAndNameDTO> deleteFont(Integer fontId) throws QException;

    List<IdAndNameDTO> isFontUsedBySurfaceApplication(Integer id) throws QException;

}
