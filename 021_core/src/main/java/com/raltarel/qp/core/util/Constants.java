/*
 * Holds shared static values: role and user names, size limits, stacked numeric ID offsets with
 * their maximums, and message bundle, module, protocol and path names.
 */
package com.raltarel.qp.core.util;

public class Constants 
{

    public static final long STATIC_CACHE_RELOAD_INTERVAL = 180000L;

    public static final String ADMIN_ROLE="admin";
    public static final String ADMIN_USER="superadmin";
    
    public static final int MAX_DB_USERS = 1000000;

    
    public static final long MAX_BRANCH = 100000;

    public static  final long MAX_DEVICE_TYPE_ID = 1000;
    public static final long MAX_DEVICE_LOGIC_ID = 100;

    public static  final long MAX_UNIT_TYPE_ID = 10;
    public static final long MAX_UNIT_LOGIC_ID = 100000;



    /**
     * OFFSET_DEVICE_TYPE_ID equals MAX_BRANCH, and each later offset is the one before it times
     * the maximum between them: 100000 × 1000 = 100000000, × 100 = 10000000000, × 10 =
     * 100000000000. The last two need the L suffix because they exceed the int range.
     */
    public static final long OFFSET_BRANCH = 0;
    public static final long OFFSET_DEVICE_TYPE_ID = 100000;
    public static final long OFFSET_DEVICE_LOGIC_ID = 100000000;
    public static final long OFFSET_UNIT_TYPE_ID = 10000000000L;
    public static final long OFFSET_UNIT_LOGIC_ID = 100000000000L;


    public static final String COMMON_MESSAGE_BUNDLE = "commonMessages";
    public static final String QP_CORE="QPCore";

    public static final String QP_JCR_MODULE="jcrExceptions";
    public static final String STAT_MODULE ="statExceptions";
    
    public static final String WS_CENTRAL_PROTOCOLS= "qmb";
    public static final String WS_CENTRAL_PATH = "/wsCentral";
}
