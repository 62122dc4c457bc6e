/*
 * Creates the weekend-days system setting through the central system manager, with the same key,
 * options and default as the journey data maker. A definition listing Mon to Sun as options, with
 * Sat,Sun as the default, is created first. Then a parameter carrying that default is created for
 * the default system parameter id.
 */
package com.raltarel.qp.surfaceexplorer.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class CustomerJourneyUpgradeCommonBean implements CustomerJourneyUpgradeCommon {
    
    @EJB
    private CentralSystemManager systemManager;

    @Override
    public void createWeekendSetting() throws QException {
        String weekendValidation = getWeekendValidation();
        String defaultWeekendDays = getWeekendDefaults();
        SystemParameterDefinitionJpa weekDaysSettingsDefinition = new SystemParameterDefinitionJpa("general.weekend.days", false, SystemParameterDefinitionJpa.ValueType.MULTI_OPTION, 301, defaultWeekendDays, weekendValidation, "", true);
        weekDaysSettingsDefinition.setVisible(true);
        systemManager.createSystemParameterDefinitionJpa(weekDaysSettingsDefinition);

        // This parameter refers to the definition object created just above, so the two create
        // calls keep this order.
        SystemParameterJpa weekDaysSettings = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, defaultWeekendDays, weekDaysSettingsDefinition);
        systemManager.createSystemParameterJpa(weekDaysSettings);
    }

    protected String getWeekendDefaults() {
        StringBuilder validation = new StringBuilder();
        addDay(validation, "Sat");
        addDay(validation, "Sun");
        return validation.toString();
    }

    /**
     * Lists all seven days as the allowed options: Mon,Tue,Wed,Thu,Fri,Sat,Sun.
     */
    protected String getWeekendValidation() {
        StringBuilder validation = new StringBuilder();
        addDay(validation, "Mon");
        addDay(validation, "Tue");
        addDay(validation, "Wed");
        addDay(validation, "Thu");
        addDay(validation, "Fri");
        addDay(validation, "Sat");
        addDay(validation, "Sun");
        return validation.toString();
    }

    /**
     * Joins days with commas and skips the separator before the first one: Sat then Sun gives
     * Sat,Sun.
     */
    private void addDay(StringBuilder weekends, String day) {
        if (weekends.length() > 0) {
            weekends.append(",");
        }
        weekends.append(day);
    }

}
