/*
 * Holds one white list entry as read from the widget server: its numeric id and the address it
 * allows.
 */
package com.raltarel.qp.core.widget.connector;

import java.io.Serializable;

/**
 * One entry of the Wookie white list.
 */
public class WhiteListAdapter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Parsed from the entry's id attribute; deleteWhiteListEntry takes this value.
     */
    private Integer id;
    private String url;

    public WhiteListAdapter() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
