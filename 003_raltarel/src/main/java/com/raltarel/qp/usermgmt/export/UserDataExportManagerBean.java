/*
 * Exports, imports and deletes the definitions of user data fields, each made of a parameter key,
 * validation pattern and view index. Export wraps each field from getUserDataFields and writes the
 * list as one zip entry named by USER_DATA. Import reads that entry and creates one new entity per
 * element. Both delete methods remove the fields one by one by parameter key. Import and delete
 * failures are logged under "User Data" instead of being thrown.
 */
package com.raltarel.qp.usermgmt.export;

import com.raltarel.qp.core.domain.aaa.UserDao;
import com.raltarel.qp.core.domain.aaa.UserData;
import com.raltarel.qp.core.domain.aaa.UserDataJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.export.domain.UserDataJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class UserDataExportManagerBean {

	/**
	 * Zip entry name that export and import must share.
	 */
	public static final String USER_DATA = "userData";

	@EJB
	private UserDao userDao;

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void exportUserData(ZipOutputStream zipOutStream)
			throws IOException, QException {
		List<UserData> userDataList = userDao.getUserDataFields();
		List<UserDataJpaExport> userDataExportList = new ArrayList<>();
		for (UserData userData : userDataList) {
			userDataExportList.add(new UserDataJpaExport(userData));
		}
		ExportUtil.addZipEntryObject(zipOutStream, USER_DATA, userDataExportList);
	}

	/**
	 * Runs in its own transaction. A null array creates nothing and logs nothing. The first
	 * failure ends the loop and is logged instead of a count.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void importUserData(String importDir, ExportImportLogger importLogger) {
		try {
			UserDataJpaExport[] userDataExportList = ExportUtil.getImportFromZipFile(importDir, USER_DATA,
					UserDataJpaExport[].class);
			if (userDataExportList != null) {
				int count = 0;
				for (UserDataJpaExport jpaExport : userDataExportList) {
					UserDataJpa userData = makeJpaObject(jpaExport);
					userDao.create(userData);
					count++;
				}
				importLogger.logSuccess("User Data", count);
			}
		} catch (Exception e) {
			importLogger.logFailure("User Data", e);
		}
	}

	/**
	 * Copies only the three exported properties and sets no id.
	 */
	public UserDataJpa makeJpaObject(UserDataJpaExport export) throws QException {
		UserDataJpa userData = new UserDataJpa();
		userData.setParameterKey(export.getParameterKey());
		userData.setValidationPattern(export.getValidationPattern());
		userData.setViewIndex(export.getViewIndex());
		return userData;
	}

	/**
	 * Remove all UserData records.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			// The first failed removal ends the loop, leaves the remaining fields in place and is
			// logged once.
			List<UserData> userDataList = userDao.getUserDataFields();
			if (userDataList != null) {
				for (UserData userData : userDataList) {
					userDao.removeUserDataByParameterKey(userData.getParameterKey());
				}
			}
		} catch (Exception e) {
			importLogger.logFailure("User Data", e);
		}
	}

	/**
	 * Remove all UserData records, logging a failure per record that cannot be removed.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteNonBootstrapData(ExportImportLogger importLogger) {
		// The inner try lets one failed removal be logged while the loop goes on to the rest. The
		// outer catch covers a failing getUserDataFields and any exception other than QException.
		try {
			List<UserData> userDataList = userDao.getUserDataFields();
			if (userDataList != null) {
				for (UserData userData : userDataList) {
					try {
						userDao.removeUserDataByParameterKey(userData.getParameterKey());
					} catch (QException e) {
						importLogger.logFailure("User Data", e);
					}
				}
			}
		} catch (Exception e) {
			importLogger.logFailure("User Data", e);
		}
	}

}
