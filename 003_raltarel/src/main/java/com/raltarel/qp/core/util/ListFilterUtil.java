package com.raltarel.qp.core.util;

import com.raltarel.qp.api.domain.UnitParamFilterDTO;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides utility methods for filtering lists of objects.
 * 
 */
public class ListFilterUtil {

   private static final Logger log = LoggerFactory.getLogger(ListFilterUtil.class);  
   
   /**
    * Apply a filter to a list. This method can be used if e.g. a rest call
    * provides a list of items and optional uri parameters that act as filters.
    * The filters need to be extracted from the uri and made into a List of
    * UnitParamFilterDTOs and can then be applied to the list of items.
    * 
    * @param filters to be applied.
    * @param list unfiltered list.
    */
   @SuppressWarnings("unchecked")
   public static void applyFilter(final List<UnitParamFilterDTO> filters, final List list) {
      
      // Without filters the list is left untouched and is never read.
      if (filters == null || filters.size() == 0) {
         return;
      }

      // Removal goes through the iterator so the list can shrink while it is walked; the list's
      // iterator must support remove().
      for (final Iterator<?> i = list.iterator(); i.hasNext();) {
         final Object obj = i.next();
         
         // Every filter that has a value must accept the item for it to stay.
         for (final UnitParamFilterDTO filter : filters) {
            try {
               // A filter without a value does not restrict anything.
               if (filter.getValue() == null) {
                  continue;
               }

               // Filter field can be separated by '.' to access field of object.
               final List<Method> methods = new ArrayList<>();
               Method m = null;
               Class clazz = obj.getClass();
               
               // A field such as "branch.name" calls getBranch() and then getName() on its result.
               // Only "get" getters are looked up, so "is" getters are never found.
               final String[] fieldWithSubfields = filter.getField().split("\\.");
               
               for (final String field : fieldWithSubfields) {
                  try {
                     m = clazz.getMethod("get" + ListFilterUtil.capitalize(field), (Class<?>[]) null);
                     // The next segment is resolved against the declared return type, not the
                     // runtime class of the value.
                     clazz = m.getReturnType();
                     methods.add(m);
                  } catch (final Exception e) {
                     if(log.isErrorEnabled()) {
                     log.error("Failed to find getter method for filter field: ["
                              + field + "]. Object being filtered is of class: ["
                              + clazz.getName() + "]");
                     }
                  }
               }
               
               if (methods != null && methods.size() > 0) {
                  Object result = obj;
                  for (final Method method : methods) {
                     // If an intermediate getter returns null, the next invoke throws; the outer
                     // catch logs it and the item is kept.
                     result = method.invoke(result, (Object[]) null);
                  }
                  
                  // A null value at the end of the path keeps the item.
                  if (result != null) {
                     String resultValue = null;
                     // evaluate filter..
                     boolean remove = true;
                     // The filter value lists comma-separated alternatives and the item stays if
                     // any one of them matches, e.g. "open, closed". Matching ignores case and
                     // surrounding spaces, and non-String values use toString(), so 5 matches "5".
                     for (final String filterValue : filter.getValue().split("\\,")) {
                        
                        if (result instanceof String) {
                           resultValue = ((String) result).trim();
                        } else {
                           resultValue = result.toString();
                        }
                        
                        if (resultValue.equalsIgnoreCase(filterValue.trim().toLowerCase())) {
                           remove = false;
                           break;
                        }
                     }
                     if (remove) {
                        i.remove();
                     }
                  }
               }
            } catch (final Exception e) {
               if(log.isErrorEnabled()) {
               log.error("Failed to apply filter: " + filter.getField()
                        + ". Reported problem: " + e.getMessage() + ". "
                        + "This can happen if the filter has a field that does not exist for the object of the " +
                              "java class.");
               }
            }
         }
      }
   }
   
   /**
    * "name" becomes "Name"; null and empty strings are returned as they are.
    */
   private static String capitalize(final String str) {
      if (str != null && str.length() != 0) {
         if (str.length() == 1) return str.substring(0, 1).toUpperCase();
         else {
            return str.substring(0, 1).toUpperCase() + str.substring(1);
         }
      } else return str;
   }
   
   
   /**
    * Utility method for splitting a given set into a list of lists.
    * @param original set to be split.
    * @param chunkSize - Chunk size for each list within the outer list
    * @return the original set split into list of lists.
    */
   public static List<List<String>> split(Set<String> original, int chunkSize){
      
      // Five elements with chunkSize 2 give [[a, b], [c, d], [e]], in the set's iteration order.
      // An empty set gives an empty list, and a chunkSize of 0 or less puts each element in its
      // own list.
      final List<List<String>> outerList = new ArrayList<>();
      
      List<String> innerList = new ArrayList<>();
      
      int counter = 0;
      for(String string : original){
         innerList.add(string);
         counter++;
         if(counter >= chunkSize){
            counter = 0;
            outerList.add(innerList);
            innerList = new ArrayList<>();
         }
      }
      
      // The last, shorter chunk is added only when it holds elements, so no inner list is ever
      // empty.
      if(innerList != null && innerList.size() > 0){
         outerList.add(innerList);
      }
      
      return outerList;
   }

}
