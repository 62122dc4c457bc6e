/*
 * Describes one upload window, a set of weekday names plus a "HH:mm-HH:mm" time range. It is built
 * either from a JSON schedule string or through bean setters. isInUploadSchedule tests a given day
 * and time against it.
 */
package com.raltarel.qp.jiql.core.stat;

import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataUploadScheduleItem implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final Logger log = LoggerFactory.getLogger(DataUploadScheduleItem.class);
  private String[] days;
  private String time;// "00:00-00:01"

  /**
   * Parses the string as a JSON array and copies only its first element. Any failure, including an
   * empty array where get(0) throws, is logged and rethrown as IllegalArgumentException.
   */
  public DataUploadScheduleItem(String schedule) {
      try {
          DataUploadScheduleItem item = parseStatUploadSchedule(schedule).get(0);
          this.days= item.getDays();
          this.time= item.getTime();
      }
      catch (Exception e) {
        log.error("Failed to parse schedule {}", schedule, QException.getQPStackTrace(e));
        throw new IllegalArgumentException("Invalid schedule string: " + schedule);
      }

      
  }
  public DataUploadScheduleItem() {
      
  }
  
  public String[] getDays() {
    return days;
  }

  public void setDays(String[] days) {
    this.days = days;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  /**
   * Splits at the first '-', so "08:00-09:00" gives "08:00" here and "09:00" from getTo.
   */
  public String getFrom() {
    return time.substring(0, time.indexOf('-'));
  }

  public String getTo() {
    return time.substring(time.indexOf('-') + 1, time.length());
  }

  /**
   * The day matches case-insensitively and both bounds are exclusive. For "08:00-09:00", 08:30
   * matches while 08:00 and 09:00 do not. A range such as "23:00-01:00" can never match, since no
   * time is both after 23:00 and before 01:00.
   */
  public boolean isInUploadSchedule(String dayOfWeek, String time) throws QException {
    boolean isInSchedule = false;
    try {
      for (String d : days) {
        if (dayOfWeek.equalsIgnoreCase(d)) {
          SimpleDateFormat parser = new SimpleDateFormat("HH:mm");
          Date current = parser.parse(time); 
          Date from = parser.parse(getFrom());
          Date to   = parser.parse(getTo());
          if (current.after(from) && current.before(to)) {
            log.debug("{} is in upload schedule for events", dayOfWeek + ", " +  time);
            isInSchedule = true;
            break;
          }
        }
      }
    } catch (Exception e) {
      // Time parse errors and a null days array both surface here as a QException.
      throw new QException(e);
    }

    if (!isInSchedule)
      log.debug("{} is not in upload schedule for events", dayOfWeek + ", " +  time);

    return isInSchedule;
  }

  /**
   * Any conversion failure is reported as E5090 with the underlying message.
   */
  private List<DataUploadScheduleItem> parseStatUploadSchedule(String schedule) throws QException {
    try {
      return JsonUtil.convertArrayResult(schedule, DataUploadScheduleItem[].class, DataUploadScheduleItem.class);
    } catch (Exception e) {
      throw new QException(QExceptionCode.E5090, e.getMessage());
    }
  }
}
