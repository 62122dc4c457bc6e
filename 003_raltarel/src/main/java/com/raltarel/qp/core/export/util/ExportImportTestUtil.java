/*
 * Compares two objects of the same shape by calling each public getter on the export instance and
 * the same-named method on the imported instance, and returns false at the first difference.
 * Getters annotated with JsonIgnore or Transient, and getClass, are skipped, so only properties
 * meant to survive export and import are compared. Every compared imported value must be non-null,
 * and Calendar values are compared by instant rather than with equals.
 */
package com.raltarel.qp.core.export.util;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

import javax.persistence.Transient;

public class ExportImportTestUtil {

  /**
   * getMethods includes inherited public methods, but its order is unspecified, so when several
   * properties differ, the one reported first can vary. If nothing is compared, the result is
   * true.
   */
  public static boolean verifyThatAllMemberVariablesAreEqual(Object importedInstance, Object exportInstance) throws Exception {

    Method[] methods = exportInstance.getClass().getMethods();
    Object[] paramsObj = new Object[]{};
    for (Method exportMethod : methods) {

      String exportMethodName = exportMethod.getName();
      if (!doWeCareAboutMethod(exportMethodName, exportMethod)) {
        continue;
      } else {
        if (!isOutputFromGettersMatching(exportMethodName,
                importedInstance, exportInstance, exportMethod)) {
          return false;
        }

      }
    }
    return true;
  }

  private static boolean doWeCareAboutMethod(String exportMethodName, Method exportMethod) {
    if (exportMethod.getAnnotation(JsonIgnore.class) != null) {
      return false;
    }

    if (exportMethod.getAnnotation(Transient.class) != null) {
      return false;
    }

    if (exportMethodName.equals("getClass")) {
      return false;
    }

    return true;
  }

  private static boolean isOutputFromGettersMatching(String exportMethodName, Object importedInstance, Object exportInstance,
          Method exportMethod) throws Exception {
    Object[] paramsObj = new Object[]{};
    // Only names starting with "get" or "is" count as getters, and any other public method passes
    // without being compared.
    if (!exportMethodName.startsWith("get") && !exportMethodName.startsWith("is")) {
      return true;
    }

    // The match is by name only. With overloads, the first one getMethods returns is used, and if
    // that one takes parameters the property is skipped.
    Method importedMethod = findMatchingMethod(exportMethodName, importedInstance);

    if (importedMethod == null || importedMethod.getParameterTypes().length != 0) {
      // Found no matching imported method, or the method is not a getter, continue
      return true;
    }

    // If we get here, we have found a getter, let's compare exportMethod and importedmethod
    Object importedValue = null;
    try {
      importedValue = importedMethod.invoke(importedInstance, paramsObj);
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      System.out.println("Failed to invoke import method:" + importedMethod.getName() + "  " + e.getMessage());
      throw new Exception(e.getMessage());
    }

    // A null imported value fails the check even when the export getter also returns null, so
    // every compared property of the test objects must be set.
    if (importedValue == null) {
      // Sanity check
      System.out.println(exportMethod.getName()
              + " returned a null value. For export testcase, all properties on the exported objects need to be set.");
      return false;
    }

    if (!doesExportedValueEqualsImportedValue(importedValue, exportInstance, exportMethod)) {
      return false;
    }
    return true;
  }

  private static boolean doesExportedValueEqualsImportedValue(Object importedValue, Object exportInstance, Method exportMethod) throws Exception {
    Object[] paramsObj = new Object[]{};

    // Invoke the export method
    Object exportedValue = null;
    try {
      exportedValue = exportMethod.invoke(exportInstance, paramsObj);
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      System.out.println("Failed to invoke export method:" + exportMethod.getName() + "  " + e.getMessage());
      throw new Exception(e.getMessage());
    }

    /*
     * Handle calendar as a special case, the dates are compared with the compareTo method,
     * not with equals.
     */
    if (importedValue instanceof Calendar && exportedValue instanceof Calendar) {
      // compareTo compares the time instants, so two calendars holding the same instant in
      // different time zones count as equal here.
      if (((Calendar) importedValue).compareTo(((Calendar) exportedValue)) != 0) {
        System.out.println("Exported and imported values differ for method " + exportMethod.getName());
        return false;
      }
      return true;

    } else {
      // equals is called on the imported value, so that type's own equals decides; for example,
      // lists compare by content.
      if (!importedValue.equals(exportedValue)) {
        System.out.println("Exported and imported values differ for method " + exportMethod.getName());
        return false;
      }
      return true;
    }
  }

  /**
   * Finds a public method with the supplied name on the given object.
   */
  private static Method findMatchingMethod(String methodName, Object exportedObject) {
    for (Method method : exportedObject.getClass().getMethods()) {
      String exportedMethodName = method.getName();
      if (exportedMethodName.equals(methodName)) {
        return method;
      }
    }

    return null;
  }
}
