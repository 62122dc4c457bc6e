/*
 * Adds property names to the stored button and barcode component templates and replaces their HTML
 * markup, then saves each one. Both templates are fetched by TemplateType through the
 * SurfaceApplicationManager taken from the init manager. That init manager must be a
 * SurfaceEditorApplicationInitManagerSingleton, or the cast throws ClassCastException.
 */
package com.raltarel.qp.se.init;

import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.se.SurfaceComponentProperty;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.TemplateType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

/**
 * Adds scaling, aspect ratio and size properties to the button template and
 * barcode properties to the barcode template, and updates their HTML content.
 */
public class UpgradeTo3 extends ApplicationUpgrade {

	@Override
	public void upgrade(ApplicationInitManager initManager) throws QException {
		SurfaceApplicationManager surfaceApplicationManager = ((SurfaceEditorApplicationInitManagerSingleton) initManager).getSurfaceApplicationManager();

		SurfaceComponentTemplate buttonTemplate = surfaceApplicationManager.findByType(TemplateType.BUTTON);
		// Properties are stored as the name strings returned by getName, not as enum values.
		buttonTemplate.getSurfaceComponentProperties().add(SurfaceComponentProperty.SCALING.getName());
		buttonTemplate.getSurfaceComponentProperties().add(SurfaceComponentProperty.KEEP_ASPECT_RATIO.getName());
		buttonTemplate.getSurfaceComponentProperties().add(SurfaceComponentProperty.SIZE.getName());
		// The markup is replaced, not merged. The root div carries keep-aspect-ratio='false' and
		// scaling='fit' as starting values for the properties added above, and the text div sits
		// over the image through z-index 1 over 0.
		buttonTemplate
				.setHtmlContent(
						"<div id='button' class='button_component' style='font-size: 50px; overflow: hidden;' value='-1' keep-aspect-ratio='false' scaling='fit'>"
						+ "<div style='z-index: 1; position: absolute; top: 21px; left: 40px; right: 40px;' class='text_single_element'></div>" + 
						"<img src='/images/common/button/button-raltarel.png' alt='' style='position: relative; z-index: 0;'/></div>");
		// One save call stores both the new property names and the new markup.
		surfaceApplicationManager.save(buttonTemplate);

		SurfaceComponentTemplate barcodeTemplate = surfaceApplicationManager.findByType(TemplateType.BARCODE);
		barcodeTemplate.getSurfaceComponentProperties().add(SurfaceComponentProperty.PARAMETER_NAME.getName());
		barcodeTemplate.getSurfaceComponentProperties().add(SurfaceComponentProperty.BARCODE_CHECKSUM.getName());
		barcodeTemplate.getSurfaceComponentProperties().add(SurfaceComponentProperty.BARCODE_TYPE.getName());
		// The markup fixes a 200 by 56 box with overflow hidden, so anything outside it is
		// clipped.
		barcodeTemplate
				.setHtmlContent("<div id='barcode' "
						+ "class='barcode_component' style='overflow: hidden; width: 200px; height: 56px;' "
						+ "class='barcode_element' scaling='fit'>"
						+ "<img src='/qsystem/surfaceeditor/common/img/code25I.png'/></div>");
		surfaceApplicationManager.save(barcodeTemplate);
	}
}
