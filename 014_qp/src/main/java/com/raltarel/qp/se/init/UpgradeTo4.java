/*
 * Changes three stored component templates through the SurfaceApplicationManager, obtained by
 * casting the init manager to SurfaceEditorApplicationInitManagerSingleton. The ticket text and
 * button templates get new HTML markup, and the vertical message template gets the restart time
 * property name. Each template is fetched by TemplateType, changed and saved before the next one
 * is fetched.
 */
package com.raltarel.qp.se.init;

import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.se.SurfaceComponentProperty;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.TemplateType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

public class UpgradeTo4 extends ApplicationUpgrade {

	@Override
	public void upgrade(ApplicationInitManager initManager) throws QException {
		SurfaceApplicationManager surfaceApplicationManager = ((SurfaceEditorApplicationInitManagerSingleton) initManager).getSurfaceApplicationManager();
		SurfaceComponentTemplate ticketTextTemplate = surfaceApplicationManager.findByType(TemplateType.TICKET_TEXT);
		// The root div starts with rotation='0' and the matching rotation_0 class, and white-space
		// nowrap keeps the text on one line.
		ticketTextTemplate.setHtmlContent("<div id='ticket_text' style='font-family: Arial, sans-serif; font-size: 36px; font-style: normal; font-weight: normal; text-align: left; width: auto; height: auto; white-space: nowrap;' rotation='0' class='text_component rotation_0'><span class='text_area_element'></span></div>");
		surfaceApplicationManager.save(ticketTextTemplate);
		
		SurfaceComponentTemplate buttonTemplate = surfaceApplicationManager.findByType(TemplateType.BUTTON);
		// Besides the aspect-ratio and scaling attributes, the root div also carries
		// text-override='false'.
		buttonTemplate.setHtmlContent(
				"<div id='button' class='button_component' style='font-size: 50px; overflow: hidden;' value='-1' keep-aspect-ratio='false' scaling='fit' text-override='false'>"
				+ "<div style='z-index: 1; position: absolute; top: 21px; left: 40px; right: 40px;' class='text_single_element'></div>" + 
				"<img src='/images/common/button/button-raltarel.png' alt='' style='position: relative; z-index: 0;'/></div>");
		surfaceApplicationManager.save(buttonTemplate);
		
		SurfaceComponentTemplate verticalMessageTemplate = surfaceApplicationManager.findByType(TemplateType.VERTICAL_MESSAGE);
		// Only the property name is added here; the stored markup of this template is left
		// unchanged.
		verticalMessageTemplate.getSurfaceComponentProperties().add(SurfaceComponentProperty.RESTART_TIME.getName());
		surfaceApplicationManager.save(verticalMessageTemplate);
	}
}
