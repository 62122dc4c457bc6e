/*
 * Visit outcome dimension entity that adds nothing to AbstractDimension's state.
 */
package com.raltarel.qp.stat.db.scd.dao;

import com.raltarel.qp.stat.db.dim.AbstractDimension;

public class DimVisitOutcome extends AbstractDimension {

}
