/*
 * Serves the surface editor's REST calls as a stateless local bean, mostly by handing each request
 * to injected converters, managers and DAOs and reshaping their entities into small DTOs, id lists
 * or "true"/"false" strings. File uploads share one path: take the extension, check the bare name
 * and allowed types, pull the named multipart part, read its bytes, then hand them to FileService
 * under a folder read from system parameters. Unit ids for a device can come from local
 * configuration, or from the central agent through a REST proxy command whose URL is built by
 * reading a JAX-RS @Path annotation. Locale and text direction come from the Shiro session, and
 * readLanguage also resets the JVM default locale.
 */
package com.raltarel.qp.se.rest.simple;

import com.raltarel.elk.cms.api.FileService;
import com.raltarel.q.core.config.api.dto.MarkDto;
import com.raltarel.q.core.config.api.dto.MarkTypeDto;
import com.raltarel.qp.api.SurfaceEditorRestEndpoint;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.connectors.dto.EntryPoint;
import com.raltarel.qp.api.connectors.dto.PresentationPoint;
import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyBranchProfile;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyService;
import com.raltarel.qp.api.connectors.rest.DigitalSignageService;
import com.raltarel.qp.api.connectors.rest.EntryPointService;
import com.raltarel.qp.api.connectors.rest.ServicePointService;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.device.DeviceTypeRestContainer;
import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.api.domain.SurfaceComponentTemplateDto;
import com.raltarel.qp.api.domain.SurfaceDto;
import com.raltarel.qp.api.domain.SurfaceResolutionDTO;
import com.raltarel.qp.api.domain.SurfaceTypeDto;
import com.raltarel.qp.api.domain.TinySurfaceType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.cfm.manager.MarkManager;
import com.raltarel.qp.client.common.MimeTypes;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.core.domain.cfm.QueueDao;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.cfm.SystemConfigurationManager;
import com.raltarel.qp.core.domain.cms.ContentResourceDTO;
import com.raltarel.qp.core.domain.cms.ContentResourceDao;
import com.raltarel.qp.core.domain.cms.FontConverter;
import com.raltarel.qp.core.domain.cms.FontDTO;
import com.raltarel.qp.core.domain.cms.FontStyleDTO;
import com.raltarel.qp.core.domain.lang.LanguageDto;
import com.raltarel.qp.core.domain.lang.LanguageManager;
import com.raltarel.qp.core.domain.se.SurfaceConverter;
import com.raltarel.qp.core.domain.se.SurfaceTypeManager;
import com.raltarel.qp.core.domain.se.TicketLength;
import com.raltarel.qp.core.domain.ticket.TicketPreviewManager;
import com.raltarel.qp.core.domain.ticket.TicketTemplateSystemInformationType;
import com.raltarel.qp.core.lang.UTF8BundleLoader;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.core.util.CommandFactory;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.core.util.ImageUtil;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.manager.MarkTypeManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(SurfaceEditorRestEndpoint.class)
public class SurfaceEditorRestEndpointBean implements SurfaceEditorRestEndpoint {

    private static final Logger log = LoggerFactory.getLogger(SurfaceEditorRestEndpointBean.class);
    /**
     * Only these two URL schemes are accepted by urlValidator; any other scheme makes
     * validateFontUrl answer "false".
     */
    private static final String[] schemes = { "http", "https" };
    /**
     * Built once and shared by all calls; NO_FRAGMENTS makes a URL that carries a "#fragment"
     * invalid.
     */
    private static final UrlValidator urlValidator = new UrlValidator(schemes, UrlValidator.NO_FRAGMENTS);
    /**
     * Instance field rather than static so setImageUtil can swap it; uploadImage uses it for the
     * monochrome bitmap check.
     */
    private ImageUtil imageUtil = new ImageUtil();

    @EJB
    private SurfaceConverter surfaceServiceConverter;

    @EJB
    private SystemConfigurationManager systemConfigurationManager;

    @EJB
    private TicketPreviewManager ticketPreviewManager;

    @EJB
    private FileService fileService;

    @EJB
    private ServiceDao serviceDao;

    @EJB
    private LanguageManager languageManager;

    @EJB
    private WebWidgetService webWidgetService;

    @EJB
    private FontConverter fontConverter;

    @EJB
    private MediaManager mediaManager;

    @EJB
    private ContentResourceDao contentResourceDao;

    @EJB
    private QueueDao queueDao;

    @EJB
    private CentralSystemManager centralSystemManager;

    @EJB
    private MarkManager markManager;

    @EJB
    private MarkTypeManager markTypeManager;

    @EJB
    private SurfaceTypeManager surfaceTypeManager;

    @EJB
    private WebSocketServer webSocketServer;

    /**
     * Folder passed to FileService for audio saves, listings and deletes; getAudioUrls also
     * prefixes it to each returned name.
     */
    private static final String AUDIO_PATH = "sound/";
    /**
     * Folder into which createTicketPreview writes its rendered bitmap pages.
     */
    private static final String TICKET_PREVIEW_FOLDER = "ticketpreview/";

    public SurfaceEditorRestEndpointBean() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SurfaceDto saveApplication(SurfaceDto application) throws QException {
        return surfaceServiceConverter.saveApplication(application);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveWidgetAttribute(String surfaceApplicationName, String componentId, WidgetAdapter widgetAdapter) throws QException {
        surfaceServiceConverter.saveWidgetAttribute(surfaceApplicationName, componentId, widgetAdapter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SurfaceDto createApplication(Integer deviceTypeId, SurfaceResolutionDTO resolution) throws QException {
        return surfaceServiceConverter.createApplication(deviceTypeId, resolution);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SurfaceDto loadApplication(Integer surfaceId) throws QException {
        return surfaceServiceConverter.loadApplication(surfaceId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CFMEntityReferencesDTO deleteApplication(Integer applicationId) {
        return surfaceServiceConverter.deleteApplication(applicationId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CFMEntityReferencesDTO deleteTicket(Integer ticketId) {
        return surfaceServiceConverter.deleteApplication(ticketId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<SurfaceGroup> getAvailableSurfaceGroups() throws QException {
        return surfaceServiceConverter.getAvailableSurfaceGroups();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SurfaceTypeDto> getAvailableSurfaceTypes(SurfaceGroup surfaceGroup) throws QException {
        return surfaceServiceConverter.getAvailableSurfaceTypes(surfaceGroup);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SurfaceComponentTemplateDto> getTemplates(Long surfaceTypeId) throws QException {
        // Not supported yet
        return new ArrayList<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SurfaceDto> getAvailableApplications(Integer deviceTypeCode) {
        return surfaceServiceConverter.getAvailableApplications(deviceTypeCode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TinyBranchProfile> getAvailableBranchProfiles() {
        // Each branch profile entity is reduced to id and name only; a QException gives an empty
        // list instead of an error.
        List<TinyBranchProfile> branchProfiles = new ArrayList<>();
        try {
            List<BranchProfileJpa> allBranchProfiles = systemConfigurationManager.getAllBranchProfiles();
            for (BranchProfileJpa jpa : allBranchProfiles) {
                TinyBranchProfile dto = new TinyBranchProfile();
                dto.setId(jpa.getId());
                dto.setName(jpa.getName());
                branchProfiles.add(dto);
            }
            return branchProfiles;
        } catch (QException q) {
            log.error("Could not read available branch profiles", q.getStackTrace());
            return new ArrayList<>();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TinyBranch> getBranches(Integer branchProfideId) {
        // Starts with the profile's branches, then keeps only those that the central agent also
        // reports.
        List<TinyBranch> matchingBranches = new ArrayList<>();
        try {

            // LinkedHashSet keeps the central agent's order and drops duplicates; retainAll then
            // checks each profile branch against it using TinyBranch equality.
            Set<TinyBranch> qAgentBranches = new LinkedHashSet<>();

            // Only QException is caught below, so any other runtime failure here reaches the
            // caller.
            BranchProfileJpa bp = systemConfigurationManager.findBranchProfile(branchProfideId);

            // Don't remove this, it forces the branches of the profile to be loaded
            bp.getBranches().size();

            List<BranchJpa> branches = bp.getBranches();
            for (BranchJpa branchItem : branches) {
                TinyBranch dto = new TinyBranch();
                dto.setId(branchItem.getId());
                dto.setName(branchItem.getName());
                matchingBranches.add(dto);
            }

            // retainAll ensures that we get a match between QAgents, and CFM

            List<BranchJpa> branchesOnCentralQAgent = systemConfigurationManager.getBranchesOnCentralQAgent();
            for (BranchJpa branchItem : branchesOnCentralQAgent) {
                TinyBranch dto = new TinyBranch();
                dto.setId(branchItem.getId());
                dto.setName(branchItem.getName());
                qAgentBranches.add(dto);
            }

            // Filters in place, so the returned list keeps the profile's order. If the central
            // lookup throws, the catch returns the profile's branches as gathered so far, without
            // this filtering.
            matchingBranches.retainAll(qAgentBranches);
        } catch (QException q) {
            log.error("Could not read available branch profiles", q.getStackTrace());
        }
        return matchingBranches;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<WidgetAdapter> getAvailableWidgets(String deviceType) throws Exception {
        // A QException is logged and rethrown as a plain Exception carrying only its message, so
        // the caller never sees the original cause.
        try {
            return webWidgetService.getAvailableWidgets(deviceType);
        } catch (QException e) {
            log.error("Could not run getAvailableWidgets", e);
            throw new Exception((e.getMessage()));
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WidgetAdapter getWidget(String guid, Integer applicationId, String widgetId) throws Exception {
        // Same wrapping as getAvailableWidgets: the QException's message survives and the cause is
        // dropped.
        try {
            return webWidgetService.getWidgetWithProperties(guid, applicationId, widgetId);
        } catch (QException e) {
            log.error("Could not getWidget", e);
            throw new Exception((e.getMessage()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteWidgetAttributes(String guid, Integer applicationId, String widgetId) throws QException {
        webWidgetService.deleteWidgetAttributes(guid, applicationId, widgetId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String pingWidgetServer() throws Exception {
        // Reported as the string "true" or "false"; a failed ping counts as unavailable instead of
        // an error.
        Boolean isAvailable;
        try {
            isAvailable = webWidgetService.ping();
        } catch (QException e) {
            log.error("Failed to ping wookie: ", ExceptionUtil.getQStackTrace(e));
            isAvailable = false;
        }
        return isAvailable.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TinyService> getServices(Integer branchProfileId) throws QException {
        // Every exception is logged and whatever was converted before the failure is returned,
        // possibly an empty list.
        List<TinyService> services = new ArrayList<>();
        try {
            List<ServiceJpa> jpaServices = systemConfigurationManager.getServices(branchProfileId);
            for (ServiceJpa jpa : jpaServices) {
                TinyService dto = new TinyService();
                dto.setId(jpa.getId());
                dto.setInternalName(jpa.getInternalName());
                services.add(dto);
            }
            return services;
        } catch (Exception e) {
            log.error("Could not read available branches", ExceptionUtil.getQStackTrace(e));
            return services;
        }
    }

    @Override
    public List<TinyQueue> getQueues(Integer branchProfileId) throws QException {
        List<TinyQueue> result = new ArrayList<>();
        List<QueueJpa> queues = queueDao.findQueuesForBranchProfile(branchProfileId);
        for (QueueJpa queue : queues) {
            TinyQueue tinyQueue = new TinyQueue();
            tinyQueue.setName(queue.getName());
            tinyQueue.setId(queue.getId());
            result.add(tinyQueue);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validateFilename(String filename) throws QException {
        return surfaceServiceConverter.validateFilename(filename);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validateFontFamily(String fontFamily) throws QException {
        return fontConverter.validateFontFamily(fontFamily);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validateFontUrl(String fontUrl) throws QException {
        // Answers "true" only when the URL ends with one of the configured font extensions and
        // also passes urlValidator. A null type list or a null URL gives "false".
        Boolean isValid = Boolean.valueOf(false);
        String allowedFontTypes = fileService.getAllowedFontTypes();

        if (allowedFontTypes == null) {
            isValid = Boolean.valueOf(false);
        } else if (fontUrl != null) {
            for (String fontType : allowedFontTypes.split(",")) {
                if (fontUrl.endsWith(fontType)) {
                    isValid = urlValidator.isValid(fontUrl);
                    break;
                }
            }
        }
        return isValid.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getUnitIds(Integer deviceCode, Integer branchId) {
        // Starts empty so that a failed lookup still returns an empty list instead of null.
        List<String> unitIds = new ArrayList<>();
        try {
            unitIds = systemConfigurationManager.getUnitIdsForBranchAndDeviceCode(branchId, deviceCode);
        } catch (Exception e) {
            log.error("Failed to load unit IDs for device code {} and branch {}. Error: {}", deviceCode, branchId, e.getMessage());
        }

        return unitIds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getUnitIdsFromCentralQAgent(Integer deviceCode, Integer branchId) {

        // Any failure is logged and ends in the empty list returned at the bottom: an unknown
        // device code, a missing REST method, a proxy error or a JSON conversion error.
        try {
            // The device constant's name fills the {deviceType} placeholder of the target REST
            // path.
            String deviceType = DefaultDeviceType.getDeviceConstantByCode(deviceCode).getName();
            DeviceTypeRestContainer restDetails = getRestDetailsForDeviceCode(deviceCode);

            // Null means the code is neither a presentation, entry nor service point, so there is
            // no REST service to ask.
            if (restDetails != null) {

                String url = getRestUrlForUnitIds(branchId, deviceType, restDetails);

                // GET request with no body, wrapped as a proxy command so that the central agent
                // makes the REST call.
                Command cmd = CommandFactory.createRESTProxyCommand(url, "GET", null, null);
                // Passes the caller's host and user name along, so the central side can attribute
                // the proxied call to the original requester.
                String origin = SecurityUtil.getRemoteHost();
                cmd.setParameter("proxiedRemoteHost", origin);
                String principal = SecurityUtil.getCurrentUserName();
                cmd.setParameter("proxiedPrincipal", principal);
                // Sent to the peer named "central"; the reply is cast to QPResult, whose payload
                // holds a JSON array of units.
                QPResult result = (QPResult) webSocketServer.sendCommand("central", cmd);
                List<String> units = getUnitIdsFromJson(result, restDetails);

                return units;
            }
            log.error("Unknown method (for deviceId) in getUnitIdsFromCentralQAgent.");

        } catch (Exception e) {
            log.error("Error in getUnitIdsFromCentralQAgent", e);
        }

        return new ArrayList<>();
    }

    private String getRestUrlForUnitIds(Integer branchId, String deviceType, DeviceTypeRestContainer restDetails) throws NoSuchMethodException, SecurityException {
        // Joins the service base path with the method's sub-path. For example, base "/entrypoint"
        // plus "/7/t" gives "/entrypoint/7/t".
        return restDetails.getBasePath() + getMethodRestPath(branchId, deviceType, restDetails);
    }

    private String getMethodRestPath(Integer branchId, String deviceType, DeviceTypeRestContainer restDetails) throws NoSuchMethodException, SecurityException {
        // Looks up the service method by name with parameters (Integer, String). A different
        // signature throws NoSuchMethodException, and a missing @Path ends in a
        // NullPointerException; the caller turns either into an empty list.
        Method method = restDetails.getClazz().getMethod(restDetails.getMethodName(), Integer.class, String.class);
        String subPath = method.getAnnotation(Path.class).value();
        // Only literal {branchId} and {deviceType} placeholders are filled. For example,
        // "/{branchId}/x/{deviceType}" with branch 7 and type T becomes "/7/x/T"; other
        // placeholders stay as written.
        subPath = subPath.replace("{branchId}", branchId.toString());
        subPath = subPath.replace("{deviceType}", deviceType);
        return subPath;
    }

    /**
     * Maps a device category to its REST service: base path, method name and interface class.
     * Categories are tested in order presentation, entry, service; the first match wins and null
     * means none.
     */
    private DeviceTypeRestContainer getRestDetailsForDeviceCode(Integer deviceCode) {

        DeviceTypeRestContainer result = null;

        if (DefaultDeviceType.isPresentationPoint(deviceCode)) {
            result = new DeviceTypeRestContainer(deviceCode, "/digitalsignage", "getPresentationPointsByDeviceType", DigitalSignageService.class);
        } else if (DefaultDeviceType.isEntryPoint(deviceCode)) {
            result = new DeviceTypeRestContainer(deviceCode, "/entrypoint", "getEntryPointsByDeviceType", EntryPointService.class);
        } else if (DefaultDeviceType.isServicePoint(deviceCode)) {
            result = new DeviceTypeRestContainer(deviceCode, "/servicepoint", "getServicePointsByDeviceType", ServicePointService.class);
        }

        return result;

    }

    /**
     * Chooses the DTO type for parsing by the same category tests, then keeps only each unit's
     * unitId. An unmatched code returns an empty list.
     */
    private List<String> getUnitIdsFromJson(QPResult result, DeviceTypeRestContainer restDetails) {

        List<String> unitIds = new ArrayList<>();
        Integer deviceCode = restDetails.getDeviceCode();

        if (DefaultDeviceType.isEntryPoint(deviceCode)) {
            unitIds = getResultForEntryPoints(result);

        } else if (DefaultDeviceType.isPresentationPoint(deviceCode)) {
            unitIds = getResultForPresentationPoint(result);

        } else if (DefaultDeviceType.isServicePoint(deviceCode)) {
            unitIds = getResultForServicePoint(result);
        }

        return unitIds;
    }

    private List<String> getResultForServicePoint(QPResult result) {
        List<String> unitIds = new ArrayList<>();
        // The JSON payload is converted to a list of ServicePoint objects, and only their unit ids
        // are returned, in array order.
        List<ServicePoint> servicePoints = JsonUtil.convertArrayResult(result.getResult(), ServicePoint[].class, ServicePoint.class);
        for (ServicePoint servicePointItem : servicePoints) {
            unitIds.add(servicePointItem.getUnitId());
        }
        return unitIds;
    }

    private List<String> getResultForPresentationPoint(QPResult result) {
        List<String> unitIds = new ArrayList<>();
        // Same extraction as for service points, using the PresentationPoint type.
        List<PresentationPoint> displayPoints = JsonUtil.convertArrayResult(result.getResult(), PresentationPoint[].class, PresentationPoint.class);
        for (PresentationPoint displayPointItem : displayPoints) {
            unitIds.add(displayPointItem.getUnitId());
        }
        return unitIds;
    }

    private List<String> getResultForEntryPoints(QPResult result) {
        List<String> unitIds = new ArrayList<>();
        // Same extraction as for service points, using the EntryPoint type.
        List<EntryPoint> entryPoints = JsonUtil.convertArrayResult(result.getResult(), EntryPoint[].class, EntryPoint.class);
        for (EntryPoint entryPointItem : entryPoints) {
            unitIds.add(entryPointItem.getUnitId());
        }
        return unitIds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getImageUrls(SurfaceGroup sg) {
        try {
            // Both prefixes come from system parameters, so a missing parameter shows up as the
            // text "null" inside the URLs or as a caught exception.
            String surfaceApplicationContentPath = getSurfaceApplicationContentPath();
            String thumbernailServletRoot = getThumbnailServletRoot();

            List<String> urls;
            // We only want monochrome image files when creating tickets
            if (sg.equals(SurfaceGroup.TICKET)) {
                urls = fileService.getMonochromeBitmapImageFileNamesForUseInUrls(surfaceApplicationContentPath);
            } else {
                urls = fileService.getImageFilenamesForUseInUrls(surfaceApplicationContentPath);
            }
            // Rewrites the list in place. For example, root "/thumb/", path "sa/" and name "a.bmp"
            // give "/thumb/sa/a.bmp".
            for (int i = 0; i < urls.size(); i++) {
                urls.set(i, thumbernailServletRoot + surfaceApplicationContentPath + urls.get(i));
            }
            // Any exception, including a null surface group, yields an empty list.
            return urls;
        } catch (Exception e) {
            log.error("Could not read image file names", ExceptionUtil.getQStackTrace(e));
            return new ArrayList<>();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAudioUrls(String sortAsc) {
        try {
            List<String> urls = fileService.getAudioFilenamesForUseInUrls(AUDIO_PATH);
            // Each name gets AUDIO_PATH plus "/". For example, "beep.wav" becomes
            // "sound//beep.wav", which the comparators handle because they look only at the text
            // from the last slash.
            for (int i = 0; i < urls.size(); i++) {
                urls.set(i, AUDIO_PATH + "/" + urls.get(i));
            }

            // Any value other than "true" (ignoring case), including null, sorts in descending
            // order.
            Collections.sort(urls, Boolean.parseBoolean(sortAsc) ? ascComparator : descComparator);

            return urls;
        } catch (Exception e) {
            log.error("Could not read image file names", ExceptionUtil.getQStackTrace(e));
            return new ArrayList<>();
        }
    }

    /**
     * Compares only the text from the last "/" onward, slash included, ignoring case. For example,
     * ".../Beep.wav" against ".../alarm.wav" compares "/Beep.wav" with "/alarm.wav", so alarm
     * sorts first.
     */
    private Comparator<String> ascComparator = new Comparator<String>() {
        @Override
        public int compare(String url0, String url1) {
            String a0 = url0.lastIndexOf("/") > -1 ? url0.substring(url0.lastIndexOf("/"), url0.length()) : url0;
            String a1 = url1.lastIndexOf("/") > -1 ? url1.substring(url1.lastIndexOf("/"), url1.length()) : url1;
            return a0.compareToIgnoreCase(a1);
        }
    };

    /**
     * Same key as ascComparator with the operands swapped, which reverses the order.
     */
    private Comparator<String> descComparator = new Comparator<String>() {
        @Override
        public int compare(String url0, String url1) {
            String a0 = url0.lastIndexOf("/") > -1 ? url0.substring(url0.lastIndexOf("/"), url0.length()) : url0;
            String a1 = url1.lastIndexOf("/") > -1 ? url1.substring(url1.lastIndexOf("/"), url1.length()) : url1;
            return a1.compareToIgnoreCase(a0);
        }
    };



    /**
     * {@inheritDoc}
     */
    @Override
    public String readSupportedImageMimeTypes() {
        try {

            // Comma-separated extensions; StringUtils.split returns null for a null list, and the
            // resulting loop failure is caught and answered with "".
            String[] fileTypes = StringUtils.split(fileService.getAllowedImageTypes(), ',');
            // A HashSet removes duplicates when two extensions share one MIME type, but the joined
            // output has no fixed order.
            Set<String> mimeTypes = new HashSet<>();
            MimeTypes mimeTypeMap = MimeTypes.getInstance();
            for (String fileType : fileTypes) {
                if (null != fileType && !"".equals(fileType)) {
                    mimeTypes.add(mimeTypeMap.get(fileType.trim()));
                }
            }
            return StringUtils.join(mimeTypes.toArray(), ',');
        } catch (Exception e) {
            log.error("Could not read image mime types", ExceptionUtil.getQStackTrace(e));
            return "";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String readSupportedAudioMimeTypes() {
        try {
            // Audio types are split on spaces, not commas, and are neither trimmed nor checked for
            // empty entries before the MIME lookup.
            String[] fileTypes = StringUtils.split(fileService.getAllowedAudioTypes(), ' ');
            Set<String> mimeTypes = new HashSet<>();
            MimeTypes mimeTypeMap = MimeTypes.getInstance();
            for (String fileType : fileTypes) {
                mimeTypes.add(mimeTypeMap.get(fileType));
            }
            return StringUtils.join(mimeTypes.toArray(), ',');
        } catch (Exception e) {
            log.error("Could not read audio mime types", ExceptionUtil.getQStackTrace(e));
            return "";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String uploadImage(HttpServletRequest request, String filename, Integer deviceType) {
        try {
            // A null filename throws here; the catch below turns it into "false".
            String fileType = getFileType(filename);

            FileItem fileItem = getFileItemFromMultiPartRequest(request, "image");
            // All checks must pass before the body is read: a "image" part must exist, a device
            // type must be given, the name must be bare, and the extension must be allowed for
            // that device.
            if (fileItem == null || deviceType == null || !isPlainFileName(filename) || !isAllowedFileTypeForDevice(deviceType, fileType)) {
                return errorResponse();
            }

            byte[] imageData = getBytes(fileItem);
            // Uploads for the TP311X device type are accepted only when the bytes form a
            // monochrome bitmap, matching the ticket-only image listing in getImageUrls.
            if (deviceType.equals(DefaultDeviceType.TP311X.code) && !imageUtil.isDataMonochromeBitmap(imageData)) {
                return errorResponse();
            }

            String surfaceApplicationContentPath = getSurfaceApplicationContentPath();

            // Saved under the same content path that getImageUrls lists and deleteImage removes
            // from.
            fileService.saveFile(filename, surfaceApplicationContentPath, imageData);
            return successResponse();
        } catch (Exception e) {
            log.error("Could not save uploaded file to disc", ExceptionUtil.getQStackTrace(e));
            return errorResponse();
        }
    }

    private String getFileType(final String filename) {
        // Takes the text after the last dot, in lower case. For example, "Logo.PNG" gives "png";
        // with no dot, lastIndexOf gives -1, so the whole name is returned in lower case.
        return filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
    }

    private boolean isPlainFileName(final String filename) {
        // Accepts only a non-empty bare name: no "." or "..", no forward or back slash and no NUL
        // character. Upload and delete methods apply it before FileService sees the name.
        return filename != null && !filename.isEmpty() && !".".equals(filename) && !"..".equals(filename) && filename.indexOf('/') < 0
                && filename.indexOf('\\') < 0 && filename.indexOf('\0') < 0;
    }

    private boolean isAllowedFileTypeForDevice(final Integer deviceType, String fileType) throws QException {
        // Plain List membership, so the extension must equal an entry exactly; getFileType has
        // already put it in lower case.
        return fileService.getAllowedImageTypes(deviceType).contains(fileType);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected FileItem getFileItemFromMultiPartRequest(HttpServletRequest request, String paramName) throws FileUploadException {
        // Parses the whole multipart body and returns the first file part, not a form field, whose
        // field name equals paramName, or null if there is none.
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        List items = upload.parseRequest(request);
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            FileItem fileItem = (FileItem) iter.next();
            if (!fileItem.isFormField() && fileItem.getFieldName().equals(paramName)) {
                return fileItem;
            }
        }
        return null;
    }

    protected byte[] getBytes(FileItem fileItem) throws IOException {
        // Gives the uploaded item's full content as a byte array; the whole file is held in
        // memory.
        return IOUtils.toByteArray(new ByteArrayInputStream(fileItem.get()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String uploadFont(HttpServletRequest request, String filename) {
        try {
            String fileType = getFileType(filename);
            // Read before parsing the request because the duplicate check below needs it.
            String fontPath = getFontsPath();

            FileItem fileItem = getFileItemFromMultiPartRequest(request, "font");
            // Rejects a font whose path, fontPath plus separator plus name, already has a content
            // resource, so an upload never replaces an existing font file.
            if (fileItem == null || fileType == null || !isPlainFileName(filename) || !isAllowedFont(fileType) || isFontAlreadyUploaded(filename, fontPath)) {
                return errorResponse();
            }

            byte[] imageData = getBytes(fileItem);
            fileService.saveFile(filename, fontPath + File.separator, imageData);

            // Runs after the save so the new file is found by the media scan of resources without
            // a checksum.
            mediaManager.scanMediaRepoForResourcesWithoutChecksum();
            return successResponse();
        } catch (Exception e) {
            log.error("Could not save uploaded file to disc", ExceptionUtil.getQStackTrace(e));
            return errorResponse();
        }
    }

    private String errorResponse() {
        // Callers get "false" or "true" as strings, not booleans; runInChromeFrame reuses
        // successResponse to compare a parameter with "true".
        return Boolean.FALSE.toString();
    }

    private String successResponse() {
        return Boolean.TRUE.toString();
    }

    private boolean isFontAlreadyUploaded(final String filename, final String fontPath) throws QException {
        // Builds the lookup key the same way uploadFont builds the save location, so both refer to
        // one path.
        return contentResourceDao.getByFileName(fontPath + File.separator + filename) != null;
    }

    private boolean isAllowedFont(String fileType) throws QException {
        // Substring test on the configured type string, so any extension that appears anywhere in
        // that text passes.
        return fileService.getAllowedFontTypes().contains(fileType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontDTO createFont(FontDTO newFont) throws QException {
        return fontConverter.createFont(newFont);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontDTO getFontByFamily(String fontFamily) throws QException {
        return fontConverter.getFont(fontFamily);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontDTO getFont(Integer deviceTypeCode, Integer fontId) throws QException {
        return fontConverter.getFont(fontId, deviceTypeCode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontDTO updateFont(FontDTO newFont) throws QException {
        return fontConverter.updateFont(newFont);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FontDTO> getFonts(Integer deviceTypeCode) throws QException {
        return fontConverter.getAllFonts(deviceTypeCode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ContentResourceDTO> getFontContentResources() throws QException {
        return fontConverter.getFontContentResources();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IdAndNameDTO> deleteFont(Integer fontId) throws QException {
        // An empty result means the font was deleted; a non-empty one names the surface
        // applications still using it, and in that case nothing is removed.
        List<IdAndNameDTO> referencedBy = fontConverter.isFontUsedBySurfaceApplication(fontId);
        if (referencedBy.size() == 0) {
            // Files are removed for every style before the font entity, so a failure partway can
            // leave the entity in place with some files already gone.
            FontDTO toDelete = fontConverter.getFont(fontId);
            // Delete the font file (or files if several styles are present) from the file system
            for (FontStyleDTO fontStyleDTO : toDelete.getFontStyles()) {
                String fontFileToRemove = fontStyleDTO.getContentResource().getFilePath();
                // Only proceed if a filename is available
                if (fontFileToRemove != null && fontFileToRemove.length() > 0) {
                    fileService.deleteFile(fontFileToRemove, "");
                }
            }
            // Now delete the font object
            fontConverter.deleteFont(fontId);
        }
        return referencedBy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String deleteImage(String filePath) {
        Boolean success = Boolean.valueOf(false);
        try {
            // Keeps only the text after the last "/"; a path without a slash is used whole.
            String filename = filePath.substring(filePath.lastIndexOf('/') + 1);

            String surfaceApplicationContentPath = getSurfaceApplicationContentPath();

            // Deletes only when none of three spellings is in use: content path plus URL-encoded
            // name, content path plus raw name, and the given path. For example, "My Logo.png" is
            // also checked as "My+Logo.png", because URLEncoder turns spaces into "+".
            if (isPlainFileName(filename) && !isImageInUse(surfaceApplicationContentPath + URLEncoder.encode(filename, "UTF-8")) && !isImageInUse(surfaceApplicationContentPath + filename)
                    && !isImageInUse(filePath)) {
                success = fileService.deleteFile(filename, surfaceApplicationContentPath);
            }
        } catch (Exception e) {
            log.error("File " + filePath + " could not be deleted", ExceptionUtil.getQStackTrace(e));
        }
        // "false" covers a rejected name, an image in use, a failed delete and any exception.
        return success.toString();
    }

    /**
     * Checks if a given image is used by a widget or a surface application
     *
     * @param filePath
     *            The filePath to the image
     * @return true or false
     * @throws QException
     */
    private Boolean isImageInUse(String filePath) throws QException {
        // Short-circuits: widgets are asked only when no surface application uses the image.
        return surfaceServiceConverter.isImageInUseBySurfaceApplication(filePath) || webWidgetService.isImageUsedByWidget(filePath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String deleteAudio(String filePath) {
        Boolean success = Boolean.valueOf(false);
        try {
            // Only the bare name is used, and it is deleted from AUDIO_PATH wherever the given
            // path pointed.
            String filename = filePath.substring(filePath.lastIndexOf('/') + 1);
            if (isPlainFileName(filename)) {
                success = fileService.deleteFile(filename, AUDIO_PATH);
            }
        } catch (Exception e) {
            log.error("File " + filePath + " could not be deleted", ExceptionUtil.getQStackTrace(e));
        }
        return success.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String uploadAudio(HttpServletRequest request, String filename) {
        try {
            String fileType = getFileType(filename);
            // Name and type are checked before the request body is parsed, so a rejected upload is
            // never read.
            if (!isPlainFileName(filename) || !isAllowedAudioType(fileType)) {
                return errorResponse();
            }

            // If no "audio" part exists this is null, and the failure in getBytes is caught and
            // answered with "false".
            FileItem fileItem = getFileItemFromMultiPartRequest(request, "audio");

            byte[] imageData = getBytes(fileItem);
            fileService.saveFile(filename, AUDIO_PATH, imageData);
            return successResponse();
        } catch (Exception e) {
            log.error("Could not save uploaded file to disc", ExceptionUtil.getQStackTrace(e));
            return errorResponse();
        }
    }

    private boolean isAllowedAudioType(final String fileType) throws QException {
        // Substring test on the space-separated audio type string, consistent with
        // readSupportedAudioMimeTypes.
        return fileService.getAllowedAudioTypes().indexOf(fileType) != -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getButtonText(Integer serviceId, String targetLocale) {
        try {
            // Returns null instead of throwing when the service cannot be read.
            return systemConfigurationManager.getTranslatedServiceName(serviceId, targetLocale);
        } catch (QException e) {
            log.error("Could not fetch service with ID " + serviceId, ExceptionUtil.getQStackTrace(e));
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String readLanguage() {
        // When the parameter exists it replaces the JVM-wide default locale, which affects every
        // later Locale.getDefault() call in the process, not only this request.
        String systemLocale = centralSystemManager.getSystemParameterValueForDefaultAgentProfile("general.system.locale");
        if (systemLocale == null) {
            log.error("Couldn't find general parameter 'general.system.locale'. Will default to Java system default locale: '" + Locale.getDefault() + "'");
        } else {
            Locale.setDefault(new Locale(systemLocale));
        }

        // Falls back to the new default when the session gives no language code.
        Locale userLocale = Locale.getDefault();

        if (log.isDebugEnabled()) {
            log.debug("About to determine user locale. Default locale is '" + Locale.getDefault() + "'");
        }
        try {
            // A missing subject or session, or a non-String "lc" attribute, is only logged at
            // debug level and leaves the default locale in place.
            Subject subject = SecurityUtils.getSubject();
            Session session = subject.getSession();
            String languageCode = (String) session.getAttribute("lc");
            if (StringUtils.isNotBlank(languageCode)) {
                userLocale = new Locale(languageCode);
            }
        } catch (Exception e) {
            log.debug("Server was unable to determine the locale.", QException.getQPStackTrace(e));
        }

        if (log.isDebugEnabled()) {
            log.debug("Server determined user's locale to be " + userLocale.toString() + "'");
        }

        // Returns the locale of the bundle actually loaded, which can be less specific than
        // userLocale when no exact bundle exists.
        ResourceBundle bundle = UTF8BundleLoader.getBundle("surfaceEditorMessages", userLocale);
        return bundle.getLocale().toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLanguageDirection() {
        // Defaults to "LTR"; only a session attribute "rtl" equal to Boolean.TRUE switches the
        // direction.
        String direction = "LTR";
        try {
            Subject subject = SecurityUtils.getSubject();

            Session session = subject.getSession();
            Boolean rtl = (Boolean) session.getAttribute("rtl");

            if (rtl != null && rtl.booleanValue()) {
                direction = "RTL";
            }
        } catch (Exception e) {
            log.debug("Server was unable to determine the direction for the locale.", QException.getQPStackTrace(e));
        }
        return direction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCurrentUser() {
        // Joins first and last name with one space, so a missing part shows as "null".
        return SecurityUtil.getFirstName() + " " + SecurityUtil.getLastName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IdAndNameDTO> isReferenced(Integer surfaceApplicationId) throws QException {
        return surfaceServiceConverter.isReferenced(surfaceApplicationId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LanguageDto> getAvailableLocales() throws QException {
        return languageManager.getSystemLanguages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getAvailableSystemProperties() {
        // Anonymous HashSet subclass filled in its initializer; it returns a fixed set of five
        // ticket placeholder names with no set order.
        return new HashSet<String>() {
            {
                add(TicketTemplateSystemInformationType.DATE.getName());
                add(TicketTemplateSystemInformationType.SERVICE_NAME.getName());
                add(TicketTemplateSystemInformationType.TICKET_ID.getName());
                add(TicketTemplateSystemInformationType.TIME.getName());
                add(TicketTemplateSystemInformationType.MOBILE_FULL_URL.getName());
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<TicketLength> getAvailableTicketLengths() {
        // LinkedHashSet keeps SINGLE before DOUBLE in the returned order.
        return new LinkedHashSet<TicketLength>() {
            {
                add(TicketLength.SINGLE);
                add(TicketLength.DOUBLE);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String runInChromeFrame() {
        Boolean canRunInChromeFrame = Boolean.valueOf(false);
        // Only the exact text "true" enables the option; null, "TRUE" or any other value gives
        // "false".
        String runInChromeFrame = centralSystemManager.getSystemParameterValueForDefaultAgentProfile("se.browser.allow.chrome.frame");
        if (successResponse().equals(runInChromeFrame)) {
            canRunInChromeFrame = Boolean.valueOf(true);
        }
        return canRunInChromeFrame.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> createTicketPreview(HttpServletRequest request, String templateName) throws QException, IOException {
        List<String> filePaths = new ArrayList<>();
        // Template inputs come from the raw query string, not from servlet parameter parsing; see
        // getParametersFromRequest.
        Map<String, Serializable> parameters = getParametersFromRequest(request);
        int index = 0;
        for (byte[] data : ticketPreviewManager.renderPreview(parameters, templateName)) {
            // One bitmap per rendered page: the first is preview_T.bmp, then preview_T_1.bmp,
            // preview_T_2.bmp and so on. The returned list holds whatever saveFile gives back for
            // each file.
            filePaths.add(fileService.saveFile("preview_" + templateName + (index > 0 ? "_" + index : "") + ".bmp", TICKET_PREVIEW_FOLDER, data));
            index++;
        }
        return filePaths;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IdAndNameDTO> getAvailableMarkTypes() throws QException {
        List<MarkTypeJpa> markTypes = markTypeManager.getMarkTypes();
        List<IdAndNameDTO> result = new ArrayList<>();

        for (MarkTypeJpa markTypeItem : markTypes) {
            IdAndNameDTO resultItem = new IdAndNameDTO(markTypeItem.getId(), markTypeItem.getName());
            result.add(resultItem);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IdAndNameDTO> getAvailableMarks(Integer markTypeId) throws QException {
        // An unknown mark type id, returned as null, gives an empty list instead of an error.
        MarkTypeDto mark = markManager.getMark(markTypeId);
        List<IdAndNameDTO> result = new ArrayList<>();
        if (mark != null) {
            for (MarkDto markItem : mark.getMarks()) {
                IdAndNameDTO resultItem = new IdAndNameDTO(markItem.getId(), markItem.getName());
                result.add(resultItem);
            }
        }

        return result;
    }

    private String getFontsPath() {
        // Folder for uploaded fonts; uploadFont appends a separator and the file name.
        return centralSystemManager.getSystemParameterValueForDefaultAgentProfile("media.content.fontsPath");
    }

    protected String getSurfaceApplicationContentPath() {
        // Folder for surface images, shared by uploadImage, getImageUrls and deleteImage.
        return centralSystemManager.getSystemParameterValueForDefaultAgentProfile("media.content.surfaceApplicationContentPath");
    }

    /**
     * URL prefix that getImageUrls puts before the content path so clients load images through the
     * thumbnail servlet.
     */
    private String getThumbnailServletRoot() {
        return centralSystemManager.getSystemParameterValueForDefaultAgentProfile("media.content.thumbnailServletRoot");
    }

    private Map<String, Serializable> getParametersFromRequest(HttpServletRequest request) {
        Map<String, Serializable> parameterMap = new HashMap<>();
        String queryString = request.getQueryString();

        if (queryString != null && queryString.length() > 0) {
            // Splits on "&", then on the first "=" only, so values may contain "=". Parts without
            // "=" are skipped and a repeated key keeps its last value. For example,
            // "a=1&b=x%20y&c" gives a="1" and b="x y".
            String[] parts = queryString.split("&");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (part != null && part.contains("=")) {
                    String[] keyAndEntry = part.split("=", 2);
                    String key = keyAndEntry[0];
                    String value = keyAndEntry[1];
                    try {
                        // Only values are URL-decoded; keys are stored exactly as they appear in
                        // the query string.
                        String decodedValue = URLDecoder.decode(value, "UTF-8");
                        parameterMap.put(key, decodedValue);
                    } catch (UnsupportedEncodingException e) {
                        if (log.isDebugEnabled()) {
                            log.debug("Unable to parse HTTP query parameter as UTF8 for key {} and value {}", key, value);
                        }
                    }
                }
            }
        }
        return parameterMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SurfaceResolutionDTO> getAvailableResolutions(Integer deviceTypeId) throws QException {
        // The methods below pass resolution queries and changes straight to SurfaceTypeManager
        // without further checks.
        return this.surfaceTypeManager.getAllowedResolutionsForDeviceType(deviceTypeId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TinySurfaceType> getSurfaceTypesWithCustomResolutions() throws QException {
        return this.surfaceTypeManager.getSurfaceTypesWithCustomResolutions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addSurfaceTypeResolution(Integer deviceTypeId, SurfaceResolutionDTO surfaceResolution) throws QException {
        this.surfaceTypeManager.addSurfaceTypeResolution(deviceTypeId, surfaceResolution);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeSurfaceTypeResolution(Integer deviceTypeId, SurfaceResolutionDTO surfaceResolution) throws QException {
        this.surfaceTypeManager.removeSurfaceTypeResolution(deviceTypeId, surfaceResolution);

    }

    /**
     * Protected accessors let a subclass replace the FileService and ImageUtil that the upload,
     * listing and delete methods use.
     */
    protected FileService getFileService() {
        return fileService;
    }

    protected void setFileService(FileService fileService) {
        this.fileService = fileService;
    }

    protected ImageUtil getImageUtil() {
        return imageUtil;
    }

    protected void setImageUtil(ImageUtil imageUtil) {
        this.imageUtil = imageUtil;
    }

    /**
     * Public setter replaces the injected WebSocketServer that getUnitIdsFromCentralQAgent uses to
     * reach the central peer.
     */
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }

}
