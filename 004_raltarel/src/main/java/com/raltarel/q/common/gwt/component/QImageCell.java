/*
 * Cell that renders a string URL as an img tag at a fixed pixel width and height set per instance.
 * It uses a SafeHtmlTemplates template, so GWT's template processing escapes the inserted values.
 */
package com.raltarel.q.common.gwt.component;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

public class QImageCell extends AbstractCell<String> {

  interface Template extends SafeHtmlTemplates {
    @SafeHtmlTemplates.Template("<img src=\"{0}\" style=\"width:{1}px;height:{2}px;\"/>")
    SafeHtml img(String url, Integer width, Integer height);
  }
  private static Template template;
  private Integer width, height;

  public QImageCell(Integer width, Integer height) {
    super();
    this.width = width;
    this.height = height;
    // The template is static and shared by all instances; it is created once, on the first
    // construction.
    if (template == null) {
      template = GWT.create(Template.class);
    }
  }

  @Override
  public void render(Cell.Context context, String value, SafeHtmlBuilder sb) {
    // Value can be null, so do a null check..
    if (value != null) {
      sb.append(template.img(value, width, height));
    }
  }
}
