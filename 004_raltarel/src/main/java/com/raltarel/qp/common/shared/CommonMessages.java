/*
 * Holds the message keys the GUI uses for errors and successes, plus regular expression patterns
 * for validating user input. Every error key starts with the text of ERROR_KEY_PREFIX, and the
 * private constructor keeps the class from being instantiated.
 */
package com.raltarel.qp.common.shared;

/**
 * Common messages, error keys and regular expressions
 */
@SuppressWarnings("javadoc")
public class CommonMessages {
    public static final String ERROR_KEY_PREFIX = "error.gui.";
    public static final String SUCCESS_KEY_PREFIX = "success.gui.";

    public static final String GENERAL_SYSTEM_ERROR = "error.gui.general.system.error";
    public static final String GENERAL_SYSTEM_COMMUNICATION_ERROR = "error.gui.general.system.communication.problems";
    public static final String NAME_REQUIRED = "error.gui.name.required";
    public static final String NAME_LENGTH_INVALID = "error.gui.name.length.invalid";
    public static final String DUPLICATE_NAME = "error.gui.name.duplicate";
    public static final String DESCRIPTION_LENGTH_INVALID = "error.gui.description.length.invalid";
    public static final String TIME_MINUTE_FORMAT_INVALUD = "error.gui.time.minute.format.invalid";
    public static final String TIME_SECOND_FORMAT_INVALUD = "error.gui.time.second.format.invalid";
    public static final String TIME_FORMAT_INVALID = "error.gui.time.format.invalid";
    public static final String BRANCH_PREFIX_INVALID = "error.gui.branch.id.prefix.format.invalid";

    /**
     * Matches one to three digits, so leading zeros pass: "7", "07" and "007" all match, while
     * "1000" does not.
     */
    public static final String REGEXP_NUMBER_BETWEEN_0_AND_999 = "^([0-9]|[0-9][0-9]|[0-9][0-9][0-9])$";
    /**
     * A single digit, or two digits with the first from 0 to 5: "5", "05" and "59" match, while
     * "60" fails.
     */
    public static final String REGEXP_NUMBER_BETWEEN_0_AND_59 = "^([0-9]|[0-5][0-9])$";
    /**
     * Hours 0-9, 00-19 or 20-23, then a colon, then minutes 0-9 or 00-59: "9:5" and "23:59" match,
     * while "24:00" fails.
     */
    public static final String REGEXP_TIME_FORMAT = "^(([0-9])|([0-1][0-9])|([2][0-3])):(([0-9])|([0-5][0-9]))$";
    /**
     * Two uppercase letters followed by an uppercase letter or a digit, such as "AB1".
     */
    public static final String REGEXP_BRANCH_PREFIX = "^([A-Z][A-Z][A-Z0-9])$";
    public static final String REGEXP_NUMERIC = "^([0-9])+$";
    /**
     * Seven groups of four letters joined by six hyphens, 34 characters in all, in either case.
     */
    public static final String REGEXP_LICENSE_CASE_INSENSITIVE = "^([A-Za-z]{4}-){6}[A-Za-z]{4}$";

    private CommonMessages() {
        // Just to prevent instantiation
    }
}
