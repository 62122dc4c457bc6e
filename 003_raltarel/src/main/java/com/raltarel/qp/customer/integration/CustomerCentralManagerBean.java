/*
 * Customer store built on plain JDBC against the central data source, offered as a stateless
 * remote CustomerManager. Every public call opens its own connection, runs its statements and maps
 * rows through toCustomer; creation reserves an id before the insert. Searches build their WHERE
 * clause only from the SEARCH_COLUMNS whitelist and bind every value as a parameter. Both sides
 * are lower-cased, so matching ignores case. Writes bind through bindCustomer, so the INSERT and
 * UPDATE texts must list columns in its order.
 */
package com.raltarel.qp.customer.integration;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.customer.Customer;
import com.raltarel.qp.api.customer.CustomerManager;
import com.raltarel.qp.customer.export.CustomerPropertiesUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.sql.DataSource;

/**
 * The built-in customer database: table customer of the central database (id, first_name,
 * last_name, card_number, email, phone_number, customproperties as JSON). Email and phone number
 * are copied out of the properties so they can be searched. Ids come from row "customer" of table
 * id_gen. Deployed as module customerdbintegration of application customCustomerDb, it is the
 * default connector the central server looks up.
 */
@Stateless(name = "CustomerCentralManagerBean")
@Remote(CustomerManager.class)
public class CustomerCentralManagerBean implements CustomerManager {

    /**
     * Row cap of the searches.
     */
    static final int MAX_RESULTS = 100;

    /**
     * Email and phone number are not selected; when read back they exist only inside the
     * properties JSON.
     */
    private static final String COLUMNS = "id, first_name, last_name, card_number, customproperties";

    /**
     * Whitelist from attribute names to column names. where() lets only listed names into the SQL
     * text and refuses others with E8051.
     */
    private static final Map<String, String> SEARCH_COLUMNS = new HashMap<>();

    static {
        SEARCH_COLUMNS.put("id", "id");
        SEARCH_COLUMNS.put("firstName", "first_name");
        SEARCH_COLUMNS.put("lastName", "last_name");
        SEARCH_COLUMNS.put("cardNumber", "card_number");
        SEARCH_COLUMNS.put("email", "email");
        SEARCH_COLUMNS.put("phoneNumber", "phone_number");
    }

    @Resource(lookup = "java:/jdbc/qp_central")
    private DataSource dataSource;

    /**
     * Stores the customer under a new id, which is also set on the given customer when it is a
     * GenericCustomer.
     */
    @Override
    public GenericCustomer createCustomer(Customer newCustomer) throws QException {
        GenericCustomer customer = GenericCustomer.createGenericCustomer(newCustomer);
        try (Connection connection = dataSource.getConnection()) {
            // The id is reserved on the same connection before the insert, so the row is written
            // with it already set.
            customer.setId(nextId(connection));
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO customer (first_name, last_name, card_number, email, "
                    + "phone_number, customproperties, id) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                bindCustomer(insert, customer);
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            throw databaseError(e);
        }
        // Only a GenericCustomer argument receives the new id; for other Customer types the id is
        // only in the returned object.
        if (newCustomer instanceof GenericCustomer) {
            ((GenericCustomer) newCustomer).setId(customer.getId());
        }
        return customer;
    }

    @Override
    public GenericCustomer getCustomer(Integer customerId) throws QException {
        return getCustomer(customerId.longValue());
    }

    /**
     * @throws QException E8023 when there is no customer with the id
     */
    @Override
    public GenericCustomer getCustomer(Long customerId) throws QException {
        List<GenericCustomer> customers = query("SELECT " + COLUMNS + " FROM customer WHERE id = ?", customerId);
        // An unknown id raises E8023 rather than returning null.
        if (customers.isEmpty()) {
            throw new QException(QExceptionCode.E8023, String.valueOf(customerId));
        }
        return customers.get(0);
    }

    @Override
    public List<GenericCustomer> findCustomers(String attributeName, Serializable attributeValue) throws QException {
        return findCustomers(new String[] { attributeName }, new Serializable[] { attributeValue });
    }

    /**
     * Customers where any of the attributes starts with its value, case ignored.
     */
    @Override
    public List<GenericCustomer> findCustomers(String[] attributeName, Serializable[] attributeValue) throws QException {
        Object[] values = new Object[attributeValue.length];
        for (int i = 0; i < values.length; i++) {
            // Each value becomes a lowercase prefix pattern, paired by index with its name. For
            // example, names (firstName, email) with values (Ann, ann@) give LOWER(first_name)
            // LIKE 'ann%' OR LOWER(email) LIKE 'ann@%'.
            values[i] = String.valueOf(attributeValue[i]).toLowerCase() + "%";
        }
        return query(where(attributeName, " OR ", " LIKE ?"), values);
    }

    /**
     * The central server passes the search text and the name of its database vendor.
     */
    @Override
    public List<GenericCustomer> searchCustomers(String searchText, String database) throws QException {
        return search(searchText, true);
    }

    @Override
    public List<GenericCustomer> searchCustomersIgnorePhoneNumber(String searchText, String database) throws QException {
        return search(searchText, false);
    }

    @Override
    public void updateCustomer(Integer customerId, Customer customer) throws QException {
        updateCustomer(customerId.longValue(), customer);
    }

    @Override
    public void updateCustomer(Long customerId, Customer customer) throws QException {
        GenericCustomer values = GenericCustomer.createGenericCustomer(customer);
        values.setId(customerId);
        // Zero updated rows means no customer has the id, which is reported as E8023. The id is
        // bound last, matching WHERE id = ?.
        if (execute("UPDATE customer SET first_name = ?, last_name = ?, card_number = ?, email = ?, phone_number = ?, "
                + "customproperties = ? WHERE id = ?", values) == 0) {
            throw new QException(QExceptionCode.E8023, String.valueOf(customerId));
        }
    }

    @Override
    public void deleteCustomer(Integer customerId) throws QException {
        deleteCustomer(customerId.longValue());
    }

    @Override
    public void deleteCustomer(Long customerId) throws QException {
        try (Connection connection = dataSource.getConnection();
                PreparedStatement delete = connection.prepareStatement("DELETE FROM customer WHERE id = ?")) {
            // Deleting an id that does not exist changes nothing and raises no error.
            delete.setLong(1, customerId);
            delete.executeUpdate();
        } catch (SQLException e) {
            throw databaseError(e);
        }
    }

    /**
     * Customers where every attribute equals its value, case ignored.
     */
    @Override
    public List<GenericCustomer> identifyCustomers(String[] attributeNames, String[] attributeValues) throws QException {
        Object[] values = new Object[attributeValues.length];
        for (int i = 0; i < values.length; i++) {
            // Values are lower-cased to meet LOWER(column), so "Smith" finds both smith and SMITH.
            // Because of AND, every pair must match.
            values[i] = attributeValues[i].toLowerCase();
        }
        return query(where(attributeNames, " AND ", " = ?"), values);
    }

    @Override
    public List<GenericCustomer> fetchCustomers(List<Long> customerIds) throws QException {
        List<GenericCustomer> customers = new ArrayList<>();
        // One query per id keeps results in list order. Unknown ids add nothing, repeated ids
        // repeat the customer, and the row cap applies to each query alone.
        for (Long customerId : customerIds) {
            customers.addAll(query("SELECT " + COLUMNS + " FROM customer WHERE id = ?", customerId));
        }
        return customers;
    }

    /**
     * A text of more than three characters matches the start of first name, last name, email and
     * (if asked) phone number; a shorter one must equal the first or last name. Case is ignored.
     */
    private List<GenericCustomer> search(String searchText, boolean usePhoneNumber) throws QException {
        String text = searchText == null ? "" : searchText.toLowerCase();
        // For example, "Anna" has four characters and is sent as the prefix "anna%" to each
        // column, while "Ann" must equal a first or last name. A null text becomes an empty
        // string.
        if (text.length() > 3) {
            String sql = "SELECT " + COLUMNS + " FROM customer WHERE LOWER(first_name) LIKE ? OR LOWER(last_name) LIKE ? "
                    + "OR LOWER(email) LIKE ?" + (usePhoneNumber ? " OR LOWER(phone_number) LIKE ?" : "");
            String prefix = text + "%";
            // The number of arguments must match the LIKE placeholders: four with the phone
            // column, three without.
            return usePhoneNumber ? query(sql, prefix, prefix, prefix, prefix) : query(sql, prefix, prefix, prefix);
        }
        return query("SELECT " + COLUMNS + " FROM customer WHERE LOWER(first_name) = ? OR LOWER(last_name) = ?", text, text);
    }

    private String where(String[] attributeNames, String operator, String comparison) throws QException {
        StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM customer WHERE ");
        for (int i = 0; i < attributeNames.length; i++) {
            String column = SEARCH_COLUMNS.get(attributeNames[i]);
            if (column == null) {
                throw new QException(QExceptionCode.E8051, attributeNames[i]);
            }
            // id is numeric, so it is cast to text for comparison with a string. With the value
            // 12, a prefix search matches 12, 120 and 1234.
            sql.append(i > 0 ? operator : "").append("id".equals(column) ? "CAST(id AS VARCHAR(20))" : "LOWER(" + column + ")")
                    .append(comparison);
        }
        return sql.toString();
    }

    private List<GenericCustomer> query(String sql, Object... values) throws QException {
        List<GenericCustomer> customers = new ArrayList<>();
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // Rows beyond MAX_RESULTS are dropped without notice.
            statement.setMaxRows(MAX_RESULTS);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    customers.add(toCustomer(rows));
                }
            }
        } catch (SQLException e) {
            throw databaseError(e);
        }
        return customers;
    }

    private int execute(String sql, GenericCustomer customer) throws QException {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bindCustomer(statement, customer);
            // Returns the number of rows changed, which updateCustomer uses to detect an unknown
            // id.
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw databaseError(e);
        }
    }

    /**
     * Binds first name, last name, card number, email, phone number, properties and id, in that
     * order.
     */
    private void bindCustomer(PreparedStatement statement, GenericCustomer customer) throws SQLException {
        Map<String, Object> properties = customer.getProperties();
        statement.setString(1, customer.getFirstName());
        statement.setString(2, customer.getLastName());
        statement.setString(3, customer.getCardNumber());
        // Email and phone number are copied from the properties into their own columns so searches
        // can reach them. Without properties all three are null.
        statement.setString(4, properties != null ? (String) properties.get("email") : null);
        statement.setString(5, properties != null ? (String) properties.get("phoneNumber") : null);
        statement.setString(6, properties != null ? CustomerPropertiesUtil.getProperties(properties) : null);
        // setLong takes a primitive, so the id must be set before binding; createCustomer and
        // updateCustomer both do this.
        statement.setLong(7, customer.getId());
    }

    private GenericCustomer toCustomer(ResultSet row) throws SQLException {
        GenericCustomer customer = new GenericCustomer();
        customer.setId(row.getLong("id"));
        customer.setFirstName(row.getString("first_name"));
        customer.setLastName(row.getString("last_name"));
        customer.setCardNumber(row.getString("card_number"));
        String properties = row.getString("customproperties");
        // A null or empty JSON column leaves the customer with the properties a new
        // GenericCustomer has.
        if (properties != null && !properties.isEmpty()) {
            customer.setProperties(CustomerPropertiesUtil.getProperties(properties));
        }
        return customer;
    }

    /**
     * Takes the next value of row "customer" of table id_gen, adding the row when it is missing.
     */
    private Long nextId(Connection connection) throws SQLException {
        try (PreparedStatement update = connection.prepareStatement("UPDATE id_gen SET id_val = id_val + 1 WHERE id_name = ?")) {
            update.setString(1, "customer");
            // No row means the counter has never been used, so it is seeded from the table. For
            // example, with highest id 41 the row starts at 42, which the select below returns;
            // the next call makes it 43.
            if (update.executeUpdate() == 0) {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO id_gen (id_name, id_val) SELECT ?, COALESCE(MAX(id), 0) + 1 FROM customer")) {
                    insert.setString(1, "customer");
                    insert.executeUpdate();
                }
            }
        }
        try (PreparedStatement select = connection.prepareStatement("SELECT id_val FROM id_gen WHERE id_name = ?")) {
            select.setString(1, "customer");
            try (ResultSet row = select.executeQuery()) {
                row.next();
                return row.getLong(1);
            }
        }
    }

    private QException databaseError(SQLException e) {
        // Every SQL failure maps to E2000, with the driver's message and the cause attached.
        return new QException(e, "QPCore", QExceptionCode.E2000, e.getMessage());
    }
}
