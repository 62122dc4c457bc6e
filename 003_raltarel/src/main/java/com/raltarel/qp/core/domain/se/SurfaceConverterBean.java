/*
 * Converts surfaces between their JPA entities and SurfaceDto objects, and runs their create,
 * save, load, list and delete through VerticalMessageDao and SurfaceCentralDao. A save goes from
 * the DTO through transformSurfaceApplicationJpa, which cleans the HTML with Jsoup and resolves
 * the branch profile and the resolution. The entity is then created or updated, the agent
 * timestamps are bumped, and the stored entity is converted back to a DTO. Everywhere, the choice
 * between SurfaceTicket and SurfaceApplication follows whether the surface type's allowed group is
 * TICKET, so the entity subclass and the type group must agree or the casts fail.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.api.domain.SurfaceComponentTemplateDto;
import com.raltarel.qp.api.domain.SurfaceDto;
import com.raltarel.qp.api.domain.SurfaceResolutionDTO;
import com.raltarel.qp.api.domain.SurfaceTypeDto;
import com.raltarel.qp.cfm.manager.UnitParameterUtil;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.SystemConfigurationManager;
import com.raltarel.qp.core.domain.cfm.UnitParameterDao;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(SurfaceConverter.class)
public class SurfaceConverterBean implements SurfaceConverter {
    private static final Logger log = LoggerFactory.getLogger(SurfaceConverterBean.class);

    @EJB
    private SystemConfigurationManager systemConfigurationManager;
    @EJB
    private WebWidgetService webWidgetService;
    @EJB
    private VerticalMessageDao verticalMessageDao;
    @EJB
    private SurfaceCentralDao surfaceCentralDao;
    @EJB
    private CentralSystemManager centralSystemManager;
    @EJB
    private UnitParameterDao unitParameterDao;
    @EJB
    private SurfaceResolutionDao surfaceResolutionDao;
    @EJB
    private ConfigurationTimestampManager configurationTimestampManager;
    /**
     * Created eagerly here instead of being injected; setUnitParameterUtil can swap it.
     */
    private UnitParameterUtil unitParameterUtil = new UnitParameterUtil();

    /**
     * With an id, the existing entity is loaded and overwritten. Without one, a SurfaceTicket or
     * SurfaceApplication is chosen by the DTO type's group and given the SurfaceType fetched by
     * that type's id. Any exception inside the try, a QException included, is logged and replaced
     * by QException E10001.
     */
    @Override
    public SurfaceDto saveApplication(SurfaceDto surfaceDto) throws QException {
        Surface surfaceJpaToSave = null;
        try {
            if (surfaceDto.getId() != null) {
                // Load
                surfaceJpaToSave = verticalMessageDao.getTouchScreenApplication(surfaceDto.getId());
            } else {
                // Save as new
                if (surfaceDto.getSurfaceType().getAllowedSurfaceGroup().equals(SurfaceGroup.TICKET)) {
                    surfaceJpaToSave = new SurfaceTicket();
                } else {
                    surfaceJpaToSave = new SurfaceApplication();
                }
                SurfaceType surfaceType = verticalMessageDao.getSurfaceType(surfaceDto.getSurfaceType().getId());
                surfaceJpaToSave.setSurfaceType(surfaceType);
            }
            // Update jpa object with the value from DTO object
            transformSurfaceApplicationJpa(surfaceDto, surfaceJpaToSave);

            // Decided by the entity's id, not the DTO's: a freshly built entity has none and is
            // created, while a loaded one is updated.
            if (surfaceJpaToSave.getId() == null) {
                surfaceCentralDao.create(surfaceJpaToSave);
            } else {
                surfaceCentralDao.update(surfaceJpaToSave);
            }
            // Runs only after create or update has returned, so agents are signalled only once the
            // change is stored.
            updateTimestampsForSurface(surfaceJpaToSave);
        } catch (Exception e) {
            log.error("Could not save surface", ExceptionUtil.getQStackTrace(e));
            throw new QException(QExceptionCode.E10001);
        }
        // Outside the try, so a failure while converting back propagates unchanged instead of
        // becoming E10001.
        return transformSurfaceApplicationToDto(surfaceJpaToSave);
    }

    /**
     * Marks agent configuration groups as changed. Tickets bump TICKET_TEMPLATE, applications bump
     * SURFACE_APPLICATION, and MEDIA is bumped for every surface.
     */
    private void updateTimestampsForSurface(Surface surface) throws QException {
        if (surface instanceof SurfaceTicket) {
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.TICKET_TEMPLATE);
        } else if (surface instanceof SurfaceApplication) {
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.SURFACE_APPLICATION);
        }
        // A surface saved will also affect any graphics used by the surface it self.
        configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.MEDIA);
    }

    /**
     * Builds an unsaved surface for the device type and persists nothing. The DTO has a null id,
     * so a later saveApplication creates it. The HTML is an empty string, so later cleaning has
     * input to parse, and the group of the found surface type picks ticket or application.
     */
    @Override
    public SurfaceDto createApplication(Integer deviceTypeCode, SurfaceResolutionDTO resolution) throws QException {
        // Pick one surface type that has the given device type
        SurfaceType surfaceType = verticalMessageDao.findSurfaceTypeByAllowedDevice(deviceTypeCode);

        // Create a new application and set default values
        Surface tsa;
        if (surfaceType.getAllowedSurfaceGroup().equals(SurfaceGroup.TICKET)) {
            tsa = new SurfaceTicket();
        } else {
            tsa = new SurfaceApplication();
        }

        tsa.setSurfaceType(surfaceType);
        tsa.setHtml("");

        setSurfaceResolution(tsa, resolution);

        return transformSurfaceApplicationToDto(tsa);
    }

    /**
     * Attaches a new, unpersisted resolution entity with the requested size; on save,
     * transformSurfaceApplicationJpa replaces it with one from SurfaceResolutionDao.
     */
    private void setSurfaceResolution(Surface surface, SurfaceResolutionDTO resolution) {
        SurfaceResolutionJpa resolutionJpa = new SurfaceResolutionJpa();
        resolutionJpa.setScreenWidth(resolution.getWidth());
        resolutionJpa.setScreenHeight(resolution.getHeight());
        surface.setSurfaceResolution(resolutionJpa);

    }

    /**
     * Loads by id and converts; failures are logged and rethrown as they are.
     */
    @Override
    public SurfaceDto loadApplication(Integer applicationId) throws QException {
        try {
            Surface tsa = verticalMessageDao.getTouchScreenApplication(applicationId);
            tsa.setHtml(tsa.getHtml());
            return transformSurfaceApplicationToDto(tsa);
        } catch (Exception e) {
            log.error("Could not load application", ExceptionUtil.getQStackTrace(e));
            throw e;
        }
    }

    /**
     * Returns what the DAO reports as referencing the surface. Since the method declares no
     * checked exception, any failure is logged and rethrown as an unchecked IllegalStateException
     * that keeps the cause.
     */
    @Override
    public CFMEntityReferencesDTO deleteApplication(Integer applicationId) {
        CFMEntityReferencesDTO references = null;
        try {
            references = verticalMessageDao.deleteTouchScreenApplication(applicationId);
        } catch (Exception e) {
            log.error("Delete application failed", ExceptionUtil.getQStackTrace(e));
            throw new IllegalStateException("Delete application failed", e);
        }

        return references;
    }

    @Override
    public Set<SurfaceGroup> getAvailableSurfaceGroups() throws QException {
        return verticalMessageDao.getAllSurfaceGroups();
    }

    @Override
    public List<SurfaceTypeDto> getAvailableSurfaceTypes(SurfaceGroup surfaceGroup) throws QException {
        return transformSurfaceTypesToDtos(verticalMessageDao.findSurfaceTypesBySurfaceGroup(surfaceGroup));
    }

    private List<SurfaceTypeDto> transformSurfaceTypesToDtos(List<SurfaceType> surfaceTypes) {
        List<SurfaceTypeDto> surfaceTypeDtos = new ArrayList<SurfaceTypeDto>();
        for (SurfaceType surfaceType : surfaceTypes) {
            surfaceTypeDtos.add(transformSurfaceTypeToDto(surfaceType));
        }
        return surfaceTypeDtos;
    }

    /**
     * Never throws: any failure is logged with the device type and yields an empty list, so
     * callers cannot tell an error apart from no applications.
     */
    @Override
    public List<SurfaceDto> getAvailableApplications(Integer deviceTypeCode) {
        try {
            return transformSurfaceApplicationToDtos(verticalMessageDao.findTouchScreenApplicationsByDeviceTypeCode(deviceTypeCode));
        } catch (Exception e) {
            log.error("Could not load surface applications for device type ID " + deviceTypeCode, ExceptionUtil.getQStackTrace(e));
            return new ArrayList<SurfaceDto>();
        }
    }

    private List<SurfaceDto> transformSurfaceApplicationToDtos(List<Surface> surfaces) {
        List<SurfaceDto> surfaceDtos = new ArrayList<SurfaceDto>();
        for (Surface surface : surfaces) {
            surfaceDtos.add(transformSurfaceApplicationToDto(surface));
        }
        return surfaceDtos;
    }

    /**
     * Answers with the string "true" only when getSurfaceApplication throws for the name, whatever
     * the reason; when the lookup returns normally it answers "false".
     */
    @Override
    public String validateFilename(String fileName) throws QException {
        Boolean isValid = false;
        try {
            verticalMessageDao.getSurfaceApplication(fileName);
        } catch (Exception e) {
            isValid = true;
        }
        return isValid.toString();
    }

    @Override
    public Boolean isImageInUseBySurfaceApplication(String imagePath) throws QException {
        return verticalMessageDao.isImageUsedBySurfaceApplication(imagePath);
    }

    /**
     * Each entry carries the surface's own id and the name of one referrer. A null or negative id
     * skips the query and returns an empty list.
     */
    @Override
    public List<IdAndNameDTO> isReferenced(Integer applicationId) throws QException {
        List<IdAndNameDTO> referencedBy = new ArrayList<IdAndNameDTO>();
        if (applicationId != null && applicationId >= 0) {
            CFMEntityReferencesDTO surfaceReferences = verticalMessageDao.isReferenced(applicationId);
            referencedBy = getSurfaceReferences(applicationId, surfaceReferences);
        }

        return referencedBy;
    }

    /**
     * The result lists services, then global units, equipment profile units, branch units and
     * playlists. An empty references object yields an empty list, and null sublists are skipped.
     */
    private List<IdAndNameDTO> getSurfaceReferences(Integer applicationId, CFMEntityReferencesDTO surfaceReferences) {
        List<IdAndNameDTO> references = new ArrayList<>();
        if (!surfaceReferences.isEmpty()) {
            addReferencesFromList(applicationId, references, surfaceReferences.getReferencedServices());
            addReferencesFromList(applicationId, references, surfaceReferences.getReferencedGlobalUnits());
            addReferencesFromMap(applicationId, references, surfaceReferences.getReferencedEquipmentProfileUnits());
            addReferencesFromMap(applicationId, references, surfaceReferences.getReferencedBranchUnits());
            addReferencesFromList(applicationId, references, surfaceReferences.getReferencedPlaylists());
        }
        return references;
    }

    /**
     * Flattens profile-to-units maps into "profile:unit" names. For example, {"Main": ["K1",
     * "K2"]} adds "Main:K1" and "Main:K2"; profiles come in the map's key iteration order.
     */
    private void addReferencesFromMap(Integer applicationId, List<IdAndNameDTO> referencesList, Map<String, List<String>> references) {
        if (references != null) {
            for (String profileName : references.keySet()) {
                for (String unitName : references.get(profileName)) {
                    referencesList.add(new IdAndNameDTO(applicationId, profileName + ":" + unitName));
                }
            }
        }
    }

    /**
     * Adds one entry per name, in list order.
     */
    private void addReferencesFromList(Integer applicationId, List<IdAndNameDTO> referencesList, List<String> references) {
        if (references != null) {
            for (String serviceName : references) {
                referencesList.add(new IdAndNameDTO(applicationId, serviceName));
            }
        }
    }

    /**
     * Passes straight to the DAO; unlike saveApplication, no agent timestamp is bumped here.
     */
    @Override
    public void saveWidgetAttribute(String surfaceApplicationName, String componentId, WidgetAdapter widgetAdapter) throws QException {
        verticalMessageDao.saveWidgetAttribute(surfaceApplicationName, componentId, widgetAdapter);
    }

    /**
     * Subtype fields are read by casting on the type's group. A TICKET type must sit on a
     * SurfaceTicket and any other group on a SurfaceApplication, or a ClassCastException follows;
     * the surface type must not be null.
     */
    private SurfaceDto transformSurfaceApplicationToDto(Surface original) {
        SurfaceDto surfaceDto = new SurfaceDto();
        surfaceDto.setId(original.getId());
        surfaceDto.setName(original.getName());
        surfaceDto.setSurfaceType(transformSurfaceTypeToDto(original.getSurfaceType()));
        surfaceDto.setHtml(original.getHtml());
        surfaceDto.setHasVerticalMessage(original.isHasVerticalMessage());
        surfaceDto.setModifyTime(original.getModifyTime());
        surfaceDto.setIdSequence(original.getIdSequence());
        boolean isTicket = original.getSurfaceType().getAllowedSurfaceGroup().equals(SurfaceGroup.TICKET);

        if (isTicket) {
            surfaceDto.setTicketLength(((SurfaceTicket) original).getTicketLength());
        } else {
            // The branch profile is optional; without one, the DTO's branch profile stays unset.
            boolean isBranchProfileNull = ((SurfaceApplication) original).getBranchProfile() == null;
            if (!isBranchProfileNull) {
                surfaceDto.setBranchProfile(new IdAndNameDTO(((SurfaceApplication) original).getBranchProfile().getId(),
                        ((SurfaceApplication) original).getBranchProfile().getName()));
            }
            surfaceDto.setTimeBeforeRestart(((SurfaceApplication) original).getTimeBeforeRestart());
            surfaceDto.setCallpageEnabled(((SurfaceApplication) original).getCallpageEnabled());
            surfaceDto.setChannelplayerEnabled(((SurfaceApplication) original).getChannelplayerEnabled());
        }
        surfaceDto.setScreenWidth(original.getScreenWidth());
        surfaceDto.setScreenHeight(original.getScreenHeight());

        return surfaceDto;
    }

    /**
     * Copies the surface type, including DTO copies of its allowed component templates.
     */
    private SurfaceTypeDto transformSurfaceTypeToDto(SurfaceType surfaceType) {
        SurfaceTypeDto surfaceTypeDto = new SurfaceTypeDto();
        surfaceTypeDto.setId(surfaceType.getId());
        surfaceTypeDto.setAllowedComponents(transformAllowedComponentsToDtos(surfaceType.getAllowedComponents()));
        surfaceTypeDto.setAllowedSurfaceGroup(surfaceType.getAllowedSurfaceGroup());
        surfaceTypeDto.setAllowedDevice(surfaceType.getAllowedDevice());
        surfaceTypeDto.setMultiPage(surfaceType.getMultiPage());
        return surfaceTypeDto;
    }

    /**
     * Each template becomes a new DTO. The result is a HashSet, so its iteration order is
     * unspecified.
     */
    private Set<SurfaceComponentTemplateDto> transformAllowedComponentsToDtos(Set<SurfaceComponentTemplate> allowedComponents) {
        Set<SurfaceComponentTemplateDto> surfaceComponentTemplateDtos = new HashSet<SurfaceComponentTemplateDto>();
        for (SurfaceComponentTemplate surfaceComponentTemplate : allowedComponents) {
            SurfaceComponentTemplateDto surfaceComponentTemplateDto = new SurfaceComponentTemplateDto();
            surfaceComponentTemplateDto.setHtmlContent(surfaceComponentTemplate.getHtmlContent());
            surfaceComponentTemplateDto.setSurfaceComponentProperties(surfaceComponentTemplate.getSurfaceComponentProperties());
            surfaceComponentTemplateDto.setMultipleInstancesPerPage(surfaceComponentTemplate.getMultipleInstancesPerPage());
            surfaceComponentTemplateDto.setMultipleInstancesPerApp(surfaceComponentTemplate.getMultipleInstancesPerApp());
            surfaceComponentTemplateDto.setType(surfaceComponentTemplate.getType());
            surfaceComponentTemplateDtos.add(surfaceComponentTemplateDto);
        }
        return surfaceComponentTemplateDtos;
    }

    /**
     * Copies the editable fields from the UI DTO onto an entity that already has its SurfaceType.
     * The branch profile step tests the DTO's group, while the subtype step tests the entity's
     * group; both must match the entity's subclass. The modify time is always set to now.
     */
    protected void transformSurfaceApplicationJpa(SurfaceDto surfaceDtoFromUI, Surface surfaceToPopulate) throws QException {

        if (!surfaceDtoFromUI.getSurfaceType().getAllowedSurfaceGroup().equals(SurfaceGroup.TICKET)) {
            // The branch profile is replaced only when the DTO names one with an id; otherwise the
            // entity keeps its current profile, which is none for a new surface.
            if (surfaceDtoFromUI.getBranchProfile() != null && surfaceDtoFromUI.getBranchProfile().getId() != null) {
                // Load branchProfileJpa from the DB and assign it
                BranchProfileJpa branchProfileJpa = systemConfigurationManager
                        .findBranchProfile(surfaceDtoFromUI.getBranchProfile().getId());
                ((SurfaceApplication) surfaceToPopulate).setBranchProfile(branchProfileJpa);
            }
        }

        // The Jsoup.parse function will generate <html>, <head> and <body> elements even though the html doesn't contains these elements.
        // But since we only need the <body> we get its HTML before saving it to the DB
        surfaceToPopulate.setHtml(cleanHtml(surfaceDtoFromUI.getHtml()));

        surfaceToPopulate.setName(surfaceDtoFromUI.getName());

        surfaceToPopulate.setHasVerticalMessage(surfaceDtoFromUI.isHasVerticalMessage());
        surfaceToPopulate.setModifyTime(new Date());

        // Reuses or creates a resolution entity for the DTO's width and height rather than storing
        // the two numbers directly.
        SurfaceResolutionJpa surfaceResolutionJpa = surfaceResolutionDao.findOrCreateSurfaceResolution(surfaceDtoFromUI.getScreenWidth(),
                surfaceDtoFromUI.getScreenHeight());
        surfaceToPopulate.setSurfaceResolution(surfaceResolutionJpa);
        if (surfaceToPopulate.getSurfaceType().getAllowedSurfaceGroup().equals(SurfaceGroup.TICKET)) {
            ((SurfaceTicket) surfaceToPopulate).setTicketLength(surfaceDtoFromUI.getTicketLength());
        } else {
            // Only in surfaceApplication
            ((SurfaceApplication) surfaceToPopulate).setTimeBeforeRestart(surfaceDtoFromUI.getTimeBeforeRestart());
            ((SurfaceApplication) surfaceToPopulate).setCallpageEnabled(surfaceDtoFromUI.getCallpageEnabled());
            ((SurfaceApplication) surfaceToPopulate).setChannelplayerEnabled(surfaceDtoFromUI.getChannelplayerEnabled());
        }
    }

    /**
     * Read afresh from the default agent profile on every call.
     */
    private String getThumbnailServletRoot() {
        return centralSystemManager.getSystemParameterValueForDefaultAgentProfile("media.content.thumbnailServletRoot");
    }

    /**
     * Rewrites the style attribute of every element whose id contains "canvas". Declarations are
     * kept or dropped by how many ":" parts they split into and whether both name and value are
     * non-empty. In the longer case, the name must also be recognised by CSS.getAttribute.
     * Background-image values are pointed at the thumbnail servlet.
     */
    private String cleanHtml(String html) throws QException {

        Document dirtyDoc = Jsoup.parse(html);

        // Both prefixes are read once here, before the loop, not once per element.
        String surfaceApplicationContentPath = getSurfaceApplicationContentPath();
        String thumbernailServletRoot = getThumbnailServletRoot();
        for (Element canvas : dirtyDoc.select("[id*=canvas]")) {
            if (canvas != null) {
                String dirtyStyle = canvas.attr("style");
                String cleanStyle = "";
                if (null != dirtyStyle && !"".equals(dirtyStyle)) {
                    // Gives one entry per declaration; empty entries, such as the one after a
                    // trailing ";", are skipped below.
                    String[] cssProps = dirtyStyle.split(";");
                    for (int i = 0; i < cssProps.length; i++) {
                        String dirtyCSSProp = cssProps[i];
                        if (!"".equals(dirtyCSSProp)) {
                            // Values that contain ":" split into extra parts; the background-image
                            // branch joins every part after the first and so drops those colons.
                            String[] styleProperty = dirtyCSSProp.split(":");
                            if (null != styleProperty && styleProperty.length > CSS.Attribute.CSS_STYLE_PROPERTY_LENGTH
                                    && !"".equals(styleProperty[0]) && !"".equals(styleProperty[1])) {
                                String key = styleProperty[0].toLowerCase().trim();
                                CSS.Attribute attrib = CSS.getAttribute(key);
                                if (attrib != null) {
                                    if (CSS.getAttribute(key).equals(CSS.Attribute.BACKGROUND_IMAGE)) {
                                        // Point background images to the thumbnail servlet
                                        if (styleProperty[1] != null && !styleProperty[1].equals("") && !styleProperty[1].equals("none")) {
                                            String value = "";
                                            // Example: " url(/media/img/a.png)" is cut by
                                            // getImageSource to "a.png)". The result is "url(" +
                                            // servlet root + content path + "a.png)", with the
                                            // closing parenthesis carried over from the original
                                            // value.
                                            for (int j = 1; j < styleProperty.length; j++) {
                                                value += styleProperty[j];
                                            }
                                            value = getImageSource(value);
                                            value = "url(" + thumbernailServletRoot + surfaceApplicationContentPath + value;
                                            // The rewritten declaration already ends with ";", so
                                            // the next line appends it without adding another.
                                            cssProps[i] = key + ": " + value + ";";
                                        }
                                        cleanStyle += cssProps[i];
                                    } else {
                                        // Other recognised properties are kept as written, with
                                        // their ";" restored.
                                        cleanStyle += cssProps[i] + ";";
                                    }
                                }
                            } else if (null != styleProperty
                                    && styleProperty.length == CSS.Attribute.CSS_STYLE_PROPERTY_LENGTH
                                    && !"".equals(styleProperty[0]) && !"".equals(styleProperty[1])) {
                                // This branch keeps declarations that split into exactly the base
                                // number of parts, without consulting CSS.getAttribute.
                                cleanStyle += cssProps[i] + ";";
                            }
                        }
                    }
                }
                // Elements whose style was missing or empty end up with an empty style attribute.
                canvas.attr("style", cleanStyle);
            }
        }
        // With pretty printing off, Jsoup does not reindent or rewrap the markup before it is
        // stored.
        dirtyDoc.outputSettings().prettyPrint(false);
        return dirtyDoc.body().html();
    }

    private String getSurfaceApplicationContentPath() {
        return centralSystemManager
                .getSystemParameterValueForDefaultAgentProfile("media.content.surfaceApplicationContentPath");
    }

    /**
     * Keeps only the text after the last "/", so "/media/img/a.png)" becomes "a.png)"; a string
     * without "/" comes back unchanged.
     */
    private String getImageSource(String src) {
        if (src.contains("/")) {
            src = src.substring(src.lastIndexOf("/") + 1);
        }
        return src;
    }

    /**
     * These setters replace the injected collaborators, so the bean can also be wired outside the
     * container.
     */
    public void setUnitParameterUtil(UnitParameterUtil unitParameterUtil) {
        this.unitParameterUtil = unitParameterUtil;
    }

    public void setVerticalMessageDao(VerticalMessageDao verticalMessageDao) {
        this.verticalMessageDao = verticalMessageDao;
    }

    public void setUnitParameterDao(UnitParameterDao unitParameterDao) {
        this.unitParameterDao = unitParameterDao;
    }

    protected void setSurfaceResolutionDao(SurfaceResolutionDao surfaceResolutionDao) {
        this.surfaceResolutionDao = surfaceResolutionDao;
    }

    protected void setSystemConfigurationManager(SystemConfigurationManager systemConfigurationManager) {
        this.systemConfigurationManager = systemConfigurationManager;
    }

    protected void setCentralSystemManager(CentralSystemManager centralSystemManager) {
        this.centralSystemManager = centralSystemManager;
    }

    protected void setWebWidgetService(WebWidgetService webWidgetService) {
        this.webWidgetService = webWidgetService;
    }

}
