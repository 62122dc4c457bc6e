/*
 * Stateless service that sits between LanguageDto callers and LanguageDao. It converts between
 * LanguageDto and LanguageJpa by copying id, locale code, description and the RTL flag field by
 * field.
 */
package com.raltarel.qp.core.domain.lang;

import com.raltarel.qp.core.domain.aaa.LanguageJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class LanguageManagerBean implements LanguageManager
{
    @EJB
    private LanguageDao languageDao;

    /**
     * The id of the language that deleteLanguage refuses to remove.
     */
    private static Integer USE_DEFAULT_ID = 1;

    @Override
    public List<LanguageDto> getSystemLanguages() throws QException
    {
        List<LanguageJpa> languages = this.languageDao.getAll();
        return jpaToDto(languages);
    }

    /**
     * An empty entity list gives an empty DTO list, in the same order.
     */
    private List<LanguageDto> jpaToDto(List<LanguageJpa> languageJpas)
    {
        List<LanguageDto> languageDtos = new ArrayList<>();
        for (LanguageJpa languageJpa : languageJpas)
        {
            LanguageDto languageDto = jpaToDto(languageJpa);
            languageDtos.add(languageDto);
        }
        return languageDtos;
    }

    private LanguageDto jpaToDto(LanguageJpa languageJpa)
    {
        LanguageDto languageDto = new LanguageDto();
        languageDto.setId(languageJpa.getId());
        languageDto.setLocaleCode(languageJpa.getLocaleCode());
        languageDto.setDescription(languageJpa.getDescription());
        languageDto.setRtl(languageJpa.isRtl());
        return languageDto;
    }

    @Override
    public LanguageDto createLanguage(LanguageDto language) throws QException
    {
        LanguageJpa jpa = dtoToJpa(language);
        // dtoToJpa copied the caller's id, so clearing it here makes the caller's id play no part
        // in the create.
        jpa.setId(null);
        this.languageDao.create(jpa);
        // The result is built from the entity after create, so it reflects the entity's state at
        // that point.
        return jpaToDto(jpa);
    }

    private LanguageJpa dtoToJpa(LanguageDto dto)
    {
        LanguageJpa jpa = new LanguageJpa();
        jpa.setLocaleCode(dto.getLocaleCode());
        jpa.setDescription(dto.getDescription());
        jpa.setRtl(dto.isRtl());
        jpa.setId(dto.getId());
        return jpa;
    }
    
    @Override
    public void deleteLanguage(Integer id) throws QException
    {
        // Deleting id 1 returns silently without touching the DAO. A null id does not match and is
        // passed on to deleteById.
        if (USE_DEFAULT_ID.equals(id))
        {
            return;
        }
        this.languageDao.deleteById(id);
    }

}
