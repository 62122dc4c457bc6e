/*
 * Builds localized FacesMessages from the surfaceMessages bundle and queues them on the current
 * FacesContext. Every lookup goes through getResourceBundle, which uses the request locale during
 * a Faces request and the JVM default otherwise. Failure messages combine three bundle keys:
 * message.<operation>_failure as the template, object.<name> filling {0}, and an error.<code> text
 * built from the exception's parameters filling {1}.
 */
package com.raltarel.qp.surfaceexplorer.util;

import com.raltarel.qp.core.lang.UTF8BundleLoader;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Message utility class for internationalization
 */
public class MessageUtil {
    public static final String CREATE = "create";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";

    /**
     * Obtain a resource bundle for this request
     */
    public static ResourceBundle getResourceBundle() {
        HttpServletRequest request = null;
        // Outside a Faces request there is no context, so the request stays null and the default
        // locale is used below.
        if (FacesContext.getCurrentInstance() != null) {
            request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        }
        Locale locale = null;
        if (request != null) {
            locale = request.getLocale();
        } else {
            locale = java.util.Locale.getDefault();
        }
        return UTF8BundleLoader.getBundle("surfaceMessages", locale);
    }

    /**
     * The text is looked up by key; ResourceBundle.getString throws MissingResourceException when
     * the key is absent.
     */
    public static void addFacesMessage(FacesMessage.Severity messageSeverity, String clientId, String translatableTextId) {
        FacesContext context = FacesContext.getCurrentInstance();
        context.addMessage(clientId, new FacesMessage(messageSeverity, getResourceBundle().getString(translatableTextId), null));
    }

    /**
     * Unlike addFacesMessage, the text is used as given with no bundle lookup; the failure methods
     * below go through here after formatting.
     */
    public static void addTranslatedFacesMessage(FacesMessage.Severity messageSeverity, String clientId, String translatedText) {
        FacesContext context = FacesContext.getCurrentInstance();
        context.addMessage(clientId, new FacesMessage(messageSeverity, translatedText, null));
    }

    public static void addFacesErrorMessage(String clientId, String translatableTextId) {
        addFacesMessage(FacesMessage.SEVERITY_ERROR, clientId, translatableTextId);
    }

    public static void addFacesInfoMessage(String clientId, String translatableTextId) {
        addFacesMessage(FacesMessage.SEVERITY_INFO, clientId, translatableTextId);
    }

    public static String getLabel(String key) {
        return getResourceBundle().getString(key);
    }

	/**
	 * Needs at least three parameters, filling {0}, {1} and {2} in that order; a null entry leaves
	 * its placeholder in the text.
	 */
	public static void addMinMaxValidationFailureMessage(String clientId, String translateableTextId, List<String> parameters) {
        String m = getResourceBundle().getString(translateableTextId);
		m = insertParameters(m, parameters.get(0), parameters.get(1), parameters.get(2));
        FacesContext context = FacesContext.getCurrentInstance();
        context.addMessage(clientId, new FacesMessage(FacesMessage.SEVERITY_ERROR, m, null));
	}

	/**
	 * Replaces every literal occurrence of each placeholder rather than using MessageFormat; e.g.
	 * "{0} must be below {1}" with "Age" and "10" gives "Age must be below 10".
	 */
	private static String insertParameters(String m, String p1, String p2, String p3) {
		if (p1 != null) {
        	m = m.replace("{0}", p1);
        }
        if (p2 != null) {
        	m = m.replace("{1}", p2);
        }
        if (p3 != null) {
        	m = m.replace("{2}", p3);
        }
		return m;
	}

	public static void addCreateFailureMessage(String objectName, QException exception) {
		String m = getFailureMessage(objectName, exception, CREATE);
        // A null clientId makes the message global rather than tied to one component.
        addTranslatedFacesMessage(FacesMessage.SEVERITY_ERROR, null, m);
    	
    }
    
    public static void addUpdateFailureMessage(String objectName, QException exception) {
		String m = getFailureMessage(objectName, exception, UPDATE);
        addTranslatedFacesMessage(FacesMessage.SEVERITY_ERROR, null, m);
    }

    public static void addDeleteFailureMessage(String objectName, QException exception) {
		String m = getFailureMessage(objectName, exception, DELETE);
        addTranslatedFacesMessage(FacesMessage.SEVERITY_ERROR, null, m);
    }
    
	/**
	 * E.g. operationType "create" and objectName "service" read the keys message.create_failure
	 * and object.service; the object label fills {0} and the exception text fills {1}.
	 */
	public static String getFailureMessage(String objectName, QException exception, String operationType) {
		String exceptionMessage = getExceptionMessage(exception);
		String m = getResourceBundle().getString("message."+operationType+"_failure");
		String p1 = getResourceBundle().getString("object."+objectName);
		m = insertParameters(m, p1, exceptionMessage, null);
		return m;
	}

	/**
	 * Takes the text from key error.<errorCode> and substitutes up to five parameters into {0} to
	 * {4}; further parameters are ignored.
	 */
	private static String getExceptionMessage(QException x) {
		String m = "";
		// A null parameter list skips the bundle lookup, so the exception's own message is used
		// instead.
		if (x != null && x.getParameters() != null) {
			m = getResourceBundle().getString("error."+x.getErrorCode());
			if (x.getParameters().size() > 0) {
				m = m.replace("{0}", x.getParameters().get(0));
			}
			if (x.getParameters().size() > 1) {
				m = m.replace("{1}", x.getParameters().get(1));
			}
			if (x.getParameters().size() > 2) {
				m = m.replace("{2}", x.getParameters().get(2));
			}
			if (x.getParameters().size() > 3) {
				m = m.replace("{3}", x.getParameters().get(3));
            }
			if (x.getParameters().size() > 4) {
				m = m.replace("{4}", x.getParameters().get(4));
			}
        }
		// Also reached when the bundle entry itself is empty.
		if ("".equals(m)) {
			m = x.getMessage();
        }
		return m;
	}
}
