/*
 * Builds a CSS stylesheet containing one @font-face rule for each style of each font returned by
 * fontConverter.getAllFonts(). It overrides service, so every HTTP method gets the same body. Its
 * dependencies are injected in init through Spring autowiring, and the Last-Modified and Etag
 * headers come from the current time, so they differ on every response.
 */
package com.raltarel.qp.jiql.core.cms.servlet;

import com.raltarel.qp.core.domain.cms.FontConverter;
import com.raltarel.qp.core.domain.cms.FontDTO;
import com.raltarel.qp.core.domain.cms.FontStyleDTO;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cms.servlet.util.ServletUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public class FontServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(FontServlet.class);

    private FontConverter fontConverter;
    private SystemParameterCache systemParameterCache;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
        } catch (Exception e) {
            // The failure is logged, and fontConverter and systemParameterCache then stay unset.
            logger.error(
                         "Could not get access to the CMS using Spring autowiring from Spring context. This can happen in standalone tests without web context");
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/css");
        long now = Calendar.getInstance().getTimeInMillis();
        resp.setDateHeader("Last-Modified", now);
        // The same timestamp feeds both headers, so the etag changes every millisecond.
        resp.setHeader("Etag", ServletUtil.MD5("fonts.css" + now));

        PrintWriter cssWriter = resp.getWriter();
        writeCssFromFonts(cssWriter);
        cssWriter.flush();
        cssWriter.close();
    }

    private void writeCssFromFonts(PrintWriter cssWriter) {
        try {
            List<FontDTO> fonts = fontConverter.getAllFonts();
            String contentServletRoot = getContentServletRoot();
            // A font with three styles yields three rules that share the family name and format.
            for (FontDTO font : fonts) {
                for (FontStyleDTO fontStyleDTO : font.getFontStyles()) {
                    cssWriter.println("@font-face {");
                    cssWriter.println("   font-family: " + font.getFontFamily() + ";");
                    // Styles that have a content resource get the root prefixed, e.g. "/content/"
                    // plus "f/a.woff" gives "/content/f/a.woff"; all other styles use their url
                    // unchanged.
                    String url = fontStyleDTO.getContentResource() != null ? contentServletRoot + fontStyleDTO.getUrl()
                            : fontStyleDTO.getUrl();
                    cssWriter.println("   src: url('" + url + "') format('" + font.getFormat() + "');");
                    cssWriter.println("   font-weight: " + fontStyleDTO.getWeight() + ";");
                    cssWriter.println("   font-style: " + fontStyleDTO.getStyle() + ";");
                    cssWriter.println("}");
                    cssWriter.println();
                }
            }
        } catch (QException e) {
            // A QException stops output; rules already printed remain, so the CSS may be empty or
            // partial.
            cssWriter.print("");
        }

    }

    private String getContentServletRoot() throws QException {
        // This lookup passes no default value, unlike the parameter lookups in FileContentServlet.
        return systemParameterCache.getSystemParameterValue("media.content.contentServletRoot");
    }

    @Autowired
    public void setFontConverter(FontConverter fontConverter) {
        this.fontConverter = fontConverter;
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

}
