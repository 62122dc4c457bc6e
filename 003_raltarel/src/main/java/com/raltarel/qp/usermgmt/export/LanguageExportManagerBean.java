/*
 * Exports every language as one zip entry and imports them back, with two clean-up paths that each
 * run in their own transaction. Import copies only the description, locale code and right-to-left
 * flag into new entities, then asks the DAO to reset identifiers on default languages.
 * deleteOldData removes all languages, while deleteNonBootstrapData keeps the language of the
 * "superadmin" user.
 */
package com.raltarel.qp.usermgmt.export;

import com.raltarel.qp.core.domain.aaa.LanguageJpa;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserDao;
import com.raltarel.qp.core.domain.lang.LanguageDao;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.export.domain.LanguageJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class LanguageExportManagerBean {

	/**
	 * Zip entry name shared by export and import.
	 */
	public static final String LANGUAGES = "languages";

	@EJB
	private LanguageDao languageDao;
	@EJB
	private UserDao userDao;

	public void setLanguageDao(LanguageDao languageDao) {
		this.languageDao = languageDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void exportLanguages(ZipOutputStream zipOutStream) throws IOException, QException {
		List<LanguageJpa> languageList = languageDao.getAll();
		List<LanguageJpaExport> languageExportList = new ArrayList<LanguageJpaExport>();
		for (LanguageJpa language : languageList) {
			languageExportList.add(new LanguageJpaExport(language));
		}
		ExportUtil.addZipEntryObject(zipOutStream, LANGUAGES, languageExportList);
	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void importLanguages(String importDir, ExportImportLogger importLogger) {
		try {
			LanguageJpaExport[] languageExportList = ExportUtil.getImportFromZipFile(importDir, LANGUAGES,
					LanguageJpaExport[].class);
			if (languageExportList != null) {
				int count = 0;
				for (LanguageJpaExport jpaExport : languageExportList) {
					LanguageJpa language = makeJpaObject(jpaExport);
					languageDao.create(language);
					++count;
				}
				languageDao.resetIdentifiersOnDefaultLanguages();
				importLogger.logSuccess("Languages", count);
			}
		}
		catch (Exception e) { // non-specific exception logging
			importLogger.logFailure("Languages", e);
		}
	}

	/**
	 * Only three fields are copied; the exported id is not set on the new entity.
	 */
	public LanguageJpa makeJpaObject(LanguageJpaExport export) throws QException {
		LanguageJpa language = new LanguageJpa();
		language.setDescription(export.getDescription());
		language.setLocaleCode(export.getLocaleCode());
		language.setRtl(export.isRtl());
		return language;
	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			languageDao.deleteAll();
		}
		catch (Exception e) { // non-specific exception logging
			importLogger.logFailure("Languages", e);
		}
	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void deleteNonBootstrapData(ExportImportLogger importLogger) {
		try {
			// Get the bootstrapped system admin user
			SystemUserJpa adminUser = userDao.getUser("superadmin");

			// Contains all languages
			List<LanguageJpa> allLanguages = languageDao.getAll();

			// Iterate all languages
			for (LanguageJpa lang : allLanguages) {
				try {
					// Delete any language other than the admin user's language
					if (adminUser != null && !adminUser.getLanguage().equals(lang)) {
						languageDao.delete(lang);
					}
				}
				catch (QException e) {
					importLogger.logFailure("Languages", e);
				}
			}
		}
		catch (Exception e) { // non-specific exception logging
			importLogger.logFailure("Languages", e);
		}
	}
}
