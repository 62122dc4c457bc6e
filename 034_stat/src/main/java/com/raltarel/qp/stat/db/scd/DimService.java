/*
 * Adds no fields; all its state comes from the base class.
 */
package com.raltarel.qp.stat.db.scd;

public class DimService extends AbstractSlowlyChangingDimension {

}
