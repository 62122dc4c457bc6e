/*
 * A POST with action=read loads the properties file from QP_HOME/conf into two instance fields and
 * returns the user name as JSON with an empty password. Any other POST checks that uname and
 * pass_word are non-blank, then writes both under ORCHESTRA_API_USER and ORCHESTRA_API_PASS
 * through P.setP. It replies with a plain code: "1" when saved, "2" when rejected, "0" when the
 * write failed.
 */
package com.raltarel.qp.notification.integration.servlet;

import com.raltarel.qp.notification.integration.sms.util.P;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet used by the UI to read or save the Orchestra API credentials.
 */
public class SaveCredintialsServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(SaveCredintialsServlet.class);

    private static final String SUCCESS_CODE = "1";

    private static final String FAIL_CODE = "0";

    private static final String VALIDATE_ERROR_CODE = "2";

    private static final String PARAMETER_UNAME = "uname";

    private static final String PARAMETER_PASSWORD = "pass_word";

    private static final String ORCHESTRA_API_USER = "ORCHESTRA_API_USER";

    private static final String ORCHESTRA_API_PASS = "ORCHESTRA_API_PASS";

    static final String smsPropertyFileName = "orchestraSms.properties";

    /**
     * Filled by loadCronExpressions and read in the same request; because these fields live on the
     * servlet, a failed load leaves the values from an earlier read in place.
     */
    private String userName = "";

    private String password = "";



    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String method = request.getParameter("action");
        // The action match ignores case, so "READ" also reads; a missing action falls through to
        // the save branch.
        if (method != null && method.equalsIgnoreCase("read")) {
            loadCronExpressions();
            // The stored password is loaded, but only an empty string is sent back; a missing user
            // property is formatted as the text null.
            String cron = String.format("{\"userName\":\"%s\", \"password\":\"%s\"}", userName, "");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print(cron);
        } else {
            String username = request.getParameter(PARAMETER_UNAME);
            String password = request.getParameter(PARAMETER_PASSWORD);
            ArrayList<BasicNameValuePair> propertyPairs = new ArrayList<BasicNameValuePair>();
            propertyPairs.add(new BasicNameValuePair(ORCHESTRA_API_USER, username));
            propertyPairs.add(new BasicNameValuePair(ORCHESTRA_API_PASS, password));

            try {

                if (valiadateCredintials(username, password)) {
                    // The pairs are written only after validation, so blank credentials never
                    // reach the file.
                    P.setP(smsPropertyFileName, propertyPairs);
                    response.getWriter().write(SUCCESS_CODE);
                } else {
                    response.getWriter().write(VALIDATE_ERROR_CODE);
                }

            } catch (Exception e) {
                log.error("Error while writing to the " + smsPropertyFileName + " : "
                        + e.getMessage());
                response.getWriter().write(FAIL_CODE);
            }
        }

    }

    private void loadCronExpressions() {
        // QP_HOME is joined directly to "conf", so it must end with a separator: "/opt/qp/" gives
        // "/opt/qp/conf/orchestraSms.properties".
        File smsPropertiesFile =
                new File(System.getProperty("QP_HOME") + "conf" + File.separator
                        + smsPropertyFileName);

        Properties properties = new Properties();
        try (InputStream inputStream = new FileInputStream(smsPropertiesFile)) {
            properties.load(inputStream);
            userName = properties.getProperty(ORCHESTRA_API_USER);
            password = properties.getProperty(ORCHESTRA_API_PASS);

        } catch (IOException e) {
            // Read failures are logged only when debug logging is on, and then at error level.
            if (log.isDebugEnabled())
                log.error(e.getMessage());
        }
    }

    private boolean valiadateCredintials(String username, String password) {
        // Blank means null or only whitespace: "  " is rejected, while " bob " passes and is
        // stored untrimmed.
        if (username == null || password == null || username.trim().equals("")
                || password.trim().equals("")) {
            return false;
        }
        return true;
    }
}
