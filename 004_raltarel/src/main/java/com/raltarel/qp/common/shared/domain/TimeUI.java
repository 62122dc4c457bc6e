/*
 * Serializable pair of text fields whose formats are checked by Bean Validation @Pattern rules,
 * with the regexes and messages taken from CommonMessages constants; nothing checks them until a
 * validator runs.
 */
package com.raltarel.qp.common.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.qp.common.shared.CommonMessages;

import javax.validation.constraints.Pattern;

/**
 * A duration as entered in the UI: minutes (0-999) and seconds (0-59), both as text.
 */
public class TimeUI implements IsSerializable {

    @Pattern(regexp = CommonMessages.REGEXP_NUMBER_BETWEEN_0_AND_999, message = CommonMessages.TIME_MINUTE_FORMAT_INVALUD)
    private String minutes;
    /**
     * As with minutes, null seconds pass; only non-null text must match the regex.
     */
    @Pattern(regexp = CommonMessages.REGEXP_NUMBER_BETWEEN_0_AND_59, message = CommonMessages.TIME_SECOND_FORMAT_INVALUD)
    private String seconds;

    public TimeUI() {
    }

    public TimeUI(String minutes, String seconds) {
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getSeconds() {
        return seconds;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }
}
