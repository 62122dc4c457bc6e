/*
 * Answers schedule questions with JPQL over JourneyScheduleJpa, binding dates as String
 * parameters. It finds the journey active for a service on a date and the next one to start after
 * that date. It also lists schedules active in a window, starting within a range, or active or
 * upcoming. Three list queries keep their JPQL in static fields built on first use. Every lookup
 * touches the contents of each journey it returns before returning, and wraps provider runtime
 * errors in QException.
 */
package com.raltarel.qp.jiql.core.journey.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JourneyScheduleJpaDao extends JpaDao<JourneyScheduleJpa> implements JourneyScheduleDao {
    /**
     * This is an instance field, and findCurrentJourney is the only method that uses it, to report
     * duplicate matches.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    
    /**
     * Holds the JPQL built by getAllActiveSchedulesSql. It stays null until the first call, and
     * being static it is shared by every instance afterwards.
     */
    private static String ALL_ACTIVE_SCHEDULES;
    
    private static String FUTURE_SCHEDULES;
    
    private static String ACTIVE_AND_FUTURE_SCHEDULES;
    
    /**
     * Native SQL that, for each service_orig_id, returns the rows whose start_date equals that
     * service's earliest start_date after :now. Two rows tied on that date both come back.
     */
    private static final String UPCOMING_SCHEDULES_SQL = "SELECT js.service_orig_id as serviceorigid, js.start_date AS start_date, js.id as id FROM journey_schedules js INNER JOIN (             SELECT service_orig_id, MIN(start_date) as start_date             FROM journey_schedules             WHERE start_date > :now             GROUP BY service_orig_id            ) ss ON js.service_orig_id = ss.service_orig_id AND                    js.start_date = ss.start_date";



    @Override
    public JourneyJpa findCurrentJourney(Integer serviceOrigId, String selectedDate) throws QException {
        try {
            String queryString = 
                            "SELECT sm.journey FROM JourneyScheduleJpa sm "
                            + "WHERE sm.serviceOrigId = :serviceOrigId AND ";
            // The date condition is appended after "AND" and arrives wrapped in its own
            // parentheses, so its ORs stay bound to this service id.
            String dateQuery = createDateQuery("sm", "selectedDate");
            TypedQuery<JourneyJpa> query = entityManager.createQuery(queryString + dateQuery, JourneyJpa.class);
            query.setParameter("serviceOrigId", serviceOrigId);
            query.setParameter("selectedDate", selectedDate);
            
            List<JourneyJpa> result = query.getResultList();
            JourneyJpa found = null;
            // Both none and more than one match leave found as null; only the duplicate case is
            // logged.
            if (result.size() > 1) {
                LOGGER.error("Found more than one journey schedule for serviceOrigId: " 
                                + serviceOrigId + ", date: " + selectedDate);
            } else if (result.size() == 1) {
                found = result.get(0);
            }
            
            // Eager fetch contents
            if (found != null) {
                // Calling size() makes the provider load the contents collection now, while this
                // call still holds the entity manager.
                found.getJourneyContents().size();
            }
            
            return found;
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        } 
    }


    @Override
    public JourneyJpa findNextJourney(Integer serviceOrigId, String selectedDate) throws QException {
        try {
            // The comparison is strictly greater, so a schedule starting exactly on selectedDate
            // is not treated as next. Ascending order combined with setMaxResults(1) keeps only
            // the earliest later start.
            String queryString = "SELECT sm.journey FROM JourneyScheduleJpa sm "
                            + "WHERE sm.serviceOrigId = :serviceOrigId AND sm.startDate > :selectedDate "
                            + "ORDER BY sm.startDate ASC";
            
            TypedQuery<JourneyJpa> query = entityManager.createQuery(queryString, JourneyJpa.class);
            query.setParameter("serviceOrigId", serviceOrigId);
            query.setParameter("selectedDate", selectedDate);
            query.setMaxResults(1);
            
            List<JourneyJpa> result = query.getResultList();
            
            JourneyJpa nextMessage = null;
            
            if (!result.isEmpty()) {
                nextMessage = result.get(0);
            }
            
            // Eager fetch contents
            if (nextMessage != null) {
                nextMessage.getJourneyContents().size();
            }
            
            return nextMessage;
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        } 
    }
    
    /**
     * Builds a parenthesised OR of four cases: starts on the date, ends on the date, started
     * before and ends after, or started before with no end. For example, ("sm", "selectedDate")
     * yields "( (sm.startDate = :selectedDate) OR (sm.endDate = :selectedDate) OR (sm.startDate <
     * :selectedDate AND sm.endDate > :selectedDate) OR (sm.startDate < :selectedDate AND
     * sm.endDate IS NULL) )".
     */
    protected String createDateQuery(String mapping, String dateParameter) {
        String startsToday = "(" + mapping + ".startDate = :" + dateParameter  + ")";
        String endsToday = "(" + mapping + ".endDate = :" + dateParameter  + ")";
        String startedWithEndAfterToday = "(" + mapping + ".startDate < :" 
                        + dateParameter  + " AND " + mapping + ".endDate > :" + dateParameter  + ")";
        String startedWithNoEnd = "(" + mapping + ".startDate < :" 
                        + dateParameter  + " AND " + mapping + ".endDate IS NULL)";
        return "( " + startsToday + " OR " + endsToday 
                        + " OR " + startedWithEndAfterToday + " OR " + startedWithNoEnd + " )";
    }

    /**
     * Injects the entity manager through the {@code EntityManager} implementation.
     * 
     * @param entityManager
     *            The entity manager.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        // Every query in this class runs through this injected entity manager.
        this.entityManager = entityManager;
    }
    
    private String getAllActiveSchedulesSql() {
        // The string is built once, on the first call, and later calls return the same cached
        // text.
        if (ALL_ACTIVE_SCHEDULES == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT js ");
            sb.append("FROM JourneyScheduleJpa js ");
            // The first two branches match a schedule that starts or ends exactly on either bound
            // of the window.
            sb.append("WHERE (js.startDate = :firstCurrentDate OR js.startDate = :lastCurrentDate) ");
                        
            sb.append("OR (js.endDate = :firstCurrentDate OR js.endDate = :lastCurrentDate) ");
            
            // This branch matches only schedules that began before the window and end after its
            // last day, covering the whole window.
            sb.append("OR (js.startDate < :firstCurrentDate AND js.endDate > :lastCurrentDate) ");
            
            // This branch treats a schedule with no end date as open-ended once it has started
            // before the window.
            sb.append("OR (js.startDate < :firstCurrentDate AND js.endDate IS NULL) ");
            
            ALL_ACTIVE_SCHEDULES = sb.toString();
        }
        return ALL_ACTIVE_SCHEDULES;
    }
    
    @Override
    public List<JourneyScheduleJpa> getAllActiveSchedules(String firstCurrentDate, String lastCurrentDate) 
                    throws QException {
        try {
            TypedQuery<JourneyScheduleJpa> query = 
                            entityManager.createQuery(getAllActiveSchedulesSql(), JourneyScheduleJpa.class);
            
            query.setParameter("firstCurrentDate", firstCurrentDate);
            query.setParameter("lastCurrentDate", lastCurrentDate);
            List<JourneyScheduleJpa> result = query.getResultList();
            
            // Eager fetch contents
            if (result != null) {
                // Each returned schedule's journey has its contents loaded before the list leaves
                // this method.
                for(JourneyScheduleJpa journeySchedule : result) {
                    journeySchedule.getJourney().getJourneyContents().size();
                }
            }
            
            return result;
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        } 
    }
    
    private String getFutureSchedulesSql() {
        if (FUTURE_SCHEDULES == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT js ");
            sb.append("FROM JourneyScheduleJpa js ");
            // The lower bound is exclusive, so a schedule starting exactly on startDate is left
            // out.
            sb.append("WHERE (js.startDate > :startDate) ");                        
            // The upper bound is inclusive, written as < OR =, so a schedule starting exactly on
            // endDate is kept.
            sb.append("AND (js.startDate < :endDate OR js.startDate = :endDate) ");

            
            FUTURE_SCHEDULES = sb.toString();
        }
        return FUTURE_SCHEDULES;
    }
    
    @Override
    public List<JourneyScheduleJpa> getSchedulesWithStartDateBetweenDates(String startDate, String endDate) 
                    throws QException {
        try {
            TypedQuery<JourneyScheduleJpa> query = 
                            entityManager.createQuery(getFutureSchedulesSql(), JourneyScheduleJpa.class);
            
            query.setParameter("startDate", startDate);
            query.setParameter("endDate", endDate);
            
            List<JourneyScheduleJpa> result = query.getResultList();
            
            // Eager fetch contents
            if (result != null) {
                for (JourneyScheduleJpa journeySchedule : result) {
                    journeySchedule.getJourney().getJourneyContents().size();
                }
            }
            
            return result;
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        } 
    }
    
    private String getActiveAndFutureSchedulesSql() {
        if (ACTIVE_AND_FUTURE_SCHEDULES == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT js ");
            sb.append("FROM JourneyScheduleJpa js ");
            // The first two branches match schedules that start or end exactly on currentDate.
            sb.append("WHERE (js.startDate = :currentDate) ");
            sb.append("OR (js.endDate = :currentDate) ");
            // This branch adds every schedule that starts after currentDate, whatever its end
            // date.
            sb.append("OR (js.startDate > :currentDate) "); 
            
            // This branch keeps schedules that started before currentDate and end after it.
            sb.append("OR (js.startDate < :currentDate AND js.endDate > :currentDate) ");
            
            // This branch keeps schedules that started before currentDate and have no end date.
            // Schedules that ended before currentDate match no branch.
            sb.append("OR (js.startDate < :currentDate AND js.endDate IS NULL) ");
            
            ACTIVE_AND_FUTURE_SCHEDULES = sb.toString();
        }
        return ACTIVE_AND_FUTURE_SCHEDULES;
    }
    
    @Override
    public List<JourneyScheduleJpa> getActiveAndFutureSchedules(String currentDate) 
                    throws QException {
        try {
            TypedQuery<JourneyScheduleJpa> query = 
                            entityManager.createQuery(getActiveAndFutureSchedulesSql(), JourneyScheduleJpa.class);
            
            // One parameter feeds all five branches, so a single date decides both what is active
            // and what is upcoming.
            query.setParameter("currentDate", currentDate);
            List<JourneyScheduleJpa> result = query.getResultList();
            
            // Eager fetch contents
            if (result != null) {
                // As in the other list queries, each schedule's journey contents are loaded before
                // returning.
                for(JourneyScheduleJpa journeySchedule : result) {
                    journeySchedule.getJourney().getJourneyContents().size();
                }
            }
            
            return result;
        } catch (final RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        } 
    }

}
