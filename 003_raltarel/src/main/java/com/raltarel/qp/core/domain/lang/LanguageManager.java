/*
 * Local service contract for listing, creating and deleting system languages, exchanged as
 * LanguageDto objects.
 */
package com.raltarel.qp.core.domain.lang;

import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface LanguageManager
{
    List<LanguageDto> getSystemLanguages() throws QException;

    LanguageDto createLanguage(LanguageDto language) throws QException;

    void deleteLanguage(Integer id) throws QException;
}
