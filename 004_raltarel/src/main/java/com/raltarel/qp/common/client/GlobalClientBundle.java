/*
 * Declares the images and stylesheets the common client code uses, bundled through GWT's
 * ClientBundle. The single INSTANCE is reached statically: CommonEntryPoint injects the theme and
 * common CSS from it, and ListItem takes its delete icon from it.
 */
package com.raltarel.qp.common.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

/**
 * Global static resource bundle
 * 
 * 
 */
public interface GlobalClientBundle extends ClientBundle {
	
	/**
	 * GWT.create builds the implementation. The CSS resources only take effect after
	 * ensureInjected, which CommonEntryPoint calls in onModuleLoad.
	 */
	static final GlobalClientBundle INSTANCE =  GWT.create(GlobalClientBundle.class);

	@Source("com/raltarel/qp/common/resources/theme.css")
	GlobalGwtOverridesResource themeCss();
	
	@Source("com/raltarel/qp/common/resources/common.css")
	CommonCssResource commonCss();
	
	
	@Source("com/raltarel/qp/common/resources/spinner.gif")
	ImageResource spinnerImage();
	
	/**
	 * deleteUp, deleteOver and deleteDown all point at the same image, so the three states look
	 * alike; only deleteDisabled has its own file.
	 */
	@Source("com/raltarel/qp/common/resources/trash.png")
	ImageResource deleteUp();

	@Source("com/raltarel/qp/common/resources/trash.png")
	ImageResource deleteOver();
	
	@Source("com/raltarel/qp/common/resources/trash.png")
	ImageResource deleteDown();
	
	@Source("com/raltarel/qp/common/resources/trash_disabled.png")
	ImageResource deleteDisabled();
	
	/**
	 * cancel, closeUp and closeOver share one image file.
	 */
	@Source("com/raltarel/qp/common/resources/button_grey_close.png")
	ImageResource cancel();
	
	@Source("com/raltarel/qp/common/resources/button_grey_close.png")
	ImageResource closeUp();

	@Source("com/raltarel/qp/common/resources/button_grey_close.png")
	ImageResource closeOver();

  /**
   * flipRtl mirrors the image when the locale is right-to-left, matching the _rtl stylesheet
   * CommonEntryPoint picks for such locales.
   */
  @Source("com/raltarel/qp/common/resources/w_transparent_32_slope.png")
  @ImageResource.ImageOptions(flipRtl = true)
  ImageResource whiteTransparent32Slope();
  
  @Source("com/raltarel/qp/common/resources/fielderror.png")
  ImageResource fielderror();
  
  @Source("com/raltarel/qp/common/resources/error_18x18.png")
  ImageResource errorMsgIcon();
 
  @Source("com/raltarel/qp/common/resources/success_18x18.png")
  ImageResource successMsgIcon();
  
  @Source("com/raltarel/qp/common/resources/waiting_18x18.gif")
  ImageResource waitingMsgIcon();
  
  @Source("com/raltarel/qp/common/resources/warning_18x18.png")
  ImageResource warningMsgIcon();
  
  @Source("com/raltarel/qp/common/resources/gear_warning.png")
  ImageResource configNOK();
  
  @Source("com/raltarel/qp/common/resources/forbidden.png")
  ImageResource configDisabled();
  
  @Source("com/raltarel/qp/common/resources/check2.png")
  ImageResource publishedStateOK();
  
  @Source("com/raltarel/qp/common/resources/delete2.png")
  ImageResource publishedStateNOK();
  
  @Source("com/raltarel/qp/common/resources/gear_replace.png")
  ImageResource publishedStateInProgress();
  
	/**
	 * Has no accessors, so the theme stylesheet is only injected and never referred to by class
	 * name from Java.
	 */
	public interface GlobalGwtOverridesResource extends CssResource {}
	
	  /**
	   * Each method returns the class name for a selector in common.css, and GWT checks at build
	   * time that every declared name exists there. The names emitted can differ from those
	   * written in the file, so Java code must use these methods rather than literal class
	   * strings.
	   */
	  public interface CommonCssResource extends CssResource {
	    public String header();
	    public String content();
	    public String footer();
	    
	    public String activitySpinnerArea();
	    public String validationErrorLabel();
	    public String systemErrorPanel();
	    public String textinput();
	    public String textinputwrapper();
      String mandatory();
      String fieldValidationError();
      String selected();
      String confirmdeletebutton();
      String popupText();
 	  }

}
