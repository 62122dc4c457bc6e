/*
 * Contract for installing the default widgets at startup.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.exception.QException;

public interface WidgetInstaller {
	public void installWidgets() throws QException;
	
}
