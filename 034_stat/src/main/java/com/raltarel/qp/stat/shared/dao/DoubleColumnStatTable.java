/*
 * Abstract stat table type whose subclasses must supply a value as a string.
 */
package com.raltarel.qp.stat.shared.dao;

public abstract class DoubleColumnStatTable extends StatTable {

    public abstract String getValue();

}
