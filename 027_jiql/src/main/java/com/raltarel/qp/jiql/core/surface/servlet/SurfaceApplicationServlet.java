/*
 * Turns a request for a touch screen or graphical display into a redirect to the matching
 * surface-application page. doGet picks the page from the servlet path and reads the unit id from
 * the request. getSurfaceURLString then fetches the unit through the Spring-injected
 * SurfaceApplicationService, works out which device type carries a "surfaceApplication" setting,
 * and fills the URL template from the request's protocol, host and port. The validation helpers
 * throw QException codes, which doGet maps to a 400 or 500 HTML error page plus a periodic warning
 * log.
 */
package com.raltarel.qp.jiql.core.surface.servlet;

import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.api.domain.DeviceDTO;
import com.raltarel.qp.api.domain.DeviceParamDTO;
import com.raltarel.qp.api.domain.Unit;
import com.raltarel.qp.core.common.PeriodicLogMessage;
import com.raltarel.qp.core.common.PeriodicLogger;
import com.raltarel.qp.core.util.HttpRequestUtil;
import com.raltarel.qp.core.util.UnitDeviceIdentifiers;
import com.raltarel.qp.core.util.UnitUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.surface.service.SurfaceApplicationService;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;
import org.springframework.web.util.HtmlUtils;

public class SurfaceApplicationServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(SurfaceApplicationServlet.class);

    /**
     * Used only in doGet's failure path, wrapping the class logger for the per-request failure
     * warnings.
     */
    private PeriodicLogger periodicLogger = new PeriodicLogger(log);

    /**
     * Template whose brace placeholders are filled in getSurfaceURLString; the pattern constants
     * below escape the braces because replaceFirst and replaceAll treat them as regular
     * expressions.
     */
    protected static final String REDIRECT_URL_BASE = "{orchestraProtocol}://{orchestraHost}:{orchestraPort}/pages/graphicaldisplay/";
    protected static final String TOUCH_PAGE = "touch.jsp";
    protected static final String DISPLAY_PAGE = "graphicaldisplay.jsp";

    protected static final String UNIT_ID_PATTERN = "\\{unitId\\}";
    protected static final String ORCHESTRA_HOST_PATTERN = "\\{orchestraHost\\}";
    protected static final String ORCHESTRA_PORT_PATTERN = "\\{orchestraPort\\}";
    protected static final String ORCHESTRA_PROTOCOL_PATTERN = "\\{orchestraProtocol\\}";
    /**
     * Appended after "?" so the final URL carries the resolved unit and device string as its
     * unitId query parameter.
     */
    protected static final String UNIT_ID_URL_PARAMETER = "unitId={unitId}";

    /**
     * doGet appends " : " and the exception message to these before they are escaped into the
     * error page.
     */
    protected static final String ERROR_400 = "400 : Configuration error: Unit ID is not set or invalid";
    protected static final String ERROR_500 = "500 : General error : Service unavailable";
 
    /**
     * Matched exactly against getServletPath; both touch paths lead to the touch page, the third
     * to the display page.
     */
    protected static final String TOUCH_PATH = "/touchScreen";
    protected static final String TOUCH_PATH_TP_VISION = "/login/login.action";
    protected static final String GDA_PATH = "/graphicalDisplay";

    /**
     * Set only through the autowired setter during init; stays null if injection fails.
     */
    private SurfaceApplicationService surfaceApplicationService;
    private HttpRequestUtil httpRequestUtil = new HttpRequestUtil();
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            // The container, not Spring, creates this servlet, so the @Autowired setter runs only
            // through this call; a failure is logged and swallowed, leaving
            // surfaceApplicationService null.
            SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
        } catch (Exception e) {
            log.error("Could not get access to required SurfaceApplicationDeviceResource using Spring autowiring from Spring context. This can happen in standalone tests without web context");
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only touch paths fall back to the "page" parameter when this is null; the display path
        // uses it as given.
        String unitIdWithOrWithoutDevice = req.getParameter("unitId");

        try {
            String redirectURL = null;
            if(req.getServletPath().equals(TOUCH_PATH_TP_VISION) || req.getServletPath().equals(TOUCH_PATH)) {

                if(unitIdWithOrWithoutDevice == null) {
                    // Example: page=/touchscreens/1.2.3 yields "1.2.3", which formatUnitId turns
                    // into "1:2:3".
                    unitIdWithOrWithoutDevice = req.getParameter("page");
                    if(unitIdWithOrWithoutDevice == null || !unitIdWithOrWithoutDevice.startsWith("/touchscreens/")) {
                        handleError(req,resp, ERROR_400, HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                    //subtract "/touchscreens/" from beginning of string to get unitID
                    unitIdWithOrWithoutDevice = unitIdWithOrWithoutDevice.substring("/touchscreens/".length());
                }
                unitIdWithOrWithoutDevice = formatUnitId(unitIdWithOrWithoutDevice);
                redirectURL = getSurfaceURLString(unitIdWithOrWithoutDevice, req, TOUCH_PAGE);
            } else if(req.getServletPath().equals(GDA_PATH)) {
                redirectURL = getSurfaceURLString(unitIdWithOrWithoutDevice, req, DISPLAY_PAGE);
                
            }
            resp.sendRedirect(redirectURL);
        } catch (Exception ee) {
            // Includes the raw unit id and the caller's remote address so the failing screen can
            // be identified.
            String logMessage = "Could not fetch surface application for unit with id: " + unitIdWithOrWithoutDevice + ". The request came from the remote address: " + req.getRemoteAddr();
            Throwable qpStackTrace = QException.getQPStackTrace(ee);
            PeriodicLogMessage periodicLogMessage = new PeriodicLogMessage(logMessage, PeriodicLogger.LogLevel.WARN, qpStackTrace);
            periodicLogger.log(periodicLogMessage);
            // These codes come from the validation helpers (missing device, unknown device type
            // name, URL build failure, non-numeric or missing surfaceApplication value) and from
            // the service or UnitUtil; they are answered as a client configuration error, and any
            // other exception as a server error.
            if (ee instanceof  QException
                && (QExceptionCode.E1021.getCode() == ((QException) ee).getErrorCode()
                || QExceptionCode.E1022.getCode() == ((QException) ee).getErrorCode()
                || QExceptionCode.E1037.getCode() == ((QException) ee).getErrorCode()
                || QExceptionCode.E1038.getCode() == ((QException) ee).getErrorCode()
                || QExceptionCode.E5084.getCode() == ((QException) ee).getErrorCode()
                || QExceptionCode.E5095.getCode() == ((QException) ee).getErrorCode()
                || QExceptionCode.E5096.getCode() == ((QException) ee).getErrorCode())
            ) {
                handleError(req, resp,
                    ERROR_400 + " : " + ee.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
            } else {
                handleError(req,resp,
                    ERROR_500 + " : " + ee.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }        
    }



    /**
     * Only dots become colons, e.g. "12.3" becomes "12:3", so ids can be sent in URL paths with
     * dots.
     */
    private String formatUnitId(String unitId) {
        //replace . with :
        unitId = unitId.replace('.', ':');
        return unitId;
    }

    /**
     * The status is set before the writer is obtained. The message is HTML-escaped, and
     * String.replace substitutes it literally into both $TITLE spots of ERROR_PAGE.
     */
    private void handleError(HttpServletRequest req, HttpServletResponse resp, String message, int error) throws IOException {
        resp.setStatus(error);
        PrintWriter out = resp.getWriter();
        out.print(ERROR_PAGE.replace("$TITLE", HtmlUtils.htmlEscape(message)));
    }


    /**
     * Has three outcomes. With no device type given, it takes the first device that has a
     * surfaceApplication parameter, and if there is none it falls back to the unit's own
     * configuration. With a type id or name given, it validates that device. It mutates
     * connectionStringParts so the later branch/unit/device string includes the resolved type.
     */
    private void validateUnitSurfaceApplication(UnitDeviceIdentifiers connectionStringParts, Unit unit) throws Exception  {
        if(connectionStringParts.getDeviceTypeId() == null && connectionStringParts.getDeviceTypeName() == null) {
            //find Device Type with "surfaceApplication" parameter from Unit Devices
            String deviceTypeName = getFirstDeviceTypeWithSurfaceApplication(unit);
            connectionStringParts.setDeviceTypeName(deviceTypeName);

            //if no Device Type with surfaceApplication is found then fall back to the Unit configuration
            if(connectionStringParts.getDeviceTypeName() == null) {

                Integer surfaceApplicationId = getUnitSurfaceApplicationId(unit);
                
                //check surface application exist?
                DeviceType type = surfaceApplicationService.getDeviceTypeBySurfaceApplicationId(surfaceApplicationId);    
                connectionStringParts.setDeviceTypeId(type.getId());
                // A missing matching device only logs a warning; the redirect still goes ahead.
                if (!deviceTypeExistsInUnit(unit, type)) {
                    log.warn("In Unit: {}, there is a selected Surface Application of type: {}, but no matching Device was found. This can cause failure when sending events to the Surface Application and its widgets.",unit.getName(),type.getName());
                }
            }

        } else {
            //Validate the Unit and Device that should contain a Surface Application
            validateUnitHasSurfaceApplicationForDevice(connectionStringParts, unit);
        }
    }

    private boolean deviceTypeExistsInUnit(Unit unit, DeviceType deviceType) {

        for (DeviceDTO deviceDTO : unit.getDevices()) {
            // Compares the device's type name string with the DeviceType name, not ids.
            if (deviceDTO.getDeviceType().equals(deviceType.getName())) {
                return true;
            }

        }

        return false;
    }

    private Integer getUnitSurfaceApplicationId(Unit unit) throws QException {

        // The configuration value is cast to String. "7" gives 7, "abc" throws E5095, and an
        // absent key throws E5096.
        if (unit.getConfiguration().get("surfaceApplication") != null) {
            try {
                return Integer.parseInt((String) unit.getConfiguration().get("surfaceApplication"));
            } catch (NumberFormatException nfe) {
                throw new QException(QExceptionCode.E5095, new String[]{(String) unit.getConfiguration().get("surfaceApplication"),"surfaceApplication"});
            }
        } else {
            throw new QException(QExceptionCode.E5096, new String[]{"surfaceApplication"});
        }
    }

    /**
     * Returns the first match in the unit's device order; the parameter's value is not checked
     * here.
     */
    private String getFirstDeviceTypeWithSurfaceApplication(Unit unit) throws QException {
        for (DeviceDTO deviceDTO : unit.getDevices()) {
            for (DeviceParamDTO deviceParamDTO : deviceDTO.getParams()) {
                if (deviceParamDTO.getName().equals("surfaceApplication")) {
                    return deviceDTO.getDeviceType();
                }
            }
        }
        return null;
    }


    private void validateUnitHasSurfaceApplicationForDevice(UnitDeviceIdentifiers connectionStringParts, Unit unit) throws QException {
        
        // When only a type id was given, no name lookup is needed; a name that resolves to nothing
        // throws E1038.
        if (connectionStringParts.getDeviceTypeName() != null) {
            DeviceType type = surfaceApplicationService.getDeviceTypeByName(connectionStringParts.getDeviceTypeName());
            if(type == null) {
                throw new QException(QExceptionCode.E1038, new String[]{connectionStringParts.getDeviceTypeName(), connectionStringParts.getBranchUnitDeviceString()});
            }
            connectionStringParts.setDeviceTypeId(type.getId());
        }

        // The numeric device id is composed from branch, unit logic id, unit type index, device
        // logic id and device type id; it must equal a DeviceDTO id parsed as long.
        long deviceId = CommonUtil.createDeviceId(
                unit.getBranchId(),
                unit.getLogicId(),
                unit.getUnitType().getIndex(),
                connectionStringParts.getDeviceLogicId(),
                connectionStringParts.getDeviceTypeId());

       validateDeviceHasSurfaceApplication(unit, deviceId);
    }

    /**
     * Fails with E1021 when no unit device has the composed id, and with E5096 when the device
     * lacks a surfaceApplication parameter.
     */
    protected void validateDeviceHasSurfaceApplication(Unit unit, long deviceId) throws QException {
        DeviceDTO device = getDeviceFromUnit(unit, deviceId);
        //does device exist?
        if(device == null ) {
            throw new QException(QExceptionCode.E1021, new String[]{Long.toString(deviceId)});
        }

        Integer surfaceApplicationId = getSurfaceApplicationParameterValueFromDevice(device);

        if (surfaceApplicationId == null) {
            throw new QException(QExceptionCode.E5096, new String[]{"surfaceApplication"});
        }
    }

    private DeviceDTO getDeviceFromUnit(Unit unit, long deviceId) {
        for (DeviceDTO deviceDTO : unit.getDevices()) {
            // A non-numeric device id makes parseLong throw, which getSurfaceURLString wraps as
            // E5084.
            if (Long.parseLong(deviceDTO.getId()) == deviceId) {
                return deviceDTO;
            }
        }
        return null;
    }

    private Integer getSurfaceApplicationParameterValueFromDevice(DeviceDTO device) throws QException{
        Integer surfaceApplicationId = null;
        // There is no early exit: every matching parameter is parsed, so the last one wins, and a
        // bad value throws even if a later one is valid.
        for(DeviceParamDTO deviceParam : device.getParams()) {
            if(deviceParam.getName().equals("surfaceApplication")) {
                surfaceApplicationId = getUnitParameterValueAsInteger(deviceParam);
            }
        }
        return surfaceApplicationId;
    }

    private Integer getUnitParameterValueAsInteger(DeviceParamDTO parameter) throws QException{
        try {
            return Integer.parseInt(parameter.getValue());
        } catch (NumberFormatException nfe) {
            throw new QException(QExceptionCode.E5095, new String[]{parameter.getValue(),"surfaceApplication"});
        }
    }

    protected String getSurfaceURLString(String unitIdWithOrWithoutDevice, HttpServletRequest req, String pageURL) throws QException {
        try {
            String unitIdWithFullDeviceInformation = unitIdWithOrWithoutDevice;
            // Splits the unit id into branch/unit and optional device parts, and the service
            // fetches the unit from the branch/unit part alone.
            UnitDeviceIdentifiers connectionStringParts = UnitUtil.getConnectionStringParts(unitIdWithOrWithoutDevice);
            String unitIdWithoutDeviceId = connectionStringParts.getBranchUnitString();

            //Fetch the unit using SurfaceApplicationService and validate its surface application
            Unit displayUnit = surfaceApplicationService.fetchUnit(unitIdWithoutDeviceId);
            validateUnitSurfaceApplication(connectionStringParts, displayUnit);
            // Re-read after validation so the redirect carries the device type that validation
            // filled in.
            unitIdWithFullDeviceInformation = connectionStringParts.getBranchUnitDeviceString();
            
            String url = REDIRECT_URL_BASE + pageURL + "?" + UNIT_ID_URL_PARAMETER;
            url = url.replaceFirst(ORCHESTRA_PROTOCOL_PATTERN, httpRequestUtil.getRequestProtocol(req));
            url = replaceAndEncodeURLParameter(ORCHESTRA_HOST_PATTERN, url, req.getServerName());
            url = replaceAndEncodeURLParameter(ORCHESTRA_PORT_PATTERN, url, ""+req.getServerPort());
            url = replaceAndEncodeURLParameter(UNIT_ID_PATTERN, url, unitIdWithFullDeviceInformation);

            return url;
        } catch (QException ee) {
            throw ee;
        } catch (Exception e) {
            throw new QException(QExceptionCode.E5084, new String[]{req.getRequestURL().toString()});
        }

    }

    /**
     * The "" + prefix turns a null value into "null". The encoded value contains no '$' or '\', so
     * replaceAll inserts it literally.
     */
    private String replaceAndEncodeURLParameter(String urlParameterPattern, String url, String parameterValue) {
        try {
            url = url.replaceAll(
                    urlParameterPattern,
                    URLEncoder.encode("" + parameterValue, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // On failure the url is returned with the placeholder still in it.
            log.error("Encoding UTF-8 not supported", QException.getQPStackTrace(e));
        }
        return url;
    }

    /**
     * $TITLE appears twice and is filled by handleError; the script calls window.home or goes to
     * about:home after 15000 ms, that is 15 seconds.
     */
    public static final String ERROR_PAGE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n" +
            "<html>\n" +
            "<head>\n" +
            "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
            "    <title>$TITLE</title>" +
            "    <script type=\"text/javascript\">\n" +
            "        window.setTimeout(goHome, 15000);\n" +
            "        function goHome() {\n" +
            "            if (window.home) {\n" +
            "                window.home();\n" +
            "            } else {\n" +
            "                location = \"about:home\";\n" +
            "            }\n" +
            "        }\n" +
            "    </script>\n" +
            "</head>\n" +
            "<body>\n" +
            "<h3>$TITLE</h3>\n" +
            "</body>\n" +
            "</html>";

    /**
     * Invoked by processInjectionBasedOnCurrentContext in init, not by the servlet container.
     */
    @Autowired
    public void setSurfaceApplicationService(SurfaceApplicationService surfaceApplicationService) {
        this.surfaceApplicationService = surfaceApplicationService;
    }
}
