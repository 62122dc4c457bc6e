/*
 * Spring locale resolver that prefers the locale name from SecurityUtil and otherwise falls back
 * to the request's own locale, while setLocale stores a newly chosen locale's language in the
 * Shiro session.
 */
package com.raltarel.qp.jiql.web.home.util;

import com.raltarel.qp.core.aaa.util.SecurityUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.web.servlet.LocaleResolver;

public class QPLocaleResolver implements LocaleResolver 
{
	public Locale resolveLocale(HttpServletRequest httpServletRequest)
	{
        String localeName = SecurityUtil.getLocale();
		
        if(localeName!=null)
        {
        	// The name is treated as a language code only, so the resulting locale has no country
        	// or variant.
        	Locale locale = new Locale(localeName);
        	if(locale!=null)
        	{
        		return locale;
        	}
        }

        return httpServletRequest.getLocale();
    }

	public void setLocale(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Locale locale) 
	{
		Subject subject = SecurityUtils.getSubject();
		// Only the language is stored, so a locale such as pt_BR is kept as "pt"; Shiro creates a
		// session for the subject if none exists yet.
		subject.getSession().setAttribute("lc",locale.getLanguage());
	}

}
