/*
 * Stores configuration timestamps through ConfigurationTimestampDao, keyed by branch and
 * configuration group, with each method mapped straight to one DAO call.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.ConfigurationTimestampDao;
import com.raltarel.qp.jiql.core.domain.ConfigurationTimestampJpa;

import org.springframework.beans.factory.annotation.Autowired;

public class ConfigurationTimestampManagerBean implements ConfigurationTimestampManager {

	/**
	 * Spring injects this through the setter below; every method uses it, so it must be set before
	 * any call.
	 */
	private ConfigurationTimestampDao configurationTimestampDao;

	@Autowired
	public void setConfigurationTimestampDao(ConfigurationTimestampDao configurationTimestampDao) {
		this.configurationTimestampDao = configurationTimestampDao;
	}

	@Override
	public String getTimeStampByBranchAndGroup(Integer branchId, ConfigurationGroup configurationGroup) throws QException {
		ConfigurationTimestampJpa configurationUpdate = configurationTimestampDao.getConfigurationUpdatesByBranchAndGroup(branchId, configurationGroup);
		// When no record is stored, the method returns null rather than throwing, so callers must
		// treat null as never recorded.
		if (configurationUpdate == null) {
			return null;
		}
		return configurationUpdate.getTimestamp();
	}

	@Override
	public void updateTimestamp(Integer branchId, ConfigurationGroup configurationGroup, String timestamp) throws QException {
		ConfigurationTimestampJpa configurationTimestampJpa = new ConfigurationTimestampJpa();
		configurationTimestampJpa.setBranchId(branchId);
		configurationTimestampJpa.setConfigurationGroup(configurationGroup);
		// A null timestamp is stored as the literal "UNKNOWN", so a later read returns that
		// string, not null.
		timestamp = (timestamp == null) ? "UNKNOWN" : timestamp;
		configurationTimestampJpa.setTimestamp(timestamp);
		configurationTimestampDao.update(configurationTimestampJpa);
	}

	@Override
	public void deleteTimestampsForBranch(Integer branchId) throws QException {
		configurationTimestampDao.deleteTimestampsByBranch(branchId);
	}

}
