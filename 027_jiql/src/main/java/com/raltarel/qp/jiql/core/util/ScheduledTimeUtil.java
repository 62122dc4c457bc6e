/*
 * Decides whether a given moment falls inside a download schedule read from a named property. The
 * constructor looks up the property and hands its text to init, which either builds a default
 * covering every day of the week or parses a JSON array of schedule items. Each item is expanded
 * into one TimeInterval per listed day. inSchedule then checks a Calendar against all the
 * intervals.
 */
package com.raltarel.qp.jiql.core.util;

import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;
import com.raltarel.qp.jiql.core.cms.MediaDownloadScheduleItem;
import com.raltarel.qp.jiql.core.cms.TimeInterval;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduledTimeUtil
{
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ScheduledTimeUtil.class);

    /**
     * Stays empty if the property lookup or parsing fails, and inSchedule then returns false for
     * every time.
     */
    private List<TimeInterval> downloadSchedule = new ArrayList<>();

    public ScheduledTimeUtil(String scheduleProperty)
    {
        try
        {
            String schedule = PropertiesUtil.getProperty(scheduleProperty);
            init(schedule);
        }
        catch (QRuntimeException e)
        {
            logger.error("Failed to retrieve properties", e);
        }
    }

    protected void init(String schedule)
    {
        try
        {
            // A missing or blank property means downloads are allowed all week rather than never.
            if (schedule == null || schedule.trim().isEmpty())
            {
                setDefaultMediaDownloadSchedule();
            }
            else
            {
                List<MediaDownloadScheduleItem> scheduleItems = parseMediaDownloadSchedule(schedule);
                setMediaDownloadSchedule(scheduleItems);
            }
        }
        catch (QException e)
        {
            logger.error("Failed to used schedule: " + schedule, e);
        }
    }

    private List<MediaDownloadScheduleItem> parseMediaDownloadSchedule(String schedule) throws QException
    {
        try
        {
            return JsonUtil.convertArrayResult(schedule, MediaDownloadScheduleItem[].class,
                                        MediaDownloadScheduleItem.class);
        }
        catch (Exception e)
        {
            // Any parsing failure is wrapped as a QException, which init catches and logs.
            throw new QException(QExceptionCode.E5090, new String[] { e.getMessage() });
        }
    }

    private void setMediaDownloadSchedule(List<MediaDownloadScheduleItem> scheduleItems) throws QException
    {
        downloadSchedule.clear();
        for (MediaDownloadScheduleItem item : scheduleItems)
        {
            // For example, an item with days ["mon","fri"] and time "08:00-17:00" adds two
            // intervals, one for each day.
            for (String day : item.getDays())
            {
                downloadSchedule.add(TimeInterval.from(day, item.getTime()));
            }
        }
    }

    private void setDefaultMediaDownloadSchedule() throws QException
    {
        String[] weekdays = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
        for (String day : weekdays)
        {
            // Each day gets the same interval covering the whole day.
            downloadSchedule.add(TimeInterval.from(day, "00:00-23:59"));
        }
    }

    public boolean inSchedule(Calendar now)
    {
        for (TimeInterval ti : downloadSchedule)
        {
            // Returns on the first matching interval, so overlapping intervals do no harm.
            if (ti.within(now))
            {
                return true;
            }
        }
        return false;
    }
}
