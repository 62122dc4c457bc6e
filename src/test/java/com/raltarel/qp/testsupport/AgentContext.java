/*
 * Builds one agent Spring context and hands it to every test. get builds it once and rebuilds it
 * only when the shared ehcache manager is no longer alive; each build uses a new in-memory H2
 * database. After building, get feeds system parameters, the branch and a user into it, as central
 * would, and installs a Shiro security manager. reset clears branch 5 and binds an anonymous
 * subject. login binds a logged-in one. Both need get to have run first, since Subject.Builder
 * uses the security manager that get installs.
 */
package com.raltarel.qp.testsupport;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.aaa.shiro.QPAgentShiroRealm;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.UserXml;
import com.raltarel.qp.jiql.core.UserManager;
import com.raltarel.qp.jiql.core.cfm.EndType;
import com.raltarel.qp.jiql.core.cm.ConfigurationManager;
import com.raltarel.qp.jiql.core.util.XMLDomainUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.sql.DataSource;

import net.sf.ehcache.Status;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordMatcher;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * One queue agent for the agent's job tests: jiql-context.xml on its own in-memory database, with branch 5 as central
 * publishes it (two queues, a work profile calling queue B before queue A, an entry point and two service points),
 * the system parameters and user "anna" as central sends them, and the agent's realm of shiro.ini.
 */
public final class AgentContext {

    /**
     * Matches id='5' in BRANCH_XML and branches='5' on the user.
     */
    public static final Integer BRANCH = 5;

    /**
     * Shared by all tests; read and written only inside the synchronized get.
     */
    private static GenericXmlApplicationContext ctx;

    /**
     * Numbers each build's database, qp_agent_jobs1, qp_agent_jobs2 and so on, so a rebuilt agent
     * never sees an earlier build's rows.
     */
    private static int builds;

    private AgentContext() {
    }

    public static synchronized GenericXmlApplicationContext get() throws Exception {
        // another test's agent closing shuts the shared cache manager down, and this agent with it
        if (ctx == null || !ctx.getBean(net.sf.ehcache.CacheManager.class).getStatus().equals(Status.STATUS_ALIVE)) {
            // QP_HOME keeps a trailing separator.
            System.setProperty("QP_HOME", new File("qp_home").getAbsolutePath() + File.separator);
            System.setProperty("agent.id", "central");
            System.setProperty("AGENT_HOME", new File("target/agent").getAbsolutePath());
            ClassLoader loader = AgentContext.class.getClassLoader();
            // The thread's context loader also sees qp_home/conf/agent/, while the Spring context
            // keeps the plain test loader.
            Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{new File("qp_home/conf/agent/").toURI().toURL()}, loader));
            GenericXmlApplicationContext c = new GenericXmlApplicationContext();
            c.setClassLoader(loader);
            // Registered before load and refresh, so the beans of jiql-context.xml can use it.
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection
            // closes.
            c.getBeanFactory().registerSingleton("dataSource", new DriverManagerDataSource("jdbc:h2:mem:qp_agent_jobs" + (++builds) + ";DB_CLOSE_DELAY=-1", "sa", "sa"));
            c.getBeanFactory().registerAlias("dataSource", "agentDataSource");
            c.load("classpath:jiql-context.xml");
            c.refresh();
            ConfigurationManager configurationManager = c.getBean(ConfigurationManager.class);
            // Each pair goes in as an EVT_PARAMETER_UPDATE event, the way central sends
            // parameters.
            String[][] parameters = {{"general.system.locale", "en"}, {"general.connector.date.time.format", "HH:mm"},
                {"cfm.recycle.max.no.recycles", "3"}, {"cfm.recycle.insert.delay", "0"}};
            for (String[] p : parameters) {
                QPEvent parameter = new QPEvent("EVT_PARAMETER_UPDATE", EventType.SYS_CONFIG);
                parameter.setParameter("parameterId", p[0]);
                parameter.setParameter("parameterValue", p[1]);
                configurationManager.handleEvent(parameter);
            }
            configurationManager.saveBranchConfiguration(BRANCH_XML, 1);
            // The password is hashed with DefaultPasswordService, so the realm's PasswordMatcher
            // accepts "secret" at login.
            String user = "<user id='7' username='anna' firstName='Anna' lastName='Berg' password='"
                    + new DefaultPasswordService().encryptPassword("secret") + "' localeCode='en' branches='5'><permissions/></user>";
            c.getBean(UserManager.class).updateUser(XMLDomainUtil.createUserFromXML(
                    new XmlUtil().xml2Java(new ByteArrayInputStream(user.getBytes("UTF-8")), UserXml.class)));
            QPAgentShiroRealm realm = new QPAgentShiroRealm();
            realm.setDataSource(c.getBean("agentDataSource", DataSource.class));
            realm.setCredentialsMatcher(new PasswordMatcher());
            // Sets the process-wide Shiro security manager, so it serves every test thread.
            SecurityUtils.setSecurityManager(new DefaultSecurityManager(realm));
            // Set only after the whole build succeeds, so a failed build is tried again on the
            // next call.
            ctx = c;
        }
        return ctx;
    }

    /** A fresh branch (no visits, sessions or queued tickets) and a caller without a login, as a kiosk. */
    public static GenericXmlApplicationContext reset() throws Exception {
        GenericXmlApplicationContext c = get();
        c.getBean(ConfigurationManager.class).resetCFM(BRANCH, true, EndType.RESET);
        // A subject without principals, as a kiosk uses.
        ThreadContext.bind(new Subject.Builder().buildSubject());
        return c;
    }

    /** The caller logs in through the agent's realm. */
    public static void login(String user, String password) {
        Subject subject = new Subject.Builder().buildSubject();
        // Shiro throws an AuthenticationException on an unknown user or wrong password, so the
        // subject is bound only after a successful login.
        subject.login(new UsernamePasswordToken(user, password));
        ThreadContext.bind(subject);
    }

    /**
     * Queue 21 (Loans, prefix A) issues numbers 1 to 3, and queue 22 (Cash, prefix B) issues 100
     * to 999. The Cash first profile's ordered rule lists queue 22 first and queue 21 second. Unit
     * 41 is one kiosk; unit 42 is two counters.
     */
    public static final String BRANCH_XML = "<branch id='5' name='Main' prefix='M' timeZone='UTC' enabled='true' openingHour='00:00' closingHour='23:59'>"
            + "<parameters/><cfm><serviceGroups>"
            + serviceGroup(1, 11, "Loans", 21, "A", 1, 3)
            + serviceGroup(2, 12, "Cash", 22, "B", 100, 999)
            + "</serviceGroups><workProfiles><workProfile origId='31' name='Cash first'><callingRules>"
            + "<callingRule callingRuleClass='com.raltarel.qp.jiql.core.cfm.callingRules.OrderedQueuesExecutor' order='1'><queues>"
            + "<queue id='22' order='1' type='QUEUE'/><queue id='21' order='2' type='QUEUE'/></queues></callingRule>"
            + "</callingRules></workProfile></workProfiles></cfm><units>"
            + unit(41, "ENTRY_POINT", "Kiosk") + unit(42, "SERVICE_POINT", "Counter 1", "Counter 2")
            + "</units></branch>";

    /**
     * One service group holding one service and its queue, with ticket template 0 and service
     * level 600 fixed.
     */
    private static String serviceGroup(int id, int service, String name, int queue, String letter, int first, int last) {
        return "<serviceGroup origId='" + id + "'><services><service origId='" + service + "' internalName='" + name + "' externalName='" + name
                + "' internalDescription='' externalDescription='' ticketTemplateId='0'/></services><queue origId='" + queue + "' name='" + name
                + "' ticketPrefix='" + letter + "' firstNumber='" + first + "' lastNumber='" + last + "' serviceLevel='600' type='QUEUE'/></serviceGroup>";
    }

    /** A central unit of as many units as names, with logic ids 1, 2, ... */
    private static String unit(int origId, String type, String... names) {
        // The first name is also the unit's name and its profileUnitName, so at least one name is
        // required. For example, unit(42, "SERVICE_POINT", "Counter 1", "Counter 2") gives
        // noOfUnits='2' and logic ids 1 and 2.
        StringBuilder xml = new StringBuilder("<unit origId='" + origId + "' name='" + names[0] + "' template='t' type='" + type
                + "' noOfUnits='" + names.length + "'><configuration/><devices/><unitIdentifiers>");
        for (int i = 0; i < names.length; i++) {
            xml.append("<unitIdentifier name='" + names[i] + "' logicId='" + (i + 1) + "'/>");
        }
        return xml.append("</unitIdentifiers><profileUnitName>" + names[0] + "</profileUnitName></unit>").toString();
    }
}
