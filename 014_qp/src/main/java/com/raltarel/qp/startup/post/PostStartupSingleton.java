/*
 * Runs once at application startup, after the singleton named in DependsOn, to prepare roles,
 * service users, media checksums and background services before bringing up the WebSocket server.
 * init seeds and updates the default roles first, because the two service users take their roles
 * from the role cache. It then creates the calendar and notification users if they are absent,
 * fills in missing media checksums, publishes the BI URL as a JVM property, activates media
 * distribution and statistics sending, and marks all agents disconnected. The WebSocket server is
 * connected either immediately or by a non-persistent one-shot timer whose timeout callback is
 * startWebSocketServer.
 */
package com.raltarel.qp.startup.post;

import com.raltarel.qp.api.util.UserUtil;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.CentralLanguage;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserDao;
import com.raltarel.qp.core.domain.lang.LanguageDao;
import com.raltarel.qp.core.media.MediaDistributor;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.core.stat.StatDataSend;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.init.WebSocketSystemParametersInitializer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains actions that should be run after the build-in singletons are
 * initialized.
 *
 * Currently starts the web socket server, and initializes the default user
 * roles and a calendar user if needed.
 */
@Singleton
@Startup
@DependsOn({"SurfaceEditorApplicationInitManagerSingleton"})
public class PostStartupSingleton {
    private static final Logger log = LoggerFactory.getLogger(PostStartupSingleton.class);

    @EJB
    private WebSocketServer webSocketServer;

    @EJB
    private CentralSystemManager centralSystemManager;

    @EJB
    private RoleCacheManagerBean roleCacheManagerBean;

    @EJB
    private MediaManager mediaManager;

    @EJB
    private MediaDistributor mediaDistributor;

    @EJB
    private StatDataSend statDataSendManagerBean;

    @EJB
    private UserDao userDao;

    @EJB
    private LanguageDao languageDao;

    @Resource
    private TimerService timerService;

    /**
     * Initialising user roles The calendar user and Websocket
     */
    @PostConstruct
    public void init() {
        RoleInitUtil roleInitUtil = new RoleInitUtil();
        // Roles are created and then updated before any user setup, since the user-creation
        // methods below read AppointmentUser and NotificationRestClient from roleCacheManagerBean
        // and would otherwise add whatever the cache returns for a missing role.
        roleInitUtil.createDefaultRoles(centralSystemManager, roleCacheManagerBean);
        roleInitUtil.updateDefaultRoles(centralSystemManager, roleCacheManagerBean);
        
        createCalendarUserIfNotPresent();
        createNotificationUserIfNotPresent();
        
        // Apply checksums to media resources that do not have one yet.
        log.info("Start calculating checksums for media resources...");
        Long start = System.currentTimeMillis();
        // Runs synchronously inside PostConstruct, so the elapsed time logged next is also added
        // to startup; for example a 4000 ms scan delays everything that follows by that amount.
        this.mediaManager.scanMediaRepoForResourcesWithoutChecksum();
        log.info("Done calculating checksums. Scanning took " + (System.currentTimeMillis() - start) + " ms.");

        if (log.isInfoEnabled()) {
            log.info("Trying to start Web Socket Server...");
        }
        
        this.publishJVMParameters();
        
        mediaDistributor.activate();
        
        
        statDataSendManagerBean.activate();
        
        // Set all agents to disconnected. 
        this.webSocketServer.setAllAgentsDisconnected();
        
        // Check if we should delay the WebSocket server startup.
        int delayedWebSocketStartS = getDelayedWebSocketStartS();
        
        // A positive delay defers the connect to the timer callback; any value of zero or below
        // connects at once on this thread.
        if (delayedWebSocketStartS > 0) {
            log.info("Will delay the start of the Web Socket server with {} seconds.", delayedWebSocketStartS);
            
            // Start up the WebSocket server after a timeout. 
            TimerConfig timerConfig = new TimerConfig();
            // Non-persistent, so the timer is not carried over a server restart; the next startup
            // runs init again and decides afresh.
            timerConfig.setPersistent(false);
            // The parameter is in seconds and the timer takes milliseconds, so for example 30
            // becomes 30000.
            timerService.createSingleActionTimer(delayedWebSocketStartS * 1000, timerConfig);
        } else {
            startWebSocketServer();
        }
    }
    
    /**
     * Create default calendar user in sysadm if not existing.
     */
    private void createCalendarUserIfNotPresent() {
        try {
            // Only a missing user is created; an existing calendar user keeps its password, roles
            // and status across restarts.
            if (userDao.getUser("calendar") == null) {
                log.debug("calendar does not exist, creating user.");

                SystemUserJpa calendarUser = new SystemUserJpa();
                calendarUser.setFirstName("Calendar");
                calendarUser.setLastName("User");
                calendarUser.setUsername("calendar");
                calendarUser.setGroupingUnitId(1);
                calendarUser.setStatus(UserUtil.UserStatus.ACTIVE);
                calendarUser.setPrivilegeLevel(20);
                // The password is hashed before it is set, so the entity never holds the plain
                // text.
                calendarUser.setPassword(initialPassword("calendar"));
                calendarUser.setLanguage(languageDao.getByLocaleCode(CentralLanguage.DEFAULT_LANGUAGE.getLocaleCode()));
                Set<RoleJpa> roles = new HashSet<RoleJpa>();
                roles.add(roleCacheManagerBean.getCachedRole("AppointmentUser"));
                calendarUser.setRoles(roles);
                
                log.info("Storing user '{}'", calendarUser.getUsername());
                // updateUser is used to persist the new entity.
                userDao.updateUser(calendarUser);
            }
        } catch (Exception e) {
            // Any failure, including a missing role or language lookup, is logged without its
            // stack trace and does not stop the rest of startup.
            log.error("Could not create user [calendar]");
        }
    }
    
    private void createNotificationUserIfNotPresent() {
        log.info("Creating notification user to retrieve data to notification module from rest locations ");
        String notificationUserName = "notification";
        try {
            if (userDao.getUser(notificationUserName) == null) {
                log.info(notificationUserName + " does not exist, creating user.");

                // The local keeps the name calendarUser but builds the notification user,
                // differing from the method above only in names and in the NotificationRestClient
                // role.
                SystemUserJpa calendarUser = new SystemUserJpa();
                calendarUser.setFirstName("Notification");
                calendarUser.setLastName("User");
                calendarUser.setUsername(notificationUserName);
                calendarUser.setGroupingUnitId(1);
                calendarUser.setStatus(UserUtil.UserStatus.ACTIVE);
                calendarUser.setPrivilegeLevel(20);
                calendarUser.setPassword(initialPassword(notificationUserName));
                calendarUser.setLanguage(languageDao.getByLocaleCode(CentralLanguage.DEFAULT_LANGUAGE.getLocaleCode()));
                Set<RoleJpa> roles = new HashSet<RoleJpa>();
                roles.add(roleCacheManagerBean.getCachedRole("NotificationRestClient"));
                calendarUser.setRoles(roles);
                
                log.info("Storing user '{}'", calendarUser.getUsername());
                userDao.updateUser(calendarUser);
            }
        } catch (Exception e) {
            // As with the calendar user, the failure is swallowed so role, media and WebSocket
            // startup still proceed.
            log.error("Could not create user [" + notificationUserName + "]");
        }
    }
    
    /**
     * The first password of a default service user comes from the system property
     * central.calendar.password or central.notification.password; without it a random one is made
     * and logged. Only its hash is stored.
     */
    private String initialPassword(String username) {
        // The key is built from the username, so "notification" reads
        // central.notification.password.
        String password = System.getProperty("central." + username + ".password");
        if (password == null || password.isEmpty()) {
            // 130 random bits written in base 32 give at most 26 characters; this plain value
            // appears only in the log line below.
            password = new BigInteger(130, new SecureRandom()).toString(32);
            log.info("Initial password for user [{}]: {}", username, password);
        }
        // A new Shiro DefaultPasswordService is made per call; its hashed, salted output is what
        // the caller stores.
        return new DefaultPasswordService().encryptPassword(password);
    }
    
    private final int getDelayedWebSocketStartS() {
        // Reads the delay from system parameters, using the initializer's default and its minimum
        // and maximum bounds.
        return centralSystemManager.getSystemParameterIntValue(
            "ws.central.delayed.startup.s",
            WebSocketSystemParametersInitializer.WS_CENTRAL_DELAYED_STARTUP_S_DEFAULT,
            WebSocketSystemParametersInitializer.WS_CENTRAL_DELAYED_STARTUP_S_MIN_VALUE,
            WebSocketSystemParametersInitializer.WS_CENTRAL_DELAYED_STARTUP_S_MAX_VALUE);
    }
    
    /**
     * Connects the WebSocket server; also invoked by the timer when startup is delayed.
     */
    @Timeout
    public void startWebSocketServer() {
        // Called directly from init when there is no delay, or by the container through Timeout
        // when the single-action timer fires.
        this.webSocketServer.connect();
    }
    
    /**
     * Publishes parameters necessary to be accessible as a JVM property.
     */
    private void publishJVMParameters() {
        try {
            // Set URL to BI.
            Application biApplication = centralSystemManager.getApplicationById(DefaultApplication.BI.getId());
            // The property is set only for an existing, enabled BI application; otherwise any
            // earlier value of bi.url is left untouched.
            if (biApplication != null && biApplication.isEnabled()) {
                System.setProperty("bi.url", biApplication.getUrl());                
            }
        } catch (QException e) {
            // Only QException is caught here; the property name is passed as a log argument.
            log.warn("Could not set JVM property for {}. Automatic logout from BI may not work correctly.", "bi.url");
        }
    }

    // Replaces the container-injected server, which init and startWebSocketServer then use.
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }
}
