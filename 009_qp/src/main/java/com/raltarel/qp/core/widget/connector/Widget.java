/*
 * Holds one widget as read from the widget server: its identifier, texts, icon, size and flags,
 * the attributes it can be configured with and the numbers of its categories. The connector
 * service fills the scalar fields through the constructor and then appends to the two lists.
 */
package com.raltarel.qp.core.widget.connector;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A widget installed on the Wookie server.
 */
public class Widget implements Serializable {

    private static final long serialVersionUID = 1L;

    private String identifier;
    private String title;
    private String description;
    /**
     * Absolute, already resolved against the server address; null when the server gave no icon.
     */
    private URL icon;
    /**
     * Width, height, version and standalone stay the raw attribute strings; an absent attribute
     * arrives as an empty string, not null.
     */
    private String width;
    private String height;
    private String version;
    private String standalone;
    /**
     * Both lists start empty so the connector can append parsed entries right after construction.
     */
    private List<WidgetAttribute> attributes = new ArrayList<>();
    /**
     * Integers parsed from the trimmed text of each category element.
     */
    private List<Integer> widgetCategories = new ArrayList<>();

    public Widget() {
    }

    /**
     * Leaves both lists empty; attributes and categories are added afterwards.
     */
    public Widget(String identifier, String title, String description, URL icon, String width, String height, String version, String standalone) {
        this.identifier = identifier;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.width = width;
        this.height = height;
        this.version = version;
        this.standalone = standalone;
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

    public URL getIcon() {
        return icon;
    }

    public void setIcon(URL icon) {
        this.icon = icon;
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

    public String getStandalone() {
        return standalone;
    }

    public void setStandalone(String standalone) {
        this.standalone = standalone;
    }

    public List<WidgetAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<WidgetAttribute> attributes) {
        this.attributes = attributes;
    }

    public List<Integer> getWidgetCategories() {
        return widgetCategories;
    }

    public void setWidgetCategories(List<Integer> widgetCategories) {
        this.widgetCategories = widgetCategories;
    }
}
