/*
 * CMS upgrade step whose upgrade method has an empty body, so running it changes no data and
 * throws nothing.
 */
package com.raltarel.qp.cms.init;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step of the CMS application; makes no changes.
 */
public class UpgradeTo2 extends ApplicationUpgrade {

    Logger log = LoggerFactory.getLogger(UpgradeTo2.class);

    /**
     * The initManager argument is not read.
     */
    @Override
    public void upgrade(ApplicationInitManager initManager) throws QException {
    }

}
