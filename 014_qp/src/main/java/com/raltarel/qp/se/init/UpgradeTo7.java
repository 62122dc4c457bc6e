/*
 * Brings the surface editor data up to a model in which surface types and surfaces carry screen
 * resolution records. It first gets or creates the resolution records it needs, looking each one
 * up by width and height. It then gives each predefined device surface type exactly one resolution
 * and creates three generic surface types (touch, media and positional), each with a resolution
 * set and a set of allowed component templates. Next it backfills existing surface types and touch
 * screen applications, and finally extends the system information component template. The helpers
 * read the DAO fields that upgrade assigns first, so they only work once that assignment has run.
 */
package com.raltarel.qp.se.init;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.domain.se.Surface;
import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.se.SurfaceComponentProperty;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.SurfaceResolutionDao;
import com.raltarel.qp.core.domain.se.SurfaceResolutionJpa;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.SurfaceTypeDao;
import com.raltarel.qp.core.domain.se.TemplateType;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step run through ApplicationUpgrade; upgrade is the single entry point and calls the
 * private helpers in a fixed order.
 */
public class UpgradeTo7 extends ApplicationUpgrade {

    Logger log = LoggerFactory.getLogger(UpgradeTo7.class);

    /**
     * Assigned at the start of upgrade and used by the private helpers; they stay null until
     * upgrade runs, so the helpers cannot be called on their own before it.
     */
    private VerticalMessageDao vmMgr;
    private SurfaceResolutionDao surfaceResolutionDao;
    private SurfaceTypeDao surfaceTypeDao;

    @Override
    public void upgrade(ApplicationInitManager initManager) throws QException {
        // The init manager is cast to SurfaceEditorApplicationInitManagerSingleton four times, so
        // upgrade only works with that manager type; any other type fails with a
        // ClassCastException before any data is changed.
        SurfaceApplicationManager saMgr = ((SurfaceEditorApplicationInitManagerSingleton) initManager).getSurfaceApplicationManager();
        vmMgr = ((SurfaceEditorApplicationInitManagerSingleton) initManager).getVerticalMessageDao();
        surfaceResolutionDao = ((SurfaceEditorApplicationInitManagerSingleton) initManager).getSurfaceResolutionDao();
        surfaceTypeDao = ((SurfaceEditorApplicationInitManagerSingleton) initManager).getSurfaceTypeDao();

        // Each template is looked up once, and the same instances are added to the
        // allowed-component sets of several generic surface types below.
        SurfaceComponentTemplate buttonTemplate = saMgr.findByType(TemplateType.BUTTON);
        SurfaceComponentTemplate linkTemplate = saMgr.findByType(TemplateType.LINK);
        SurfaceComponentTemplate textTemplate = saMgr.findByType(TemplateType.TEXT);
        SurfaceComponentTemplate imageTemplate = saMgr.findByType(TemplateType.IMAGE);
        SurfaceComponentTemplate verticalMessageTemplate = saMgr.findByType(TemplateType.VERTICAL_MESSAGE);
        SurfaceComponentTemplate urlTemplate = saMgr.findByType(TemplateType.URL);
        SurfaceComponentTemplate widgetTemplate = saMgr.findByType(TemplateType.WIDGET);
        SurfaceComponentTemplate channelPlayerTemplate = saMgr.findByType(TemplateType.CHANNEL_PLAYER);

        // Add the common predefined surface resolutions to the system
        SurfaceResolutionJpa tp311xticketResolution = createSurfaceResolution(432, 460);

        // Resolutions offered by the generic touch type; vision17 and intro17 both ask for 1280 by
        // 1024.
        Set<SurfaceResolutionJpa> genericTouchResolutions = new HashSet<>();
        SurfaceResolutionJpa tp3115Resolution = createSurfaceResolution(480, 800);
        SurfaceResolutionJpa vision15Resolution = createSurfaceResolution(1024, 768);
        SurfaceResolutionJpa vision17Resolution = createSurfaceResolution(1280, 1024);
        SurfaceResolutionJpa intro17Resolution = createSurfaceResolution(1280, 1024);

        genericTouchResolutions.add(tp3115Resolution);
        genericTouchResolutions.add(vision15Resolution);
        genericTouchResolutions.add(vision17Resolution);
        genericTouchResolutions.add(intro17Resolution);

        // Resolutions for the generic media type, covering HD and full HD in both landscape and
        // portrait orientation.
        Set<SurfaceResolutionJpa> genericMediaResolutions = new HashSet<>();
        SurfaceResolutionJpa mediaDisplayHDResolution = createSurfaceResolution(1280, 720);
        SurfaceResolutionJpa mediaDisplayFullHDResolution = createSurfaceResolution(1920, 1080);
        SurfaceResolutionJpa mediaDisplayPortraitHDResolution = createSurfaceResolution(720, 1280);
        SurfaceResolutionJpa mediaDisplayPortraitFullHDResolution = createSurfaceResolution(1080, 1920);

        genericMediaResolutions.add(mediaDisplayHDResolution);
        genericMediaResolutions.add(mediaDisplayFullHDResolution);
        genericMediaResolutions.add(mediaDisplayPortraitHDResolution);
        genericMediaResolutions.add(mediaDisplayPortraitFullHDResolution);

        // Resolutions for the generic positional type. The 1280 by 720 and 720 by 1280 sizes are
        // also requested for media, and createSurfaceResolution looks up an existing record by
        // width and height before creating one.
        Set<SurfaceResolutionJpa> genericPositionalResolutions = new HashSet<>();
        SurfaceResolutionJpa positionalDisplayHDResolution = createSurfaceResolution(1280, 720);
        SurfaceResolutionJpa positionalDisplayPortraitHDResolution = createSurfaceResolution(720, 1280);
        SurfaceResolutionJpa padPortraitResolution = createSurfaceResolution(600, 1024);
        SurfaceResolutionJpa padLandscapeResolution = createSurfaceResolution(1024, 600);
        SurfaceResolutionJpa iPadPortraitResolution = createSurfaceResolution(768, 1024);
        SurfaceResolutionJpa iPadLandscapeResolution = createSurfaceResolution(1024, 768);
        SurfaceResolutionJpa iPad3PortraitResolution = createSurfaceResolution(1536, 2048);
        SurfaceResolutionJpa iPad3LandscapeResolution = createSurfaceResolution(2048, 1536);

        genericPositionalResolutions.add(positionalDisplayHDResolution);
        genericPositionalResolutions.add(positionalDisplayPortraitHDResolution);
        genericPositionalResolutions.add(padPortraitResolution);
        genericPositionalResolutions.add(padLandscapeResolution);
        genericPositionalResolutions.add(iPadPortraitResolution);
        genericPositionalResolutions.add(iPadLandscapeResolution);
        genericPositionalResolutions.add(iPad3PortraitResolution);
        genericPositionalResolutions.add(iPad3LandscapeResolution);

        // Set default values to the predefined system surface types
        updateSurfaceType(DefaultDeviceType.TP311X.code, tp311xticketResolution.getScreenWidth(),
                tp311xticketResolution.getScreenHeight());
        // Each updateSurfaceType call discards whatever resolutions that device type had and
        // leaves exactly one. The sizes are read back from the records created above, so each type
        // matches a record already in its generic set.
        updateSurfaceType(DefaultDeviceType.SW_TP3115_TOUCH.code, tp3115Resolution.getScreenWidth(),
                tp3115Resolution.getScreenHeight());
        updateSurfaceType(DefaultDeviceType.SW_VISION15_TOUCH.code, vision15Resolution.getScreenWidth(),
                vision15Resolution.getScreenHeight());
        updateSurfaceType(DefaultDeviceType.SW_VISION17_TOUCH.code, vision17Resolution.getScreenWidth(),
                vision17Resolution.getScreenHeight());
        updateSurfaceType(DefaultDeviceType.SW_INTRO17_TOUCH.code, intro17Resolution.getScreenWidth(),
                intro17Resolution.getScreenHeight());
        updateSurfaceType(DefaultDeviceType.SW_MEDIA_HD_DISPLAY_POINT.code, mediaDisplayHDResolution.getScreenWidth(),
                mediaDisplayHDResolution.getScreenHeight());
        updateSurfaceType(DefaultDeviceType.SW_MEDIA_FULL_HD_DISPLAY_POINT.code,
                mediaDisplayFullHDResolution.getScreenWidth(), mediaDisplayFullHDResolution.getScreenHeight());
        updateSurfaceType(DefaultDeviceType.SW_MEDIA_HD_DISPLAY_POINT_PORTRAIT.code,
                mediaDisplayPortraitHDResolution.getScreenWidth(), mediaDisplayPortraitHDResolution.getScreenHeight());
        updateSurfaceType(DefaultDeviceType.SW_MEDIA_FULL_HD_DISPLAY_POINT_PORTRAIT.code,
                mediaDisplayPortraitFullHDResolution.getScreenWidth(), mediaDisplayPortraitFullHDResolution.getScreenHeight());
        updateSurfaceType(DefaultDeviceType.SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT.code,
                positionalDisplayHDResolution.getScreenWidth(), positionalDisplayHDResolution.getScreenHeight());
        updateSurfaceType(DefaultDeviceType.SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT_PORTRAIT.code,
                positionalDisplayPortraitHDResolution.getScreenWidth(), positionalDisplayPortraitHDResolution.getScreenHeight());
        // Pad and iPad types get literal sizes; these repeat the positional sizes above, e.g. 600
        // by 1024 for PAD_PORTRAIT, so the find-or-create lookup meets records that already exist.
        updateSurfaceType(DefaultDeviceType.PAD_PORTRAIT.code, 600, 1024);
        updateSurfaceType(DefaultDeviceType.PAD_LANDSCAPE.code, 1024, 600);
        updateSurfaceType(DefaultDeviceType.IPAD_PORTRAIT.code, 768, 1024);
        updateSurfaceType(DefaultDeviceType.IPAD_LANDSCAPE.code, 1024, 768);
        updateSurfaceType(DefaultDeviceType.IPAD3_PORTRAIT.code, 1536, 2048);
        updateSurfaceType(DefaultDeviceType.IPAD3_LANDSCAPE.code, 2048, 1536);

        // Add generic system surface types "by defaults"
        SurfaceType genericTouch = new SurfaceType();
        // Only the touch type is multi-page; media and positional are set to single-page.
        genericTouch.setMultiPage(true);
        genericTouch.setSurfaceResolutions(genericTouchResolutions);
        genericTouch.setAllowedDevice(DefaultDeviceType.TOUCH.code);
        genericTouch.setAllowedSurfaceGroup(SurfaceGroup.TOUCH);
        // A fresh set is assigned before the adds, so the allowed components are exactly the seven
        // listed: every template fetched above except the channel player.
        genericTouch.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        genericTouch.getAllowedComponents().add(buttonTemplate);
        genericTouch.getAllowedComponents().add(linkTemplate);
        genericTouch.getAllowedComponents().add(textTemplate);
        genericTouch.getAllowedComponents().add(imageTemplate);
        genericTouch.getAllowedComponents().add(verticalMessageTemplate);
        genericTouch.getAllowedComponents().add(urlTemplate);
        genericTouch.getAllowedComponents().add(widgetTemplate);
        // The new type is persisted through the vertical message DAO together with the resolution
        // set assigned to it.
        vmMgr.save(genericTouch);

        SurfaceType genericMedia = new SurfaceType();
        // Media allows text, image, channel player, vertical message and widget, but not button,
        // link or URL.
        genericMedia.setMultiPage(false);
        genericMedia.setSurfaceResolutions(genericMediaResolutions);
        genericMedia.setAllowedDevice(DefaultDeviceType.MEDIA.code);
        genericMedia.setAllowedSurfaceGroup(SurfaceGroup.MEDIA);
        genericMedia.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        genericMedia.getAllowedComponents().add(textTemplate);
        genericMedia.getAllowedComponents().add(imageTemplate);
        genericMedia.getAllowedComponents().add(channelPlayerTemplate);
        genericMedia.getAllowedComponents().add(verticalMessageTemplate);
        genericMedia.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(genericMedia);

        // Positional allows the same five templates as media; only the device, group and
        // resolution set differ.
        SurfaceType genericPositional = new SurfaceType();
        genericPositional.setMultiPage(false);
        genericPositional.setSurfaceResolutions(genericPositionalResolutions);
        genericPositional.setAllowedDevice(DefaultDeviceType.POSITIONAL.code);
        genericPositional.setAllowedSurfaceGroup(SurfaceGroup.POSITIONAL);
        genericPositional.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
        genericPositional.getAllowedComponents().add(textTemplate);
        genericPositional.getAllowedComponents().add(imageTemplate);
        genericPositional.getAllowedComponents().add(channelPlayerTemplate);
        genericPositional.getAllowedComponents().add(verticalMessageTemplate);
        genericPositional.getAllowedComponents().add(widgetTemplate);
        vmMgr.save(genericPositional);

        // Give existing surface types without resolutions one matching their screen size
        addResolutionToExistingSurfaceTypes();

        // Assign a resolution of its surface type to each existing touch screen application
        addResolutionToExistingSurfaceApplications();

        // Template change runs last and does not depend on any of the resolution work above.
        changeTemplateAndAppendSystemInformationParameters(saMgr);

    }

    /**
     * Backfills every surface type whose resolution set is null or empty with a one-element set
     * built from its own stored screen size; for example, a type stored as 800 by 600 gets a set
     * holding the 800 by 600 record. Types handled earlier in upgrade already have resolutions and
     * are skipped.
     */
    private void addResolutionToExistingSurfaceTypes() throws QException {

        for (SurfaceType surfaceType : surfaceTypeDao.getAll()) {
            if (surfaceType.getSurfaceResolutions() == null || surfaceType.getSurfaceResolutions().size() == 0) {

                SurfaceResolutionJpa customSurfaceResolution = createSurfaceResolution(surfaceType.getScreenWidth(),
                        surfaceType.getScreenHeight());

                Set<SurfaceResolutionJpa> customSurfaceResolutions = new HashSet<>();
                customSurfaceResolutions.add(customSurfaceResolution);

                surfaceType.setSurfaceResolutions(customSurfaceResolutions);
                surfaceTypeDao.update(surfaceType);
            }
        }
    }

    /**
     * Gives every touch screen application a resolution taken from its surface type's set. It
     * relies on the earlier steps having given every type at least one resolution.
     */
    private void addResolutionToExistingSurfaceApplications() throws QException {

        for (Surface surface : vmMgr.getAllTouchScreenApplications()) {
            Set<SurfaceResolutionJpa> surfaceResolutions = surface.getSurfaceType().getSurfaceResolutions();
            // toArray()[0] takes whichever element the set yields first. For a type with one
            // resolution this is that resolution, but for sets with several entries, such as the
            // generic types, iteration order does not follow insertion order, so the chosen entry
            // is not fixed.
            surface.setSurfaceResolution((SurfaceResolutionJpa) surfaceResolutions.toArray()[0]);
            vmMgr.save(surface);
        }

    }

    /**
     * Finds the surface type bound to the given device code and replaces its resolutions with a
     * single record of the given size, creating that record if no stored one matches.
     */
    private void updateSurfaceType(int allowedDeviceId, int width, int height) throws QException {

        SurfaceResolutionJpa surfaceResolutionForType = createSurfaceResolution(width, height);
        SurfaceType surfaceType = vmMgr.findSurfaceTypeByAllowedDevice(allowedDeviceId);
        surfaceType.setSurfaceResolutions(new HashSet<SurfaceResolutionJpa>());
        surfaceType.getSurfaceResolutions().add(surfaceResolutionForType);
        vmMgr.save(surfaceType);

    }

    /**
     * Find-or-create. It returns the stored record with this exact width and height if the DAO
     * finds one, otherwise it creates, persists and returns a new record. Repeated sizes in
     * upgrade therefore go through the lookup rather than always creating.
     */
    private SurfaceResolutionJpa createSurfaceResolution(Integer screenWidth, Integer screenHeight)
            throws QException {

        // The int arguments passed throughout upgrade are autoboxed to Integer for this lookup.
        SurfaceResolutionJpa surfaceResolution = surfaceResolutionDao
                .findResolutionByWidthAndHeight(screenWidth, screenHeight);
        if (surfaceResolution == null) {
            surfaceResolution = new SurfaceResolutionJpa();
            surfaceResolution.setScreenWidth(screenWidth);
            surfaceResolution.setScreenHeight(screenHeight);
            surfaceResolutionDao.create(surfaceResolution);
        }

        return surfaceResolution;
    }

    /**
     * Extends the system information template with preview text and max rows properties and
     * replaces its HTML content, then saves it through the surface application manager.
     */
    private void changeTemplateAndAppendSystemInformationParameters(SurfaceApplicationManager surfaceApplicationManager)
            throws QException {

        SurfaceComponentTemplate systemInformationTemplate =
                surfaceApplicationManager.findByType(TemplateType.SYSTEM_INFORMATION);

        systemInformationTemplate.getSurfaceComponentProperties().add(SurfaceComponentProperty.PREVIEW_TEXT.getName());
        systemInformationTemplate.getSurfaceComponentProperties().add(SurfaceComponentProperty.MAX_ROWS.getName());

        // The new markup carries data-max-rows='1' and an empty data-preview-text, matching the
        // two property names just added, together with default Arial 36px styling and rotation 0.
        systemInformationTemplate
                .setHtmlContent("<div id='system_information' style='font-family: Arial, sans-serif; "
                        + "font-size: 36px; font-style: normal; font-weight: normal; text-align: left; width: auto; "
                        + "height: auto;' rotation='0' class='system_information_component rotation_0' "
                        + "data-max-rows='1' data-preview-text=''><span class='system_information_element'></span></div>");
        // Saved only after both the property additions and the HTML change have been made, so they
        // are persisted together.
        surfaceApplicationManager.save(systemInformationTemplate);
    }
}
