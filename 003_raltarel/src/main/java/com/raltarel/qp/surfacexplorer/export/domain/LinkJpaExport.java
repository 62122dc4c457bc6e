/*
 * Keeps only the URL of a link, so it can be serialized without the link entity. The copying
 * constructor reads the URL once and fails on a null link.
 */
package com.raltarel.qp.surfacexplorer.export.domain;

import com.raltarel.qp.core.domain.mcm.Link;

import java.io.Serializable;

/**
 * Export form of a link: its URL.
 */
public class LinkJpaExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;

    public LinkJpaExport() {
    }

    public LinkJpaExport(Link link) {
        this.url = link.getUrl();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
