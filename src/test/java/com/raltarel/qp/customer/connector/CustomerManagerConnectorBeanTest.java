/*
 * Runs CustomerManagerConnectorBean on top of a CustomerCentralManagerBean backed by the shared
 * in-memory H2 database. setUp first opens and closes a central EntityManager, then reaches the
 * same named database over JDBC, empties the customer table and injects that data source. The
 * tests create, search, find, identify, read, update and delete customers through the connector,
 * checking ids, matching rules and error codes.
 */
package com.raltarel.qp.customer.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.customer.integration.CustomerCentralManagerBean;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.Callable;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

/**
 * The central server's customer connector on the default customer database, which it looks up when
 * no connector is configured (here handed in, as the lookup needs the server's CORBA classes). The
 * database works on the central H2 schema (entities plus qp_central.sql).
 */
public class CustomerManagerConnectorBeanTest {

    private final CustomerManagerConnectorBean customers = new CustomerManagerConnectorBean();

    @Before
    public void setUp() throws Exception {
        // Opening the central EntityManager sets up the central H2 schema before the plain JDBC
        // access below.
        CentralJpa.newEntityManager().close();
        JdbcDataSource dataSource = new JdbcDataSource();
        // The URL uses the same in-memory database name, so both sides share one database.
        // DB_CLOSE_DELAY=-1 keeps it alive after its last connection closes, and INIT runs
        // qp_central.sql on each new connection.
        dataSource.setURL("jdbc:h2:mem:qp_central;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'qp_home/conf/sql/qp_central.sql'");
        dataSource.setUser("sa");
        try (Connection c = dataSource.getConnection()) {
            // Customers from earlier tests live in the same database, so the table is emptied to
            // keep search counts exact.
            c.createStatement().execute("DELETE FROM customer");
        }
        CustomerCentralManagerBean database = new CustomerCentralManagerBean();
        CentralJpa.inject(database, "dataSource", dataSource);
        CentralJpa.inject(customers, "customerManager", database);
    }

    @Test
    public void aCreatedCustomerGetsTheNextIdAndIsReadBackWithItsProperties() throws Exception {
        GenericCustomer anna = customer("Anna", "Berg", "anna@example.org");
        // createCustomer also sets the id on the object passed in, as the first assertion below
        // expects.
        GenericCustomer created = customers.createCustomer(anna);
        GenericCustomer sven = customers.createCustomer(customer("Sven", "Berg", null));

        assertEquals(created.getId(), anna.getId());
        // Two creates in a row get consecutive ids: Sven's id is Anna's plus one.
        assertEquals(created.getId() + 1, (long) sven.getId());
        GenericCustomer read = customers.getCustomer(created.getId());
        assertEquals("Anna", read.getFirstName());
        assertEquals("anna@example.org", read.getProperty("email"));
    }

    @Test
    public void searchTextIsMatchedAsAValueByPrefixOrWholeName() throws Exception {
        customers.createCustomer(customer("Anna", "Berg", "anna@example.org"));
        customers.createCustomer(customer("Annabel", "Lind", null));

        // "ANNA" finds both Anna and Annabel, "berg" finds Berg, and "ann" finds neither, so case
        // is ignored but a short fragment is not enough.
        assertEquals(2, customers.searchCustomers("ANNA", "h2").size());
        assertEquals(1, customers.searchCustomers("berg", "h2").size());
        assertEquals(0, customers.searchCustomers("ann", "h2").size());
        // Quote characters in the search text must find nothing, which shows the text is matched
        // as a value and not spliced into the SQL.
        assertEquals(0, customers.searchCustomers("x' OR '1'='1", "h2").size());
    }

    @Test
    public void findMatchesAnyAttributePrefixIdentifyAllExactlyAndOnlyKnownAttributes() throws Exception {
        customers.createCustomer(customer("Anna", "Berg", null));
        customers.createCustomer(customer("Sven", "Bergman", null));

        // findCustomers matches "berg" at the start of lastName in any case, so Berg and Bergman
        // both count.
        assertEquals(2, customers.findCustomers("lastName", "berg").size());
        // Names and values are paired by index, and every pair must match exactly, ignoring case:
        // only Sven Bergman qualifies.
        List<GenericCustomer> found = customers.identifyCustomers(new String[] { "firstName", "lastName" },
                new String[] { "SVEN", "bergman" });
        assertEquals(1, found.size());
        assertEquals("Sven", found.get(0).getFirstName());
        // password is not a known customer attribute, so the search is refused with E8051 rather
        // than run.
        assertFails(QExceptionCode.E8051, () -> customers.findCustomers("password", "x"));
    }

    @Test
    public void aMissingCustomerCannotBeReadOrUpdated() throws Exception {
        GenericCustomer anna = customers.createCustomer(customer("Anna", "Berg", null));
        // After the delete, reading and updating both report E8023, and the failed update must not
        // have stored the new last name Lind.
        customers.deleteCustomer(anna.getId());

        assertFails(QExceptionCode.E8023, () -> customers.getCustomer(anna.getId()));
        assertFails(QExceptionCode.E8023, () -> {
            customers.updateCustomer(anna.getId(), customer("Anna", "Lind", null));
            return null;
        });
        assertTrue(customers.searchCustomers("lind", "h2").isEmpty());
    }

    /**
     * Only a QException with this code passes; a call that returns normally fails the test.
     */
    private static void assertFails(QExceptionCode code, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("must fail with " + code);
        } catch (QException e) {
            assertEquals(code, e.getQExceptionCode());
        }
    }

    private static GenericCustomer customer(String firstName, String lastName, String email) {
        GenericCustomer customer = new GenericCustomer();
        customer.setFirstName(firstName);
        customer.setLastName(lastName);
        if (email != null) {
            customer.setProperty("email", email);
        }
        return customer;
    }
}
