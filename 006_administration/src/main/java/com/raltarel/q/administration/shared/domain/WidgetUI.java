/*
 * Read-only widget description for the GWT client, filled once by the constructor and then only
 * read.
 */
package com.raltarel.q.administration.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A widget installed on the widget server and the device types (widget services) it is mapped to.
 */
public class WidgetUI implements IsSerializable {

    private String identifier;
    private String title;
    private String description;
    private String icon;
    private String width;
    private String height;
    private String version;
    /**
     * Ids of the widget services this widget is mapped to; the list starts empty and is never
     * replaced.
     */
    private List<Integer> widgetServices = new ArrayList<Integer>();

    public WidgetUI() {
    }

    public WidgetUI(String identifier, String title, String description, String icon, String width, String height,
            String version, Collection<Integer> widgetServices) {
        this.identifier = identifier;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.width = width;
        this.height = height;
        this.version = version;
        // Copies the given ids into this object's own list, so later changes to the caller's
        // collection do not show here. ArrayList.addAll throws NullPointerException for a null
        // collection.
        this.widgetServices.addAll(widgetServices);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getVersion() {
        return version;
    }

    public List<Integer> getWidgetServices() {
        // Returns the live list, so a caller's changes alter this object.
        return widgetServices;
    }
}
