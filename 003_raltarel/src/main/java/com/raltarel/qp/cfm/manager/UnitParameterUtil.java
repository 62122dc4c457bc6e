/*
 * Removes one id from comma-separated id lists stored in unit parameter values, rewriting each
 * value in place.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UnitParameterUtil {

   
   public void removeReferencesFromUnitParametersGlobalUnits(List<UnitParameterJpa> unitParameterList, Integer idToRemove) {
      for(UnitParameterJpa unitParameter : unitParameterList) {
         String commaSeparated = unitParameter.getValue();
         String newCommaSeparated = removeIdFromStringList(commaSeparated, idToRemove);
         
         unitParameter.setValue(newCommaSeparated);
      }
   }
   
   /**
    * The split pattern trims spaces around commas, and the join writes no spaces. For example, "3,
    * 5 ,7" with id 5 splits into ["3","5","7"] and returns "3,7".
    */
   public static String removeIdFromStringList(String idString, Integer idToRemove) {
      // Copy into a mutable list, since Arrays.asList is fixed-size
      ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(idString.split("\\s*,\\s*")));
      
      // Only the first matching entry is removed, and an absent id leaves the list unchanged.
      itemList.remove(idToRemove.toString());
      
      return StringUtils.join(itemList, ',');
   }
}
