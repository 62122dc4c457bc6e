/*
 * Records the outcome of each labelled import, export or clean step. Each outcome is kept in call
 * order and also written to SLF4J. printOutput later renders the kept outcomes as HTML div
 * fragments. The Type given at construction is used only to word the error log lines, e.g. "Failed
 * to import Users.".
 */
package com.raltarel.qp.core.export;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportImportLogger {

    public static enum Type {
        IMPORT, EXPORT, CLEAN
    }

    ;

    public static enum Status {
        SUCCESS, FAILED
    }

    ;

    /**
     * Inner class holding one outcome; success items use count, failure items use errorMessage and
     * keep a count of 0.
     */
    private class Item {
        private String label;
        private Status status;
        private int count;
        private String errorMessage;

        public Item(String label, Status status, int count) {
            this.label = label;
            this.status = status;
            this.count = count;
        }

        public Item(String label, Status status, String errorMessage) {
            this.label = label;
            this.status = status;
            this.errorMessage = errorMessage;
        }

        public String getLabel() {
            return label;
        }

        public Status getStatus() {
            return status;
        }

        public int getCount() {
            return count;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    private Logger logger = LoggerFactory.getLogger(ExportImportLogger.class);

    private Type type;

    /**
     * Appended to by the log methods and read by printOutput; nothing here ever removes entries.
     */
    private List<Item> statusLog = new ArrayList<>();

    public ExportImportLogger(Type type) {
        this.type = type;
    }

    public void logSuccess(String label, int count) {
        statusLog.add(new Item(label, ExportImportLogger.Status.SUCCESS, count));
        logger.info("Label: " + label + ", Status: " + ExportImportLogger.Status.SUCCESS + ", count: " + count);
    }

    /**
     * A null exception is stored as an empty message through getExceptionMessage.
     */
    public void logFailure(String label, Exception exception) {
        statusLog.add(new Item(label, ExportImportLogger.Status.FAILED, getExceptionMessage(exception)));
        logger.info("Label: " + label + ", Status: " + ExportImportLogger.Status.FAILED);
        logger.error("Failed to " + type.toString().toLowerCase() + " " + label + ". " + getExceptionMessage(exception));
        logger.error("Detailed error message: ", exception);
    }

    /**
     * A null component gives the same error line as the two-argument variant; otherwise the
     * failing component is named.
     */
    public void logFailure(String label, String component, Exception exception) {
        statusLog.add(new Item(label, ExportImportLogger.Status.FAILED, getExceptionMessage(exception)));
        logger.info("Label: " + label + ", Status: " + ExportImportLogger.Status.FAILED);
        if (component != null) {
            logger.error("Failed to " + type.toString().toLowerCase() + " " + label + ". Failing component: " + component + ". " + getExceptionMessage(exception));
        } else {
            logger.error("Failed to " + type.toString().toLowerCase() + " " + label + ". " + getExceptionMessage(exception));
        }
        logger.error("Detailed error message: ", exception);
    }

    private String getExceptionMessage(Exception exception) {
        if (exception != null) {
            return exception.getMessage();
        }
        return "";
    }

    /**
     * Success renders as label and count, e.g. "Users (12)"; failure renders as "Users (Import
     * failed)" with the error message in the title attribute, and that wording is the same for
     * every Type.
     */
    public String printOutput() {
        String output = "";
        for (Item item : statusLog) {
            if (item.getStatus().equals(ExportImportLogger.Status.SUCCESS)) {
                output = output
                        + "<div class=\"message okmsg\">"
                        + escapeHtml(item.getLabel())
                        + " ("
                        + item.getCount()
                        + ")"
                        + "</div>";
            } else {
                // Label and message are escaped because they are placed inside element text and a
                // double-quoted attribute.
                output += "<div class=\"message errmsg\" title=\"" + escapeHtml(item.getErrorMessage()) + "\">" + escapeHtml(item.getLabel()) + " (Import failed)" + "</div>";
            }
        }
        return output;
    }

    /**
     * Escapes the five characters that matter in element text and in a double-quoted attribute.
     * For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null is returned as null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Sized to the input length; the builder grows when entities longer than one character are
        // appended.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
