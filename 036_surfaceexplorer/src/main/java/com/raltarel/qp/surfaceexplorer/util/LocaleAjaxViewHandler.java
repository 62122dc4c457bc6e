/*
 * Picks the locale for a JSF view from the string SecurityUtil supplies and, when that is null,
 * falls back to the parent Ajax4jsf handler's calculation.
 */
package com.raltarel.qp.surfaceexplorer.util;

import com.raltarel.qp.core.aaa.util.SecurityUtil;

import java.util.Locale;

import javax.faces.application.ViewHandler;
import javax.faces.context.FacesContext;

import org.ajax4jsf.application.AjaxViewHandler;

/**
 * A View Handler to choose the correct Locale
 */
public class LocaleAjaxViewHandler extends AjaxViewHandler {

    public LocaleAjaxViewHandler(ViewHandler parent) {
        super(parent);
    }

    @Override
    public Locale calculateLocale(FacesContext context) {
    	String localeString = SecurityUtil.getLocale();
    	Locale locale = null;
    	if(localeString != null){
    		// The whole string becomes the language part; e.g. "de" gives a locale with language
    		// de and no country.
    		locale = new Locale(localeString);
    	}else{
    		locale = super.calculateLocale(context);
    	}
        return locale;
    }

}
