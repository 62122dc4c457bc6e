/*
 * Persists a plugin in table cm_plugins, keyed by name, with its implementation text, type and
 * parameters. Parameters exist in two forms: jsonParameters is the stored column, and parameterMap
 * is a transient HashMap parsed from it on the first read through getParameters or getParameter.
 * The checksum column is unique across rows and holds the SHA-1 hex of implementation followed by
 * jsonParameters. It is recomputed by the constructors and by the setters of implementation, the
 * JSON text and single parameters.
 */
package com.raltarel.qp.jiql.plugins.domain;

import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginImplementationType;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.core.util.JsonUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.codec.digest.DigestUtils;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "cm_plugins")
@Cacheable
public class PluginJpa implements Plugin, Serializable {

    /**
     * The name is the primary key, so no two plugins can share a name.
     */
    @Id
    @Column(name = "name")
    String name;

    /**
     * Unique, so two rows with identical implementation and parameter JSON cannot coexist.
     */
    @Column(name = "checksum", unique = true)
    String checksum;

    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    PluginType pluginType;

    @Basic
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "implementation")
    String implementation;

    @Column(name = "impl_type")
    @Enumerated(EnumType.STRING)
    PluginImplementationType implementationType;

    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "jsonParameters")
    private String jsonParameters; // NOSONAR

    /**
     * Not persisted; after an entity is loaded it stays null until a parameter read parses
     * jsonParameters.
     */
    @Transient
    private HashMap<String,Object> parameterMap;

    public PluginJpa() {

    }

    public PluginJpa(String name, PluginType pluginType, PluginImplementationType implementationType,
            String implementation) {
        this.name = name;
        this.pluginType = pluginType;
        this.implementation = implementation;
        this.implementationType = implementationType;
        // Sets both parameter forms to an empty map before the checksum below is computed, so the
        // hash covers the serialized empty map.
        setParameters(new HashMap<>());
        this.checksum = DigestUtils.shaHex(this.implementation+this.jsonParameters);
    }

    public PluginJpa(Plugin plugin) {
        this(plugin.getName(), plugin.getPluginType(), plugin.getImplementationType(),
                plugin.getImplementation());
        // Replacing the parameters makes the checksum from the delegated constructor stale, so it
        // is recomputed below; a null map falls back to an empty one.
        if (plugin.getParameters() != null) {
            setParameters(plugin.getParameters());
        } else {
            setParameters(new HashMap<>());
        }
        checksum = DigestUtils.shaHex(implementation+jsonParameters);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChecksum() {
        // A loaded or default-constructed entity may have no checksum yet. It is then derived from
        // the current fields, and a null field is concatenated as the text null.
        if (this.checksum == null) {
            this.checksum = DigestUtils.shaHex(this.implementation+this.jsonParameters);
        }
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public PluginType getPluginType() {
        return pluginType;
    }

    public void setPluginType(PluginType pluginType) {
        this.pluginType = pluginType;
    }

    public PluginImplementationType getImplementationType() {
        return implementationType;
    }

    public void setImplementationType(PluginImplementationType implementationType) {
        this.implementationType = implementationType;
    }
    
    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
        this.checksum = DigestUtils.shaHex(this.implementation+this.jsonParameters);
    }

    public String getJsonParameters() {
        return jsonParameters;
    }
    public void setJsonParameters(String jsonParameters) {
        this.jsonParameters = jsonParameters;
        this.checksum = DigestUtils.shaHex(this.implementation+this.jsonParameters);
    }

    public HashMap<String,Object> getParameters() {
        // When neither form is set, a new empty map is returned but not kept, so entries put into
        // it never reach the entity.
        HashMap<String,Object> value = new HashMap<>();
        if (parameterMap != null) {
            value = parameterMap;
        } else if (jsonParameters != null) {
            parameterMap = (HashMap<String,Object>) JsonUtil.convert( this.jsonParameters, Map.class);
            value = parameterMap;
        }
        return value;
    }

    public void setParameters(Map<String,Object> parameterMap) {
        // A HashMap argument is kept by reference, so later changes made by the caller alter
        // parameterMap without refreshing jsonParameters. Any other map is copied entry by entry,
        // and a null map throws NullPointerException at keySet.
        if (parameterMap instanceof HashMap) {
            this.parameterMap = (HashMap<String, Object>) parameterMap;
        } else {
            this.parameterMap = new HashMap<>();
            for(String s : parameterMap.keySet()) {
                this.parameterMap.put(s,parameterMap.get(s));
            }
        }
        this.jsonParameters = JsonUtil.convert(this.parameterMap);
    }

    public Object getParameter(String id) {
        Object value = null;
        if (this.parameterMap != null) {
            value = parameterMap.get(id);
        } else if (this.jsonParameters != null) {
            this.parameterMap = (HashMap<String,Object>) JsonUtil.convert( this.jsonParameters, Map.class);
            // Recursing once is enough: parameterMap is now set, so the first branch answers.
            value = this.getParameter(id);
        }
        return value;
    }

    /**
     * Refreshes jsonParameters and, unlike setParameters, the checksum as well.
     */
    public void setParameter(String id, Serializable value) {
        if (parameterMap == null) {
            parameterMap = new HashMap<>();
        }
        parameterMap.put(id, value);
        this.jsonParameters = JsonUtil.convert(this.parameterMap);
        this.checksum = DigestUtils.shaHex(this.implementation+this.jsonParameters);
    }

}
