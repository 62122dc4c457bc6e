/*
 * A GWT Button whose content is an image tag, a non-breaking space and a label, with icon paths
 * offered as constants. The image path is kept so that setText can rebuild the same markup with a
 * new label.
 */
package com.raltarel.qp.common.client.components;

import com.google.gwt.user.client.ui.Button;

/**
 * Button with icon.
 * 
 */
public class ImageButton extends Button {

 public static final String SRC_START = "/images/actions/start.png";
 public static final String SRC_STOP = "/images/actions/stop.png";
 public static final String SRC_RESET_CFM = "/images/actions/reload.png";
 public static final String SRC_RESET_DATABASE = "/images/actions/database.png";
 public static final String SRC_UPGRADE = "/images/actions/install.png";
 public static final String SRC_SYNCHRONIZE = "/images/actions/synchronize.png";
 public static final String SRC_PREPARE = "/images/actions/packaging.png";
 public static final String SRC_CONTENT = "/images/actions/folder.png";

 /**
  * Stored only so that setText can redraw the same icon in front of a new label.
  */
 private String imgSrc;

 public ImageButton(String text, String imgSrc) {
  this.imgSrc = imgSrc;
  this.setStyleName("btn");
  this.getElement().setInnerHTML("<img src='" + imgSrc + "' class='button-image'>&nbsp;" + text);
 }

 /* (non-Javadoc)
  * @see com.google.gwt.user.client.ui.ButtonBase#setText(java.lang.String)
  */
 @Override
 public void setText(String text) {
  // Rebuilds the whole inner HTML instead of calling the base setText, which would write plain
  // text and drop the icon.
  this.getElement().setInnerHTML("<img src='" + imgSrc + "' class='button-image'>&nbsp;" + text);
 }

}
