package com.raltarel.qp.core.export.util;

import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;

/**
 * Util that helps with methods given a hierarchical name.
 */
public class BranchGroupHierarchyUtil {

  /**
   * Gets the leaf node name from a full path name.
   */
  public static String getBranchGroupLeafNodeName(String branchGroupFullPathName) {
    // Segments are separated by ":", so "a:b:c" gives "c" and a name with no colon is returned
    // unchanged.
    String[] branchGroupNames = pathToArray(branchGroupFullPathName);
    return branchGroupNames[branchGroupNames.length - 1];
  }

  /**
   * Builds the path with the root first: c under b under a gives "a:b:c". Group names must not
   * contain ":" or the path will not split back into the same names.
   */
  public static String getBranchGroupFullPath(BranchGroupJpa branchGroup) {
    return addBranchGroupNameOfParent(branchGroup.getName(), branchGroup.getParent());
  }

  /**
   * Adds a new parent into the path name.
   */
  private static String addBranchGroupNameOfParent(String branchGroupName, BranchGroupJpa branchGroup) {
    if (branchGroup != null) {
      return addBranchGroupNameOfParent(branchGroup.getName() + ":" + branchGroupName, branchGroup.getParent());
    } else {
      return branchGroupName;
    }
  }

  /**
   * Check if a branch group matches the supplied full path name.
   */
  public static boolean isBranchGroupMatchingFullPath(BranchGroupJpa branchGroup, String branchGroupFullPathName) {
    String[] branchGroupNames = pathToArray(branchGroupFullPathName);

    int lastNameIndex = branchGroupNames.length - 1;

    // The group's own name is never compared with the last segment; only its ancestors are checked
    // against the earlier segments, from the nearest one upward.
    return compareBranchGroup(branchGroup.getParent(), branchGroupNames, lastNameIndex - 1);
  }

  /**
   * Internal method for branch group matching.
   */
  private static boolean compareBranchGroup(BranchGroupJpa branchGroup, String[] branchGroupNames, int i) {
    // A match needs the ancestor chain and the path segments to run out together. A chain that is
    // longer or shorter than the path gives false.
    boolean isLeafNode = branchGroup == null && i < 0;

    if (branchGroup != null && i >= 0) {
      String branchName = branchGroupNames[i];
      if (branchGroup.getName().equals(branchName)) {
        return compareBranchGroup(branchGroup.getParent(), branchGroupNames, --i);
      } else {
        return false;
      }
    }

    return isLeafNode;
  }

  /**
   * Explode the path to an array.
   */
  private static String[] pathToArray(String branchGroupFullPathName) {
    return branchGroupFullPathName.split(":");
  }

}
