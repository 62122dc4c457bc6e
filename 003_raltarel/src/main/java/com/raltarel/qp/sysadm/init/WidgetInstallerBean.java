/*
 * Copies bundled widget archives into the Wookie deploy folder under QP_HOME once, recording
 * success in the widgets.init.installed system parameter. init resolves the folder paths after
 * construction. installWidgets reads the flag for the default agent profile and returns if it is
 * "true". Otherwise it runs copyWidgetFiles and, when that reports success, stores "true" through
 * the parameter cache manager.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.core.domain.param.SystemParameterCacheManagerBean;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(WidgetInstaller.class)
public class WidgetInstallerBean implements WidgetInstaller{
	
	private final static Logger log = LoggerFactory.getLogger(WidgetInstallerBean.class);
    
	@EJB
    CentralSystemManager systemManager;
	@EJB
	SystemParameterCacheManagerBean systemParameterCacheManagerBean;
	@EJB
	SystemParameterDefinitionDao systemParameterDefinitionDao;
	
    private String qpHome;
    private String WIDGET_DEPLOY_FOLDER; 
	
	@PostConstruct
	public void init() {
		 // QP_HOME is read as a JVM system property; if it is unset, qpHome is null and the
		 // concatenated paths begin with "null".
		 qpHome                   = System.getProperty("QP_HOME");
		 WIDGET_DEPLOY_FOLDER = qpHome + File.separator + "deploy"  + File.separator + "wookie.war" + File.separator + "deploy";
	}
	
	@Override
	public void installWidgets() throws QException {
        SystemParameter systemParameter = systemManager.getSystemParameterForDefaultAgentProfile("widgets.init.installed");
        // The comparison ignores case, so "TRUE" also counts as installed; any other value,
        // including null, leads to a copy attempt.
        if("true".equalsIgnoreCase(systemParameter.getValue()))
		{
			//widgets already installed
			if(log.isDebugEnabled()) log.debug("Default widgets already installed, doing nothing.");
		}else if(copyWidgetFiles())
		{
			// Save init parameter that default widget files have been copied
            SystemParameterDefinitionJpa paramDef  = (SystemParameterDefinitionJpa) systemParameterDefinitionDao.findById("widgets.init.installed");
            SystemParameterJpa           systemParameterJpa = new SystemParameterJpa(
                                                                                         QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
                                                                                         "true", paramDef);
			systemParameterCacheManagerBean.update(systemParameterJpa);
		}
	}
	
	/**
	 * Returns true whenever the source folder exists, even if some or all copies failed, so the
	 * flag is then set and failed widgets are not retried. It returns false when the folder is
	 * missing, which leaves the flag unset so the next installWidgets call tries again.
	 */
	private boolean copyWidgetFiles() {
		
		String                      defaultWidgetsFolder = qpHome + File.separator + "conf" + File.separator + "defaultwidgets";
		File dir = new File(defaultWidgetsFolder);
		if(dir != null && dir.exists())
		{
			File[] listFiles = dir.listFiles();
			for(File f: listFiles)
			{
				String outFile;
				// Matches any name ending in "wgt" after lowercasing, e.g. "Clock.WGT"; other
				// files are skipped.
				if(f.getName().toLowerCase().endsWith("wgt"))
				{
					//copy this file to the wookie destination
					outFile = WIDGET_DEPLOY_FOLDER + File.separator + f.getName();
					FileInputStream fis = null;
					FileOutputStream fos = null;
					try{
						fis = new FileInputStream(f);
						fos = new FileOutputStream(outFile);
						IOUtils.copy(fis, fos);
						if(log.isDebugEnabled()) log.debug("Successfully wrote Widget ["+f.getName()+"] to Wookie deploy directory");
					}
					catch(IOException e){
						if(log.isErrorEnabled())log.error("Error writing widget file to path ["+outFile+"] while performing startup install of Widget files");
					}
					finally{
						// Each call has its own try, so a null stream (when opening failed) or a
						// failing close does not skip the remaining closes; errors here are
						// ignored.
						try{fos.flush();}catch(Exception e){}
						try{fos.close();}catch(Exception e){}
						try{fis.close();}catch(Exception e){}
					}
				}
			}
			return true;
		}
		if(log.isErrorEnabled())log.error("Error installing Widgets on first startup, the default widgets directory does not exist: ["+defaultWidgetsFolder+"]");
		return false;
	}
}
