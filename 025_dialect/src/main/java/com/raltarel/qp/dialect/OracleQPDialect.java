/*
 * Extends Hibernate's Oracle 10g dialect so that generated sequence DDL always asks for 100 cached
 * values.
 */
package com.raltarel.qp.dialect;

import org.hibernate.dialect.Oracle10gDialect;

public class OracleQPDialect extends Oracle10gDialect {

    public OracleQPDialect() {
        super();
    }

    @Override
    public String getCreateSequenceString(String sequenceName) {
        return "create sequence "+sequenceName+" cache 100"; 
    }    
    
    
}
