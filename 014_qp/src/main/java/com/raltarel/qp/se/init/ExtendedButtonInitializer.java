package com.raltarel.qp.se.init;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.se.SurfaceComponentProperty;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.SurfaceTypeDao;
import com.raltarel.qp.core.domain.se.TemplateType;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.exception.QException;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets ApplicationInitManagerSingleton of SurfaceEditor add a button template.
 */
public class ExtendedButtonInitializer {

    private static final Logger logger = LoggerFactory.getLogger(ExtendedButtonInitializer.class);

    private SurfaceApplicationManager surfaceAppManager;

    private SurfaceTypeDao surfaceTypeDao;

    private VerticalMessageDao verticalMessageDao;

    /**
     * Constructs an ExtendedButtonInitializer
     *
     * @param surfaceAppManager, Used for save and retrieve available Surface Components.
     * @param surfaceTypeDao, Used for finding the Surface Types to update with the new button template.
     * @param verticalMessageDao, Used for save modifications to the Surface Type.
     */
    public ExtendedButtonInitializer(SurfaceApplicationManager surfaceAppManager, SurfaceTypeDao surfaceTypeDao, VerticalMessageDao verticalMessageDao) {
        this.surfaceAppManager = surfaceAppManager;
        this.surfaceTypeDao = surfaceTypeDao;
        this.verticalMessageDao = verticalMessageDao;
    }

    /**
     * Runs ExtendedButtonInitializer
     *
     * @throws QException if the extended button template cannot be looked up
     */
    public void init() throws QException {
        // Can be rerun: the template is created only when none of type BUTTON_EXTENDED exists.
        // Linking runs on every call, so a template from an earlier run still reaches surfaces
        // that lack it.
        logger.debug("Initializing extended button");
        SurfaceComponentTemplate extendedButton = surfaceAppManager.findByType(TemplateType.BUTTON_EXTENDED);
        if (extendedButton == null) {
            // The saved instance returned here is the one linked to surfaces below.
            extendedButton = updateWithExtendedButtonComponent();
            logger.debug("Added extended button.");
        } else {
            logger.debug("Extended button already exists.");
        }
        addExtendedButtonToCompatibleSurfaces(extendedButton);
    }

    /**
     * Adds the extended button to the compatible surfaces
     *
     * @param extendedButtonTemplate, the extended button template to add
     */
    protected void addExtendedButtonToCompatibleSurfaces(SurfaceComponentTemplate extendedButtonTemplate) {
        // Each of these device codes must map to a surface type; a null lookup result throws
        // NullPointerException when its components are read.
        connectToSurfaceWithAllowedType(extendedButtonTemplate, DefaultDeviceType.SW_TP3115_TOUCH);
        connectToSurfaceWithAllowedType(extendedButtonTemplate, DefaultDeviceType.SW_VISION15_TOUCH);
        connectToSurfaceWithAllowedType(extendedButtonTemplate, DefaultDeviceType.SW_VISION17_TOUCH);
        connectToSurfaceWithAllowedType(extendedButtonTemplate, DefaultDeviceType.SW_INTRO17_TOUCH);
        connectToSurfaceWithAllowedType(extendedButtonTemplate, DefaultDeviceType.TOUCH);
    }

    /**
     * Connects the extended button to a surface with the allowed device type
     *
     * @param templateToConnect, the extended Button template to link to the surface with the device type
     * @param allowedDeviceType, the device type to link to
     */
    protected void connectToSurfaceWithAllowedType(SurfaceComponentTemplate templateToConnect, DefaultDeviceType allowedDeviceType) {
        SurfaceType surfaceType = surfaceTypeDao.findByAllowedDevice(allowedDeviceType.code);
        Set<SurfaceComponentTemplate> components = surfaceType.getAllowedComponents();
        if (components == null) {
            components = new HashSet<>();
            surfaceType.setAllowedComponents(components);
        }
        // Presence is judged by template type, not identity, so any existing BUTTON_EXTENDED entry
        // stops a second one from being added.
        if (!componentExists(components, templateToConnect)) {
            surfaceType.getAllowedComponents().add(templateToConnect);
            // Only a surface type that changed is saved; one that already has the button causes no
            // write.
            verticalMessageDao.save(surfaceType);
            logger.debug("Added extended button for surface type: '" + surfaceType.toString());
        } else {
            logger.debug("Extended button already exists for surface type: " + surfaceType.toString());
        }
    }

    /**
     * Checks whether a component of the same type as the template is already present
     *
     * @param components the components to search
     * @param templateToConnect the template whose type is looked for
     * @return true if a component with the same type exists
     */
    protected boolean componentExists(Set<SurfaceComponentTemplate> components, SurfaceComponentTemplate templateToConnect) {
        // The first matching type ends the search; an empty set gives false. The set must not be
        // null.
        for (SurfaceComponentTemplate component : components) {
            if (component.getType().equals(templateToConnect.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update surface editor with new button extended component
     *
     * @return the saved extended button template
     */
    protected SurfaceComponentTemplate updateWithExtendedButtonComponent() {
        final SurfaceComponentTemplate buttonExtendedTemplate = new SurfaceComponentTemplate();
        buttonExtendedTemplate.setType(TemplateType.BUTTON_EXTENDED);
        buttonExtendedTemplate.setSurfaceComponentProperties(new HashSet<String>() {{
            add(SurfaceComponentProperty.BACKGROUND_COLOR.getName());
            add(SurfaceComponentProperty.SERVICE.getName());
            add(SurfaceComponentProperty.IMAGE.getName());
            add(SurfaceComponentProperty.SCALING.getName());
            add(SurfaceComponentProperty.KEEP_ASPECT_RATIO.getName());
            add(SurfaceComponentProperty.SIZE.getName());
            add(SurfaceComponentProperty.PRESSED_IMAGE.getName());
            add(SurfaceComponentProperty.DISABLED_IMAGE.getName());
            add(SurfaceComponentProperty.TEXT_SINGLE.getName());
            add(SurfaceComponentProperty.TEXT_MULTIPLE_ROW_2.getName());
            add(SurfaceComponentProperty.TEXT_MULTIPLE_ROW_3.getName());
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
        buttonExtendedTemplate.setHtmlContent(
                "<div id='button_extended' title='Extended button' class='button_extended_component' style='overflow: hidden; font-size: 30px; overflow: hidden; font-family: Arial; font-style: normal; font-weight: normal;' value='-1' keep-aspect-ratio='false' scaling='fit' text-override='false'>"
                        + "<div style='z-index: 1; position: absolute; top: 21px; left: 40px; right: 40px;' class='text_single_element'></div>"
                        + "<img src='/images/common/button/button-raltarel.png' alt='' style='position: relative; z-index: 0;'/>"
                        + "<div title='Text 2' style='font-family: Arial; font-style: normal; font-weight: normal; font-size: 16px; position: absolute; left: 40px; top: 50px; right:40px; color:rgb(0, 0, 0);' class='text_element_2'>Text 2</div>"
                        + "<div title='Text 3' style='font-family: Arial; font-style: normal; font-weight: normal; font-size: 16px; position: absolute; left: 40px; top: 65px; right:40px; color:rgb(0, 0, 0);' class='text_element_3'>Text 3</div>"
                        + "</div>");
        // The component may appear more than once per application and more than once per page.
        buttonExtendedTemplate.setMultipleInstancesPerApp(Boolean.TRUE);
        buttonExtendedTemplate.setMultipleInstancesPerPage(Boolean.TRUE);
        // The returned template, not the local object, is what init links to surfaces.
        return surfaceAppManager.save(buttonExtendedTemplate);
    }

}
