/*
 * Holds one widget instance as returned by the server: the address to load it from, its
 * identifier, title, size and standalone flag, all kept as the strings read from the reply.
 */
package com.raltarel.qp.core.widget.connector;

import java.io.Serializable;

/**
 * An instance of a widget as returned by the Wookie server.
 */
public class WidgetInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    /**
     * The key under which WidgetInstances files the instance.
     */
    private String id;
    private String title;
    private String height;
    private String width;
    private String standalone;

    public WidgetInstance() {
    }

    /**
     * Height comes before width here, the reverse of the Widget constructor; both are strings, so
     * a swap would compile silently.
     */
    public WidgetInstance(String url, String id, String title, String height, String width, String standalone) {
        this.url = url;
        this.id = id;
        this.title = title;
        this.height = height;
        this.width = width;
        this.standalone = standalone;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getStandalone() {
        return standalone;
    }

    public void setStandalone(String standalone) {
        this.standalone = standalone;
    }
}
