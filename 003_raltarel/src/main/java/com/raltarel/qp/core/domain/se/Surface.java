/*
 * Maps a surface to the "surface" table through JPA. Every subtype shares that table and is told
 * apart by the SURFACE_GROUP column, where plain surfaces carry "SURFACE". Mapping annotations sit
 * on getters, so the provider uses property access. Values held by the API Surface base class are
 * mapped by overriding each getter and returning the superclass value. The class adds its own
 * links to a required surface type, an optional resolution and vertical message holders, and
 * derives screen size from the resolution.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

@Entity
@Table( name = "surface" )
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "SURFACE_GROUP", discriminatorType = DiscriminatorType.STRING, length = 20)
@DiscriminatorValue(value = "SURFACE")
public class Surface extends com.raltarel.qp.core.api.se.Surface implements Serializable
{
    private static final long serialVersionUID = 1L;
    private SurfaceResolutionJpa surfaceResolution;

    private SurfaceType surfaceType;

    private List< VerticalMessageDataHolder > verticalMessageDataHolders;

    /**
     * The provider's AUTO strategy generates the key. A table-based generator is also declared
     * here: it keeps its counter under "surfaces" in id_gen and reserves 50 values per fetch.
     */
    @Id
    @GeneratedValue (strategy = GenerationType.AUTO)
    @TableGenerator( name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "surfaces", allocationSize = 50 )
    @Override
    public Integer getId()
    {
        return super.getId();
    }

    /**
     * Uniqueness covers the whole shared table, so a plain surface and a surface application
     * cannot share a name either.
     */
    @Column( name = "name", unique = true )
    @Override
    public String getName()
    {
        return super.getName();
    }

    /**
     * Stored as a large character object, so the HTML is not bound by an ordinary column length.
     */
    @Lob
    @Type(type="org.hibernate.type.MaterializedClobType")
    @Column( name = "html" )
    @Override
    public String getHtml()
    {
        return super.getHtml();
    }

    @Column( name = "has_vertical_msg" )
    @Override
    public boolean isHasVerticalMessage()
    {
        return super.isHasVerticalMessage();
    }

    @Column( name = "modify_time" )
    @Override
    public Date getModifyTime()
    {
        return super.getModifyTime();
    }

    @Column( name="id_seq" )
    @Override
    public Integer getIdSequence()
    {
        return super.getIdSequence();
    }

    /**
     * The holders own the foreign key through their surfaceApplication property. Every operation
     * on the surface, removal included, cascades to them.
     */
    @OneToMany( cascade = CascadeType.ALL , mappedBy = "surfaceApplication" )
    public List< VerticalMessageDataHolder > getVerticalMessageDataHolders()
    {
        return verticalMessageDataHolders;
    }

    public void setVerticalMessageDataHolders( List< VerticalMessageDataHolder > verticalMessageDataHolders )
    {
        this.verticalMessageDataHolders = verticalMessageDataHolders;
    }

    /**
     * Required. The type's allowedSurfaceGroup is what the group queries in
     * SurfaceApplicationJpaDao filter on.
     */
    @ManyToOne( optional = false )
    @JoinColumn( name = "surface_type_id" )
    public SurfaceType getSurfaceType()
    {
        return surfaceType;
    }

    public void setSurfaceType( SurfaceType surfaceType )
    {
        this.surfaceType = surfaceType;
    }

    @ManyToOne( targetEntity = SurfaceResolutionJpa.class )
    @JoinColumn( name = "surface_resolution_id" , nullable = true )
    public SurfaceResolutionJpa getSurfaceResolution()
    {
        return surfaceResolution;
    }

    public void setSurfaceResolution( SurfaceResolutionJpa surfaceResolution )
    {
        this.surfaceResolution = surfaceResolution;
    }

    /**
     * Not persisted. It yields 0 when no resolution is linked, so a surface with no
     * surface_resolution_id reports width 0 rather than null.
     */
    @Transient
    public Integer getScreenWidth()
    {
        return surfaceResolution == null ? 0 : surfaceResolution.getScreenWidth().intValue();
    }

    @Transient
    public Integer getScreenHeight()
    {
        return surfaceResolution == null ? 0 : surfaceResolution.getScreenHeight().intValue();
    }
}
