/*
 * Supplies central-side data to a client language servlet. System parameters are read for the
 * default agent profile through a system manager looked up by JNDI. Extra translation entries hold
 * the signed-in user's name and the lowercased text direction, then the footer's product string
 * and licensee. Both managers are looked up lazily on first use and cached in fields for later
 * calls. A failure while adding version data is only logged, so the translation map is still
 * returned.
 */
package com.raltarel.qp.core.lang;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.core.domain.about.AboutQPManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.Map;

import javax.naming.InitialContext;
import javax.servlet.ServletException;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralClientLanguageServlet extends ClientLanguageServlet {

    private static final long serialVersionUID = 606514142093895672L;
    private Logger logger = LoggerFactory.getLogger(CentralClientLanguageServlet.class);
    private AboutQPManager aboutQPManager;
    private CentralSystemManager systemManager;


    @Override
    public void init() throws ServletException {
        super.init();
    }


    /**
     * Reads the value for the default agent profile; a missing parameter or any failure of the
     * lookup ends as a QException.
     */
    protected String getSystemParameter(String parameter) throws QException {
        try {
            final SystemParameter systemParameter = getSystemManager().getSystemParameterForDefaultAgentProfile(parameter);
            if (systemParameter == null) {
                throw new QException(QExceptionCode.E1020, new String[] { "SystemParameter : " + parameter });
            }
            return systemParameter.getValue();
        } catch (Exception e) {
            throw new QException(e);
        }

    }


    protected void populateExtraMessages(Map<String, String> translatedStrings) {
        fillWithUserData(translatedStrings);
        fillWithVersionData(translatedStrings);
    }


    /**
     * The names come from the Shiro session attributes "fn" and "ln"; when an attribute is absent,
     * string concatenation writes the text "null" in its place.
     */
    private void fillWithUserData(Map<String, String> languageMap) {
        String firstName = (String) SecurityUtils.getSubject().getSession().getAttribute("fn");
        String lastName = (String) SecurityUtils.getSubject().getSession().getAttribute("ln");

        languageMap.put("userdata.username", firstName + " " + lastName);
        languageMap.put("userdata.language.direction", getDirection().toLowerCase());

    }


    /**
     * If getFooterProductString succeeds and getLicensee fails, the map keeps the version entry
     * without a licensee, and only the exception message is logged.
     */
    private void fillWithVersionData(Map<String, String> languageMap) {
        try {
            languageMap.put("footerdata.version", getAboutQPManager().getFooterProductString());
            languageMap.put("footerdata.licensee", getAboutQPManager().getLicensee());
        } catch (Exception e) {
            logger.error("Failed to add version data to translation properties. Error: {}", e.getMessage());
        }
    }


    /**
     * The first successful call caches the looked-up bean; a failed lookup leaves the field null,
     * so the next call tries again.
     */
    public AboutQPManager getAboutQPManager() throws Exception {
        if (aboutQPManager == null) {
            InitialContext ctx = new InitialContext();
            aboutQPManager = (AboutQPManager) ctx.lookup("java:global/qSystem/qp-central-core-ejb/AboutQPManagerBean");
        }
        return aboutQPManager;
    }


    private CentralSystemManager getSystemManager() throws Exception {
        if (systemManager == null) {
            InitialContext ctx = new InitialContext();
            systemManager = (CentralSystemManager) ctx.lookup("java:global/qSystem/qp-central-core-ejb/CentralSystemManagerBean");
        }
        return systemManager;
    }


}
