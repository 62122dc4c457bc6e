/*
 * Contract for any object that can report its name as a string.
 */
package com.raltarel.qp.calendar.model.comparator;

public interface Nameable {    
    String getName();    
}
