/*
 * Adapts Hibernate's PostgreSQL 8.2 dialect so that BLOB columns are created as bytea. BLOB and
 * CLOB values are bound and read as plain binary and long text instead of large-object handles.
 */
package com.raltarel.qp.dialect;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQL82Dialect;
import org.hibernate.type.descriptor.sql.BinaryTypeDescriptor;
import org.hibernate.type.descriptor.sql.LongVarcharTypeDescriptor;
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;

public class PostgreSQLQPDialect extends PostgreSQL82Dialect {

    public PostgreSQLQPDialect() {
        super();
        // @Lob values are kept inline (bytea, text) instead of as large objects.
        registerColumnType(Types.BLOB, "bytea");
    }

    @Override
    public SqlTypeDescriptor getSqlTypeDescriptorOverride(int sqlCode) {
        switch (sqlCode) {
            case Types.BLOB:
                // These descriptors write bytes and characters inline, matching the bytea and text
                // columns. Every other code keeps Hibernate's default descriptor.
                return BinaryTypeDescriptor.INSTANCE;
            case Types.CLOB:
                return LongVarcharTypeDescriptor.INSTANCE;
            default:
                return super.getSqlTypeDescriptorOverride(sqlCode);
        }
    }
}
