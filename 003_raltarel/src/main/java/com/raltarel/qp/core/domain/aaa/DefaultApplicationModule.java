package com.raltarel.qp.core.domain.aaa;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link ApplicationModule} implementations
 */
public enum DefaultApplicationModule implements ApplicationModule {

    /**
     * Privilege levels used in this enum are 20, 7 for the CFM modules, and 5 for the system admin
     * and user admin modules and CONNECT_ADMIN.
     */
    RECEPTION("reception", 20, "reception"),

    WORKSTATION("workstation", 20, "workstation"),

    // CFM

    CFM_BRANCH_GROUP("branchGroup", 7, "cfm"),

    CFM_CFM_PROFILE("cfm", 7, "cfm"),

    CFM_EQ_PROFILE("equipment", 7, "cfm"),

    CFM_SERVICE("service", 7, "cfm"),

    CFM_MARK("mark", 7, "cfm"),

    CFM_BRANCH("branch", 7, "cfm"),


    // SysAdmin

    SYSADM("admin", 5, "sysAdm"),

    SYSADM_UNITTYPE("unitType", 5, "sysAdm"),

    SYSADM_LICENSE("license", 5, "sysAdm"),

    SYSADM_BACKUP("backup", 5, "sysAdm"),

    SYSADM_WIDGET("widget", 5, "sysAdm"),

    // SURFACE

    SURFACE_EDITOR("surface", 20, "surface"),

    // JOURNEY

    JOURNEY_PLAYLIST("journeyPlayList", 20, "journey"),

    JOURNEY_CREATOR("journeyCreator", 20, "journey"),

    JOURNEY_SCHEDULE("journeySchedule", 20, "journey"),

    // User Adm

    USERADM_USER("user", 5, "userAdm"),

    USERADM_ROLE("role", 5, "userAdm"),

    // BI

    BI("bi", 20, "bi"),

    DEFAULT_REPORTS("defaultReport", 20, "bi"),

    OLAP("olap", 20, "bi"),

    IREPORT("iReport", 20, "bi"),

    JREPORT("jReport", 20, "bi"),

    DASHBOARD_DESIGNER("damDgr", 20, "bi"),

    DASHBOARD_VIEWER("damDab", 20, "bi"),

    // HARDWARE-MONITORING

    HARDWARE_MONITORING("hardwaremonitoring", 20, "hardwaremonitoring"),

    // CONNECT
    CONNECT_COUNTER("connectcounter", 20, "connectcounter"),
    CONNECT_CONCIERGE("connectconcierge", 20, "connectconcierge"),
    NOTIFICATION_ADMIN("notificationadmin", 20, "notificationadmin"),
    NOTIFICATION_SERVICE("notificationservice", 20, "notificationservice"),
    CONNECT_APPOINTMENT("appointment", 20, "appointment"),
    CONNECT_CMS("cms", 20, "cms"),
    CONNECT_STAT("stat", 20, "stat"),
    /**
     * These Connect modules pass a null application, so getApplicationId() returns null for them.
     */
    CONNECT_ADMIN("adminConnect", 5, null),
    CONNECT_CUSTOMER("customer", 20, null),
    CONNECT_ENTRY_POINT("entryPoint", 20, null),
    CONNECT_MANAGEMENT_INFORMATION("mi", 20, null),
    CONNECT_PRESENTATION_POINT("presentationPoint", 20, null),
    CONNECT_SERVICE_POINT("servicePoint", 20, null),

    CALENDAR_CLIENT("calendar-client", 20, "calendar-client"),
    CALENDAR_ADMIN("calendar-admin", 20, "calendar-admin"),


    APPOINTMENT_TERMINAL("appointmentterminal", 20, "appointmentterminal"),

    /**
     * The lone semicolon ends the constant list, so new constants can be added above it with a
     * trailing comma.
     */
    ;

    /**
     * The specific ID for this module
     */
    private String id;

    /**
     * The privilege level
     */
    private Integer privilegeLevel;

    /**
     * The application id
     */
    private String application;

    /**
     * The permissions in this module
     */
    private Set<Permission> permissions;


    /**
     * Create a new DefaultApplicationModule by using an ID (without the application ID)
     * and optional {@link Permission}s
     *
     * @param id          the module ID without any application prefix (e.g. "user" for UserAdm)
     * @param application the parent application ID
     * @param permissions optional list with {@link Permission}s
     */
    DefaultApplicationModule(String id, Integer privilegeLevel, String application, Permission... permissions) {
        this.id = id;
        this.application = application;
        this.privilegeLevel = privilegeLevel;

        // No constant here passes permissions, so the field stays null and getPermissions()
        // returns null rather than an empty set.
        if (permissions != null && permissions.length > 0) {
            this.permissions = new HashSet<>(Arrays.asList(permissions));
        }
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Every constant reports itself as disabled, with no URL, view index 0, no icon and not
     * distributed. Only id, level and application differ.
     */
    @Override
    public Boolean isEnabled() {
        return false;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public Integer getViewIndex() {
        return 0;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public Boolean isDistributed() {
        return false;
    }

    @Override
    public String getApplicationId() {
        return application;
    }

    @Override
    public Set<Permission> getPermissions() {
        return permissions;
    }

    @Override
    public Integer getPrivilegeLevel() {
        return privilegeLevel;
    }

    /**
     * Get the enumerated value based on the ID
     *
     * @param id the module id without any application prefix (e.g. "user" for UserAdm)
     * @return the {@link ApplicationModule} or null if not found
     */
    public static DefaultApplicationModule from(String id) {
        // This is a linear, case-sensitive scan. Ids are unique among the constants, so at most
        // one matches. A null id throws NullPointerException.
        for (DefaultApplicationModule module : DefaultApplicationModule.values()) {
            if (id.equals(module.getId())) {
                return module;
            }
        }

        return null;
    }


}
