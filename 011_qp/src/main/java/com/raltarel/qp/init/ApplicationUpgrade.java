package com.raltarel.qp.init;

import com.raltarel.qp.exception.QException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle application upgrades. Note that the subclasses needs a naming
 * convention as follows: {@link ApplicationInitManager#upgradeClassBaseName}
 * + toVersion, in the package of the init manager. E.g. if current version is
 * 2 and new version is 3, the class to run will be <b>UpgradeTo3.class</b>
 *
 */
public abstract class ApplicationUpgrade {
	/**
	 * Uses getClass(), so log lines carry the concrete upgrade class name.
	 */
	protected Logger log = LoggerFactory.getLogger(getClass());

	abstract public void upgrade(ApplicationInitManager manager)
			throws QException;
}
