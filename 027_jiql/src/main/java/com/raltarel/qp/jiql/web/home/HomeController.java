/*
 * Handles the home page request by first setting the thread locale and then routing the user by
 * login state and by the applications available. Unauthenticated users go to the login page.
 * Authenticated users with no applications are logged out and sent there with an error key. A
 * single application is opened directly when the session holds no chosen application yet;
 * otherwise the home view lists the applications along with the product and licensee strings.
 */
package com.raltarel.qp.jiql.web.home;

import com.raltarel.qp.core.domain.about.AboutQPManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.domain.QAgentSystemParameterJpa;
import com.raltarel.qp.jiql.web.home.service.HomeApplicationService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;
import org.springframework.web.servlet.view.RedirectView;

public class HomeController extends AbstractController {

    private HomeApplicationService homeApplicationService;

    private AboutQPManager aboutQPManager;

    private SystemParameterCache systemParameterCache;


    protected ModelAndView handleRequestInternal(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws Exception {

        ModelAndView view = null;
        Map<String, Object> model = new HashMap<>();
        QAgentSystemParameterJpa localeParameter;
        localeParameter = systemParameterCache.getSystemParameter("general.system.locale");
        // A configured system locale overrides the browser's, and its whole value becomes the
        // language code of the Locale.
        Locale locale = (localeParameter != null) ? new Locale(localeParameter.getValue())
                : httpServletRequest.getLocale();
        // Sets the locale for the current thread only, so other requests are not affected.
        LocaleContextHolder.setLocale(locale);

        if (SecurityUtils.getSubject().isAuthenticated()) {
            List<HomeApplication> applications = homeApplicationService.getHomeApplications();
            Object currentApplication = null;
            // Passing false reads an existing session without creating one.
            Session session = SecurityUtils.getSubject().getSession(false);
            if (session != null) {
                currentApplication = session.getAttribute("app");
            }
            if (applications.size() == 0) {
                SecurityUtils.getSubject().logout();
                // The false flag means the path is not prefixed with the servlet context path.
                RedirectView noApplicationsRedirect = new RedirectView("/login.jsp", false);
                view = new ModelAndView(noApplicationsRedirect);
                // The message key is added to the redirect's model, which RedirectView by default
                // appends to the URL as a query parameter.
                view.addObject("failMessage", "error.login.noApplications");
            } else if (applications.size() == 1 && currentApplication == null) {
                HomeApplication app = applications.get(0);
                // getSession() here creates a session if none exists. Storing the id there means
                // later home requests fall through to the list instead of redirecting again.
                SecurityUtils.getSubject().getSession().setAttribute("app", app.getId());
                view = new ModelAndView(new RedirectView(app.getUrl(), false));
            } else {
                String version = aboutQPManager.getFooterProductString();
                String licensee = aboutQPManager.getLicensee();

                model.put("applications", applications);
                model.put("version", version);
                model.put("licensee", licensee);

                view = new ModelAndView("home", "model", model);
            }
        } else {
            RedirectView noApplicationsRedirect = new RedirectView("/login.jsp", false);
            view = new ModelAndView(noApplicationsRedirect);
        }

        return view;
    }


    public void setHomeApplicationService(HomeApplicationService homeApplicationService) {
        this.homeApplicationService = homeApplicationService;
    }


    public void setAboutQPManager(AboutQPManager aboutQPManager) {
        this.aboutQPManager = aboutQPManager;
    }

    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }
}
