/*
 * Builds a fixed set of default roles with their assigned application modules, and later brings
 * existing roles up to date. createDefaultRoles loads the full module set once, hands it to one
 * builder method per role, and passes each built role to createRole, which saves it only when no
 * cached role has that name. updateDefaultRoles instead fetches stored roles by name, adds modules
 * to them in place and saves them, and renames a role called ScoreUser to BI_ROLE_NAME. Builders
 * pick modules out of the loaded set by id through getApplicationModule, so the modules they
 * assign are the instances the manager returned, not the DefaultApplicationModule constants.
 */
package com.raltarel.qp.startup.post;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.aaa.DefaultApplicationModule;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleInitUtil
{
    private static final Logger log = LoggerFactory.getLogger(RoleInitUtil.class);

    /**
     * Name and description shared with createHardwareMonitoringUser; the name is also the key
     * createRole uses to decide whether that role already exists.
     */
    static final String HW_ROLE_NAME = "HardwareMonitoringUser";
    public static final String HW_ROLE_DESCRIPTION = "Default role. Can view Hardware Report";

    /**
     * Used three ways: as the name createBIUser gives the role, as the target name when ScoreUser
     * is renamed, and as the lookup key in updateBiUser, so all three stay consistent only while
     * they read this one field.
     */
    static String BI_ROLE_NAME = "BIUser";
    private static String BI_ROLE_DESCRIPTION = "Default role. Can run all Business Intelligence report types on accessible branches.";

    /**
     * Creates every default role that is not yet cached, in the fixed order below; existing roles
     * are left as they are.
     */
    protected void createDefaultRoles(CentralSystemManager centralSystemManager, RoleCacheManagerBean roleCacheManagerBean)
    {
        // Fetched once and shared by every builder, so each builder resolves its modules against
        // the same set.
        Set<ApplicationModule> applicationModules = centralSystemManager.getApplicationModules(ApplicationModule.ApplicationTypeSelection.ANY);

        try
        {
            log.info("Creating Orchestra default roles");

            // All calls share one try block, so a QException from any save ends the sequence and
            // the roles listed after it are not attempted in this call.
            createRole(roleCacheManagerBean, createSystemAdministrator(applicationModules));
            createRole(roleCacheManagerBean, createCounterUser(applicationModules));
            createRole(roleCacheManagerBean, createReceptionUser(applicationModules));
            createRole(roleCacheManagerBean, createBranchManager(applicationModules));
            createRole(roleCacheManagerBean, createMarketingAdministrator(applicationModules));
            createRole(roleCacheManagerBean, createBusinessAdministrator(applicationModules));
            createRole(roleCacheManagerBean, createBIUser(applicationModules));
            createRole(roleCacheManagerBean, createHardwareMonitoringUser(applicationModules));
            createRole(roleCacheManagerBean, createConnectCounterUser(applicationModules));
            createRole(roleCacheManagerBean, createNotificationConnectorUser(applicationModules));
            createRole(roleCacheManagerBean, createNotificationRestClientUser(applicationModules));
            createRole(roleCacheManagerBean, createConnectConciergeAppointmentUserRole(applicationModules));
            createRole(roleCacheManagerBean, createConnectConciergeVisitUserRole(applicationModules));
            createRole(roleCacheManagerBean, createCalendarAdminRole(applicationModules));
            createRole(roleCacheManagerBean, createCalendarClientRole(applicationModules));
            createRole(roleCacheManagerBean, createCalendarAppointmentTerminalRole(applicationModules));
            createRole(roleCacheManagerBean, createAppointmentUserRole(applicationModules));
        } 
        catch (QException e)
        {
            // Only the exception message is logged; roles already saved before the failure stay
            // saved.
            log.error("Could not create default role: " + e.getMessage());
        }

    }

    /**
     * Applies in-place upgrades to roles that already exist; each block catches its own
     * exceptions, so a failure in one does not stop the others.
     */
    protected void updateDefaultRoles(CentralSystemManager centralSystemManager, RoleCacheManagerBean roleCacheManagerBean)
    {
        try
        {
            // A role still stored under the old name ScoreUser is upgraded to the BI role: it gets
            // the BI modules, then is renamed.
            RoleJpa oldScoreRole = roleCacheManagerBean.getRole("ScoreUser");

            if (oldScoreRole != null)
            {
                Set<ApplicationModule> applicationModules = centralSystemManager.getApplicationModules(DefaultApplicationModule.BI.getId(), ApplicationModule.ApplicationTypeSelection.ANY);
                // These modules are saved only through the save inside updateRoleName, so if a
                // role named BI_ROLE_NAME already exists the rename returns early and the
                // additions are not saved here.
                oldScoreRole.getAssignedModules().addAll(applicationModules);
                updateRoleName(roleCacheManagerBean, oldScoreRole, BI_ROLE_NAME, BI_ROLE_DESCRIPTION);

            }
        } 
        catch (Exception e)
        {
            log.info("Could not update Orchestra BI role: " + e.getMessage());
        }

        try
        {
            // Adds the calendar-admin, calendar-client, appointmentterminal, Connect Counter and
            // Connect Concierge modules to an existing SystemAdministrator and saves it once at
            // the end.
            RoleJpa sysAdmRole = roleCacheManagerBean.getRole("SystemAdministrator");
            if (sysAdmRole != null)
            {
                Set<ApplicationModule> applicationModules = centralSystemManager.getApplicationModules("calendar-admin", ApplicationModule.ApplicationTypeSelection.ANY);
                RoleJpa role = sysAdmRole;
                // addAll is made without the contains check used by addApplicationModuleIfMissing,
                // so it appends whatever the manager returns for each application id.
                role.getAssignedModules().addAll(applicationModules);
                applicationModules = centralSystemManager.getApplicationModules("calendar-client", ApplicationModule.ApplicationTypeSelection.ANY);
                role.getAssignedModules().addAll(applicationModules);
                applicationModules = centralSystemManager.getApplicationModules("appointmentterminal", ApplicationModule.ApplicationTypeSelection.ANY);
                role.getAssignedModules().addAll(applicationModules);
                applicationModules = centralSystemManager.getApplicationModules(DefaultApplication.CONNECT_COUNTER.getId(), ApplicationModule.ApplicationTypeSelection.ANY);
                role.getAssignedModules().addAll(applicationModules);
                applicationModules = centralSystemManager.getApplicationModules(DefaultApplication.CONNECT_CONCIERGE.getId(), ApplicationModule.ApplicationTypeSelection.ANY);
                role.getAssignedModules().addAll(applicationModules);
                // A single save after all five additions; an exception in any lookup skips the
                // save and leaves the stored role unchanged.
                roleCacheManagerBean.saveRole(role);
            }

        } catch (Exception e)
        {

            log.info("Could not update Orchestra System Administrator role: " + e.getMessage());
        }
        
        // Runs after the rename block, which is the step that gives a former ScoreUser role the
        // BI_ROLE_NAME that updateBiUser looks up.
        updateConciergeAppointmentUser(centralSystemManager, roleCacheManagerBean);
        updateConciergeVisitUser(centralSystemManager, roleCacheManagerBean);
        updateBiUser(centralSystemManager, roleCacheManagerBean);
    }

    /**
     * Ensures the Concierge Visit role holds the same three modules that
     * createConnectConciergeVisitUserRole assigns, adding only the ones that are missing.
     */
    void updateConciergeVisitUser(CentralSystemManager centralSystemManager, RoleCacheManagerBean roleCacheManagerBean)
    {
        try
        {
            RoleJpa conciergeVisitUser = roleCacheManagerBean.getRole("ConciergeVisitUser");
            addApplicationModuleIfMissing(centralSystemManager, conciergeVisitUser, DefaultApplicationModule.CONNECT_CONCIERGE);
            addApplicationModuleIfMissing(centralSystemManager, conciergeVisitUser, DefaultApplicationModule.CONNECT_SERVICE_POINT);
            addApplicationModuleIfMissing(centralSystemManager, conciergeVisitUser, DefaultApplicationModule.CONNECT_MANAGEMENT_INFORMATION);
            // addApplicationModuleIfMissing does nothing for a null role, so this null check is
            // what keeps a missing role from reaching saveRole.
            if (conciergeVisitUser != null)
                roleCacheManagerBean.saveRole(conciergeVisitUser);
        } catch (Exception e)
        {
            log.info("Could not update Concierge Visit User role: " + e.getMessage());
        }
    }

    /**
     * Ensures the Concierge Appointment role holds the five modules that
     * createConnectConciergeAppointmentUserRole assigns; when that list changes, this list needs
     * the same change.
     */
    void updateConciergeAppointmentUser(CentralSystemManager centralSystemManager, RoleCacheManagerBean roleCacheManagerBean)
    {
        try
        {
            RoleJpa conciergeAppointmentUser = roleCacheManagerBean.getRole("ConciergeAppointmentUser");
            addApplicationModuleIfMissing(centralSystemManager, conciergeAppointmentUser, DefaultApplicationModule.CONNECT_CONCIERGE);
            addApplicationModuleIfMissing(centralSystemManager, conciergeAppointmentUser, DefaultApplicationModule.CONNECT_APPOINTMENT);
            addApplicationModuleIfMissing(centralSystemManager, conciergeAppointmentUser, DefaultApplicationModule.CONNECT_SERVICE_POINT);
            addApplicationModuleIfMissing(centralSystemManager, conciergeAppointmentUser, DefaultApplicationModule.CALENDAR_CLIENT);
            addApplicationModuleIfMissing(centralSystemManager, conciergeAppointmentUser, DefaultApplicationModule.CONNECT_MANAGEMENT_INFORMATION);
            if (conciergeAppointmentUser != null)
                roleCacheManagerBean.saveRole(conciergeAppointmentUser);
        } catch (Exception e)
        {
            log.info("Could not update Concierge Appointment User role: " + e.getMessage());
        }
    }
    
    /**
     * Adds DEFAULT_REPORTS to the BI role when absent; createBIUser already includes it, so this
     * affects roles created before it or renamed from ScoreUser.
     */
    void updateBiUser(CentralSystemManager centralSystemManager, RoleCacheManagerBean roleCacheManagerBean)
    {
        try
        {
            RoleJpa biRole = roleCacheManagerBean.getRole(BI_ROLE_NAME);

            addApplicationModuleIfMissing(centralSystemManager, biRole, DefaultApplicationModule.DEFAULT_REPORTS);
            if (biRole != null)
                roleCacheManagerBean.saveRole(biRole);
        } catch (Exception e)
        {
            log.info("Could not update BI User role: " + e.getMessage());
        }
    }

    /**
     * Adds one module to the role's assigned list when it is absent; a null role is a no-op. The
     * list returned by the role is changed in place, and nothing is saved here, so callers must
     * call saveRole afterwards.
     */
    private void addApplicationModuleIfMissing(CentralSystemManager centralSystemManager, RoleJpa conciergeVisitUser, ApplicationModule applicationModule)
    {
        if (conciergeVisitUser != null)
        {
            List<ApplicationModule> modules = conciergeVisitUser.getAssignedModules();
            // contains relies on ApplicationModule equality between stored modules and the
            // constant, while the module added is found by id.
            if (!modules.contains(applicationModule))
            {
                // The full module set is reloaded for every missing module; the constant is then
                // swapped for the manager's instance with the same id.
                Set<ApplicationModule> applicationModules = centralSystemManager.getApplicationModules(ApplicationModule.ApplicationTypeSelection.ANY);
                modules.add(getApplicationModule(applicationModules, applicationModule));
            }
        }
    }

    /**
     * Saves the role only when getCachedRole finds nothing under its name, so calling this again
     * for an existing name only logs. Exceptions from saveRole propagate to createDefaultRoles.
     */
    private void createRole(RoleCacheManagerBean roleCacheManagerBean, RoleJpa role) throws QException
    {
        if (roleCacheManagerBean.getCachedRole(role.getName()) != null)
        {
            log.info("Role " + role.getName() + " already exists.");
            return;
        } else
        {
            log.info("Creating role " + role.getName() + ".");
        }

        roleCacheManagerBean.saveRole(role);
    }

    /**
     * Renames and re-describes a stored role, then saves it. For example, ScoreUser becomes BIUser
     * only if the role is non-null, no role is already cached as BIUser, and ScoreUser itself is
     * still cached; if any check fails it returns without saving.
     */
    private static void updateRoleName(RoleCacheManagerBean roleCacheManagerBean, RoleJpa role, String newRoleName, String newRoleDescription) throws QException
    {
        if (role == null)
            return;
        // Refuses to rename onto a name already in use, which keeps two roles from sharing one
        // name.
        if (roleCacheManagerBean.getCachedRole(newRoleName) != null)
            return;

        if (roleCacheManagerBean.getCachedRole(role.getName()) == null)
        {
            log.info("Cannot locate old role named " + role.getName() + " for update.");
            return;
        }
        role.setName(newRoleName);
        role.setDescription(newRoleDescription);
        roleCacheManagerBean.saveRole(role);
    }

    /**
     * Linear search comparing ids, not object equality; returns the first match, or null when no
     * module in the set has that id.
     */
    private ApplicationModule getApplicationModule(Set<ApplicationModule> applicationModules, ApplicationModule module)
    {
        for (ApplicationModule applicationModule : applicationModules)
        {
            if (applicationModule.getId().equals(module.getId()))
            {
                return applicationModule;
            }
        }
        return null;
    }

    /**
     * The only role that gets every module in the supplied set, copied into a new list sized to
     * the set.
     */
    RoleJpa createSystemAdministrator(Set<ApplicationModule> applicationModules)
    {
        RoleJpa systemAdministrator = new RoleJpa();
        systemAdministrator.setName("SystemAdministrator");
        systemAdministrator.setDescription("Default role. Full access in all applications");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>(applicationModules.size());

        assignedModules.addAll(applicationModules);
        systemAdministrator.setAssignedModules(assignedModules);

        return systemAdministrator;
    }

    /**
     * Two modules: reception and Connect Entry Point. Like all builders below, the name set here
     * is the key createRole checks, so changing it makes createRole treat the role as new.
     */
    RoleJpa createReceptionUser(Set<ApplicationModule> applicationModules)
    {
        RoleJpa receptionUser = new RoleJpa();
        receptionUser.setName("ReceptionUser");
        receptionUser.setDescription("Default role. Can run reception GUI on accessible branches.");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>();

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.RECEPTION));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_ENTRY_POINT));

        receptionUser.setAssignedModules(assignedModules);

        return receptionUser;
    }

    /**
     * Seven reporting modules, including DEFAULT_REPORTS, which updateBiUser also adds to existing
     * BI roles.
     */
    RoleJpa createBIUser(Set<ApplicationModule> applicationModules)
    {
        RoleJpa scoreUser = new RoleJpa();
        scoreUser.setName(BI_ROLE_NAME);
        scoreUser.setDescription(BI_ROLE_DESCRIPTION);
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>();

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.BI));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.DEFAULT_REPORTS));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.DASHBOARD_DESIGNER));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.DASHBOARD_VIEWER));  
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.OLAP));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.IREPORT));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.JREPORT));

        scoreUser.setAssignedModules(assignedModules);

        return scoreUser;
    }

    /**
     * One module: user administration.
     */
    RoleJpa createBranchManager(Set<ApplicationModule> applicationModules)
    {
        RoleJpa branchManager = new RoleJpa();
        branchManager.setName("BranchManager");
        branchManager.setDescription("Default role. Can add, delete and modify users on accessible branches.");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>();

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.USERADM_USER));

        branchManager.setAssignedModules(assignedModules);

        return branchManager;
    }

    /**
     * Two modules: workstation and Connect Service Point.
     */
    RoleJpa createCounterUser(Set<ApplicationModule> applicationModules)
    {
        RoleJpa counterUser = new RoleJpa();
        counterUser.setName("CounterUser");
        counterUser.setDescription("Default role. Can run default workstation terminal on assigned branches");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>();

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.WORKSTATION));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_SERVICE_POINT));

        counterUser.setAssignedModules(assignedModules);

        return counterUser;
    }

    /**
     * Three journey modules: creator, schedule and playlist.
     */
    RoleJpa createMarketingAdministrator(Set<ApplicationModule> applicationModules)
    {
        RoleJpa marketingAdministrator = new RoleJpa();
        marketingAdministrator.setName("MarketingAdministration");
        marketingAdministrator.setDescription("Default role created at installation.");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>();

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.JOURNEY_CREATOR));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.JOURNEY_SCHEDULE));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.JOURNEY_PLAYLIST));

        marketingAdministrator.setAssignedModules(assignedModules);

        return marketingAdministrator;
    }

    /**
     * Ten modules: user and role administration, six configuration modules, the surface editor and
     * Connect Management Information.
     */
    RoleJpa createBusinessAdministrator(Set<ApplicationModule> applicationModules)
    {
        RoleJpa businessAdministrator = new RoleJpa();
        businessAdministrator.setName("BusinessAdministrator");
        businessAdministrator.setDescription("Default role. Full access to manage branches.");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>();

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.USERADM_USER));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.USERADM_ROLE));

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CFM_BRANCH));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CFM_BRANCH_GROUP));

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CFM_CFM_PROFILE));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CFM_EQ_PROFILE));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CFM_MARK));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CFM_SERVICE));

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.SURFACE_EDITOR));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_MANAGEMENT_INFORMATION));

        businessAdministrator.setAssignedModules(assignedModules);

        return businessAdministrator;
    }

    /**
     * Two modules: Connect Counter and Connect Service Point.
     */
    RoleJpa createConnectCounterUser(Set<ApplicationModule> applicationModules)
    {
        RoleJpa connectCounterUser = new RoleJpa();
        connectCounterUser.setName("ConnectCounterUser");
        connectCounterUser.setDescription("Default role. Can run Connect Counter on assigned branches");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>(applicationModules.size());

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_COUNTER));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_SERVICE_POINT));

        connectCounterUser.setAssignedModules(assignedModules);

        return connectCounterUser;
    }

    /**
     * Five modules, matching the list in updateConciergeAppointmentUser.
     */
    RoleJpa createConnectConciergeAppointmentUserRole(Set<ApplicationModule> applicationModules)
    {
        RoleJpa userRole = new RoleJpa();
        userRole.setName("ConciergeAppointmentUser");
        userRole.setDescription("Default role. Can run Connect Concierge with appointment and visit work flows on assigned branches.");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>(applicationModules.size());

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_CONCIERGE));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_APPOINTMENT));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_SERVICE_POINT));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CALENDAR_CLIENT));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_MANAGEMENT_INFORMATION));

        userRole.setAssignedModules(assignedModules);

        return userRole;
    }
    
    /**
     * Three modules, matching the list in updateConciergeVisitUser.
     */
    RoleJpa createConnectConciergeVisitUserRole(Set<ApplicationModule> applicationModules)
    {
        RoleJpa userRole = new RoleJpa();
        userRole.setName("ConciergeVisitUser");
        userRole.setDescription("Default role. Can run Connect Concierge with visit work flow on assigned branches.");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>(applicationModules.size());

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_CONCIERGE));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_SERVICE_POINT));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_MANAGEMENT_INFORMATION));

        userRole.setAssignedModules(assignedModules);

        return userRole;
    }

    /**
     * One module: the notification service.
     */
    RoleJpa createNotificationConnectorUser(Set<ApplicationModule> applicationModules)
    {
        RoleJpa notificationConnectorRole = new RoleJpa();
        notificationConnectorRole.setName("NotificationConnectorUser");
        notificationConnectorRole.setDescription("Default role. Can run notification rest services on assigned branches");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>(applicationModules.size());

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.NOTIFICATION_SERVICE));

        notificationConnectorRole.setAssignedModules(assignedModules);

        return notificationConnectorRole;
    }

    /**
     * Seven modules across appointment, notification admin, entry point, management information,
     * service point and both calendar modules.
     */
    RoleJpa createNotificationRestClientUser(Set<ApplicationModule> applicationModules)
    {
        RoleJpa userRole = new RoleJpa();
        userRole.setName("NotificationRestClient");
        userRole.setDescription("Notification user which have permission to get data to notification module from rest locations");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>(applicationModules.size());

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_APPOINTMENT));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.NOTIFICATION_ADMIN));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_ENTRY_POINT));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_MANAGEMENT_INFORMATION));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_SERVICE_POINT));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CALENDAR_ADMIN));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CALENDAR_CLIENT));

        userRole.setAssignedModules(assignedModules);

        return userRole;
    }

    /**
     * Five modules: hardware monitoring plus BI, both dashboard modules and OLAP, which it shares
     * with createBIUser.
     */
    RoleJpa createHardwareMonitoringUser(Set<ApplicationModule> applicationModules)
    {
        RoleJpa hardwareMonitoringRole = new RoleJpa();
        hardwareMonitoringRole.setName(HW_ROLE_NAME);
        hardwareMonitoringRole.setDescription(HW_ROLE_DESCRIPTION);
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>(applicationModules.size());

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.HARDWARE_MONITORING));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.BI));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.DASHBOARD_DESIGNER));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.DASHBOARD_VIEWER));  
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.OLAP));  

        hardwareMonitoringRole.setAssignedModules(assignedModules);

        return hardwareMonitoringRole;
    }

    /**
     * Three modules: calendar admin, calendar client and Connect Appointment. The name contains a
     * space, unlike most other role names here.
     */
    RoleJpa createCalendarAdminRole(Set<ApplicationModule> applicationModules)
    {
        RoleJpa userRole = new RoleJpa();
        userRole.setName("Calendar Admin");
        userRole.setDescription("Calendar administrator role");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>(applicationModules.size());

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CALENDAR_ADMIN));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CALENDAR_CLIENT));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_APPOINTMENT));

        userRole.setAssignedModules(assignedModules);

        return userRole;
    }

    /**
     * Two modules: calendar client and Connect Appointment.
     */
    RoleJpa createCalendarClientRole(Set<ApplicationModule> applicationModules)
    {
        RoleJpa userRole = new RoleJpa();
        userRole.setName("Calendar Client");
        userRole.setDescription("Calendar client role");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>(applicationModules.size());

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CALENDAR_CLIENT));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_APPOINTMENT));

        userRole.setAssignedModules(assignedModules);

        return userRole;
    }

    /**
     * Three modules: appointment terminal, Connect Appointment and Connect Entry Point.
     */
    RoleJpa createCalendarAppointmentTerminalRole(Set<ApplicationModule> applicationModules)
    {
        RoleJpa userRole = new RoleJpa();
        userRole.setName("Appointment Terminal");
        userRole.setDescription("Appointment terminal role");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>(applicationModules.size());

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.APPOINTMENT_TERMINAL));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_APPOINTMENT));
        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_ENTRY_POINT));

        userRole.setAssignedModules(assignedModules);

        return userRole;
    }

    /**
     * One module: Connect Appointment.
     */
    RoleJpa createAppointmentUserRole(Set<ApplicationModule> applicationModules)
    {
        RoleJpa userRole = new RoleJpa();
        userRole.setName("AppointmentUser");
        userRole.setDescription("Default Calendar role. Can access the Appointment Connector on accessible branches");
        List<ApplicationModule> assignedModules = new ArrayList<ApplicationModule>(applicationModules.size());

        assignedModules.add(getApplicationModule(applicationModules, DefaultApplicationModule.CONNECT_APPOINTMENT));

        userRole.setAssignedModules(assignedModules);

        return userRole;
    }
}
