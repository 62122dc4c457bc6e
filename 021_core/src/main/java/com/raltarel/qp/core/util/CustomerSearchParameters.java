/*
 * Holds the phone number length threshold for customer search: init reads it once from the system
 * parameters, then validateCustomerSearchValue and doUsePhoneNumber check each search text. Until
 * init runs, the default of 5 applies.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the free-text customer search, read once from the system parameters.
 */
public class CustomerSearchParameters {

    private static final Logger log = LoggerFactory.getLogger(CustomerSearchParameters.class);

    public static final String PHONE_NUMBER_MIN_LENGTH = "customer.search.phone.number.min.length";

    public static final int DEFAULT_PHONE_NUMBER_MIN_LENGTH = 5;

    private final SystemManager systemManager;

    private int phoneNumberMinLength = DEFAULT_PHONE_NUMBER_MIN_LENGTH;

    public CustomerSearchParameters(final SystemManager systemManager) {
        this.systemManager = systemManager;
    }

    /**
     * Reads the minimum search text length for phone numbers; the default 5 stays when the
     * parameter is missing or not a number.
     */
    public void init() {
        try {
            SystemParameter parameter = systemManager.getSystemParameterForDefaultAgentProfile(PHONE_NUMBER_MIN_LENGTH);
            if (parameter != null && parameter.getValue() != null) {
                // The value is trimmed before parsing, so " 7 " gives 7.
                phoneNumberMinLength = Integer.parseInt(parameter.getValue().trim());
            }
        } catch (Exception e) {
            // Catches any failure, lookup or parse alike, so init never throws an Exception and
            // the earlier value is kept.
            log.warn("Could not read {}, using {}: {}", PHONE_NUMBER_MIN_LENGTH, phoneNumberMinLength, e.getMessage());
        }
    }

    /**
     * A search needs some text to search for.
     */
    public void validateCustomerSearchValue(final String searchText) throws QException {
        if (searchText == null || searchText.trim().isEmpty()) {
            throw new QException(QExceptionCode.E8064);
        }
    }

    /**
     * Phone numbers are searched only with a search text at least as long as the configured
     * minimum.
     */
    public boolean doUsePhoneNumber(final String searchText) {
        // Null text throws here, so validate first; length counts after trimming, e.g. " 1234 "
        // has length 4, below the default 5, giving false.
        return searchText.trim().length() >= phoneNumberMinLength;
    }
}
