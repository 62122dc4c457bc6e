/*
 * Reads, inserts and deletes rows of the rel_visit_customer table, each pairing a visit key with a
 * customer id. The inherited EventBaseDAO machinery is configured through overrides for the table
 * name, column lists and insert parameters, plus a row mapper registered in the constructor.
 * Deletion does not go through the base class: it builds its own statement that matches both
 * columns and runs it on the inherited JdbcTemplate.
 */
package com.raltarel.qp.stat.journey.dao;

import com.raltarel.qp.stat.journey.dto.RelVisitCustomer;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class RelVisitCustomerDAO extends EventBaseDAO<RelVisitCustomer> {

    public static final String TABLE_NAME = "rel_visit_customer";
    private static final String VISIT_KEY = "visit_key";
    private static final String CUSTOMER_ID = "customer_id";
    /**
     * Built on the first delete and reused afterwards; every part is a constant, so each build
     * gives the same text.
     */
    private static String DELETE_VISIT_CUSTOMER_SQL;

    @Autowired
    public RelVisitCustomerDAO(DataSource dataSource) {
        super(dataSource, RelVisitCustomer.class);
        // The mapper is registered right after the base constructor, so rows read through the base
        // class come back as RelVisitCustomer with its two key fields filled in.
        super.setCustomRowMapper(createRowMapper());
    }

    private RowMapper<RelVisitCustomer> createRowMapper() {
        return new RowMapper<RelVisitCustomer>() {
            public RelVisitCustomer mapRow(ResultSet rs, int rowNum) throws SQLException {
                RelVisitCustomer relVisitCustomer = new RelVisitCustomer();
                // The id column name comes from the base class, not from a constant in this DAO,
                // so it follows whatever the base class uses.
                relVisitCustomer.setId(rs.getLong(getIdColumnName()));
                relVisitCustomer.setVisitKey(rs.getLong(VISIT_KEY));
                relVisitCustomer.setCustomerId(rs.getLong(CUSTOMER_ID));
                return relVisitCustomer;
            }
        };
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        // Only the two relation columns are listed; the id is not among them.
        return new String[]{VISIT_KEY, CUSTOMER_ID};
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[]{VISIT_KEY, CUSTOMER_ID};
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, RelVisitCustomer entity) {
        parameters.put(VISIT_KEY, entity.getVisitKey());
        parameters.put(CUSTOMER_ID, entity.getCustomerId());
    }

    public RelVisitCustomer getVisitCustomer(RelVisitCustomer relVisitCustomer) {
        // Passes the visit key and then the customer id, the same order getColumns lists them.
        return getSingleResult(new Object[]{relVisitCustomer.getVisitKey(), relVisitCustomer.getCustomerId()});
    }

    private String getDeleteVisitCustomerSql() {
        if (DELETE_VISIT_CUSTOMER_SQL == null) {
            StringBuilder sb = new StringBuilder();
            // The trailing spaces keep the fragments apart, giving "DELETE FROM rel_visit_customer
            // WHERE visit_key = ? AND customer_id = ? ".
            sb.append("DELETE FROM " + TABLE_NAME + " ");
            sb.append("WHERE " + VISIT_KEY + " = ? ");
            sb.append("AND " + CUSTOMER_ID + " = ? ");
            DELETE_VISIT_CUSTOMER_SQL = sb.toString();
        }
        return DELETE_VISIT_CUSTOMER_SQL;
    }

    public void delete(RelVisitCustomer relVisitCustomer) {

        // The order must match the placeholders: visit_key first, then customer_id. Under SQL
        // rules a null value in "= ?" matches no rows, so nothing is deleted.
        Object[] queryParameters = new Object[]{relVisitCustomer.getVisitKey(), relVisitCustomer.getCustomerId()};
        getJdbcTemplate().update(getDeleteVisitCustomerSql(), queryParameters);
    }
}
