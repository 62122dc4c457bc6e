/*
 * Base for the content servlets. It resolves the content folder as the canonical "media" directory
 * under QP_HOME when the agent id is "central", or under AGENT_HOME otherwise, with a trailing
 * separator. It also reports whether a request carries If-Modified-Since.
 */
package com.raltarel.qp.jiql.core.cms.servlet;

import com.raltarel.qp.core.servlet.OrchestraServlet;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public abstract class OrchestraJIQLServlet extends OrchestraServlet {

    /**
     * @inheritDoc
     */
    @Override
    public String getContentFolderPath() throws IOException {
        String jiqlId = PropertiesUtil.getAgentId();
        if ("central".equals(jiqlId)) {
            String qpHome = System.getProperty("QP_HOME");
            return new File(qpHome, "media").getCanonicalPath() + File.separator;
        } else {
            return new File(System.getProperty("AGENT_HOME"), "media").getCanonicalPath() + File.separator;
        }
    }

    boolean shouldCheckoutIfModifiedSince(HttpServletRequest req) {
        // getDateHeader returns -1 when the header is absent, so only a present, positive date
        // counts.
        return req.getDateHeader("If-Modified-Since") > 0;
    }
}
