package com.raltarel.qp.sysadm.init;

import javax.ejb.Local;

/**
 * Local view implemented by ProfileAgentConfigurationUpdaterBean.
 */
@Local
public interface ProfileAgentConfigurationUpdater {

	/**
	 * Reads settings from system parameters and saves to profile conf.
	 */
	public void updateSettings(String profileName);
}
