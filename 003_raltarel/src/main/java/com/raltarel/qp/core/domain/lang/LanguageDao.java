/*
 * Local DAO contract for languages, adding lookup by locale code and a reset of the built-in
 * languages' stored ids.
 */
package com.raltarel.qp.core.domain.lang;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.core.domain.aaa.Language;
import com.raltarel.qp.core.domain.aaa.LanguageJpa;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

@Local
public interface LanguageDao extends Dao<LanguageJpa>
{
    Language getByLocaleCode(String locale) throws QException;

    void resetIdentifiersOnDefaultLanguages() throws QException;
}
