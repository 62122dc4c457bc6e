/*
 * Seeds the initial data for the surface editor: one boolean system parameter, eleven component
 * templates, the screen resolutions, the surface types that tie devices to resolutions and
 * templates, and one default ticket surface. Everything is built in a single call to makeInitData,
 * which runs in a fixed order because later objects point at earlier ones. Templates come from the
 * template manager's save, resolutions come from findOrCreateSurfaceResolution, and both are then
 * put into the sets held by each SurfaceType. The TP311X ticket type is in turn what the default
 * SurfaceTicket points at. addSurfaceType covers the six pad surface types, which differ only by
 * device code and size.
 */
package com.raltarel.qp.se.init;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.domain.param.SystemParameterDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.se.SurfaceCentralDao;
import com.raltarel.qp.core.domain.se.SurfaceComponentProperty;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.SurfaceResolutionDao;
import com.raltarel.qp.core.domain.se.SurfaceResolutionJpa;
import com.raltarel.qp.core.domain.se.SurfaceTicket;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.TemplateType;
import com.raltarel.qp.core.domain.se.TicketLength;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.exception.QException;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * A stateless bean whose state is only the injected DAOs and managers below, so makeInitData
 * depends on nothing kept between calls.
 */
@Stateless
public class SurfaceEditorDataMakerBean implements SurfaceEditorDataMaker {

    /**
     * Saves every SurfaceType built in this class, including the ones from addSurfaceType.
     */
    @EJB
    private VerticalMessageDao vmMgr;

    /**
     * Used once, to create the default SurfaceTicket at the end of makeInitData.
     */
    @EJB
    private SurfaceCentralDao surfaceCentralDao;

    /**
     * Saves the eleven SurfaceComponentTemplate objects; the instance returned by each save is the
     * one that later goes into the surface types.
     */
    @EJB
    private SurfaceApplicationManager saeMgr;

    /**
     * Creates the single system parameter definition, whose returned instance is then handed to
     * the SystemParameterJpa.
     */
    @EJB
    private SystemParameterDefinitionDao systemParameterDefinitionDao;

    /**
     * Creates the one parameter value that belongs to the definition made just before it.
     */
    @EJB
    private SystemParameterDao systemParameterDao;

    /**
     * Supplies every SurfaceResolutionJpa used here, both in makeInitData and in addSurfaceType.
     */
    @EJB
    private SurfaceResolutionDao surfaceResolutionDao;

    /**
     * The order of steps matters: the parameter definition comes before its value, templates
     * before the surface types that list them, resolutions before the types that hold them, and
     * the TP311X ticket type before the SurfaceTicket. Only resolutions are looked up first;
     * everything else goes straight to create or save.
     */
    @Override
    public void makeInitData() throws QException {
        // The definition uses the BOOLEAN value type and the pattern ^(true|false)$, so a value is
        // accepted only if it is exactly "true" or "false". The string "false" given here matches
        // that pattern.
        SystemParameterDefinitionJpa systemParameterDefinitionJpa = new SystemParameterDefinitionJpa("se.browser.allow.chrome.frame", false, SystemParameterDefinitionJpa.ValueType.BOOLEAN, 1, "false", "^(true|false)$", null, true);
        // The returned instance replaces the local one, so the parameter below links to the
        // definition as create returned it.
        systemParameterDefinitionJpa = systemParameterDefinitionDao.create(systemParameterDefinitionJpa);
        
        // Creates the value "false" under QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, tied to
        // the definition created on the previous line.
        SystemParameterJpa systemParameterJpa = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "false", systemParameterDefinitionJpa);
        systemParameterDao.create(systemParameterJpa);
        
        // Every template follows the same steps: set its TemplateType, list the names of the
        // properties it exposes, give it the starting HTML, set the two multiple-instance flags,
        // then save it.
        SurfaceComponentTemplate buttonTemplate = new SurfaceComponentTemplate();
        buttonTemplate.setType(TemplateType.BUTTON);
        // The property set is filled by an instance initializer inside an anonymous HashSet
        // subclass. It holds the String names from getName(), not the enum constants, so any code
        // that checks it must compare by name.
        buttonTemplate.setSurfaceComponentProperties(new HashSet<String>() {
            {
                add(SurfaceComponentProperty.BACKGROUND_COLOR.getName());
                add(SurfaceComponentProperty.SERVICE.getName());
                add(SurfaceComponentProperty.IMAGE.getName());
                add(SurfaceComponentProperty.SCALING.getName());
                add(SurfaceComponentProperty.KEEP_ASPECT_RATIO.getName());
                add(SurfaceComponentProperty.SIZE.getName());
                add(SurfaceComponentProperty.PRESSED_IMAGE.getName());
                add(SurfaceComponentProperty.DISABLED_IMAGE.getName());
                add(SurfaceComponentProperty.TEXT_SINGLE.getName());
                add(SurfaceComponentProperty.FONT.getName());
                add(SurfaceComponentProperty.FONT_SIZE.getName());
                add(SurfaceComponentProperty.FONT_WEIGHT.getName());
                add(SurfaceComponentProperty.FONT_STYLE.getName());
                add(SurfaceComponentProperty.COLOR.getName());
                add(SurfaceComponentProperty.TEXT_POSITION.getName());
                add(SurfaceComponentProperty.REF.getName());
                add(SurfaceComponentProperty.TEXT_ALIGN.getName());
            }
        });
        // The text holder sits at z-index 1 over the image at z-index 0, so a button's text shows
        // on top of its picture. The keep-aspect-ratio and scaling attributes give starting values
        // for the KEEP_ASPECT_RATIO and SCALING properties listed above.
        buttonTemplate.setHtmlContent("<div id='button' class='button_component' style='font-size: 50px; overflow: hidden;' value='-1' keep-aspect-ratio='false' scaling='fit' text-override='false'><div style='z-index: 1; position: absolute; top: 21px; left: 40px; right: 40px;' class='text_single_element'></div><img src='/images/common/button/button-raltarel.png' alt='' style='position: relative; z-index: 0;'/></div>");
        // Both flags are TRUE here, as for every template except the vertical message and channel
        // player, which are limited to a single instance.
        buttonTemplate.setMultipleInstancesPerApp(Boolean.TRUE);
        buttonTemplate.setMultipleInstancesPerPage(Boolean.TRUE);
        // The saved instance replaces the local object, so the surface types below get the
        // returned template and not the unsaved one.
        buttonTemplate = saeMgr.save(buttonTemplate);

        SurfaceComponentTemplate linkTemplate = new SurfaceComponentTemplate();
        linkTemplate.setType(TemplateType.LINK);
        linkTemplate.setSurfaceComponentProperties(new HashSet<String>() {
            {
                add(SurfaceComponentProperty.REF.getName());
                add(SurfaceComponentProperty.TEXT_SINGLE.getName());
                add(SurfaceComponentProperty.FONT.getName());
                add(SurfaceComponentProperty.COLOR.getName());
                add(SurfaceComponentProperty.BACKGROUND_COLOR.getName());
                add(SurfaceComponentProperty.POSITION.getName());
            }
        });
        // Unlike the button, the link has no wrapper: the anchor itself has the
        // text_single_element class, so its text goes straight into the anchor.
        linkTemplate.setHtmlContent("<a href='#' id='link' style='font-size: 36px;' class='link_component text_single_element'></a>");
        linkTemplate.setMultipleInstancesPerApp(Boolean.TRUE);
        linkTemplate.setMultipleInstancesPerPage(Boolean.TRUE);
        linkTemplate = saeMgr.save(linkTemplate);

        SurfaceComponentTemplate textTemplate = new SurfaceComponentTemplate();
        textTemplate.setType(TemplateType.TEXT);
        // Plain text adds BORDER, SIZE and ROTATION to what the link offers, and drops REF.
        textTemplate.setSurfaceComponentProperties(new HashSet<String>() {
            {
                add(SurfaceComponentProperty.TEXT_SINGLE.getName());
                add(SurfaceComponentProperty.FONT.getName());
                add(SurfaceComponentProperty.COLOR.getName());
                add(SurfaceComponentProperty.BACKGROUND_COLOR.getName());
                add(SurfaceComponentProperty.BORDER.getName());
                add(SurfaceComponentProperty.TEXT_ALIGN.getName());
                add(SurfaceComponentProperty.POSITION.getName());
                add(SurfaceComponentProperty.SIZE.getName());
                add(SurfaceComponentProperty.ROTATION.getName());
            }
        });
        // The rotation='0' attribute and the rotation_0 class start out matching, and the ROTATION
        // property is listed in this template's set. The fixed 70px by 46px box gives a new text
        // element a starting size, and that size can change because SIZE is a listed property.
        textTemplate.setHtmlContent("<div id='text' style='font-family: Arial, sans-serif; font-size: 36px; font-style: normal; font-weight: normal; text-align: left; width: 70px; height: 46px;' rotation='0' class='text_component rotation_0'><span class='text_single_element'></span></div>");
        textTemplate.setMultipleInstancesPerApp(Boolean.TRUE);
        textTemplate.setMultipleInstancesPerPage(Boolean.TRUE);
        textTemplate = saeMgr.save(textTemplate);

        SurfaceComponentTemplate ticketTextTemplate = new SurfaceComponentTemplate();
        ticketTextTemplate.setType(TemplateType.TICKET_TEXT);
        // Ticket text lists TEXT_AREA where the other text templates list TEXT_SINGLE, and unlike
        // plain text it has no COLOR, BACKGROUND_COLOR or SIZE entries.
        ticketTextTemplate.setSurfaceComponentProperties(new HashSet<String>() {
            {
                add(SurfaceComponentProperty.TEXT_AREA.getName());
                add(SurfaceComponentProperty.FONT.getName());
                add(SurfaceComponentProperty.BORDER.getName());
                add(SurfaceComponentProperty.TEXT_ALIGN.getName());
                add(SurfaceComponentProperty.POSITION.getName());
                add(SurfaceComponentProperty.ROTATION.getName());
            }
        });
        // The size is auto and white-space is nowrap, so the box grows with the text and a line is
        // not wrapped. The inner span uses text_area_element, which matches the TEXT_AREA
        // property.
        ticketTextTemplate.setHtmlContent("<div id='ticket_text' style='font-family: Arial, sans-serif; font-size: 36px; font-style: normal; font-weight: normal; text-align: left; width: auto; height: auto; white-space: nowrap;' rotation='0' class='text_component rotation_0'><span class='text_area_element'></span></div>");
        ticketTextTemplate.setMultipleInstancesPerApp(Boolean.TRUE);
        ticketTextTemplate.setMultipleInstancesPerPage(Boolean.TRUE);
        ticketTextTemplate = saeMgr.save(ticketTextTemplate);

        SurfaceComponentTemplate imageTemplate = new SurfaceComponentTemplate();
        imageTemplate.setType(TemplateType.IMAGE);
        // Image lists SIZE along with the three separate border properties and BORDER, plus
        // aspect, scaling and rotation.
        imageTemplate.setSurfaceComponentProperties(new HashSet<String>() {
            {
                add(SurfaceComponentProperty.IMAGE.getName());
                add(SurfaceComponentProperty.BORDER.getName());
                add(SurfaceComponentProperty.SIZE.getName());
                add(SurfaceComponentProperty.POSITION.getName());
                add(SurfaceComponentProperty.BORDER_STYLE.getName());
                add(SurfaceComponentProperty.BORDER_COLOR.getName());
                add(SurfaceComponentProperty.BORDER_WIDTH.getName());
                add(SurfaceComponentProperty.KEEP_ASPECT_RATIO.getName());
                add(SurfaceComponentProperty.SCALING.getName());
                add(SurfaceComponentProperty.ROTATION.getName());
            }
        });
        // A new image starts as a 430px by 346px placeholder with keep-aspect-ratio set to true
        // and scaling set to fit. overflow hidden keeps a scaled picture inside that box.
        imageTemplate.setHtmlContent("<div id='image' class='img_element image_component rotation_0' style='overflow: hidden; height: 346px; width: 430px; z-index: 1;' keep-aspect-ratio='true' scaling='fit' rotation='0'><img src='/qsystem/surfaceeditor/common/img/placeholder.gif'/></div>");
        imageTemplate.setMultipleInstancesPerApp(Boolean.TRUE);
        imageTemplate.setMultipleInstancesPerPage(Boolean.TRUE);
        imageTemplate = saeMgr.save(imageTemplate);

        SurfaceComponentTemplate verticalMessageTemplate = new SurfaceComponentTemplate();
        verticalMessageTemplate.setType(TemplateType.VERTICAL_MESSAGE);
        // RESTART_TIME is listed only in this template.
        verticalMessageTemplate.setSurfaceComponentProperties(new HashSet<String>() {
            {
                add(SurfaceComponentProperty.BACKGROUND_COLOR.getName());
                add(SurfaceComponentProperty.BORDER.getName());
                add(SurfaceComponentProperty.SIZE.getName());
                add(SurfaceComponentProperty.POSITION.getName());
                add(SurfaceComponentProperty.RESTART_TIME.getName());
            }
        });
        verticalMessageTemplate.setHtmlContent("<div id='vertical_message' class='vertical_message_component' style='height: 200px; width: 300px; overflow: hidden;'></div>");
        // Set to FALSE for both app and page, so a surface may hold at most one vertical message.
        verticalMessageTemplate.setMultipleInstancesPerApp(Boolean.FALSE);
        verticalMessageTemplate.setMultipleInstancesPerPage(Boolean.FALSE);
        verticalMessageTemplate = saeMgr.save(verticalMessageTemplate);

        SurfaceComponentTemplate urlTemplate = new SurfaceComponentTemplate();
        urlTemplate.setType(TemplateType.URL);
        // URL is listed only here; the template has borders, size and position, but no font or
        // text properties.
        urlTemplate.setSurfaceComponentProperties(new HashSet<String>() {
            {
                add(SurfaceComponentProperty.URL.getName());
                add(SurfaceComponentProperty.BORDER_STYLE.getName());
                add(SurfaceComponentProperty.BORDER_COLOR.getName());
                add(SurfaceComponentProperty.BORDER_WIDTH.getName());
                add(SurfaceComponentProperty.SIZE.getName());
                add(SurfaceComponentProperty.POSITION.getName());
            }
        });
        // The placeholder is an empty 400px by 200px div with nothing in it to show at design
        // time.
        urlTemplate.setHtmlContent("<div id='url' class='url_component' style='height: 200px; width: 400px;'></div>");
        urlTemplate.setMultipleInstancesPerApp(Boolean.TRUE);
        urlTemplate.setMultipleInstancesPerPage(Boolean.TRUE);
        urlTemplate = saeMgr.save(urlTemplate);

        SurfaceComponentTemplate channelPlayerTemplate = new SurfaceComponentTemplate();
        channelPlayerTemplate.setType(TemplateType.CHANNEL_PLAYER);
        // MUTED is listed only in this template.
        channelPlayerTemplate.setSurfaceComponentProperties(new HashSet<String>() {
            {
                add(SurfaceComponentProperty.BORDER_STYLE.getName());
                add(SurfaceComponentProperty.BORDER_COLOR.getName());
                add(SurfaceComponentProperty.BORDER_WIDTH.getName());
                add(SurfaceComponentProperty.SIZE.getName());
                add(SurfaceComponentProperty.POSITION.getName());
                add(SurfaceComponentProperty.KEEP_ASPECT_RATIO.getName());
                add(SurfaceComponentProperty.MUTED.getName());
            }
        });
        // The aspect-ratio attribute equals width over height: 320 / 180 = 1.7777…, which rounds
        // to 1.7778, so the starting box already has the ratio that keep-aspect-ratio='true'
        // keeps.
        channelPlayerTemplate.setHtmlContent("<div id='channel_player' class='channel_player_component' style='height: 180px; width: 320px;' aspect-ratio='1.7778' keep-aspect-ratio='true'></div>");
        // Like the vertical message, only one channel player is allowed per app and per page.
        channelPlayerTemplate.setMultipleInstancesPerApp(Boolean.FALSE);
        channelPlayerTemplate.setMultipleInstancesPerPage(Boolean.FALSE);
        channelPlayerTemplate = saeMgr.save(channelPlayerTemplate);

        SurfaceComponentTemplate widgetTemplate = new SurfaceComponentTemplate();
        widgetTemplate.setType(TemplateType.WIDGET);
        widgetTemplate.setSurfaceComponentProperties(new HashSet<String>() {
            {
                add(SurfaceComponentProperty.WIDGET.getName());
                add(SurfaceComponentProperty.BORDER_STYLE.getName());
                add(SurfaceComponentProperty.BORDER_COLOR.getName());
                add(SurfaceComponentProperty.BORDER_WIDTH.getName());
                add(SurfaceComponentProperty.SIZE.getName());
                add(SurfaceComponentProperty.POSITION.getName());
            }
        });
        // The 150px by 150px box matches the default icon placed in it.
        widgetTemplate.setHtmlContent("<div id='widget' class='widget' style='height: 150px; width: 150px;'><img src='/qsystem/surfaceeditor/common/img/defaulticon150x150.png'/></div>");
        widgetTemplate.setMultipleInstancesPerApp(Boolean.TRUE);
        widgetTemplate.setMultipleInstancesPerPage(Boolean.TRUE);
        widgetTemplate = saeMgr.save(widgetTemplate);

        SurfaceComponentTemplate systemInformationTemplate = new SurfaceComponentTemplate();
        systemInformationTemplate.setType(TemplateType.SYSTEM_INFORMATION);
        // SYSTEM and PARAMETER_NAME are also in the barcode template, so both templates offer
        // those two properties.
        systemInformationTemplate.setSurfaceComponentProperties(new HashSet<String>() {
            {
                add(SurfaceComponentProperty.SYSTEM.getName());
                add(SurfaceComponentProperty.PARAMETER_NAME.getName());
                add(SurfaceComponentProperty.FONT.getName());
                add(SurfaceComponentProperty.COLOR.getName());
                add(SurfaceComponentProperty.BACKGROUND_COLOR.getName());
                add(SurfaceComponentProperty.BORDER.getName());
                add(SurfaceComponentProperty.TEXT_ALIGN.getName());
                add(SurfaceComponentProperty.POSITION.getName());
                add(SurfaceComponentProperty.ROTATION.getName());
                add(SurfaceComponentProperty.PREVIEW_TEXT.getName());
                add(SurfaceComponentProperty.MAX_ROWS.getName());
            }
        });
        // data-max-rows='1' and the empty data-preview-text are the starting values for the
        // MAX_ROWS and PREVIEW_TEXT properties listed above.
        systemInformationTemplate.setHtmlContent("<div id='system_information' style='font-family: Arial, sans-serif; font-size: 36px; font-style: normal; font-weight: normal; text-align: left; width: auto; height: auto;' rotation='0' class='system_information_component rotation_0' data-max-rows='1' data-preview-text=''><span class='system_information_element'></span></div>");
        systemInformationTemplate.setMultipleInstancesPerApp(Boolean.TRUE);
        systemInformationTemplate.setMultipleInstancesPerPage(Boolean.TRUE);
        systemInformationTemplate = saeMgr.save(systemInformationTemplate);

        SurfaceComponentTemplate barcodeTemplate = new SurfaceComponentTemplate();
        barcodeTemplate.setType(TemplateType.BARCODE);
        // The barcode gets no font or text properties; BARCODE_TYPE and BARCODE_CHECKSUM are
        // listed only here.
        barcodeTemplate.setSurfaceComponentProperties(new HashSet<String>() {
            {
                add(SurfaceComponentProperty.BARCODE_TYPE.getName());
                add(SurfaceComponentProperty.BARCODE_CHECKSUM.getName());
                add(SurfaceComponentProperty.PARAMETER_NAME.getName());
                add(SurfaceComponentProperty.SYSTEM.getName());
                add(SurfaceComponentProperty.BORDER_STYLE.getName());
                add(SurfaceComponentProperty.BORDER_COLOR.getName());
                add(SurfaceComponentProperty.BORDER_WIDTH.getName());
                add(SurfaceComponentProperty.SIZE.getName());
                add(SurfaceComponentProperty.POSITION.getName());
            }
        });
        // The 200px by 56px box with overflow hidden and scaling='fit' holds the sample image a
        // new barcode shows in the editor.
        barcodeTemplate.setHtmlContent("<div id='barcode' class='barcode_component' style='overflow: hidden; width: 200px; height: 56px;' class='barcode_element' scaling='fit'><img src='/qsystem/surfaceeditor/common/img/code25I.png'/></div>");
        barcodeTemplate.setMultipleInstancesPerApp(Boolean.TRUE);
        barcodeTemplate.setMultipleInstancesPerPage(Boolean.TRUE);
        barcodeTemplate = saeMgr.save(barcodeTemplate);

        // A resolution may already exist, so each one is looked up and only created when missing.
        SurfaceResolutionJpa tp311xticketResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.TICKET_WIDTH, QPConstants.TICKET_HEIGHT);
        
        // This set collects the four touch resolutions and is given later to the generic TOUCH
        // surface type, while each specific touch type gets only its own one.
        Set<SurfaceResolutionJpa> genericTouchResolutions = new HashSet<SurfaceResolutionJpa>();
        SurfaceResolutionJpa tp3115Resolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_TP_WIDTH, QPConstants.RESOLUTION_TP_HEIGHT);
        SurfaceResolutionJpa vision15Resolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_VISION15_WIDTH, QPConstants.RESOLUTION_VISION15_HEIGHT);
        SurfaceResolutionJpa vision17Resolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_VISION17_WIDTH, QPConstants.RESOLUTION_VISION17_HEIGHT);
        // This size is a literal 1280 by 1024 instead of a QPConstants value, and the intro17
        // surface type uses the same two numbers for its screen size.
        SurfaceResolutionJpa intro17Resolution = surfaceResolutionDao.findOrCreateSurfaceResolution(1280, 1024);
        genericTouchResolutions.add(tp3115Resolution);
        genericTouchResolutions.add(vision15Resolution);
        genericTouchResolutions.add(vision17Resolution);
        genericTouchResolutions.add(intro17Resolution);
        
        // This set collects the four media resolutions, landscape and portrait, at two sizes each,
        // and is given to the generic MEDIA surface type.
        Set<SurfaceResolutionJpa> genericMediaResolutions = new HashSet<SurfaceResolutionJpa>();
        SurfaceResolutionJpa mediaDisplayHDResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_MEDIA_HD_WIDTH, QPConstants.RESOLUTION_MEDIA_HD_HEIGHT);
        SurfaceResolutionJpa mediaDisplayFullHDResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_MEDIA_FULL_HD_WIDTH, QPConstants.RESOLUTION_MEDIA_FULL_HD_HEIGHT);
        SurfaceResolutionJpa mediaDisplayPortraitHDResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_MEDIA_HD_PORTRAIT_WIDTH, QPConstants.RESOLUTION_MEDIA_HD_PORTRAIT_HEIGHT);
        SurfaceResolutionJpa mediaDisplayPortraitFullHDResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_MEDIA_FULL_HD_PORTRAIT_WIDTH, QPConstants.RESOLUTION_MEDIA_FULL_HD_PORTRAIT_HEIGHT);
        genericMediaResolutions.add(mediaDisplayHDResolution);
        genericMediaResolutions.add(mediaDisplayFullHDResolution);
        genericMediaResolutions.add(mediaDisplayPortraitHDResolution);
        genericMediaResolutions.add(mediaDisplayPortraitFullHDResolution);
        
        // This set ends up with eight resolutions: two positional display sizes and six pad sizes.
        // It becomes the resolution set of the generic POSITIONAL surface type.
        Set<SurfaceResolutionJpa> genericPositionalResolutions = new HashSet<SurfaceResolutionJpa>();
        // This is the same pair of sizes as mediaDisplayHDResolution and
        // mediaDisplayPortraitHDResolution, 1280 x 720 and 720 x 1280. So the positional set and
        // the media set share those sizes.
        SurfaceResolutionJpa positionalDisplayHDResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_POSITIONAL_HD_WIDTH, QPConstants.RESOLUTION_POSITIONAL_HD_HEIGHT);
        SurfaceResolutionJpa positionalDisplayPortraitHDResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_POSITIONAL_HD_PORTRAIT_WIDTH, QPConstants.RESOLUTION_POSITIONAL_HD_PORTRAIT_HEIGHT);
        // These six pad sizes are looked up again with the same width and height inside
        // addSurfaceType, so those second lookups look for resolutions that these calls have
        // already found or created.
        SurfaceResolutionJpa padPortraitResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_PAD_PORTRAIT_WIDTH, QPConstants.RESOLUTION_PAD_PORTRAIT_HEIGHT);
        SurfaceResolutionJpa padLandscapeResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_PAD_LANDSCAPE_WIDTH, QPConstants.RESOLUTION_PAD_LANDSCAPE_HEIGHT);
        SurfaceResolutionJpa iPadPortraitResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_IPAD_PORTRAIT_WIDTH, QPConstants.RESOLUTION_IPAD_PORTRAIT_HEIGHT);
        SurfaceResolutionJpa iPadLandscapeResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_IPAD_LANDSCAPE_WIDTH, QPConstants.RESOLUTION_IPAD_LANDSCAPE_HEIGHT);
        SurfaceResolutionJpa iPad3PortraitResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_IPAD3_PORTRAIT_WIDTH, QPConstants.RESOLUTION_IPAD3_PORTRAIT_HEIGHT);
        SurfaceResolutionJpa iPad3LandscapeResolution = surfaceResolutionDao.findOrCreateSurfaceResolution(QPConstants.RESOLUTION_IPAD3_LANDSCAPE_WIDTH, QPConstants.RESOLUTION_IPAD3_LANDSCAPE_HEIGHT);
        genericPositionalResolutions.add(positionalDisplayHDResolution);
        genericPositionalResolutions.add(positionalDisplayPortraitHDResolution);
        genericPositionalResolutions.add(padPortraitResolution);
        genericPositionalResolutions.add(padLandscapeResolution);
        genericPositionalResolutions.add(iPadPortraitResolution);
        genericPositionalResolutions.add(iPadLandscapeResolution);
        genericPositionalResolutions.add(iPad3PortraitResolution);
        genericPositionalResolutions.add(iPad3LandscapeResolution);
        
        // A device-specific surface type takes its screen width and height from the same constants
        // as its resolution, and gets a new set that holds just that one resolution.
        SurfaceType tp3115Touch = new SurfaceType();
        tp3115Touch.setScreenWidth(QPConstants.RESOLUTION_TP_WIDTH);
        tp3115Touch.setScreenHeight(QPConstants.RESOLUTION_TP_HEIGHT);
        tp3115Touch.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        tp3115Touch.getSurfaceResolutions().add(tp3115Resolution);
        // Multi-page is true for the touch types (tp3115, the two vision sizes, intro17 and
        // generic touch) and false for media, positional, ticket and pad types.
        tp3115Touch.setMultiPage(true);
        tp3115Touch.setAllowedDevice(DefaultDeviceType.SW_TP3115_TOUCH.code);
        tp3115Touch.setAllowedSurfaceGroup(SurfaceGroup.TOUCH);
        // Every touch type, generic touch included, gets the same seven templates: button, link,
        // text, image, vertical message, URL and widget.
        tp3115Touch.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        tp3115Touch.getAllowedComponents().add(buttonTemplate);
        tp3115Touch.getAllowedComponents().add(linkTemplate);
        tp3115Touch.getAllowedComponents().add(textTemplate);
        tp3115Touch.getAllowedComponents().add(imageTemplate);
        tp3115Touch.getAllowedComponents().add(verticalMessageTemplate);
        tp3115Touch.getAllowedComponents().add(urlTemplate);
        tp3115Touch.getAllowedComponents().add(widgetTemplate);
        // The return value is not kept because nothing later in this method refers to tp3115Touch
        // again.
        vmMgr.save(tp3115Touch);

        SurfaceType vision15 = new SurfaceType();
        vision15.setScreenWidth(QPConstants.RESOLUTION_VISION15_WIDTH);
        vision15.setScreenHeight(QPConstants.RESOLUTION_VISION15_HEIGHT);
        vision15.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        vision15.getSurfaceResolutions().add(vision15Resolution);
        vision15.setMultiPage(true);
        vision15.setAllowedDevice(DefaultDeviceType.SW_VISION15_TOUCH.code);
        vision15.setAllowedSurfaceGroup(SurfaceGroup.TOUCH);
        vision15.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        vision15.getAllowedComponents().add(buttonTemplate);
        vision15.getAllowedComponents().add(linkTemplate);
        vision15.getAllowedComponents().add(textTemplate);
        vision15.getAllowedComponents().add(imageTemplate);
        vision15.getAllowedComponents().add(verticalMessageTemplate);
        vision15.getAllowedComponents().add(urlTemplate);
        vision15.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(vision15);

        SurfaceType vision17 = new SurfaceType();
        vision17.setScreenWidth(QPConstants.RESOLUTION_VISION17_WIDTH);
        vision17.setScreenHeight(QPConstants.RESOLUTION_VISION17_HEIGHT);
        vision17.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        vision17.getSurfaceResolutions().add(vision17Resolution);
        vision17.setMultiPage(true);
        vision17.setAllowedDevice(DefaultDeviceType.SW_VISION17_TOUCH.code);
        vision17.setAllowedSurfaceGroup(SurfaceGroup.TOUCH);
        vision17.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        vision17.getAllowedComponents().add(buttonTemplate);
        vision17.getAllowedComponents().add(linkTemplate);
        vision17.getAllowedComponents().add(textTemplate);
        vision17.getAllowedComponents().add(imageTemplate);
        vision17.getAllowedComponents().add(verticalMessageTemplate);
        vision17.getAllowedComponents().add(urlTemplate);
        vision17.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(vision17);

        // Media types get five templates: text, image, channel player, vertical message and
        // widget. They have no button, link or URL templates.
        SurfaceType mediaDisplayHD = new SurfaceType();
        mediaDisplayHD.setScreenWidth(QPConstants.RESOLUTION_MEDIA_HD_WIDTH);
        mediaDisplayHD.setScreenHeight(QPConstants.RESOLUTION_MEDIA_HD_HEIGHT);
        mediaDisplayHD.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        mediaDisplayHD.getSurfaceResolutions().add(mediaDisplayHDResolution);
        mediaDisplayHD.setMultiPage(false);
        mediaDisplayHD.setAllowedDevice(DefaultDeviceType.SW_MEDIA_HD_DISPLAY_POINT.code);
        mediaDisplayHD.setAllowedSurfaceGroup(SurfaceGroup.MEDIA);
        mediaDisplayHD.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        mediaDisplayHD.getAllowedComponents().add(textTemplate);
        mediaDisplayHD.getAllowedComponents().add(imageTemplate);
        mediaDisplayHD.getAllowedComponents().add(channelPlayerTemplate);
        mediaDisplayHD.getAllowedComponents().add(verticalMessageTemplate);
        mediaDisplayHD.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(mediaDisplayHD);

        SurfaceType mediaDisplayFullHD = new SurfaceType();
        mediaDisplayFullHD.setScreenWidth(QPConstants.RESOLUTION_MEDIA_FULL_HD_WIDTH);
        mediaDisplayFullHD.setScreenHeight(QPConstants.RESOLUTION_MEDIA_FULL_HD_HEIGHT);
        mediaDisplayFullHD.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        mediaDisplayFullHD.getSurfaceResolutions().add(mediaDisplayFullHDResolution);
        mediaDisplayFullHD.setMultiPage(false);
        mediaDisplayFullHD.setAllowedDevice(DefaultDeviceType.SW_MEDIA_FULL_HD_DISPLAY_POINT.code);
        mediaDisplayFullHD.setAllowedSurfaceGroup(SurfaceGroup.MEDIA);
        mediaDisplayFullHD.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        mediaDisplayFullHD.getAllowedComponents().add(textTemplate);
        mediaDisplayFullHD.getAllowedComponents().add(imageTemplate);
        mediaDisplayFullHD.getAllowedComponents().add(channelPlayerTemplate);
        mediaDisplayFullHD.getAllowedComponents().add(verticalMessageTemplate);
        mediaDisplayFullHD.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(mediaDisplayFullHD);

        // The positional HD type has the same five templates as the media types and differs only
        // in its SurfaceGroup and device code.
        SurfaceType positionalDisplayHD = new SurfaceType();
        positionalDisplayHD.setScreenWidth(QPConstants.RESOLUTION_POSITIONAL_HD_WIDTH);
        positionalDisplayHD.setScreenHeight(QPConstants.RESOLUTION_POSITIONAL_HD_HEIGHT);
        positionalDisplayHD.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        positionalDisplayHD.getSurfaceResolutions().add(positionalDisplayHDResolution);
        positionalDisplayHD.setMultiPage(false);
        positionalDisplayHD.setAllowedDevice(DefaultDeviceType.SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT.code);
        positionalDisplayHD.setAllowedSurfaceGroup(SurfaceGroup.POSITIONAL);
        positionalDisplayHD.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        positionalDisplayHD.getAllowedComponents().add(textTemplate);
        positionalDisplayHD.getAllowedComponents().add(imageTemplate);
        positionalDisplayHD.getAllowedComponents().add(channelPlayerTemplate);
        positionalDisplayHD.getAllowedComponents().add(verticalMessageTemplate);
        positionalDisplayHD.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(positionalDisplayHD);

        // The ticket type is the only one in the TICKET group, and the only one given the ticket
        // text, system information and barcode templates.
        SurfaceType tp311xticket = new SurfaceType();
        tp311xticket.setScreenWidth(QPConstants.TICKET_WIDTH);
        tp311xticket.setScreenHeight(QPConstants.TICKET_HEIGHT);
        tp311xticket.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        tp311xticket.getSurfaceResolutions().add(tp311xticketResolution);
        tp311xticket.setMultiPage(false);
        tp311xticket.setAllowedDevice(DefaultDeviceType.TP311X.code);
        tp311xticket.setAllowedSurfaceGroup(SurfaceGroup.TICKET);
        tp311xticket.setAllowedComponents(new HashSet<SurfaceComponentTemplate>() {});
        tp311xticket.getAllowedComponents().add(ticketTextTemplate);
        tp311xticket.getAllowedComponents().add(imageTemplate);
        tp311xticket.getAllowedComponents().add(verticalMessageTemplate);
        tp311xticket.getAllowedComponents().add(systemInformationTemplate);
        tp311xticket.getAllowedComponents().add(barcodeTemplate);
        // Unlike the other surface types, the saved result is kept, because the default
        // SurfaceTicket below must point to this type.
        tp311xticket = vmMgr.save(tp311xticket);

        SurfaceType mediaDisplayPortraitHD = new SurfaceType();
        mediaDisplayPortraitHD.setScreenWidth(QPConstants.RESOLUTION_MEDIA_HD_PORTRAIT_WIDTH);
        mediaDisplayPortraitHD.setScreenHeight(QPConstants.RESOLUTION_MEDIA_HD_PORTRAIT_HEIGHT);
        mediaDisplayPortraitHD.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        mediaDisplayPortraitHD.getSurfaceResolutions().add(mediaDisplayPortraitHDResolution);
        mediaDisplayPortraitHD.setMultiPage(false);
        mediaDisplayPortraitHD.setAllowedDevice(DefaultDeviceType.SW_MEDIA_HD_DISPLAY_POINT_PORTRAIT.code);
        mediaDisplayPortraitHD.setAllowedSurfaceGroup(SurfaceGroup.MEDIA);
        mediaDisplayPortraitHD.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        mediaDisplayPortraitHD.getAllowedComponents().add(textTemplate);
        mediaDisplayPortraitHD.getAllowedComponents().add(imageTemplate);
        mediaDisplayPortraitHD.getAllowedComponents().add(channelPlayerTemplate);
        mediaDisplayPortraitHD.getAllowedComponents().add(verticalMessageTemplate);
        mediaDisplayPortraitHD.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(mediaDisplayPortraitHD);

        SurfaceType mediaDisplayPortraitFullHD = new SurfaceType();
        mediaDisplayPortraitFullHD.setScreenWidth(QPConstants.RESOLUTION_MEDIA_FULL_HD_PORTRAIT_WIDTH);
        mediaDisplayPortraitFullHD.setScreenHeight(QPConstants.RESOLUTION_MEDIA_FULL_HD_PORTRAIT_HEIGHT);
        mediaDisplayPortraitFullHD.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        mediaDisplayPortraitFullHD.getSurfaceResolutions().add(mediaDisplayPortraitFullHDResolution);
        mediaDisplayPortraitFullHD.setMultiPage(false);
        mediaDisplayPortraitFullHD.setAllowedDevice(DefaultDeviceType.SW_MEDIA_FULL_HD_DISPLAY_POINT_PORTRAIT.code);
        mediaDisplayPortraitFullHD.setAllowedSurfaceGroup(SurfaceGroup.MEDIA);
        mediaDisplayPortraitFullHD.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        mediaDisplayPortraitFullHD.getAllowedComponents().add(textTemplate);
        mediaDisplayPortraitFullHD.getAllowedComponents().add(imageTemplate);
        mediaDisplayPortraitFullHD.getAllowedComponents().add(channelPlayerTemplate);
        mediaDisplayPortraitFullHD.getAllowedComponents().add(verticalMessageTemplate);
        mediaDisplayPortraitFullHD.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(mediaDisplayPortraitFullHD);
        
        SurfaceType positionalDisplayPortraitHD = new SurfaceType();
        positionalDisplayPortraitHD.setScreenWidth(QPConstants.RESOLUTION_POSITIONAL_HD_PORTRAIT_WIDTH);
        positionalDisplayPortraitHD.setScreenHeight(QPConstants.RESOLUTION_POSITIONAL_HD_PORTRAIT_HEIGHT);
        positionalDisplayPortraitHD.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        positionalDisplayPortraitHD.getSurfaceResolutions().add(positionalDisplayPortraitHDResolution);
        positionalDisplayPortraitHD.setMultiPage(false);
        positionalDisplayPortraitHD.setAllowedDevice(DefaultDeviceType.SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT_PORTRAIT.code);
        positionalDisplayPortraitHD.setAllowedSurfaceGroup(SurfaceGroup.POSITIONAL);
        positionalDisplayPortraitHD.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        positionalDisplayPortraitHD.getAllowedComponents().add(textTemplate);
        positionalDisplayPortraitHD.getAllowedComponents().add(imageTemplate);
        positionalDisplayPortraitHD.getAllowedComponents().add(channelPlayerTemplate);
        positionalDisplayPortraitHD.getAllowedComponents().add(verticalMessageTemplate);
        positionalDisplayPortraitHD.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(positionalDisplayPortraitHD);

        // Its screen size is written out as 1280 and 1024, the same numbers passed when
        // intro17Resolution was found or created.
        SurfaceType intro17 = new SurfaceType();
        intro17.setScreenWidth(1280);
        intro17.setScreenHeight(1024);
        intro17.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        intro17.getSurfaceResolutions().add(intro17Resolution);
        intro17.setMultiPage(true);
        intro17.setAllowedDevice(DefaultDeviceType.SW_INTRO17_TOUCH.code);
        intro17.setAllowedSurfaceGroup(SurfaceGroup.TOUCH);
        intro17.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        intro17.getAllowedComponents().add(buttonTemplate);
        intro17.getAllowedComponents().add(linkTemplate);
        intro17.getAllowedComponents().add(textTemplate);
        intro17.getAllowedComponents().add(imageTemplate);
        intro17.getAllowedComponents().add(verticalMessageTemplate);
        intro17.getAllowedComponents().add(urlTemplate);
        intro17.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(intro17);

        // For Positional-point
        Set<SurfaceComponentTemplate> padSurfaceTemplates = new HashSet<SurfaceComponentTemplate>();
        // This one set is filled once and passed to all six addSurfaceType calls, which hand the
        // same Set object to setAllowedComponents without copying it in this class.
        padSurfaceTemplates.add(textTemplate);
        padSurfaceTemplates.add(imageTemplate);
        padSurfaceTemplates.add(verticalMessageTemplate);
        padSurfaceTemplates.add(widgetTemplate);
        padSurfaceTemplates.add(channelPlayerTemplate);

        // Every call creates a non-multi-page POSITIONAL type with its own device code and size.
        // All of them share padSurfaceTemplates.
        addSurfaceType(DefaultDeviceType.PAD_PORTRAIT.code, QPConstants.RESOLUTION_PAD_PORTRAIT_WIDTH, QPConstants.RESOLUTION_PAD_PORTRAIT_HEIGHT, padSurfaceTemplates);
        addSurfaceType(DefaultDeviceType.PAD_LANDSCAPE.code, QPConstants.RESOLUTION_PAD_LANDSCAPE_WIDTH, QPConstants.RESOLUTION_PAD_LANDSCAPE_HEIGHT, padSurfaceTemplates);
        addSurfaceType(DefaultDeviceType.IPAD_PORTRAIT.code, QPConstants.RESOLUTION_IPAD_PORTRAIT_WIDTH, QPConstants.RESOLUTION_IPAD_PORTRAIT_HEIGHT, padSurfaceTemplates);
        addSurfaceType(DefaultDeviceType.IPAD_LANDSCAPE.code, QPConstants.RESOLUTION_IPAD_LANDSCAPE_WIDTH, QPConstants.RESOLUTION_IPAD_LANDSCAPE_HEIGHT, padSurfaceTemplates);
        addSurfaceType(DefaultDeviceType.IPAD3_PORTRAIT.code, QPConstants.RESOLUTION_IPAD3_PORTRAIT_WIDTH, QPConstants.RESOLUTION_IPAD3_PORTRAIT_HEIGHT, padSurfaceTemplates);
        addSurfaceType(DefaultDeviceType.IPAD3_LANDSCAPE.code, QPConstants.RESOLUTION_IPAD3_LANDSCAPE_WIDTH, QPConstants.RESOLUTION_IPAD3_LANDSCAPE_HEIGHT, padSurfaceTemplates);
        
        // The generic types use 0 for screen width and height, and instead of one resolution they
        // get a whole set.
        SurfaceType genericTouch = new SurfaceType();
        genericTouch.setScreenWidth(0);
        genericTouch.setScreenHeight(0);
        // This set has four resolutions: tp3115, vision15, vision17 and the 1280 by 1024 intro17
        // size, so a generic touch surface can target any of them.
        genericTouch.setSurfaceResolutions(genericTouchResolutions);
        genericTouch.setMultiPage(true);
        genericTouch.setAllowedDevice(DefaultDeviceType.TOUCH.code);
        genericTouch.setAllowedSurfaceGroup(SurfaceGroup.TOUCH);
        genericTouch.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        genericTouch.getAllowedComponents().add(buttonTemplate);
        genericTouch.getAllowedComponents().add(linkTemplate);
        genericTouch.getAllowedComponents().add(textTemplate);
        genericTouch.getAllowedComponents().add(imageTemplate);
        genericTouch.getAllowedComponents().add(verticalMessageTemplate);
        genericTouch.getAllowedComponents().add(urlTemplate);
        genericTouch.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(genericTouch);
        
        // Generic media gets the four media resolutions and the same five templates as the
        // specific media types.
        SurfaceType genericMedia = new SurfaceType();
        genericMedia.setScreenWidth(0);
        genericMedia.setScreenHeight(0);
        genericMedia.setSurfaceResolutions(genericMediaResolutions);
        genericMedia.setMultiPage(false);
        genericMedia.setAllowedDevice(DefaultDeviceType.MEDIA.code);
        genericMedia.setAllowedSurfaceGroup(SurfaceGroup.MEDIA);
        genericMedia.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        genericMedia.getAllowedComponents().add(textTemplate);
        genericMedia.getAllowedComponents().add(imageTemplate);
        genericMedia.getAllowedComponents().add(channelPlayerTemplate);
        genericMedia.getAllowedComponents().add(verticalMessageTemplate);
        genericMedia.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(genericMedia);

        SurfaceType genericPositional = new SurfaceType();
        genericPositional.setScreenWidth(0);
        genericPositional.setScreenHeight(0);
        // The eight positional resolutions include the six pad sizes, so the generic positional
        // type covers both the positional displays and the pads.
        genericPositional.setSurfaceResolutions(genericPositionalResolutions);
        genericPositional.setMultiPage(false);
        genericPositional.setAllowedDevice(DefaultDeviceType.POSITIONAL.code);
        genericPositional.setAllowedSurfaceGroup(SurfaceGroup.POSITIONAL);
        genericPositional.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        genericPositional.getAllowedComponents().add(textTemplate);
        genericPositional.getAllowedComponents().add(imageTemplate);
        genericPositional.getAllowedComponents().add(channelPlayerTemplate);
        genericPositional.getAllowedComponents().add(verticalMessageTemplate);
        genericPositional.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(genericPositional);

        // Create the default ticket surface for the TP311X surface type
        SurfaceTicket ticketSurface = new SurfaceTicket();
        // The ticket points to the saved tp311xticket and to tp311xticketResolution, which is the
        // same resolution object put into that type's set.
        ticketSurface.setSurfaceType(tp311xticket);
        ticketSurface.setSurfaceResolution(tp311xticketResolution);
        // This is the starting ticket, a single-length one named DefaultTicket.
        ticketSurface.setTicketLength(TicketLength.SINGLE);
        ticketSurface.setName("DefaultTicket");
        // The modify time is set to the moment this method runs.
        ticketSurface.setModifyTime(new Date());
        // The markup has two 432px by 460px pages, a startpage and an empty lastpage. On the first
        // page there are four system information elements: a sample ticket number in 96px at left
        // 100, top 140, and a row at top 410 with the date at left 0, the service name at left 140
        // and the time at left 290. That row is 31px high, so it ends at 410 + 31 = 441, inside
        // the 460px page.
        ticketSurface.setHtml("<div name=\"First page\" type=\"startpage\" class=\"\" style=\"display: block; direction: ltr; width: 432px; height: 460px; position: relative; z-index: 0; \" id=\"canvas4\" title=\"canvas\"><div information=\"ticket\" name=\"system_information\" id=\"system_information_3\" title=\"System Information\" style=\"font-family: Arial, sans-serif; font-size: 96px; font-style: normal; font-weight: normal; text-align: center; width: auto; height: auto; position: absolute; z-index: 994; left: 100px; top: 140px; \" rotation=\"0\" class=\"system_information_component rotation_0 system_information component ui-resizable-autohide\" width=\"223px\" height=\"124px\"><span class=\"system_information_element\">A001</span></div><div information=\"time\" name=\"system_information\" id=\"system_information_4\" title=\"System Information\" style=\"font-family: Arial, sans-serif; font-size: 24px; font-style: normal; font-weight: normal; text-align: right; width: auto; height: auto; position: absolute; left: 290px; top: 410px; z-index: 999; \" rotation=\"0\" class=\"system_information_component rotation_0 system_information component ui-resizable-autohide\" width=\"142px\" height=\"31px\"><span class=\"system_information_element\">HH:MM/SS Z</span></div><div information=\"serviceExtName\" name=\"system_information\" id=\"system_information_5\" title=\"System Information\" style=\"font-family: Arial, sans-serif; font-size: 24px; font-style: normal; font-weight: normal; text-align: center; position: absolute; width: auto; height: auto; z-index: 998; left: 140px; top: 410px; \" rotation=\"0\" class=\"system_information_component rotation_0 system_information component ui-resizable-autohide\" width=\"145px\" height=\"31px\"><span class=\"system_information_element\">Service name</span></div><div information=\"date\" name=\"system_information\" id=\"system_information_6\" title=\"System Information\" style=\"font-family: Arial, sans-serif; font-size: 24px; font-style: normal; font-weight: normal; text-align: left; width: auto; height: auto; position: absolute; z-index: 1000; left: 0px; top: 410px; \" rotation=\"0\" class=\"system_information_component rotation_0 system_information component ui-resizable-autohide\" width=\"130px\" height=\"31px\"><span class=\"system_information_element\">yyyy-mm-dd</span></div></div><div name=\"Second page\" type=\"lastpage\" class=\"\" style=\"display: block; direction: ltr; width: 432px; height: 460px; position: relative; z-index: 0; \" id=\"canvas1\" title=\"canvas\"></div>");
        // false fits the markup above, which has no vertical message element.
        ticketSurface.setHasVerticalMessage(false);
        // This is the last step, because it needs the ticket type saved earlier and the resolution
        // found or created earlier.
        surfaceCentralDao.create(ticketSurface);
    }

    /**
     * Builds and saves one pad surface type for the given device code and size. Every type it
     * makes is in the POSITIONAL group, is not multi-page, and uses the template set passed in.
     */
    private void addSurfaceType(int allowedDeviceId, int width, int height, Set<SurfaceComponentTemplate> padSurfaceTemplates) throws QException {
        // The same width and height also go to setScreenWidth and setScreenHeight below, so the
        // type's screen size and its single resolution always agree.
        SurfaceResolutionJpa surfaceResolutionForType = surfaceResolutionDao.findOrCreateSurfaceResolution(width, height);
        SurfaceType padSurfaceType = new SurfaceType();
        padSurfaceType.setMultiPage(false);
        padSurfaceType.setAllowedSurfaceGroup(SurfaceGroup.POSITIONAL);
        padSurfaceType.setAllowedDevice(allowedDeviceId);
        padSurfaceType.setScreenWidth(width);
        padSurfaceType.setScreenHeight(height);
        padSurfaceType.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        padSurfaceType.getSurfaceResolutions().add(surfaceResolutionForType);
        // The set passed in is used as it is, so all six pad types built from makeInitData get the
        // same Set instance.
        padSurfaceType.setAllowedComponents(padSurfaceTemplates);
        // The saved result is not returned, so the caller keeps no reference to the pad type it
        // just created.
        vmMgr.save(padSurfaceType);
    }
}
