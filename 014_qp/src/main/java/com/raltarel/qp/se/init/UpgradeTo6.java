/*
 * Runs one upgrade step during application start-up: it carries a single system parameter's value
 * over from the legacy parameter tables, then makes sure a surface type exists for each of a fixed
 * list of device types. upgrade() first opens a JDBC connection from JNDI, prepares the legacy
 * lookup queries and hands them to upgradeSystemParametersAndDefinitions, which calls
 * createDefinitionAndParam; the connection is closed before any surface-type work begins. It then
 * fetches the component templates once and runs a find-or-create for each device code, using
 * addSurfaceType for the pad devices. Any exception along the way is logged and rethrown as a
 * QException.
 */
package com.raltarel.qp.se.init;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.TemplateType;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central Upgrade to QP6
 */
public class UpgradeTo6  extends ApplicationUpgrade{
    /**
     * Instance logger used both for the top-level failure and for per-parameter info and error
     * messages in createDefinitionAndParam.
     */
    Logger log = LoggerFactory.getLogger(UpgradeTo6.class);

    /**
     * Parameterised lookup of a legacy value by id; the single placeholder is bound to the old key
     * in createDefinitionAndParam.
     */
    private final String SQLGetValueFromApplicationParameters = "SELECT value FROM application_parameters WHERE id=?";
    /**
     * Same lookup against the general_parameters table; it is prepared in upgrade() alongside the
     * application_parameters query.
     */
    private final String SQLGetValueFromGeneralParameters = "SELECT value FROM general_parameters WHERE id=?";
    
    /**
     * Relies on initManager being a SurfaceEditorApplicationInitManagerSingleton, since it is cast
     * to that type three times to reach the system manager, surface application manager and
     * vertical message DAO.
     */
    @Override
    public void upgrade(ApplicationInitManager initManager) throws QException {
        try
        {
            // A wrong initManager type throws ClassCastException here, which the outer catch turns
            // into a QException before any database work starts.
            CentralSystemManager centralSystemManager = (CentralSystemManager) ((SurfaceEditorApplicationInitManagerSingleton) initManager).getSystemManager();
            
            Connection conn = null;
            // A naming failure from the context or the lookup is also an Exception, so it ends in
            // the same log-and-wrap path.
            Context ctx = new InitialContext();
            // The central database is reached only through this container-provided data source
            // name.
            DataSource ds = (DataSource)ctx.lookup("jdbc/qp_central");

            // Both statements start as null so the finally block can close whatever was actually
            // prepared.
            PreparedStatement getValueFromApplicationParameters = null;
            PreparedStatement getValueFromGeneralParameters = null;
            try {
                // If getting the connection fails, conn stays null and the finally block skips
                // closing it.
                conn = ds.getConnection();
                
                
                // Both statements are prepared on the same connection and stay open for the whole
                // parameter upgrade, so each parameter created reuses them instead of preparing
                // new ones.
                getValueFromApplicationParameters = conn.prepareStatement(SQLGetValueFromApplicationParameters);
                getValueFromGeneralParameters = conn.prepareStatement(SQLGetValueFromGeneralParameters);
                
                // Parameter work finishes before the connection is closed; it needs the open
                // statements, while the surface-type steps below go only through the DAO.
                upgradeSystemParametersAndDefinitions(centralSystemManager, getValueFromApplicationParameters, getValueFromGeneralParameters);
            } finally {
                // Statements are closed before their connection, and this runs whether or not the
                // parameter upgrade threw.
                JdbcUtils.closeStatement(getValueFromApplicationParameters);
                JdbcUtils.closeStatement(getValueFromGeneralParameters);
                
                // Guards the case where ds.getConnection() itself failed.
                if (conn != null) {
                    conn.close();
                }
            }
            
            // From here on, all persistence goes through managers obtained from the init manager,
            // not through raw JDBC.
            SurfaceApplicationManager surfaceApplicationManager = ((SurfaceEditorApplicationInitManagerSingleton) initManager).getSurfaceApplicationManager();
            VerticalMessageDao vmMgr = ((SurfaceEditorApplicationInitManagerSingleton) initManager).getVerticalMessageDao();
            // Surface component templates
            SurfaceComponentTemplate barcodeTemplate = surfaceApplicationManager.findByType(TemplateType.BARCODE);
            // Each template is looked up once and the same instance is added to every surface type
            // below that allows it.
            SurfaceComponentTemplate buttonTemplate = surfaceApplicationManager.findByType(TemplateType.BUTTON);
            SurfaceComponentTemplate channelPlayerTemplate = surfaceApplicationManager.findByType(TemplateType.CHANNEL_PLAYER);
            SurfaceComponentTemplate imageTemplate = surfaceApplicationManager.findByType(TemplateType.IMAGE);
            SurfaceComponentTemplate linkTemplate = surfaceApplicationManager.findByType(TemplateType.LINK);
            SurfaceComponentTemplate systemInformationTemplate = surfaceApplicationManager.findByType(TemplateType.SYSTEM_INFORMATION);
            SurfaceComponentTemplate textTemplate = surfaceApplicationManager.findByType(TemplateType.TEXT);
            SurfaceComponentTemplate ticketTextTemplate = surfaceApplicationManager.findByType(TemplateType.TICKET_TEXT);
            SurfaceComponentTemplate verticalMessageTemplate = surfaceApplicationManager.findByType(TemplateType.VERTICAL_MESSAGE);
            SurfaceComponentTemplate urlTemplate = surfaceApplicationManager.findByType(TemplateType.URL);           
            SurfaceComponentTemplate widgetTemplate = surfaceApplicationManager.findByType(TemplateType.WIDGET);
            
            // TP3115
            SurfaceType tp3115Touch = vmMgr.findSurfaceTypeByAllowedDevice(DefaultDeviceType.SW_TP3115_TOUCH.code);
            // Find-or-create: a type is built only when none exists for this device code, so an
            // existing type keeps its current size and components and is not updated.
            if(tp3115Touch == null){
                tp3115Touch = new SurfaceType();
                tp3115Touch.setScreenWidth(480);
                tp3115Touch.setScreenHeight(800);
                // The touch types (TP3115, 15 and 17 inch, Intro 17) are the only ones created
                // with multi-page on; media, positional, ticket and pad types are single-page.
                tp3115Touch.setMultiPage(true);
                tp3115Touch.setAllowedDevice(DefaultDeviceType.SW_TP3115_TOUCH.code);
                tp3115Touch.setAllowedSurfaceGroup(SurfaceGroup.TOUCH);
                // Each type gets its own fresh set before templates are added, so the touch types
                // do not share a collection.
                tp3115Touch.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
                // Touch types allow seven templates: button, link, text, image, vertical message,
                // URL and widget.
                tp3115Touch.getAllowedComponents().add(buttonTemplate);
                tp3115Touch.getAllowedComponents().add(linkTemplate);
                tp3115Touch.getAllowedComponents().add(textTemplate);
                tp3115Touch.getAllowedComponents().add(imageTemplate);
                tp3115Touch.getAllowedComponents().add(verticalMessageTemplate);
                tp3115Touch.getAllowedComponents().add(urlTemplate);
                tp3115Touch.getAllowedComponents().add(widgetTemplate);
                // Saved only in the create branch; an existing type is never re-saved here.
                vmMgr.save(tp3115Touch);
            }

            // 15 inch
            SurfaceType vision15 = vmMgr.findSurfaceTypeByAllowedDevice(DefaultDeviceType.SW_VISION15_TOUCH.code);
            if(vision15 == null){
                vision15 = new SurfaceType();
                // Same seven touch templates as TP3115, but at 1024x768.
                vision15.setScreenWidth(1024);
                vision15.setScreenHeight(768);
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
            }
            
            // 17 inch
            SurfaceType vision17 = vmMgr.findSurfaceTypeByAllowedDevice(DefaultDeviceType.SW_VISION17_TOUCH.code);
            if(vision17 == null){
                vision17 = new SurfaceType();
                // The 17 inch Vision type uses 1280x1024, the same size and templates as the Intro
                // 17 type created further down.
                vision17.setScreenWidth(1280);
                vision17.setScreenHeight(1024);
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
            }
            
            // MEDIA HD TV
            SurfaceType mediaDisplayHD =
                vmMgr.findSurfaceTypeByAllowedDevice(DefaultDeviceType.SW_MEDIA_HD_DISPLAY_POINT.code);

            // Media and positional types differ from touch types: no button, link or URL
            // templates, but they add the channel player template.
            if (mediaDisplayHD == null) {
                mediaDisplayHD = new SurfaceType();
                mediaDisplayHD.setScreenWidth(1280);
                mediaDisplayHD.setScreenHeight(720);
                // Display-point types are single-page, unlike the touch types above.
                mediaDisplayHD.setMultiPage(false);
                mediaDisplayHD.setAllowedDevice(DefaultDeviceType.SW_MEDIA_HD_DISPLAY_POINT.code);
                // Group MEDIA here; the positional variants below are identical except for group
                // POSITIONAL.
                mediaDisplayHD.setAllowedSurfaceGroup(SurfaceGroup.MEDIA);
                mediaDisplayHD.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
                mediaDisplayHD.getAllowedComponents().add(textTemplate);
                mediaDisplayHD.getAllowedComponents().add(imageTemplate);
                mediaDisplayHD.getAllowedComponents().add(channelPlayerTemplate);
                mediaDisplayHD.getAllowedComponents().add(verticalMessageTemplate);
                mediaDisplayHD.getAllowedComponents().add(widgetTemplate);
                vmMgr.save(mediaDisplayHD);
            }

            // MEDIA Full HD TV
            SurfaceType mediaDisplayFullHD =
                vmMgr.findSurfaceTypeByAllowedDevice(DefaultDeviceType.SW_MEDIA_FULL_HD_DISPLAY_POINT.code);

            if (mediaDisplayFullHD == null) {
                mediaDisplayFullHD = new SurfaceType();
                // Full HD landscape: 1920x1080, same five templates as the HD media type.
                mediaDisplayFullHD.setScreenWidth(1920);
                mediaDisplayFullHD.setScreenHeight(1080);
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
            }

            // POSITIONAL HD TV
            SurfaceType positionalDisplayHD =
                vmMgr.findSurfaceTypeByAllowedDevice(DefaultDeviceType.SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT.code);

            if (positionalDisplayHD == null) {
                positionalDisplayHD = new SurfaceType();
                positionalDisplayHD.setScreenWidth(1280);
                positionalDisplayHD.setScreenHeight(720);
                positionalDisplayHD.setMultiPage(false);
                positionalDisplayHD.setAllowedDevice(DefaultDeviceType.SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT.code);
                // Same size and templates as the HD media type, distinguished only by the
                // POSITIONAL group.
                positionalDisplayHD.setAllowedSurfaceGroup(SurfaceGroup.POSITIONAL);
                positionalDisplayHD.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
                positionalDisplayHD.getAllowedComponents().add(textTemplate);
                positionalDisplayHD.getAllowedComponents().add(imageTemplate);
                positionalDisplayHD.getAllowedComponents().add(channelPlayerTemplate);
                positionalDisplayHD.getAllowedComponents().add(verticalMessageTemplate);
                positionalDisplayHD.getAllowedComponents().add(widgetTemplate);
                vmMgr.save(positionalDisplayHD);
            }
            
            // TP311X_TICKET
            SurfaceType tp311xticket = vmMgr.findSurfaceTypeByAllowedDevice(DefaultDeviceType.TP311X.code);
            // The ticket type has its own template mix: ticket text, image, vertical message,
            // system information and barcode, and no plain text or widget.
            if(tp311xticket == null){
                tp311xticket = new SurfaceType();
                // 432x460 is the only non-16:9 single-page size in this method.
                tp311xticket.setScreenWidth(432);
                tp311xticket.setScreenHeight(460);
                tp311xticket.setMultiPage(false);
                tp311xticket.setAllowedDevice(DefaultDeviceType.TP311X.code);
                // TICKET is used for this device code only.
                tp311xticket.setAllowedSurfaceGroup(SurfaceGroup.TICKET);
                tp311xticket.setAllowedComponents(new HashSet<SurfaceComponentTemplate>(){});
                tp311xticket.getAllowedComponents().add(ticketTextTemplate);
                tp311xticket.getAllowedComponents().add(imageTemplate);
                tp311xticket.getAllowedComponents().add(verticalMessageTemplate);
                tp311xticket.getAllowedComponents().add(systemInformationTemplate);
                tp311xticket.getAllowedComponents().add(barcodeTemplate);
                vmMgr.save(tp311xticket);
            }

            // MEDIA HD TV Portrait
            SurfaceType mediaDisplayPortraitHD =
                    vmMgr.findSurfaceTypeByAllowedDevice(DefaultDeviceType.SW_MEDIA_HD_DISPLAY_POINT_PORTRAIT.code);

                // Portrait variants swap the landscape dimensions, for example 1280x720 becomes
                // 720x1280, and otherwise match their landscape counterparts.
                if (mediaDisplayPortraitHD == null) {
                    mediaDisplayPortraitHD = new SurfaceType();
                    mediaDisplayPortraitHD.setScreenWidth(720);
                    mediaDisplayPortraitHD.setScreenHeight(1280);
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
                }

                // MEDIA Full HD TV Portrait
                SurfaceType mediaDisplayPortraitFullHD =
                    vmMgr.findSurfaceTypeByAllowedDevice(DefaultDeviceType.SW_MEDIA_FULL_HD_DISPLAY_POINT_PORTRAIT.code);

                if (mediaDisplayPortraitFullHD == null) {
                    mediaDisplayPortraitFullHD = new SurfaceType();
                    // Full HD portrait is 1080x1920, the swap of the 1920x1080 landscape type.
                    mediaDisplayPortraitFullHD.setScreenWidth(1080);
                    mediaDisplayPortraitFullHD.setScreenHeight(1920);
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
                }

                // POSITIONAL HD TV Portrait
                SurfaceType positionalDisplayPortraitHD =
                    vmMgr.findSurfaceTypeByAllowedDevice(DefaultDeviceType.SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT_PORTRAIT.code);

                if (positionalDisplayPortraitHD == null) {
                    positionalDisplayPortraitHD = new SurfaceType();
                    positionalDisplayPortraitHD.setScreenWidth(720);
                    positionalDisplayPortraitHD.setScreenHeight(1280);
                    positionalDisplayPortraitHD.setMultiPage(false);
                    positionalDisplayPortraitHD.setAllowedDevice(DefaultDeviceType.SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT_PORTRAIT.code);
                    // Positional portrait: 720x1280 with group POSITIONAL, mirroring the
                    // positional HD landscape type.
                    positionalDisplayPortraitHD.setAllowedSurfaceGroup(SurfaceGroup.POSITIONAL);
                    positionalDisplayPortraitHD.setAllowedComponents(new HashSet<SurfaceComponentTemplate>());
                    positionalDisplayPortraitHD.getAllowedComponents().add(textTemplate);
                    positionalDisplayPortraitHD.getAllowedComponents().add(imageTemplate);
                    positionalDisplayPortraitHD.getAllowedComponents().add(channelPlayerTemplate);
                    positionalDisplayPortraitHD.getAllowedComponents().add(verticalMessageTemplate);
                    positionalDisplayPortraitHD.getAllowedComponents().add(widgetTemplate);
                    vmMgr.save(positionalDisplayPortraitHD);
                }
                
                 // 17 inch Intro
                SurfaceType intro17 = vmMgr.findSurfaceTypeByAllowedDevice(DefaultDeviceType.SW_INTRO17_TOUCH.code);
                // Created with the same 1280x1024 size, multi-page flag and seven templates as the
                // Vision 17 type, under its own device code.
                if(intro17 == null){
                    intro17 = new SurfaceType();
                    intro17.setScreenWidth(1280);
                    intro17.setScreenHeight(1024);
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
                }

                // New Pad device types
                Set<SurfaceComponentTemplate> padSurfaceTemplates = new HashSet<SurfaceComponentTemplate>();
                // One set instance is built here and passed to all six addSurfaceType calls, so
                // every pad type created gets text, image, vertical message, widget and channel
                // player.
                padSurfaceTemplates.add(textTemplate);
                padSurfaceTemplates.add(imageTemplate);
                padSurfaceTemplates.add(verticalMessageTemplate);
                padSurfaceTemplates.add(widgetTemplate);
                padSurfaceTemplates.add(channelPlayerTemplate);
                // Width comes before height: portrait codes get the smaller width, for example
                // 600x1024, and landscape codes the swapped pair, 1024x600.
                addSurfaceType(vmMgr, DefaultDeviceType.PAD_PORTRAIT.code, 600, 1024, padSurfaceTemplates);
                addSurfaceType(vmMgr, DefaultDeviceType.PAD_LANDSCAPE.code, 1024, 600, padSurfaceTemplates);
                addSurfaceType(vmMgr, DefaultDeviceType.IPAD_PORTRAIT.code, 768, 1024, padSurfaceTemplates);
                addSurfaceType(vmMgr, DefaultDeviceType.IPAD_LANDSCAPE.code, 1024, 768, padSurfaceTemplates);
                // The IPAD3 sizes are exactly double the IPAD ones: 768x1024 becomes 1536x2048.
                addSurfaceType(vmMgr, DefaultDeviceType.IPAD3_PORTRAIT.code, 1536, 2048, padSurfaceTemplates);
                addSurfaceType(vmMgr, DefaultDeviceType.IPAD3_LANDSCAPE.code, 2048, 1536, padSurfaceTemplates);
        }
        catch(Exception e)
        {
            // Any failure stops the remaining steps; types saved before the failure are not
            // removed by this method.
            log.error("Error when upgrading", e);
            // Callers see only QException, with the original exception as its cause.
            throw new QException(e);
        }
    }

    /**
     * Creates one parameter, using the application_parameters statement as the legacy source, with
     * the same old and new key, view index 1, default "false", and a pattern that accepts exactly
     * "true" or "false".
     */
    private void upgradeSystemParametersAndDefinitions(CentralSystemManager centralSystemManager,  
        PreparedStatement getValueFromApplicationParameters, PreparedStatement getValueFromGeneralParameters) throws QException {
        // for se.browser.allow.chrome.frame
        createDefinitionAndParam(centralSystemManager, getValueFromApplicationParameters, "se.browser.allow.chrome.frame",
            "se.browser.allow.chrome.frame", false, SystemParameterDefinitionJpa.ValueType.BOOLEAN, 1, "false",
            "^(true|false)$", null, true);
    }
    
    /**
     * Creates a parameter definition and then a parameter value for it, taking the value from the
     * legacy table row whose id is oldKey when present and otherwise using defaultValue.
     */
    private void createDefinitionAndParam(CentralSystemManager centralSystemManager,
        PreparedStatement stmtGetOldValue,
        String oldKey,
        String key,
        boolean override,
        SystemParameterDefinitionJpa.ValueType type,
        int viewIndex,
        String defaultValue,
        String validation,
        String extra,
        boolean central) throws QException {
        // The definition carries type, view index, default, validation pattern, extra data and the
        // central flag; only key and value reach the parameter itself.
        SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa(key, override, type, viewIndex,
            defaultValue, validation, extra, central);
        // The manager's returned definition replaces the local one, so the parameter created below
        // references what the manager returned.
        paramDef = centralSystemManager.createSystemParameterDefinitionJpa(paramDef);

        // Starts at the default so that the no-row and error cases both end with defaultValue.
        String value = defaultValue;
        boolean foundOldValue = false;
        
        ResultSet rs = null;
        try {
            // Binds oldKey to the statement's only placeholder; the statement is reused, so each
            // call rebinds it.
            stmtGetOldValue.setString(1, oldKey);

            rs = stmtGetOldValue.executeQuery();
            // If several rows match, the loop keeps the last one's value; with none, value stays
            // the default and foundOldValue stays false.
            while (rs.next()) {
                value = rs.getString("value");
                foundOldValue = true;
            }
        } catch (SQLException e) {
            // A failed lookup does not abort the upgrade: value is reset to the default, in case
            // some rows were read first, and the parameter is still created.
            value = defaultValue;
            log.error("Failed to get old value for parameter = '" + oldKey + "' when upgrading. Using default value = '" + value + "'", e);
        } finally {
            // The result set is closed here, but the statement is left open for the caller to
            // reuse and close.
            JdbcUtils.closeResultSet(rs);
        }
        
        // Only the log message differs between the copied and default cases; the same create path
        // follows.
        if (foundOldValue) {
            log.info("Creating system parameter [key=" + key + ", value=" + value + "], "
                        + "copied value from old tables,");
        } else {
            log.info("Creating system parameter [key=" + key + ", value=" + value + "], "
                    + "no value found in old tables, using default value");
        }
        
        // Every parameter is stored under the constant default system parameter id, paired with
        // the definition created above.
        SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, value,
            paramDef);
        
        // Runs after the definition has been created, since the parameter refers to it.
        centralSystemManager.createSystemParameterJpa(param);        
    }

    /**
     * Find-or-create for a single-page POSITIONAL surface type of the given device code and size;
     * nothing is changed when a type already exists for that code.
     */
    private void addSurfaceType(VerticalMessageDao vmMgr, int allowedDeviceId, int width, int height, Set<SurfaceComponentTemplate> padSurfaceTemplates) throws QException {
        SurfaceType padSurfaceType = vmMgr.findSurfaceTypeByAllowedDevice(allowedDeviceId);
        if (padSurfaceType == null) {
            padSurfaceType = new SurfaceType();
            padSurfaceType.setMultiPage(false);
            padSurfaceType.setAllowedSurfaceGroup(SurfaceGroup.POSITIONAL);
            padSurfaceType.setAllowedDevice(allowedDeviceId);
            padSurfaceType.setScreenWidth(width);
            padSurfaceType.setScreenHeight(height);
            // The caller's set is stored as the allowed components as given; this method builds no
            // separate set for each type.
            padSurfaceType.setAllowedComponents(padSurfaceTemplates);
            // Saved only when newly built, matching the find-or-create blocks in upgrade().
            vmMgr.save(padSurfaceType);
        }
    }
}
