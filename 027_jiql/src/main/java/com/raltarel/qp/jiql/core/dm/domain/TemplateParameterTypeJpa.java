/*
 * Persists the type of one template parameter under a composed string id that encodes the
 * template, an optional device and the parameter name. The two constructors build the id as
 * template:parameter for unit parameters or template.device:parameter for device parameters.
 * getDeviceName and getParameterName recover the parts by splitting that id, so names must not
 * contain the dot or colon separators.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.core.xml.template.ParameterType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "dm_template_parameter_types")
public class TemplateParameterTypeJpa implements TemplateParameterType {

    /**
     * Holds up to 512 characters; the DAO finds parameters with a LIKE prefix match on this id.
     */
    @Id
    @Column(name = "id", length = 512)
    private String id;

    @Column(name = "parameter_type")
    @Enumerated(EnumType.STRING)
    private ParameterType parameterType;

    @Column(name = "template_name", length = 255)
    private String templateName;

    public TemplateParameterTypeJpa() {
    }

    /**
     * Unit template parameter, id given as "name:parametername"
     *
     * @param unitTemplate  name of the template
     * @param parameterName the name of the parameter
     * @param parameterType the {@link ParameterType}
     */
    public TemplateParameterTypeJpa(String unitTemplate, String parameterName, ParameterType parameterType) {
        if (unitTemplate == null) {
            throw new IllegalArgumentException("unitTemplate cannot be null");
        }
        if (parameterName == null) {
            throw new IllegalArgumentException("parameterName cannot be null");
        }
        if (parameterType == null) {
            throw new IllegalArgumentException("parameterType cannot be null");
        }
        // Example: template t1 and parameter p give the id t1:p.
        id = unitTemplate + ':' + parameterName;
        this.parameterType = parameterType;
        this.templateName = unitTemplate;
    }

    /**
     * Device template parameter, id given as "name.devicename:parametername"
     *
     * @param unitTemplate  name of the template
     * @param deviceName    the name of the device the parameter belongs to
     * @param parameterName the name of the parameter
     * @param parameterType the {@link ParameterType}
     */
    public TemplateParameterTypeJpa(String unitTemplate, String deviceName, String parameterName, ParameterType parameterType) {
        if (unitTemplate == null) {
            throw new IllegalArgumentException("unitTemplate cannot be null");
        }
        if (deviceName == null) {
            throw new IllegalArgumentException("deviceName cannot be null");
        }
        if (parameterName == null) {
            throw new IllegalArgumentException("parameterName cannot be null");
        }
        if (parameterType == null) {
            throw new IllegalArgumentException("parameterType cannot be null");
        }
        // Example: template t1, device d and parameter p give the id t1.d:p.
        id = unitTemplate + '.' + deviceName + ':' + parameterName;
        this.parameterType = parameterType;
        this.templateName = unitTemplate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    @Override
    public String getDeviceName() {
        // Splitting on either separator gives three parts only for device ids: t1.d:p yields [t1,
        // d, p] and returns d, while t1:p yields two parts and returns null.
        String[] parts = id.split("[.:]");
        if (parts.length > 2) {
            return parts[1];
        }
        return null;
    }

    @Override
    public String getParameterName() {
        // Takes the text after the first colon, so t1.d:p and t1:p both give p. An id without a
        // colon throws ArrayIndexOutOfBoundsException, and a parameter name containing a colon is
        // cut at that colon.
        return id.split(":")[1];
    }

    @Override
    public ParameterType getParameterType() {
        return parameterType;
    }
}
