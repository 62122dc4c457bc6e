/*
 * Converts between font DTOs and the persisted FontJpa and FontStyleJpa entities, and serves font
 * lists and single fonts. Create and update build entities from a DTO and resolve each style's
 * source either to a plain URL or to a stored content resource. They persist through the DAOs and
 * then signal a FONTS configuration change through ConfigurationTimestampManager. Reads branch on
 * device type: fonts of the local JVM graphics environment, the StandardFont enum, or the
 * database. Deleting is skipped while any surface application still references the font family.
 */
package com.raltarel.qp.core.domain.cms;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.domain.se.CSS;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.swing.text.StyleConstants;

import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local({ FontConverter.class })
public class FontConverterBean implements FontConverter {

	private static final Logger logger = LoggerFactory.getLogger(FontConverterBean.class);

	private static final String[] schemes = { "http", "https" }; // allow different scheme for resource url: http/https
	// A single shared instance, used by createFont to decide whether a style's url is kept as an
	// external address.
	private static final UrlValidator urlValidator = new UrlValidator(schemes, UrlValidator.NO_FRAGMENTS); // validator for resource url: disallow fragments
    
    @EJB
    private ContentResourceDao contentResourceDao;
    @EJB
    private FontDao fontDao;
    @EJB
    private FontStyleDao fontStyleDao;
    @EJB
    private CentralSystemManager centralSystemManager;

    @EJB
    private ConfigurationTimestampManager configurationTimestampManager;
    
	// A null DTO is rejected with E1050. The font row is created first, then each style is created
	// separately, and the resulting set is attached to the returned entity afterwards.
	@Override
	public FontDTO createFont(FontDTO fontDTO) throws QException {
		if (fontDTO != null) {
			FontJpa fontJpa = new FontJpa();
			fontJpa.setFontFamily(fontDTO.getFontFamily());
			fontJpa.setFormat(fontDTO.getFormat());
            fontJpa.setModifyTime(new Date());
			fontJpa = fontDao.create(fontJpa);

			Set<FontStyleJpa> fontStyles = new HashSet<FontStyleJpa>();
			for (FontStyleDTO fontStyleDTO : fontDTO.getFontStyles()) {
				FontStyleJpa fontStyleJpa = new FontStyleJpa();
				fontStyleJpa.setWeight(fontStyleDTO.getWeight());
				fontStyleJpa.setStyle(fontStyleDTO.getStyle());
				// The DTO url is kept when it is a valid http/https URL without a fragment, or
				// when no content resource is given, in which case any string, even null, is
				// stored. Otherwise the resource is looked up by path; for filePath "fonts/a.ttf"
				// the stored url becomes "fonts/a.ttf".
				if (urlValidator.isValid(fontStyleDTO.getUrl()) || fontStyleDTO.getContentResource() == null) {
					fontStyleJpa.setUrl(fontStyleDTO.getUrl());
				} else {
					ContentResourceJpa contentResourceJpa = this.contentResourceDao.getByFileName(fontStyleDTO.getContentResource().getFilePath());
					if (contentResourceJpa == null) {
						// A missing resource aborts the loop with E10002 carrying the path, so
						// later styles are not created.
						throw new QException(QExceptionCode.E10002, new String[] { fontStyleDTO.getContentResource().getFilePath() });
					}
					fontStyleJpa.setContentResource(contentResourceJpa);
					fontStyleJpa.setUrl(contentResourceJpa.getFile());
				}
				fontStyleJpa = fontStyleDao.create(fontStyleJpa);
				fontStyles.add(fontStyleJpa);
			}
			fontJpa.setFontStyles(fontStyles);

            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.FONTS);

            return convertFontToDto(fontJpa);
		} else {
			throw new QException(QExceptionCode.E1050, new String[] { "font" });
		}
	}

    private FontDTO convertFontToDto(FontJpa fontJpa) {
        FontDTO fontDTO = new FontDTO();
        fontDTO.setId(fontJpa.getId());
        fontDTO.setFontFamily(fontJpa.getFontFamily());
        fontDTO.setFormat(fontJpa.getFormat());
        convertFontStyleEntities(fontJpa, fontDTO);
        return fontDTO;
    }

	// When a style links a content resource, the DTO gets that resource's path as its url along
	// with its checksum; otherwise it gets the stored url.
	private void convertFontStyleEntities(FontJpa fontJpa, FontDTO fontDto) {
		Set<FontStyleDTO> fontStyleDTOs = new HashSet<FontStyleDTO>();
		for (FontStyleJpa fontStyleJpa : fontJpa.getFontStyles()) {
			FontStyleDTO fontStyleDTO = new FontStyleDTO();
			fontStyleDTO.setId(fontStyleJpa.getId());
			fontStyleDTO.setWeight(fontStyleJpa.getWeight());
			fontStyleDTO.setStyle(fontStyleJpa.getStyle());
			if (fontStyleJpa.getContentResource() != null) {
				ContentResourceDTO contentResourceDTO = new ContentResourceDTO();
				contentResourceDTO.setChecksum(fontStyleJpa.getContentResource().getChecksum());
				contentResourceDTO.setFilePath(fontStyleJpa.getContentResource().getFile());

				fontStyleDTO.setContentResource(contentResourceDTO);
				fontStyleDTO.setUrl(fontStyleJpa.getContentResource().getFile());
			} else {
				fontStyleDTO.setUrl(fontStyleJpa.getUrl());
			}
			fontStyleDTOs.add(fontStyleDTO);
		}
		fontDto.setFontStyles(fontStyleDTOs);
	}

	// A null DTO or null id changes nothing and returns the input as given, but the FONTS change
	// is still signalled. Every failure, including a QException, is logged and replaced by E10003.
	@Override
    public FontDTO updateFont(FontDTO fontDTO) throws QException {
        FontDTO fontDTOtoReturn = fontDTO;
        try {
            if (fontDTO != null && fontDTO.getId() != null) {
                FontJpa fontJpa = fontDao.findById(fontDTO.getId());
                updateFontJpa(fontDTO, fontJpa);
                fontJpa = fontDao.update(fontJpa);
                fontDTOtoReturn = convertFontToDto(fontJpa);
            }
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.FONTS);
        } catch (Exception e) {
            logger.error("Failed to save font", ExceptionUtil.getQStackTrace(e));
            throw new QException(QExceptionCode.E10003);
        }
        return fontDTOtoReturn;
    }

	// deviceType must be non-null because equals is called on it. TP311X lists local graphics
	// fonts, SW_TP3115_TOUCH builds one new DTO per StandardFont value, and every other code reads
	// the database.
	public List<FontDTO> getAllFonts(Integer deviceType) throws QException {
		List<FontDTO> fontDTOs = new ArrayList<FontDTO>();
		if (deviceType.equals(DefaultDeviceType.TP311X.code)) {
			fontDTOs = getLocalGraphicsEnvironmentFonts();
		} else if (deviceType.equals(DefaultDeviceType.SW_TP3115_TOUCH.code)) {
			for (StandardFont standardFont : StandardFont.values()) {
				FontDTO fontDTO = new FontDTO();
				fontDTO.setId(standardFont.getFontDTO().getId());
				fontDTO.setFontFamily(standardFont.getFontDTO().getFontFamily());
				fontDTO.setFormat(standardFont.getFontDTO().getFormat());
				fontDTO.setFontStyles(standardFont.getFontDTO().getFontStyles());
				fontDTOs.add(fontDTO);
			}
		} else {
			fontDTOs = getAllFonts();
		}
		return fontDTOs;
	}

	// all font families of the local graphics environment
	private List<FontDTO> getLocalGraphicsEnvironmentFonts() {
		List<FontDTO> fontDTOs = new ArrayList<FontDTO>();

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fontFamilies = ge.getAvailableFontFamilyNames();
		Integer fontFamilyId = 1;
		Integer fontStyleId = 1;
		for (String fontFamily : fontFamilies) {
			FontDTO fontDTO = new FontDTO();
			fontDTO.setId(fontFamilyId++);
			fontDTO.setFontFamily(fontFamily);
			fontDTO.setFormat("truetype");

			// adding default 4 font styles
			Set<FontStyleDTO> fontStyles = new HashSet<FontStyleDTO>();
			// The four styles are the combinations of default or bold weight with default or
			// italic style.
			fontStyles.add(new FontStyleDTO(fontStyleId++, null, null, CSS.Attribute.FONT_WEIGHT.getDefaultValue(), CSS.Attribute.FONT_STYLE.getDefaultValue()));
			fontStyles.add(new FontStyleDTO(fontStyleId++, null, null, StyleConstants.Bold.toString(), CSS.Attribute.FONT_STYLE.getDefaultValue()));
			fontStyles.add(new FontStyleDTO(fontStyleId++, null, null, CSS.Attribute.FONT_WEIGHT.getDefaultValue(), StyleConstants.Italic.toString()));
			fontStyles.add(new FontStyleDTO(fontStyleId++, null, null, StyleConstants.Bold.toString(), StyleConstants.Italic.toString()));
			fontDTO.setFontStyles(fontStyles);

			fontDTOs.add(fontDTO);
		}
		return fontDTOs;
	}

	// Converts every stored font, including its styles, through convertFontToDto.
	@Override
    public List<FontDTO> getAllFonts() throws QException {
        List<FontDTO> fontDTOs = new ArrayList<FontDTO>();
        for (FontJpa fontJpa : fontDao.getAll()) {
            fontDTOs.add(convertFontToDto(fontJpa));
        }
        return fontDTOs;
    }

    // Returns the string "true" only when findFontByFontFamily throws; any normal return, even
    // null, yields "false".
    @Override
    public String validateFontFamily(String fontFamily) throws QException {
        Boolean isValid = false;

        try {
            fontDao.findFontByFontFamily(fontFamily);
        } catch (Exception e) {
            isValid = true;
        }
        return isValid.toString();
    }

    // For the first two device types, null is returned when no id matches; TP311X ids are the
    // positional ones from getLocalGraphicsEnvironmentFonts.
    @Override
	public FontDTO getFont(Integer fontId, Integer deviceType) throws QException {
		FontDTO fontDTO = null;
		if (deviceType.equals(DefaultDeviceType.TP311X.code)) {
			for (FontDTO localGEFont :getLocalGraphicsEnvironmentFonts()) {
				if (localGEFont.getId().equals(fontId))
					return localGEFont;
			}
			return fontDTO;
		} else if (deviceType.equals(DefaultDeviceType.SW_TP3115_TOUCH.code)) {
			for (StandardFont font : StandardFont.values()) {
				if (font.getFontDTO().getId().equals(fontId))
					return font.getFontDTO();
			}
			return fontDTO;
		} else {
			return convertFontToDto(fontDao.findById(fontId));
		}
	}

    @Override
    public List<ContentResourceDTO> getFontContentResources() throws QException {
        List<ContentResourceDTO> contentResourceDTOs = new ArrayList<ContentResourceDTO>();

        String fontFileTypes = getFontTypes();

        if(fontFileTypes != null && fontFileTypes != null) {
	        // The parameter is split on commas without trimming, so ".ttf,.otf" gives {".ttf",
	        // ".otf"}, while ".ttf, .otf" gives " .otf" with a leading space.
	        Set<String> fontFileTypeSet = new HashSet<String>() {{ for (String fontType : fontFileTypes.split(",")) { add(fontType);}}};	
	
	        for (ContentResourceJpa contentResourceJpa : this.contentResourceDao.getByFileTypes(fontFileTypeSet)) {
	            ContentResourceDTO contentResourceDTO = new ContentResourceDTO();
	            contentResourceDTO.setFilePath(contentResourceJpa.getFile());
	            contentResourceDTO.setChecksum(contentResourceJpa.getChecksum());
	            contentResourceDTOs.add(contentResourceDTO);
	        }
        
        }
        return contentResourceDTOs;
    }


	private String getFontTypes() {
        return centralSystemManager.getSystemParameterValueForDefaultAgentProfile("com.raltarel.qp.content.fonttypes");
	}

    @Override
    public FontDTO getFont(String fontFamily) throws QException {
        return convertFontToDto(this.fontDao.findFontByFontFamily(fontFamily));
    }
    
    @Override
    public FontDTO getFont(Integer fontId) throws QException {
        FontJpa font = this.fontDao.findById(fontId);
        return convertFontToDto(font);
    }

    // Returns one IdAndNameDTO per referencing application, each pairing fontId with the
    // application name; the font is deleted only when that list is empty, so an empty result means
    // it was deleted. The FONTS change is signalled either way, a QException is rethrown as-is,
    // and any other failure becomes E10003.
    @Override
    public List<IdAndNameDTO> deleteFont(Integer fontId) throws QException {
        List<IdAndNameDTO> referencedBy = new ArrayList<IdAndNameDTO>();
        try {
            FontJpa toDelete = fontDao.findById(fontId);

            for (String application : this.fontDao.isFontUsedBySurfaceApplication(toDelete.getFontFamily())) {
                referencedBy.add(new IdAndNameDTO(fontId, application));
            }
            if (referencedBy.size() == 0) {
                fontDao.delete(toDelete);
            }
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.FONTS);
        } catch (Exception e) {
            logger.error("Failed to delete font.", ExceptionUtil.getQStackTrace(e));
            if (e instanceof QException) {
                throw (QException) e;
            }
            throw new QException(QExceptionCode.E10003);
        }
        return referencedBy;
    }

    // Performs the same reference lookup as deleteFont but never deletes.
    @Override
    public List<IdAndNameDTO> isFontUsedBySurfaceApplication(Integer fontId) throws QException {
        List<IdAndNameDTO> referencedBy = new ArrayList<IdAndNameDTO>();
        FontJpa toDelete = fontDao.findById(fontId);

        for (String application : this.fontDao.isFontUsedBySurfaceApplication(toDelete.getFontFamily())) {
            referencedBy.add(new IdAndNameDTO(fontId, application));
        }
        return referencedBy;
    }

    // Mutates the loaded entity in place, starting from its existing style set, so styles missing
    // from the DTO stay attached. A style with a null id is created new; otherwise it is loaded by
    // id and overwritten.
    private FontJpa updateFontJpa(FontDTO updatedFont, FontJpa fontJpaToUpdate) throws QException {
        // Set the simple fields
        fontJpaToUpdate.setFontFamily(updatedFont.getFontFamily());
        fontJpaToUpdate.setFormat(updatedFont.getFormat());
        fontJpaToUpdate.setModifyTime(new Date());
        // Set the list of fontStyles entity. Should keep the ones not updated and add new one.
        Set<FontStyleJpa> fontStyles = fontJpaToUpdate.getFontStyles();

        for (FontStyleDTO fontStyleDTO : updatedFont.getFontStyles()) {
            FontStyleJpa fontStyleJpa;
            if (fontStyleDTO.getId() == null) {
                fontStyleJpa = new FontStyleJpa();
            } else {
                fontStyleJpa = fontStyleDao.findById(fontStyleDTO.getId());
            }
            fontStyleJpa.setStyle(fontStyleDTO.getStyle());
            fontStyleJpa.setWeight(fontStyleDTO.getWeight());
            if (fontStyleDTO.getContentResource() != null) {
                // The content resource is fetched with findById using the file path as key; a null
                // result fails at getFile, and updateFont reports that as E10003.
                ContentResourceJpa contentResourceJpa = this.contentResourceDao.findById(fontStyleDTO.getContentResource().getFilePath());
                fontStyleJpa.setContentResource(contentResourceJpa);
                fontStyleJpa.setUrl(contentResourceJpa.getFile());
            } else {
            		// Without a content resource, the link is cleared and the DTO url is stored
            		// with no URL validation, unlike createFont.
            		fontStyleJpa.setContentResource(null);
                fontStyleJpa.setUrl(fontStyleDTO.getUrl());
            }
            fontStyles.add(fontStyleJpa);
        }
        fontJpaToUpdate.setFontStyles(fontStyles);
        return fontJpaToUpdate;
    }
}
