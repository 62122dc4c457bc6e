package com.raltarel.qp.stat;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * The statistics server's Spring context (034_stat/src/main/resources/stat-context.xml) on an in-memory H2 database in
 * place of the host's java:/jdbc/statDB, with listener containers that are not started and a JMS connection factory
 * that has no broker behind it.
 */
public final class StatTestContext {

    /**
     * Holds only a static method, so it is never instantiated.
     */
    private StatTestContext() {
    }

    public static GenericApplicationContext start(String databaseName) throws Exception {
        // Both this path and the resource paths below are relative to the working directory, so
        // the tests only find their files when run from the project root; the value ends with a
        // separator.
        System.setProperty("QP_HOME", new File("qp_home").getAbsolutePath() + File.separator);
        GenericApplicationContext context = new GenericApplicationContext();
        // Adds the stat module's resources directory ahead of nothing else but the test class
        // loader, so classpath lookups made while the context loads can find those files.
        context.setClassLoader(new URLClassLoader(new URL[] { new File("034_stat/src/main/resources/").toURI().toURL() },
                StatTestContext.class.getClassLoader()));
        context.registerBeanDefinition("dataSource", BeanDefinitionBuilder.genericBeanDefinition(DriverManagerDataSource.class)
                .addConstructorArgValue("jdbc:h2:mem:" + databaseName + ";DB_CLOSE_DELAY=-1").addConstructorArgValue("sa")
                .addConstructorArgValue("").getBeanDefinition());
        // Every call on this factory throws JMSException, so any bean that tries to reach a broker
        // fails at once. Tests that need sending give their sender a recording proxy instead.
        context.getBeanFactory().registerSingleton("connectionFactory", Proxy.newProxyInstance(
                StatTestContext.class.getClassLoader(), new Class<?>[] { ConnectionFactory.class }, (proxy, method, args) -> {
                    throw new JMSException("no JMS broker in this test");
                }));
        for (String container : new String[] { "visitEventJmsContainer", "agentEventJmsContainer", "deviceEventJmsContainer",
                "appointmentEventJmsContainer", "kettleJobJmsContainer" }) {
            // With autoStartup false, refresh does not start these containers, so they never use
            // the throwing factory; each destination is named after its own bean.
            context.registerBeanDefinition(container, BeanDefinitionBuilder.genericBeanDefinition(DefaultMessageListenerContainer.class)
                    .addPropertyReference("connectionFactory", "connectionFactory").addPropertyValue("destinationName", container)
                    .addPropertyValue("autoStartup", false).getBeanDefinition());
        }
        new XmlBeanDefinitionReader(context).loadBeanDefinitions(new FileSystemResource("034_stat/src/main/resources/stat-context.xml"));
        // This is where the singletons are created, so any bean that fails to build makes start
        // throw.
        context.refresh();
        return context;
    }
}
