/*
 * Declares the JAX-RS contract for the surface editor, rooted at /surfaceeditor. It covers surface
 * applications and tickets, fonts, image and audio files, widget settings and per-device-type
 * resolutions, plus lookups such as branch profiles, services, queues, locales and mark types.
 * Each method binds only an HTTP verb, a URL template and media types, and an implementing class
 * supplies the behaviour. JAX-RS annotation inheritance applies: if a class method carries any
 * JAX-RS annotation of its own, all the annotations declared here for that method are ignored.
 */
package com.raltarel.qp.api;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyBranchProfile;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyService;
import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.api.domain.SurfaceComponentTemplateDto;
import com.raltarel.qp.api.domain.SurfaceDto;
import com.raltarel.qp.api.domain.SurfaceResolutionDTO;
import com.raltarel.qp.api.domain.SurfaceTypeDto;
import com.raltarel.qp.api.domain.TinySurfaceType;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.core.domain.cms.ContentResourceDTO;
import com.raltarel.qp.core.domain.cms.FontDTO;
import com.raltarel.qp.core.domain.lang.LanguageDto;
import com.raltarel.qp.core.domain.se.TicketLength;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Every path below is appended to this root, so saveApplication answers at
 * /surfaceeditor/surfaceApplication/save under the application's base path.
 */
@Path ("/surfaceeditor")
public interface SurfaceEditorRestEndpoint {

    // The unannotated SurfaceDto parameter is the request entity, read from the JSON body. The
    // literal segment save does not clash with the {applicationId} template, because that template
    // is mapped only for GET and DELETE.
    @POST
    @Path ("/surfaceApplication/save")
    @Produces (MediaType.APPLICATION_JSON)
    @Consumes (MediaType.APPLICATION_JSON)
    SurfaceDto saveApplication(SurfaceDto se) throws QException;

    // Both inputs come from the URL and there is no request body. JAX-RS turns the resolution
    // segment into a SurfaceResolutionDTO through its standard string conversion: a String
    // constructor, a static valueOf or fromString, or a registered ParamConverter. If that
    // conversion of a path parameter fails, the runtime answers 404.
    @POST
    @Path ("/surfaceApplication/create/{deviceTypeCode}/resolution/{resolution}")
    @Produces (MediaType.APPLICATION_JSON)
    SurfaceDto createApplication(@PathParam ("deviceTypeCode") Integer deviceTypeCode, @PathParam ("resolution") SurfaceResolutionDTO resolution)
            throws QException;

    // GET here and DELETE below share this template and are told apart only by the verb. An
    // applicationId that does not parse as Integer fails before the method is reached.
    @GET
    @Path ("/surfaceApplication/{applicationId}")
    @Produces (MediaType.APPLICATION_JSON)
    SurfaceDto loadApplication(@PathParam ("applicationId") Integer applicationId) throws QException;

    @DELETE
    @Path ("/surfaceApplication/{applicationId}")
    @Produces (MediaType.APPLICATION_JSON)
    CFMEntityReferencesDTO deleteApplication(@PathParam ("applicationId") Integer applicationId);

    @DELETE
    @Path ("/surfaceTicket/{ticketId}")
    @Produces (MediaType.APPLICATION_JSON)
    CFMEntityReferencesDTO deleteTicket(@PathParam ("ticketId") Integer ticketId);

    @GET
    @Path ("/surfaceGroups")
    @Produces (MediaType.APPLICATION_JSON)
    Set<SurfaceGroup> getAvailableSurfaceGroups() throws QException;

    // The surfaceGroup segment becomes a SurfaceGroup by the same string-conversion rules as the
    // resolution in createApplication, as it does in getImageUrls.
    @GET
    @Path ("/surfaceGroups/{surfaceGroup}")
    @Produces (MediaType.APPLICATION_JSON)
    List<SurfaceTypeDto> getAvailableSurfaceTypes(@PathParam ("surfaceGroup") SurfaceGroup surfaceGroup) throws QException;

    // deviceTypeId is a Long here, while the other device-type parameters in this interface are
    // Integer, so the segment must parse as a long.
    @GET
    @Path ("/templates/{deviceTypeId}")
    @Produces (MediaType.APPLICATION_JSON)
    List<SurfaceComponentTemplateDto> getTemplates(@PathParam ("deviceTypeId") Long deviceTypeId) throws QException;

    @GET
    @Path ("/surfaceApplications/{deviceTypeCode}")
    @Produces (MediaType.APPLICATION_JSON)
    List<SurfaceDto> getAvailableApplications(@PathParam ("deviceTypeCode") Integer deviceTypeCode);

    @GET
    @Path ("/branchProfiles")
    @Produces (MediaType.APPLICATION_JSON)
    List<TinyBranchProfile> getAvailableBranchProfiles();

    @GET
    @Path ("/widgetServer/ping")
    @Produces (MediaType.TEXT_PLAIN)
    String pingWidgetServer() throws Exception;

    @GET
    @Path ("/branchProfiles/{branchProfileId}/services")
    @Produces (MediaType.APPLICATION_JSON)
    List<TinyService> getServices(@PathParam ("branchProfileId") Integer branchProfileId) throws QException;

    // The segment after /branches is bound to the parameter named branchProfileId, because binding
    // follows the @PathParam value and not the wording of the URL.
    @GET
    @Path ("/branches/{branchProfileId}/queues")
    @Produces (MediaType.APPLICATION_JSON)
    List<TinyQueue> getQueues(@PathParam ("branchProfileId") Integer branchProfileId) throws QException;

    // The file name, font family and font URL of the three validation endpoints each arrive as a
    // single path segment. The default template matches only characters other than a slash, so a
    // value containing a literal slash never reaches these methods.
    @GET
    @Path ("/validation/file/{fileName}")
    @Produces (MediaType.TEXT_PLAIN)
    String validateFilename(@PathParam ("fileName") String fileName) throws QException;

    @GET
    @Path ("/validation/font/{fontFamily}")
    @Produces (MediaType.TEXT_PLAIN)
    String validateFontFamily(@PathParam ("fontFamily") String fontFamily) throws QException;

    @GET
    @Path ("/validation/url/{fontUrl}")
    @Produces (MediaType.TEXT_PLAIN)
    String validateFontUrl(@PathParam ("fontUrl") String fontUrl) throws QException;

    @GET
    @Path ("/branchProfiles/{branchProfileId}/branches")
    @Produces (MediaType.APPLICATION_JSON)
    List<TinyBranch> getBranches(@PathParam ("branchProfileId") Integer branchProfileId);

    // The signature lists deviceCode before branchId while the URL has branchId first. JAX-RS
    // binds by @PathParam name, so the order of the Java parameters does not matter.
    @GET
    @Path ("/branches/{branchId}/device/{deviceCode}/units")
    @Produces (MediaType.APPLICATION_JSON)
    List<String> getUnitIds(@PathParam ("deviceCode") Integer deviceCode, @PathParam ("branchId") Integer branchId);

    // The extra literal segment centralagent makes this a longer, separate template, so no request
    // URL matches both this method and getUnitIds.
    @GET
    @Path ("/branches/{branchId}/device/{deviceCode}/units/centralagent")
    @Produces (MediaType.APPLICATION_JSON)
    List<String> getUnitIdsFromCentralQAgent(@PathParam ("deviceCode") Integer deviceCode, @PathParam ("branchId") Integer branchId);

    @GET
    @Path ("/surfaceGroup/{surfaceGroup}/imageUrls")
    @Produces (MediaType.APPLICATION_JSON)
    List<String> getImageUrls(@PathParam ("surfaceGroup") SurfaceGroup surfaceGroup);

    @GET
    @Path ("/audioUrls/{sortOrder}")
    @Produces (MediaType.APPLICATION_JSON)
    List<String> getAudioUrls(@PathParam ("sortOrder") String sortOrder);

    // No @Produces is declared, so the runtime picks the response media type from the Accept
    // header and the available writers. The other String-returning GET methods without @Produces
    // work the same way.
    @GET
    @Path ("/mimeType/imagetypes")
    String readSupportedImageMimeTypes();

    @GET
    @Path ("/mimeType/audiotypes")
    String readSupportedAudioMimeTypes();

    // No entity parameter is declared. The @Context HttpServletRequest gives the implementation
    // the raw request, including its input stream, and uploadFont and uploadAudio follow the same
    // pattern. The {deviceTypeName} segment is bound to the Integer parameter code, so it must be
    // numeric.
    @POST
    @Path ("/image/{fileName}/device/{deviceTypeName}/upload")
    @Produces (MediaType.TEXT_PLAIN)
    String uploadImage(@Context HttpServletRequest request, @PathParam ("fileName") String fileName, @PathParam ("deviceTypeName") Integer code);

    @POST
    @Path ("/fonts/{fileName}/upload")
    @Produces (MediaType.TEXT_PLAIN)
    String uploadFont(@Context HttpServletRequest request, @PathParam ("fileName") String fileName);

    // imagePath is one path segment, so a nested path cannot be passed with literal slashes;
    // deleteAudio follows the same rule.
    @DELETE
    @Path ("/image/{imagePath}")
    @Produces (MediaType.TEXT_PLAIN)
    String deleteImage(@PathParam ("imagePath") String imagePath);

    @DELETE
    @Path ("/audio/{audioPath}")
    @Produces (MediaType.TEXT_PLAIN)
    String deleteAudio(@PathParam ("audioPath") String audioPath);

    @POST
    @Path ("/audio/{fileName}/upload")
    @Produces (MediaType.TEXT_PLAIN)
    String uploadAudio(@Context HttpServletRequest request, @PathParam ("fileName") String fileName);

    // serviceId must parse as Integer, while locale arrives as a raw string whose format this
    // declaration does not check.
    @GET
    @Path ("/button/text/service/{serviceId}/locale/{locale}")
    String getButtonText(@PathParam ("serviceId") Integer serviceId, @PathParam ("locale") String locale);

    @GET
    @Path ("/language")
    String readLanguage();

    @GET
    @Path ("/language/direction")
    String getLanguageDirection();

    @GET
    @Path ("/user/current")
    String getCurrentUser();

    @GET
    @Path ("/surfaceApplication/{applicationId}/isReferenced")
    @Produces (MediaType.APPLICATION_JSON)
    List<IdAndNameDTO> isReferenced(@PathParam ("applicationId") Integer applicationId) throws QException;

    @GET
    @Path ("/locales")
    @Produces (MediaType.APPLICATION_JSON)
    List<LanguageDto> getAvailableLocales() throws QException;

    @GET
    @Path ("/systemProperties")
    @Produces (MediaType.APPLICATION_JSON)
    Set<String> getAvailableSystemProperties();

    @GET
    @Path ("/markTypes")
    @Produces (MediaType.APPLICATION_JSON)
    List<IdAndNameDTO> getAvailableMarkTypes() throws QException;

    @GET
    @Path ("/markTypes/{markTypeId}/marks")
    @Produces (MediaType.APPLICATION_JSON)
    List<IdAndNameDTO> getAvailableMarks(@PathParam ("markTypeId") Integer markTypeId) throws QException;

    @GET
    @Path ("/runInChromeFrame")
    @Produces (MediaType.TEXT_PLAIN)
    String runInChromeFrame();

    // The template variable is appName but the Java parameter is appname. Binding follows the
    // @PathParam value, so the Java spelling has no effect. IOException is declared alongside
    // QException.
    @GET
    @Path ("/surfaceApplication/{appName}/ticketPreview")
    @Produces (MediaType.APPLICATION_JSON)
    List<String> createTicketPreview(@Context HttpServletRequest request, @PathParam ("appName") String appname)
            throws QException, IOException;

    @GET
    @Path ("/ticketLengths")
    @Produces (MediaType.APPLICATION_JSON)
    Set<TicketLength> getAvailableTicketLengths();

    @GET
    @Path ("/deviceType/{deviceType}/widgets")
    @Produces (MediaType.APPLICATION_JSON)
    List<WidgetAdapter> getAvailableWidgets(@PathParam ("deviceType") String deviceType) throws Exception;

    @GET
    @Path ("/widget/{guid}/surfaceApplication/{applicationId}/component/{componentId}")
    @Produces (MediaType.APPLICATION_JSON)
    WidgetAdapter getWidget(@PathParam ("guid") String guid, @PathParam ("applicationId") Integer applicationId,
            @PathParam ("componentId") String componentId) throws Exception;

    // This shares the getWidget template up to the trailing attributes segment, and the DELETE
    // verb keeps them apart. A void resource method makes JAX-RS answer 204 No Content on success,
    // as do saveWidgetAttribute and both resolution methods.
    @DELETE
    @Path ("/widget/{guid}/surfaceApplication/{applicationId}/component/{componentId}/attributes")
    void deleteWidgetAttributes(@PathParam ("guid") String guid, @PathParam ("applicationId") Integer applicationId,
            @PathParam ("componentId") String componentId) throws QException;

    // The application is addressed by name here, not by the integer id that getWidget and
    // deleteWidgetAttributes use. The WidgetAdapter is read from the JSON request body.
    @PUT
    @Path ("/surfaceApplication/{surfaceApplicationName}/component/{componentId}/widget")
    @Consumes (MediaType.APPLICATION_JSON)
    void saveWidgetAttribute(@PathParam ("surfaceApplicationName") String surfaceApplicationName,
            @PathParam ("componentId") String componentId, WidgetAdapter widget) throws QException;

    // POST here and PUT in updateFont share /fonts, so the verb alone chooses between creating and
    // updating. Both read a FontDTO from the body and return one as JSON.
    @POST
    @Path ("/fonts")
    @Produces (MediaType.APPLICATION_JSON)
    @Consumes (MediaType.APPLICATION_JSON)
    FontDTO createFont(FontDTO fontDto) throws QException;

    @GET
    @Path ("/fonts/fontFamily/{fontFamily}")
    @Produces (MediaType.APPLICATION_JSON)
    FontDTO getFontByFamily(@PathParam ("fontFamily") String fontFamily) throws QException;

    @GET
    @Path ("/devices/{deviceType}/fonts/{fontId}/")
    @Produces (MediaType.APPLICATION_JSON)
    FontDTO getFont(@PathParam ("deviceType") Integer deviceType, @PathParam ("fontId") Integer fontId) throws QException;

    @PUT
    @Path ("/fonts")
    @Produces (MediaType.APPLICATION_JSON)
    @Consumes (MediaType.APPLICATION_JSON)
    FontDTO updateFont(FontDTO fontDTO) throws QException;

    @GET
    @Path ("/devices/{deviceType}/fonts")
    @Produces (MediaType.APPLICATION_JSON)
    List<FontDTO> getFonts(@PathParam ("deviceType") Integer deviceType) throws QException;

    @GET
    @Path ("/fontFiles")
    @Produces (MediaType.APPLICATION_JSON)
    List<ContentResourceDTO> getFontContentResources() throws QException;

    @DELETE
    @Path ("/fonts/{fontId}")
    @Produces (MediaType.APPLICATION_JSON)
    List<IdAndNameDTO> deleteFont(@PathParam ("fontId") Integer fontId) throws QException;

    @GET
    @Path ("/surfaceType/{deviceTypeCode}/resolutions")
    @Produces (MediaType.APPLICATION_JSON)
    List<SurfaceResolutionDTO> getAvailableResolutions(@PathParam ("deviceTypeCode") Integer deviceTypeCode) throws QException;

    @GET
    @Path ("/resolutions/admin/surfaceTypes")
    @Produces (MediaType.APPLICATION_JSON)
    List<TinySurfaceType> getSurfaceTypesWithCustomResolutions() throws QException;

    // The resolution is converted from a path segment as in createApplication. Removal uses DELETE
    // and addition uses PUT on separate literal sub-paths.
    @DELETE
    @Path ("/surfaceType/{deviceTypeId}/resolutions/remove/{surfaceResolution}")
    void removeSurfaceTypeResolution(@PathParam ("deviceTypeId") Integer deviceTypeId,
            @PathParam ("surfaceResolution") SurfaceResolutionDTO surfaceResolution) throws QException;

    @PUT
    @Path ("/surfaceType/{deviceTypeId}/resolutions/add/{surfaceResolution}")
    void addSurfaceTypeResolution(@PathParam ("deviceTypeId") Integer deviceTypeId,
            @PathParam ("surfaceResolution") SurfaceResolutionDTO surfaceResolution) throws QException;
}
