/*
 * Removes the NOT NULL rule from surface_type.screen_width and screen_height, with one statement
 * per column in each database's syntax.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationDatabaseUpgrade;
import com.raltarel.qp.init.UpgradeDbUtil;

public class UpgradeTo7AdjustDatabaseToJpa extends ApplicationDatabaseUpgrade {

	@Override
	protected void upgradeSqlServer() throws QException {
		makeHeightAndWidthNullable("int");
	}

	@Override
	protected void upgradeOracle() throws QException {
		// Oracle's MODIFY accepts a bare NULL without restating the column type.
		String sqlWidthNotNull = "alter table surface_type modify(screen_width null)";
		String sqlHeightNotNull = "alter table surface_type modify(screen_height null)";
		UpgradeDbUtil.executePlainQuery(sqlWidthNotNull);
		UpgradeDbUtil.executePlainQuery(sqlHeightNotNull);
	}

	@Override
	protected void upgradeH2() throws QException {
		makeHeightAndWidthNullable("INTEGER");
	}

	/**
	 * SQL Server and H2 need the column type repeated in ALTER COLUMN, so it is passed in. For
	 * example, "int" gives "ALTER TABLE surface_type ALTER COLUMN screen_width int NULL".
	 */
	private void makeHeightAndWidthNullable(String dataType) throws QException {
		String sqlWidthNotNull = "ALTER TABLE surface_type ALTER COLUMN screen_width " + dataType + " NULL";
		String sqlHeightNotNull = "ALTER TABLE surface_type ALTER COLUMN screen_height " + dataType + " NULL";
	    UpgradeDbUtil.executePlainQuery(sqlWidthNotNull);
	    UpgradeDbUtil.executePlainQuery(sqlHeightNotNull);
	}

}
