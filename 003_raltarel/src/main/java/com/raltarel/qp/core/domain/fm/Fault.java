/*
 * Empty marker interface for faults; it declares no methods.
 */
package com.raltarel.qp.core.domain.fm;

public interface Fault
{

}
