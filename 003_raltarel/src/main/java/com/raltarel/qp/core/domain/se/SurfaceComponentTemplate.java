/*
 * JPA entity for a reusable surface component, holding its HTML markup, the set of property names
 * it exposes, whether it may appear more than once per page or per application, and the
 * TemplateType it is looked up by. The mapping annotations sit on the getters, so the provider
 * reads and writes state through these accessors rather than the fields.
 */
package com.raltarel.qp.core.domain.se;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "surface_component_template")
public class SurfaceComponentTemplate extends com.raltarel.qp.core.api.se.SurfaceComponentTemplate implements Serializable {

    /**
     * Generated serial id
     */
    private static final long serialVersionUID = 1L;
    private Long id;
    private String htmlContent;
    private Set<String> surfaceComponentProperties;
    private Boolean multipleInstancesPerPage;
    private Boolean multipleInstancesPerApp;
    private TemplateType type;



    /**
     * Ids use the AUTO strategy; a table generator is also declared, keeping its counter in id_gen
     * under row surf_comp_tmpl and reserving 50 values per allocation.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @TableGenerator(name = "central_seq_table", table = "id_gen", 
    pkColumnName = "id_name", valueColumnName = "id_val", 
    pkColumnValue = "surf_comp_tmpl", allocationSize = 50)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    /**
     * The markup is stored as a CLOB but exposed as a plain String, so large markup fits and
     * callers never handle Clob objects.
     */
    @Lob @Type(type="org.hibernate.type.MaterializedClobType")
    @Column(name = "html_content")
    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }
    /**
     * Declared unique, so each TemplateType has at most one template;
     * SurfaceCentralJpaDao.findByType depends on that for its single-result lookup.
     */
    @Column(name = "type",unique = true)
    public TemplateType getType() {
        return type;
    }

    public void setType(TemplateType type) {
        this.type = type;
    }
    /**
     * Loaded eagerly with the template from surface_component_property, one row per property keyed
     * by the template's id in column surface_component; because it is a Set, a duplicate name is
     * kept only once.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "surface_component_property", joinColumns = @JoinColumn(name = "surface_component"))
    @Column(name = "property")
    public Set<String> getSurfaceComponentProperties() {
        return surfaceComponentProperties;
    }

    public void setSurfaceComponentProperties(Set<String> surfaceComponentProperties) {
        this.surfaceComponentProperties = surfaceComponentProperties;
    }
    /**
     * This column is declared non-null, so this flag, like multipleInstancesPerApp, needs a value
     * before the template is persisted.
     */
    @Column(name = "multi_per_page", nullable = false)
    public Boolean getMultipleInstancesPerPage() {
        return multipleInstancesPerPage;
    }

    public void setMultipleInstancesPerPage(Boolean multipleInstancesPerPage) {
        this.multipleInstancesPerPage = multipleInstancesPerPage;
    }
    @Column(name = "multi_per_app", nullable = false)
    public Boolean getMultipleInstancesPerApp() {
        return multipleInstancesPerApp;
    }

    public void setMultipleInstancesPerApp(Boolean multipleInstancesPerApp) {
        this.multipleInstancesPerApp = multipleInstancesPerApp;
    }
}
