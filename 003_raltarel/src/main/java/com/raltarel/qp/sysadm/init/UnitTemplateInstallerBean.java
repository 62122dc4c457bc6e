/*
 * Imports unit template files from QP_HOME/conf/unittemplates, but only when no templates exist
 * yet. Each file whose name ends in utt, compared case-insensitively, is streamed to
 * UnitTemplateManager under its file name. A failure on one file is logged as a warning and the
 * loop moves on to the next.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.q.administration.api.UnitTemplateManager;
import com.raltarel.qp.exception.QException;

import java.io.File;
import java.io.FileInputStream;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(UnitTemplateInstaller.class)
public class UnitTemplateInstallerBean implements UnitTemplateInstaller {

	private static Logger log = LoggerFactory.getLogger(UnitTemplateInstallerBean.class);

	@EJB
	UnitTemplateManager unitTemplateManager;

	private String qpHome;

	@PostConstruct
	public void init() {
		// Read once when the bean instance is created; later calls use this stored value.
		qpHome = System.getProperty("QP_HOME");
	}

	@Override
	public void installTemplates() throws QException {
		// A single existing template skips the whole import.
		if (unitTemplateManager.getNumberOfTemplates() > 0) {
			return;
		}
		File dir = new File(qpHome + File.separator + "conf" + File.separator + "unittemplates");
		if (dir != null && dir.exists()) {
			File[] listFiles = dir.listFiles();
			for (File f : listFiles) {
				if (f.getName().toLowerCase().endsWith("utt")) {
					try {
						unitTemplateManager.processTemplateFromStream(f.getName(), new FileInputStream(f));
					} catch (Exception e) {
						// Don't stop the startup process
						log.warn("Warning: The Unit Template [" + f.getName()
								+ "] could not be installed at first startup, import failed with error message: "
								+ e.getMessage());
					}
				}
			}
		}
	}
}
