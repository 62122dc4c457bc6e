/*
 * Checks that getStaff picks the dim_staff row whose origin id matches its first argument.
 */
package com.raltarel.qp.stat.journey.dao;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.testsupport.Schemas;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class DimStaffDAOTest {

    @Test
    public void theOpenRowOfTheStaffIsFoundByItsOriginId() throws Exception {
        DataSource dataSource = Schemas.stat("journeystaff");
        new JdbcTemplate(dataSource).update("INSERT INTO dim_staff (origin_id, name) VALUES (7, 'anna'), (5, 'bert')");

        // Both ids exist as rows, so getting anna back shows that the first argument, not the
        // second, selects the staff row.
        assertEquals("anna", new DimStaffDAO(dataSource).getStaff(7L, 5L).getName());
    }
}
