/*
 * Renders a Boolean table value as a div holding one of two texts fixed at construction. True
 * gives the connected class and text, false gives the disconnected class and text, and null
 * renders nothing. The template implementation is generated once and shared by all instances.
 */
package com.raltarel.qp.common.client.delete;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

/**
 *  Cell to use for displaying a connected/disconnected status text
 * 
 */
public class StatusTextCell extends AbstractCell<Boolean> implements Cell<Boolean> {

 /**
  * Template used to render the table cell.
  */
 public interface StatusTextTemplate extends SafeHtmlTemplates {
  /**
   * SafeHtmlTemplates escapes the String argument, so the status text is inserted as text rather
   * than as markup.
   */
  @Template("<div class=\"connected\">{0}</div>")
  SafeHtml aDiv(String connected);

  @Template("<div class=\"disconnected\">{0}</div>")
  SafeHtml bDiv(String disconnected);

 }

 /**
  * Created by the first constructor call and reused by every later instance.
  */
 private static StatusTextTemplate template = null;
 private final String connectedText;
 private final String disconnectedText;

 public StatusTextCell(String connectedText, String disconnectedText) {
  super();
  if (template == null) {
   template = GWT.create(StatusTextTemplate.class);
  }
  this.connectedText = connectedText;
  this.disconnectedText = disconnectedText;
 }

 @Override
 public void render(Context ctx, Boolean value, SafeHtmlBuilder sb) {
  // A null value leaves the cell empty.
  if (value != null) {
   if (value) {
    sb.append(template.aDiv(connectedText));
   } else {
    sb.append(template.bDiv(disconnectedText));
   }
  }

 }

}
