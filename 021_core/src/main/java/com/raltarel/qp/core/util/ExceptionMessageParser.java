/*
 * Rebuilds a QException from the text of a remote error message. A leading number before the first
 * colon becomes the exception's code, and the rest of the text becomes its message. Text without
 * such a number falls back to fixed codes. The parser keeps no state beyond its logger.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the text of an ERROR message from the other side of a connection back into a QException.
 */
public class ExceptionMessageParser {

    private static final Logger log = LoggerFactory.getLogger(ExceptionMessageParser.class);

    /**
     * Text of the form "code:message", as QException.getMessage writes it, gives that code and
     * message, e.g. "1094:User x is not permitted ..." gives E1094. Other text gives E2001 when it
     * names a NoResultException, else E3050.
     */
    public QException createExceptionFromMessage(final String exceptionMessage) {
        // Null or empty text has nothing to parse, so the literal message "null" is used with
        // E3050.
        if (exceptionMessage == null || exceptionMessage.isEmpty()) {
            return new QException(QExceptionCode.E3050, "null");
        }
        final int colonIndex = exceptionMessage.indexOf(':');
        if (colonIndex != -1) {
            final String code = exceptionMessage.substring(0, colonIndex).trim();
            // Only the part before the first colon counts, so " 12 : a:b" gives code 12 with
            // message "a:b". A prefix such as "java.lang.X" is not all digits, so that text falls
            // through to the checks below.
            if (code.matches("[0-9]+")) {
                try {
                    return new QException(Integer.valueOf(code), exceptionMessage.substring(colonIndex + 1).trim());
                } catch (Exception e) {
                    // A failure here is only logged, and the text then goes on to the fallbacks
                    // below. For example, "99999999999:x" is all digits but overflows
                    // Integer.valueOf, so it ends as E3050 with the whole text.
                    log.error("Could not create QException for code {}", code);
                }
            }
        }
        if (exceptionMessage.contains("NoResultException")) {
            return new QException(QExceptionCode.E2001, exceptionMessage);
        }
        return new QException(QExceptionCode.E3050, exceptionMessage);
    }
}
