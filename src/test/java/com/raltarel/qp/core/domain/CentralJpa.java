/*
 * Builds one EntityManagerFactory per JVM on an in-memory H2 database. It registers every
 * main-source class whose source has a line that is exactly "@Entity", and hands tests fresh
 * entity managers on it. Helpers set private fields by reflection, build a role cache manager on a
 * given entity manager and store a sample branch graph. The factory is made lazily in a
 * synchronized method and kept in a static field. All tests in the JVM therefore share one schema
 * and are kept apart only by rolling back their transactions.
 */
package com.raltarel.qp.core.domain;

import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleCacheSingleton;
import com.raltarel.qp.core.domain.aaa.RoleJpaDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.ejb.Ejb3Configuration;

/** The central persistence unit (every entity of the core module) on an in-memory H2 database, for tests. */
public final class CentralJpa {

    /**
     * Built on the first call and then reused, never closed or rebuilt.
     */
    private static EntityManagerFactory factory;

    private CentralJpa() {
    }

    /**
     * Synchronized so that two first callers don't each build a factory.
     */
    public static synchronized EntityManager newEntityManager() throws Exception {
        if (factory == null) {
            List<Class<?>> classes = new ArrayList<>();
            // Relative to the working directory; if the folder is missing, Files.walk throws
            // NoSuchFileException.
            Path root = Paths.get("003_raltarel/src/main/java");
            try (Stream<Path> files = Files.walk(root)) {
                // readAllLines().contains matches whole lines, so only a line equal to "@Entity"
                // counts; an indented one does not.
                List<Path> entities = files.filter(p -> p.toString().endsWith(".java")).filter(CentralJpa::isEntity)
                        .collect(Collectors.toList());
                for (Path p : entities) {
                    // For example com/raltarel/qp/core/domain/cfm/BranchJpa.java becomes
                    // com.raltarel.qp.core.domain.cfm.BranchJpa.java, and the substring drops the
                    // five characters of ".java".
                    String name = root.relativize(p).toString().replace('/', '.');
                    // Class.forName needs the main classes on the test classpath.
                    classes.add(Class.forName(name.substring(0, name.length() - 5)));
                }
            }
            factory = build("qp_central", classes);
        }
        return factory.createEntityManager();
    }

    /** The schema of the given entities, made by Hibernate in the in-memory H2 database of the given name. */
    public static EntityManagerFactory build(String database, List<Class<?>> entities) {
        Ejb3Configuration cfg = new Ejb3Configuration();
        for (Class<?> entity : entities) {
            cfg.addAnnotatedClass(entity);
        }
        cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the JVM's life even when every
        // connection closes.
        cfg.setProperty("hibernate.connection.url", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        cfg.setProperty("hibernate.connection.username", "sa");
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        // "create" drops and makes the schema anew whenever a factory is built.
        cfg.setProperty("hibernate.hbm2ddl.auto", "create");
        // Bean Validation is switched off, so entities are stored without its checks.
        cfg.setProperty("javax.persistence.validation.mode", "none");
        return cfg.buildEntityManagerFactory();
    }

    /** The role cache manager over the sys_roles table of the given entity manager, as the container wires it. */
    public static RoleCacheManagerBean roleCacheManager(EntityManager em) throws Exception {
        RoleJpaDao roleDao = new RoleJpaDao();
        roleDao.setEntityManager(em);
        RoleCacheSingleton cache = new RoleCacheSingleton();
        // The cache and the manager get the same DAO, so both work on the given entity manager.
        inject(cache, "roleDao", roleDao);
        RoleCacheManagerBean roles = new RoleCacheManagerBean();
        inject(roles, "roleDao", roleDao);
        inject(roles, "roleCache", cache);
        return roles;
    }

    /** Branch "Harbour" (HAR) with its branch profile, equipment profile and queue agent, stored. */
    public static BranchJpa branch(EntityManager em) {
        // Each referenced object is persisted before the object that refers to it: profile, then
        // equipment, then agent, then branch.
        BranchProfileJpa profile = new BranchProfileJpa();
        profile.setName("Standard");
        em.persist(profile);
        EquipmentProfileJpa equipment = new EquipmentProfileJpa();
        equipment.setName("Standard");
        equipment.setBranchProfile(profile);
        em.persist(equipment);
        QueueAgentJpa agent = new QueueAgentJpa();
        agent.setId("agent-1");
        em.persist(agent);
        BranchJpa branch = new BranchJpa();
        branch.setName("Harbour");
        branch.setBranchPrefix("HAR");
        branch.setBranchProfile(profile);
        branch.setEquipmentProfile(equipment);
        branch.setQueueAgent(agent);
        em.persist(branch);
        return branch;
    }

    /** Sets the field of the given name (an injected EJB or entity manager) on the bean or its superclasses. */
    public static void inject(Object bean, String name, Object value) throws Exception {
        // Walks from the concrete class upward, so the nearest declaration of the name wins and
        // inherited private fields are reachable.
        for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(bean, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the hierarchy declares the field.
        throw new NoSuchFieldException(name);
    }

    private static boolean isEntity(Path p) {
        try {
            // A file that can't be read counts as not an entity.
            return Files.readAllLines(p).contains("@Entity");
        } catch (Exception e) {
            return false;
        }
    }
}
