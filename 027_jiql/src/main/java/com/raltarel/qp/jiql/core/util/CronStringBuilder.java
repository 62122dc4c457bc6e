package com.raltarel.qp.jiql.core.util;

import org.apache.commons.lang.StringUtils;

public class CronStringBuilder {
   private static final String SECONDS       = "0 ";
   private static final String DAY_OF_MONTH  = " ?";
   private static final String MONTH         = " * ";

   /**
    * Builds a six-field cron string with seconds first: days {"thu","fri"} and "09:05" give "0 5 9
    * ? * THU,FRI". time must contain ':', or the substring call throws.
    */
   public String buildCronString(final String[] days, final String time) {
      /*
       * Format: time format=hours:minutes; THU,FRI,SUN (may be in any order)
       */

      String minutes = time.substring(time.indexOf(':') + 1, time.length());
      String hours = time.substring(0, time.indexOf(':'));
      String dayOfWeek = StringUtils.join(days, ",");

      // Remove leading zeros if exists
      if (minutes.startsWith("0")) {
         // Assumes two digits: a lone "0" throws here, while "00" becomes "0".
         minutes = String.valueOf(minutes.charAt(1));
      }
      if (hours.startsWith("0")) {
         hours = String.valueOf(hours.charAt(1));
      }

      // format specification is sec, minutes, hours, day of month, month,
      // day of week in the string.
      return new StringBuilder(SECONDS).append(minutes).append(" ").append(hours).append(DAY_OF_MONTH)
            .append(MONTH).append(dayOfWeek.toUpperCase()).toString();
   }
}
