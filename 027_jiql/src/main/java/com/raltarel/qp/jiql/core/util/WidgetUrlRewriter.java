package com.raltarel.qp.jiql.core.util;

import com.raltarel.qp.core.util.HttpRequestUtil;
import com.raltarel.qp.exception.QRuntimeException;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Rewrites the host and port of widget URLs, including URLs nested in "proxy" query parameters.
 */
public class WidgetUrlRewriter
{
    private static HttpRequestUtil httpRequestUtil = new HttpRequestUtil();

    /**
     * Rewrites the given widget URL by fetching the host/ip-address and port from the HttpServletRequest.
     * This method respects the 'host'-header in a http-request, which contains host and port (in that order)
     * for the server on which the http-request is being handled.
     * Any proxy parameters in the query are rewritten the same way.
     * @param widgetUrl The widget URL, as it is stored in the db or in pdf templates, for example.
     * @param request The http-request, from which we will fetch host or server IP address together with port.
     * @return The modified widget URL.
     */
    public static String rewriteUsingHttpServletRequest(String widgetUrl, HttpServletRequest request)
    {
        if (request == null)
        {
            throw new IllegalArgumentException(
                "Cannot invoke rewriteUsingHttpServletRequest with a null httpServletRequest parameter");
        }

        try
        {
            URL url = new URL(widgetUrl);
            String host = request.getHeader("host"); // In some proxy scenarios, the host and port is in this part
            String protocol = httpRequestUtil.getRequestProtocol(request);

            if (host != null)
            {
                // Only the path and query of the stored URL survive. Its protocol, host, port and
                // fragment are replaced or dropped.
                return protocol + "://" + host + url.getPath() + rewriteProxyUrl(url, request);
            }
            else
            {
                return protocol + "://" + request.getServerName() + ":" + request.getServerPort() +
                    url.getPath() + rewriteProxyUrl(url, request);
            }
        }
        catch (MalformedURLException e)
        {
            throw new QRuntimeException("Error rewriting widget URL ["
                + widgetUrl + "] using HttpServletRequest. " + e.getMessage());
        }
    }

    private static String rewriteProxyUrl(URL url, HttpServletRequest httpServletRequest)
    {
        if (hasNoQueryPart(url))
        {
            return "";
        }
        String[] parts = url.getQuery().split("&");
        if (hasNoQueryValues(parts))
        {
            return "";
        }
        // prepare the proxy parameter along with all other query params
        StringBuilder buf = initStringBuilderForQuery();
        for (String part : parts)
        {
            if (isProxyParameter(part))
            {
                // A limit of 2 keeps any '=' inside the proxy value intact.
                String[] keyValuePair = part.split("=", 2);
                // The key is written back in lowercase even when it matched case-insensitively.
                buf.append("proxy=").append(rewriteUsingHttpServletRequest(keyValuePair[1], httpServletRequest))
                    .append("&");
            }
            else
            {
                buf.append(part).append("&");
            }
        }
        return cleanAndReturn(buf);
    }

    private static StringBuilder initStringBuilderForQuery()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("?");
        return buf;
    }

    private static boolean hasNoQueryPart(URL url)
    {
        return url.getQuery() == null || url.getQuery().trim().length() == 0;
    }

    /**
     * Rewrites the given widget URL using the given host/ip-address and port, e.g. read from jiql.conf properties.
     * Any proxy parameters in the query are rewritten the same way.
     *
     * @param widgetUrl The widget URL, as it is stored in the db or in pdf templates, for example.
     * @param ip        The qp server ip-address.
     * @param port      The qp server port.
     * @return The modified widget URL.
     */
    public static String rewriteUsingUrlParameters(String widgetUrl, String ip, String port)
    {
        try
        {
            URL url = new URL(widgetUrl);
            // Unlike the request-based variant, this keeps the original protocol.
            return url.getProtocol() + "://" + ip +
                ":" + port + url.getPath() + rewriteProxyUrlUsingParameters(
                url, ip, port);
        }
        catch (MalformedURLException e)
        {
            throw new QRuntimeException("Error rewriting widget URL ["
                + widgetUrl + "] using jiql.conf values. " + e.getMessage());
        }
    }

    /**
     * Same rebuilding as rewriteProxyUrl, but with the fixed ip and port.
     */
    private static String rewriteProxyUrlUsingParameters(URL url, String ip, String port)
    {
        if (hasNoQueryPart(url))
        {
            return "";
        }
        String[] parts = url.getQuery().split("&");
        if (hasNoQueryValues(parts))
        {
            return "";
        }
        // prepare the proxy parameter along with all other query params
        StringBuilder buf = initStringBuilderForQuery();
        for (String part : parts)
        {
            if (isProxyParameter(part))
            {
                String[] keyValuePair = part.split("=", 2);
                buf.append("proxy=").append(
                    rewriteUsingUrlParameters(keyValuePair[1], ip, port)).append("&");
            }
            else
            {
                buf.append(part).append("&");
            }
        }
        return cleanAndReturn(buf);
    }

    private static boolean isProxyParameter(String part)
    {
        // The match ignores case and needs the '='. For example, "Proxy=..." matches, but
        // "proxyHost=..." does not.
        return part.toLowerCase().startsWith("proxy=");
    }

    private static boolean hasNoQueryValues(String[] parts)
    {
        return parts == null || parts.length == 0;
    }

    // remove the last char, a '&' : "xxxxxxx&"
    private static String cleanAndReturn(StringBuilder buf)
    {
        // buf starts with "?" and each part adds a trailing '&'. For example, "?a=1&b=2&" becomes
        // "?a=1&b=2".
        if (buf.length() > 0)
        {
            buf.setLength(buf.length() - 1);
        }
        return buf.toString();
    }
}
