/*
 * Language dimension type that adds no members beyond what it inherits from AbstractDimension.
 */
package com.raltarel.qp.stat.db.dim;

public class DimLanguage extends AbstractDimension {
}
