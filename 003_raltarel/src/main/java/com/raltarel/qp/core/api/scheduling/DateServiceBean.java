/*
 * Builds a WeekHolder from the comma-separated weekend-days system parameter of the default agent
 * profile. The parameter is looked up again through the injected system manager on every call.
 */
package com.raltarel.qp.core.api.scheduling;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.exception.QException;

import java.util.Collections;
import java.util.HashSet;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(DateService.class)
public class DateServiceBean implements DateService {

    @EJB
    private CentralSystemManager systemManager;

    @Override
    public WeekHolder createWeekHolder() throws QException {
        HashSet<String> weekendDays = getWeekendDays();
        return new WeekHolder(weekendDays);
    }

    private HashSet<String> getWeekendDays() throws QException {
        SystemParameter weekendDaysParameter = systemManager.getSystemParameterForDefaultAgentProfile("general.weekend.days");
        HashSet<String> days = new HashSet<String>();
        // Entries are not trimmed, so a value of "A, B" yields "A" and " B". Repeated entries
        // collapse into one.
        Collections.addAll(days, weekendDaysParameter.getValue().split(","));
        return days;
    }
}
