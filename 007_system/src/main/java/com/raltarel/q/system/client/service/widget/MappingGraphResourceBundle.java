/*
 * Bundles the arrow images and the MappingGraph.css stylesheet. GWT.create builds the INSTANCE
 * shared by MappingGraph, which reads the Css accessor and injects it before use. Each Css method
 * returns the class name that GWT assigns to the matching rule in the stylesheet. GraphArrowStyle
 * passes these names to the arrow cells, and MappingGraph uses the column and button names
 * directly.
 */
package com.raltarel.q.system.client.service.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

public interface MappingGraphResourceBundle extends ClientBundle {
	
	/**
	 * A single shared instance; MappingGraph calls css() and ensureInjected on it when it is
	 * built.
	 */
	public static final MappingGraphResourceBundle INSTANCE = GWT.create(MappingGraphResourceBundle.class);
	
	/**
	 * flipRtl mirrors the image in right-to-left locales, so the arrows still point from the
	 * service toward its outcomes.
	 */
	@Source("web/images/arrow_right.png")
	@ImageResource.ImageOptions(flipRtl = true)
	ImageResource arrowRight();

	@Source("web/images/arrow_right_down.png")
	@ImageResource.ImageOptions(flipRtl = true)
	ImageResource arrowRightDown();

	@Source("web/images/arrow_right_up.png")
	@ImageResource.ImageOptions(flipRtl = true)
	ImageResource arrowRightUp();

	@Source("web/images/arrow_right_up_down.png")
	@ImageResource.ImageOptions(flipRtl = true)
	ImageResource arrowRightUpDown();

	@Source("web/images/arrow_up_down.png")
	@ImageResource.ImageOptions(flipRtl = true)
	ImageResource arrowUpDown();

	@Source("web/images/arrow_continue_horizontal.png")
	@ImageResource.ImageOptions(flipRtl = true)
	ImageResource arrowContinueHorizontal();

	@Source("web/images/arrow_continue_up_right.png")
	@ImageResource.ImageOptions(flipRtl = true)
	ImageResource arrowContinueUpRight();

	@Source("web/images/arrow_continue_up_down.png")
	@ImageResource.ImageOptions(flipRtl = true)
	ImageResource arrowContinueUpDown();

	@Source("web/images/arrow_continue_right_down.png")
	@ImageResource.ImageOptions(flipRtl = true)
	ImageResource arrowContinueRightDown();

	
	
	@Source("web/style/MappingGraph.css")
	Css css();
	
	/**
	 * Each method must match a class in MappingGraph.css; GWT reports an error when a method has
	 * no matching class.
	 */
	interface Css extends CssResource {
		
		String arrowRight();
		String arrowRightDown();
		String arrowRightUp();
		String arrowRightUpDown();
		String arrowUpDown();
		String arrowContinueHorizontal();
		String arrowContinueUpRight();
		String arrowContinueUpDown();
		String arrowContinueRightDown();
		
		/**
		 * addChildButton styles the add-outcome cell under each delivered service, and
		 * newNodeButton styles the bottom buttons. The column classes are set on the header row by
		 * MappingGraph.initHeader, and firstColumn on the service-name cell.
		 */
		String addChildButton();
		String newNodeButton();
		String arrowColumn();
		String firstColumn();
		String firstNodeColumn();
		String secondNodeColumn();
		String lastEmptyColumn();
	}


}
