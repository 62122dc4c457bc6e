/*
 * Upgrade step that restructures applications, modules and role grants with raw SQL through the
 * central manager, then adds one hidden parameter. updateApplications detaches six modules from
 * their applications and renames two module ids through updateModuleIds. It then adjusts three
 * application URLs, clears one icon path and deletes four applications. updateRoles gives every
 * role that held servicePoint or entryPoint the workstation or reception module as well.
 * updateSystemParameters creates agent.activity.log.threshold only if the default profile lacks
 * it. The three steps run in that order, and any exception from them is wrapped in QException.
 */
package com.raltarel.qp.core.system.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.qagent.AgentActivityJanitorManagerBean;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import java.util.List;

import javax.ejb.EJBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTo3 extends ApplicationUpgrade {

    /**
     * Named with a fixed string rather than the class, so log output appears under
     * "SystemUpgradeTo3".
     */
    private static final Logger log = LoggerFactory.getLogger("SystemUpgradeTo3");

    @Override
    public void upgrade(ApplicationInitManager initManager) throws QException {
        // This cast runs before the try, so a wrong manager type surfaces as ClassCastException,
        // not QException.
        SystemApplicationInitManagerSingleton systemInitManager = (SystemApplicationInitManagerSingleton) initManager;
        CentralSystemManager systemManager = (CentralSystemManager) systemInitManager.getSystemManager();

        try {
            updateApplications(systemManager);
            updateRoles(systemManager);
            updateSystemParameters(systemManager);
        } catch (Exception e) {
            throw new QException(e);
        }
    }

    protected void updateApplications(CentralSystemManager systemManager) {

        // These links are cleared before the application rows are deleted further down.
        systemManager.runUpdate("UPDATE application_modules SET application_id = null WHERE id = 'adminConnect'");
        systemManager.runUpdate("UPDATE application_modules SET application_id = null WHERE id = 'customer'");
        systemManager.runUpdate("UPDATE application_modules SET application_id = null WHERE id = 'entryPoint'");
        systemManager.runUpdate("UPDATE application_modules SET application_id = null WHERE id = 'mi'");
        systemManager.runUpdate("UPDATE application_modules SET application_id = null WHERE id = 'presentationPoint'");
        systemManager.runUpdate("UPDATE application_modules SET application_id = null WHERE id = 'servicePoint'");

        // Runs after the modules are detached and before any application rows are deleted.
        this.updateModuleIds(systemManager);

        // Points the analysis, report and dashboard applications at the same url, 'score'.
        systemManager.runUpdate("UPDATE applications SET url='score' WHERE id in ('analysis', 'report', 'dashboard')");
        systemManager.runUpdate("UPDATE applications SET icon_url = null WHERE icon_url = 'images/icons/application.png'");
        systemManager.runUpdate("DELETE FROM applications WHERE id = 'digitalSignage'");
        systemManager.runUpdate("DELETE FROM applications WHERE id = 'servicePoint'");
        systemManager.runUpdate("DELETE FROM applications WHERE id = 'entryPoint'");
        systemManager.runUpdate("DELETE FROM applications WHERE id = 'mi'");
    }

    /**
     * New ids are inserted first, role_modules rows are then moved onto them, and the old ids are
     * deleted last. At each step, role_modules refers only to module ids that exist.
     */
    private void updateModuleIds(CentralSystemManager systemManager) {
        try {
            String sql = "INSERT INTO application_modules(id, is_distributed, enabled, icon_url, privilege_level, url, view_index, application_id) VALUES(";
            StringBuilder sb = new StringBuilder(sql);
            // The columns take the order of the INSERT list: not distributed, enabled, no icon,
            // privilege level 20, no url, view index 100, no application.
            sb.append("'customer', 0, 1, null, 20, null, 100, null)");
            systemManager.runUpdate(sb.toString());
            sb = new StringBuilder(sql);
            // Privilege level 5 and linked to the 'sysAdm' application.
            sb.append("'admin', 0, 1, null, 5, null, 100, 'sysAdm')");
            systemManager.runUpdate(sb.toString());
            systemManager.runUpdate("UPDATE role_modules SET module_id = 'admin' WHERE module_id = 'sysAdmin'");
            systemManager
                    .runUpdate("UPDATE role_modules SET module_id = 'customer' WHERE module_id = 'customerConnect'");
            systemManager.runUpdate("DELETE FROM application_modules WHERE id in ('sysAdmin', 'customerConnect')");
        } catch (Exception e) {
            log.error("Could not update module ids : " + e.getMessage() + " : " + e.getCause());
            throw new EJBException("Could not update module ids : " + e.getMessage() + " : " + e.getCause());
        }
    }

    protected void updateRoles(CentralSystemManager systemManager) {
        // Each role that holds servicePoint also gets workstation; the servicePoint grant itself
        // stays.
        List resultList = systemManager.runSelect("SELECT role_id FROM role_modules WHERE module_id = 'servicePoint'");
        this.insertRoleModules(systemManager, resultList, "workstation");

        resultList = systemManager.runSelect("SELECT role_id FROM role_modules WHERE module_id = 'entryPoint'");
        this.insertRoleModules(systemManager, resultList, "reception");
    }

    /**
     * Each id is appended unquoted through its toString, so role id 7 yields "INSERT INTO
     * role_modules(role_id, module_id) VALUES(7, 'workstation')". One update runs per role.
     */
    private void insertRoleModules(CentralSystemManager systemManager, List idList, String module) {
        // A null or empty list inserts nothing.
        if (idList != null && idList.size() > 0) {
            String sql = "INSERT INTO role_modules(role_id, module_id) VALUES(";
            StringBuilder sb = null;
            for (Object id : idList) {
                sb = new StringBuilder(sql);
                sb.append(id).append(", '").append(module).append("')");
                systemManager.runUpdate(sb.toString());
            }
        }
    }

    /**
     * The existence check makes a rerun skip creation, so the definition and value are not added
     * twice.
     */
    private void updateSystemParameters(CentralSystemManager systemManager) throws QException {
        boolean parameterExists = systemManager.checkIfSystemParameterExists(
                QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "agent.activity.log.threshold");
        if (!parameterExists) {
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("agent.activity.log.threshold");
            // The same janitor constant is used for the definition's default and for the stored
            // value.
            paramDef.setDefaultValue(AgentActivityJanitorManagerBean.DEFAULT_THRESHOLD.toString());
            paramDef.setOverride(true);
            // Only digits are accepted: "30" matches, "-1" does not, and because of the star the
            // empty string matches too.
            paramDef.setValidation("^[0-9]*$");
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.INTEGER);
            paramDef.setViewIndex(0);
            // Hidden, and override is set true, unlike the parameters in the init manager.
            paramDef.setVisible(false);
            systemManager.createSystemParameterDefinitionJpa(paramDef);

            SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
                    AgentActivityJanitorManagerBean.DEFAULT_THRESHOLD.toString(), paramDef);
            systemManager.createSystemParameterJpa(param);
        }
    }
}
