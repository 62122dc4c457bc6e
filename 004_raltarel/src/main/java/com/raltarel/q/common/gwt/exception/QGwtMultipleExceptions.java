package com.raltarel.q.common.gwt.exception;

import java.util.List;

/**
 * QGwtMultipleExceptions can contain several QGwtExceptions.
 * It can be used if an operation has several exceptions that we would like to report back.
 * 
 * 
 */
public class QGwtMultipleExceptions extends Exception  {

  
  private static final long serialVersionUID = 8059286760720763329L;

  /**
   * Null after the no-argument constructor.
   */
  List<QGwtException> exeptions;
  
  /**
   * No argument constructor is needed by gwt serialization
   */
  public QGwtMultipleExceptions() {}
  
  public QGwtMultipleExceptions(List<QGwtException> exeptions) {
    // The list is stored as passed, so later changes by the caller show through.
    this.exeptions = exeptions;
  }

  public static long getSerialversionuid() {
    return serialVersionUID;
  }

  public List<QGwtException> getExeptions() {
    return exeptions;
  }

}
