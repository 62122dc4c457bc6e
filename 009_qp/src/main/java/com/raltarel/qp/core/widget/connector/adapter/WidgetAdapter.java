/*
 * Serializable copy of a widget for passing on: the icon becomes a string, and the widget's
 * category numbers become the list of services it is mapped to. Build it from a Widget with the
 * copying constructor, or field by field through the no-argument constructor and setters.
 */
package com.raltarel.qp.core.widget.connector.adapter;

import com.raltarel.qp.core.widget.connector.Widget;
import com.raltarel.qp.core.widget.connector.WidgetAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable view of a widget with its attributes and the services (device type codes) it is mapped to.
 */
public class WidgetAdapter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String identifier;
    private String title;
    private String description;
    /**
     * A string so an absent icon can be carried as an empty string instead of null.
     */
    private String icon;
    private String standalone;
    private String width;
    private String height;
    private String version;
    private List<WidgetAttribute> attributes = new ArrayList<>();
    /**
     * Starts empty; the Widget constructor fills it from the widget's category numbers.
     */
    private List<Integer> widgetServices = new ArrayList<>();

    public WidgetAdapter() {
    }

    /**
     * Argument order puts standalone before width, height and version, unlike Widget's
     * constructor; all are strings, so a swap would compile silently.
     */
    public WidgetAdapter(String identifier, String title, String description, String icon, String standalone, String width, String height, String version) {
        this.identifier = identifier;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.standalone = standalone;
        this.width = width;
        this.height = height;
        this.version = version;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getStandalone() {
        return standalone;
    }

    public void setStandalone(String standalone) {
        this.standalone = standalone;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<WidgetAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<WidgetAttribute> attributes) {
        this.attributes = attributes;
    }

    public List<Integer> getWidgetServices() {
        return widgetServices;
    }

    public void setWidgetServices(List<Integer> widgetServices) {
        this.widgetServices = widgetServices;
    }

    public WidgetAdapter(Widget widget) {
        // A null icon becomes an empty string; otherwise the URL's full text is kept.
        this(widget.getIdentifier(), widget.getTitle(), widget.getDescription(),
                widget.getIcon() != null ? widget.getIcon().toString() : "", widget.getStandalone(), widget.getWidth(),
                widget.getHeight(), widget.getVersion());
        // Copies the references into this adapter's own list, so the lists are separate but the
        // WidgetAttribute objects are shared with the widget.
        attributes.addAll(widget.getAttributes());
        // The category numbers become the widget services here; later changes to the widget's list
        // do not reach this copy.
        widgetServices.addAll(widget.getWidgetCategories());
    }
}
