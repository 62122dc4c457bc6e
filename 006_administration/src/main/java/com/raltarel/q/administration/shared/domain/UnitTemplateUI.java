/*
 * Read-only unit template row for the GWT client: the five-argument constructor sets every value,
 * and only getters follow. UnitTemplateComparator sorts these rows by name.
 */
package com.raltarel.q.administration.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A unit template as listed in the UI.
 */
public class UnitTemplateUI implements IsSerializable {

    /**
     * An Integer, so it is null on an object made with the empty constructor.
     */
    private Integer id;
    private String name;
    private String description;
    private String type;
    private String version;

    public UnitTemplateUI() {
    }

    public UnitTemplateUI(Integer id, String name, String description, String type, String version) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.version = version;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }
}
