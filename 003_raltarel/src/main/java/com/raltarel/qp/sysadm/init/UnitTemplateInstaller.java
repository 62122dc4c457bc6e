/*
 * Local interface for installing the bundled unit templates during initialisation.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

@Local
public interface UnitTemplateInstaller {

	public abstract void installTemplates() throws QException;

}
