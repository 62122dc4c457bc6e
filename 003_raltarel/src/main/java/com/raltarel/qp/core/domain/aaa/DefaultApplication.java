/*
 * Defines the built-in applications as shared constants. Each is built from an id, a version
 * constant, visibility, a URL, distribution and branch flags, a view index and its
 * DefaultApplicationModule constants. The constructor reorders these arguments for
 * SimpleSystemApplication. The versions are compile-time int constants, so other classes that read
 * them inline the value and must be recompiled when one changes.
 */
package com.raltarel.qp.core.domain.aaa;

public class DefaultApplication extends SimpleSystemApplication {

    /**
     * As compile-time constants these are set before any instance below is built, whatever their
     * position in the class.
     */
    public static final int WORKSTATION_VERSION = 1;
    public static final int RECEPTION_VERSION = 1;
    public static final int USER_ADMIN_VERSION = 5;
    public static final int CFM_VERSION = 5;
    public static final int SYSTEM_ADMIN_VERSION = 7;
    public static final int SURFACE_VERSION = 7;
    public static final int JOURNEY_VERSION = 2;
    public static final int ANALYSIS_VERSION = 1;
    public static final int BI_VERSION = 1;
    public static final int DEFAULT_REPORT_VERSION = 1;
    public static final int REPORT_VERSION = 1;
    public static final int DASHBOARD_VERSION = 1;
    public static final int SYSTEM_VERSION = 4;
    public static final int STAT_VERSION = 2;
    public static final int CMS_VERSION = 2;
    public static final int APPOINTMENT_VERSION = 2;
    public static final int CONNECT_COUNTER_VERSION = 1;
    public static final int CONNECT_CONCIERGE_VERSION = 1;
    public static final int NOTIFICATION_VERSION = 1;
    public static final int CALENDAR_VERSION = 1;
    public static final int HARDWARE_MONITORING_VERSION = 1;

    /**
     * Takes the version right after the id, but the superclass receives it after the view index
     * and a null argument. Keep the two orders in step when adding parameters.
     */
    public DefaultApplication(String id, int version, boolean visible, String url, boolean distributed, boolean branchapp, int viewIndex, DefaultApplicationModule... modules) {
        // Modules arrive as a varargs array, which is empty when none are listed.
        super(id, visible, url, distributed, branchapp, viewIndex, null, version, modules);
    }

    /* Both as a factory for default applications but also easy access*/

    public static final DefaultApplication WORKSTATION = new DefaultApplication("workstation", WORKSTATION_VERSION, false, "workstationterminal", true, true, 10, DefaultApplicationModule.WORKSTATION);

    public static final DefaultApplication RECEPTION = new DefaultApplication("reception", RECEPTION_VERSION, false, "reception", true, true, 20, DefaultApplicationModule.RECEPTION);

    /**
     * Visible is true only for USER_ADMIN, CFM, SYSTEM_ADMIN, SURFACE and JOURNEY; every other
     * constant here passes false.
     */
    public static final DefaultApplication USER_ADMIN = new DefaultApplication("userAdm", USER_ADMIN_VERSION, true, "qsystem/aaaconfig-web", false, false, 30, DefaultApplicationModule.USERADM_ROLE, DefaultApplicationModule.USERADM_USER);

    public static final DefaultApplication CFM = new DefaultApplication("cfm", CFM_VERSION, true, "qsystem/system-web", false, false, 40, DefaultApplicationModule.CFM_BRANCH, DefaultApplicationModule.CFM_BRANCH_GROUP, DefaultApplicationModule.CFM_CFM_PROFILE, DefaultApplicationModule.CFM_EQ_PROFILE, DefaultApplicationModule.CFM_MARK, DefaultApplicationModule.CFM_SERVICE);

    public static final DefaultApplication SYSTEM_ADMIN = new DefaultApplication("sysAdm", SYSTEM_ADMIN_VERSION, true, "qsystem/administration", false, false, 50, DefaultApplicationModule.SYSADM, DefaultApplicationModule.SYSADM_BACKUP, DefaultApplicationModule.SYSADM_LICENSE, DefaultApplicationModule.SYSADM_UNITTYPE, DefaultApplicationModule.SYSADM_WIDGET);

    public static final DefaultApplication SURFACE = new DefaultApplication("surface", SURFACE_VERSION, true, "qsystem/surfaceeditor", false, false, 60, DefaultApplicationModule.SURFACE_EDITOR);

    public static final DefaultApplication JOURNEY = new DefaultApplication("journey", JOURNEY_VERSION, true, "qsystem/surfaceexplorer", false, false, 70, DefaultApplicationModule.JOURNEY_CREATOR, DefaultApplicationModule.JOURNEY_PLAYLIST, DefaultApplicationModule.JOURNEY_SCHEDULE);

    /**
     * BI, ANALYSIS, REPORT, DASHBOARD and DEFAULT_REPORT share the URL businessintelligence and
     * view index 100, and differ only by id and modules. Anything that sorts by view index alone
     * sees them as ties.
     */
    public static final DefaultApplication BI = new DefaultApplication("bi", BI_VERSION, false, "businessintelligence", false, true, 100, DefaultApplicationModule.BI);

    public static final DefaultApplication ANALYSIS = new DefaultApplication("analysis", ANALYSIS_VERSION, false, "businessintelligence", false, true, 100, DefaultApplicationModule.OLAP);

    public static final DefaultApplication REPORT = new DefaultApplication("report", REPORT_VERSION, false, "businessintelligence", false, true, 100, DefaultApplicationModule.JREPORT, DefaultApplicationModule.IREPORT);

    public static final DefaultApplication DASHBOARD = new DefaultApplication("dashboard", DASHBOARD_VERSION, false, "businessintelligence", false, true, 100, DefaultApplicationModule.DASHBOARD_DESIGNER, DefaultApplicationModule.DASHBOARD_VIEWER);

    public static final DefaultApplication HARDWARE_MONITORING = new DefaultApplication("hardwaremonitoring", HARDWARE_MONITORING_VERSION, false, "hardwaremonitoring", false, true, 100, DefaultApplicationModule.HARDWARE_MONITORING);

    public static final DefaultApplication DEFAULT_REPORT = new DefaultApplication("defaultReport", DEFAULT_REPORT_VERSION, false, "businessintelligence", false, true, 100, DefaultApplicationModule.DEFAULT_REPORTS);

    /**
     * Lists no modules, so it passes an empty varargs array, and it has no URL.
     */
    public static final DefaultApplication SYSTEM = new DefaultApplication("system", SYSTEM_VERSION, false, null, false, false, 80);

    /**
     * STAT, CMS, APPOINTMENT, CONNECT_COUNTER and CONNECT_CONCIERGE all pass a null URL.
     */
    public static final DefaultApplication STAT = new DefaultApplication("stat", STAT_VERSION, false, null, false, true, 100, DefaultApplicationModule.CONNECT_STAT);

    public static final DefaultApplication CMS = new DefaultApplication("cms", CMS_VERSION, false, null, false, false, 90, DefaultApplicationModule.CONNECT_CMS);

    /**
     * Shares view index 80 with SYSTEM.
     */
    public static final DefaultApplication APPOINTMENT = new DefaultApplication("appointment", APPOINTMENT_VERSION, false, null, false, true, 80, DefaultApplicationModule.CONNECT_APPOINTMENT);

    /**
     * Besides WORKSTATION and RECEPTION, the only other distributed entries are CONNECT_COUNTER,
     * CONNECT_CONCIERGE and APPOINTMENT_TERMINAL.
     */
    public static final DefaultApplication CONNECT_COUNTER = new DefaultApplication("connectcounter", CONNECT_COUNTER_VERSION, false, null, true, true, 110, DefaultApplicationModule.CONNECT_COUNTER);

    public static final DefaultApplication CONNECT_CONCIERGE = new DefaultApplication("connectconcierge", CONNECT_CONCIERGE_VERSION, false, null, true, true, 115, DefaultApplicationModule.CONNECT_CONCIERGE);

    /**
     * Both notification entries read NOTIFICATION_VERSION, so raising it changes both; they also
     * share view index 120.
     */
    public static final DefaultApplication NOTIFICATION_ADMIN = new DefaultApplication("notificationadmin", NOTIFICATION_VERSION, false, "notification-admin", false, true, 120, DefaultApplicationModule.NOTIFICATION_ADMIN);

    public static final DefaultApplication NOTIFICATION_SERVICE = new DefaultApplication("notificationservice", NOTIFICATION_VERSION, false, "notification-service", false, true, 120, DefaultApplicationModule.NOTIFICATION_SERVICE);

    /**
     * The calendar pair share CALENDAR_VERSION and view index 101 but differ in the branch flag,
     * which is true for the client and false for the admin.
     */
    public static final DefaultApplication CALENDAR_CLIENT = new DefaultApplication("calendar-client", CALENDAR_VERSION, false, "calendar-client", false, true, 101, DefaultApplicationModule.CALENDAR_CLIENT);

    public static final DefaultApplication CALENDAR_ADMIN = new DefaultApplication("calendar-admin", CALENDAR_VERSION, false, "calendar-admin", false, false, 101, DefaultApplicationModule.CALENDAR_ADMIN);
    
    /**
     * Passes version 1 as a literal rather than through a named constant, so none of the version
     * constants above affects it.
     */
    public static final DefaultApplication APPOINTMENT_TERMINAL = new DefaultApplication("appointmentterminal", 1, false, "appointmentterminal", true, true, 101, DefaultApplicationModule.APPOINTMENT_TERMINAL);
}
