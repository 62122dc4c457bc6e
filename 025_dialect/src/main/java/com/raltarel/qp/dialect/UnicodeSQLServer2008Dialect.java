/*
 * Makes Hibernate's SQL Server 2008 dialect create character columns with national (Unicode)
 * types.
 */
package com.raltarel.qp.dialect;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2008Dialect;

public class UnicodeSQLServer2008Dialect extends SQLServer2008Dialect {

    public UnicodeSQLServer2008Dialect() {
        super();
        // Text columns are created as their national (Unicode) types.
        registerColumnType(Types.CHAR, "nchar(1)");
        registerColumnType(Types.VARCHAR, "nvarchar(MAX)");
        // The length-specific entry applies up to 4000 characters, so length 255 gives
        // nvarchar(255). Longer lengths fall back to nvarchar(MAX).
        registerColumnType(Types.VARCHAR, 4000, "nvarchar($l)");
        registerColumnType(Types.LONGVARCHAR, "nvarchar(MAX)");
        registerColumnType(Types.CLOB, "nvarchar(MAX)");
    }
}
