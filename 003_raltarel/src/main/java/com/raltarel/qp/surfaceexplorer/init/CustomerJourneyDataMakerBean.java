/*
 * Builds the journey application's initial data, which here is only the weekend-days system
 * setting. A parameter definition is created with the allowed day options and a default. Then a
 * system parameter holding that default is created for the default system parameter id.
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
public class CustomerJourneyDataMakerBean implements CustomerJourneyDataMaker {
    
    @EJB
    private CentralSystemManager systemManager;

    @Override
    public void makeInitData() throws QException {
        createWeekendSetting();
    }

    @Override
    public void createWeekendSetting() throws QException {
        String weekendValidation = getWeekendValidation();
        String defaultWeekendDays = getWeekendDefaults();
        // Key general.weekend.days, multi-option type; defaultWeekendDays serves as both the
        // default and the stored value, and weekendValidation is the list of allowed options.
        SystemParameterDefinitionJpa weekDaysSettingsDefinition = new SystemParameterDefinitionJpa("general.weekend.days", false, SystemParameterDefinitionJpa.ValueType.MULTI_OPTION, 301, defaultWeekendDays, weekendValidation, "", true);
        weekDaysSettingsDefinition.setVisible(true);
        systemManager.createSystemParameterDefinitionJpa(weekDaysSettingsDefinition);

        // This parameter is built on the definition object passed to the system manager just
        // above, so the definition is created first.
        SystemParameterJpa weekDaysSettings = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, defaultWeekendDays, weekDaysSettingsDefinition);
        systemManager.createSystemParameterJpa(weekDaysSettings);
    }

    protected String getWeekendDefaults() {
        StringBuilder validation = new StringBuilder();
        addDay(validation, "Sat");
        addDay(validation, "Sun");
        return validation.toString();
    }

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
     * Appends a day to a comma-separated list and adds the separator only when the builder already
     * holds text, so no leading comma appears: Sat then Sun yields Sat,Sun, and the seven calls
     * above yield Mon,Tue,Wed,Thu,Fri,Sat,Sun.
     */
    private void addDay(StringBuilder weekends, String day) {
        if (weekends.length() > 0) {
            weekends.append(",");
        }
        weekends.append(day);
    }
}
