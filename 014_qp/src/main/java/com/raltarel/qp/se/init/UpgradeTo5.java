/*
 * Replaces the button template markup, adds the restart time property to the vertical message
 * template, and then creates six surface types, one for each pad device code. Templates are
 * fetched and saved through the SurfaceApplicationManager, and surface types are saved through the
 * VerticalMessageDao. Both objects come from casting the init manager to
 * SurfaceEditorApplicationInitManagerSingleton. Every new surface type is single-page and
 * positional, and each allows the same five templates: text, image, vertical message, widget and
 * channel player.
 */
package com.raltarel.qp.se.init;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.se.SurfaceComponentProperty;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.SurfaceType;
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
 * Updates templates and registers single-page positional surface types for
 * pad devices in portrait and landscape orientation.
 */
public class UpgradeTo5 extends ApplicationUpgrade {

	/**
	 * This logger writes only the start message of the upgrade.
	 */
	Logger log = LoggerFactory.getLogger(UpgradeTo5.class);

	@Override
	public void upgrade(ApplicationInitManager initManager) throws QException {
		SurfaceApplicationManager surfaceApplicationManager = ((SurfaceEditorApplicationInitManagerSingleton) initManager)
				.getSurfaceApplicationManager();

		SurfaceComponentTemplate buttonTemplate = surfaceApplicationManager.findByType(TemplateType.BUTTON);
		buttonTemplate.setHtmlContent(
				"<div id='button' class='button_component' style='font-size: 50px; overflow: hidden;' value='-1' keep-aspect-ratio='false' scaling='fit' text-override='false'>"
						+ "<div style='z-index: 1; position: absolute; top: 21px; left: 40px; right: 40px;' class='text_single_element'></div>"
						+ "<img src='/images/common/button/button-raltarel.png' alt='' style='position: relative; z-index: 0;'/></div>");
		surfaceApplicationManager.save(buttonTemplate);
		
		// Logs the uppercased SURFACE application id and the fixed number 5; by this point the
		// button template has already been saved.
		log.info("Running upgrade for application {} to version {}", DefaultApplication.SURFACE.getId().toUpperCase(),
				Integer.valueOf(5));

		VerticalMessageDao vmMgr = ((SurfaceEditorApplicationInitManagerSingleton) initManager)
				.getVerticalMessageDao();

		SurfaceComponentTemplate verticalMessageTemplate = surfaceApplicationManager
				.findByType(TemplateType.VERTICAL_MESSAGE);
		verticalMessageTemplate.getSurfaceComponentProperties().add(SurfaceComponentProperty.RESTART_TIME.getName());
		surfaceApplicationManager.save(verticalMessageTemplate);

		SurfaceComponentTemplate textTemplate = surfaceApplicationManager.findByType(TemplateType.TEXT);
		SurfaceComponentTemplate imageTemplate = surfaceApplicationManager.findByType(TemplateType.IMAGE);
		SurfaceComponentTemplate widgetTemplate = surfaceApplicationManager.findByType(TemplateType.WIDGET);
		SurfaceComponentTemplate channelPlayerTemplate = surfaceApplicationManager.findByType(TemplateType.CHANNEL_PLAYER);

		// All six addSurfaceType calls receive this one HashSet instance. It includes the vertical
		// message template that was just saved with its new property.
		Set<SurfaceComponentTemplate> padSurfaceTemplates = new HashSet<SurfaceComponentTemplate>();
		padSurfaceTemplates.add(textTemplate);
		padSurfaceTemplates.add(imageTemplate);
		padSurfaceTemplates.add(verticalMessageTemplate);
		padSurfaceTemplates.add(widgetTemplate);
		padSurfaceTemplates.add(channelPlayerTemplate);
		// Width is passed before height, so each portrait and landscape pair swaps the two values:
		// for example, portrait is 600 by 1024 and landscape is 1024 by 600.
		addSurfaceType(vmMgr, DefaultDeviceType.PAD_PORTRAIT.code, 600, 1024,
				padSurfaceTemplates);
		addSurfaceType(vmMgr, DefaultDeviceType.PAD_LANDSCAPE.code, 1024, 600,
				padSurfaceTemplates);
		addSurfaceType(vmMgr, DefaultDeviceType.IPAD_PORTRAIT.code, 768,
				1024, padSurfaceTemplates);
		addSurfaceType(vmMgr, DefaultDeviceType.IPAD_LANDSCAPE.code, 1024,
				768, padSurfaceTemplates);
		addSurfaceType(vmMgr, DefaultDeviceType.IPAD3_PORTRAIT.code, 1536,
				2048, padSurfaceTemplates);
		addSurfaceType(vmMgr, DefaultDeviceType.IPAD3_LANDSCAPE.code, 2048,
				1536, padSurfaceTemplates);
	}
	
	/**
	 * Builds and saves one new SurfaceType tied to the given device code and screen size. Each
	 * call creates a separate object, and the method returns nothing.
	 */
	private void addSurfaceType(VerticalMessageDao vmMgr,int allowedDeviceId,int width, int height,Set<SurfaceComponentTemplate> padSurfaceTemplates) {
		SurfaceType padSurfaceType = new SurfaceType();
		// Single-page and the POSITIONAL group are the same for every type made here; only the
		// device, width and height change from call to call.
		padSurfaceType.setMultiPage(false);
		padSurfaceType.setAllowedSurfaceGroup(SurfaceGroup.POSITIONAL);
		padSurfaceType.setAllowedDevice(allowedDeviceId);
		padSurfaceType.setScreenWidth(width);
		padSurfaceType.setScreenHeight(height);
		padSurfaceType.setAllowedComponents(padSurfaceTemplates);
		vmMgr.save(padSurfaceType);
	}
}
