/*
 * Surface subtype stored in the same table with discriminator value "SURFACE_APPLICATION". It adds
 * a branch profile, call page and channel player switches, a restart time and widget attributes.
 * The two switch getters turn a stored or assigned null into their default, so callers always get
 * a non-null Boolean from them.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
@DiscriminatorValue(value = "SURFACE_APPLICATION")
public class SurfaceApplication extends Surface
{

    private static final long serialVersionUID = 1L;

    private BranchProfileJpa branchProfile;

    /**
     * New instances start with the call page on. The getter also answers true when null was set or
     * loaded.
     */
    private Boolean callpageEnabled = true;

    /**
     * New instances start with the channel player off. The getter answers false for null, matching
     * the default.
     */
    private Boolean channelplayerEnabled = false;

    /**
     * Starts at 3 for new instances. Unlike the switches, its getter returns null as it is stored.
     */
    private Long timeBeforeRestart = 3L;

    private List<TSAWidgetAttribute> widgetAttributes;

    private String events;

    @ManyToOne
    @JoinColumn( name = "branch_profile_id" )
    public BranchProfileJpa getBranchProfile()
    {
        return branchProfile;
    }

    public void setBranchProfile( BranchProfileJpa branchProfile )
    {
        this.branchProfile = branchProfile;
    }

    @Column( name = "has_callpage" )
    public Boolean getCallpageEnabled()
    {
        return callpageEnabled == null ? true : callpageEnabled;
    }

    public void setCallpageEnabled( Boolean callpageEnabled )
    {
        this.callpageEnabled = callpageEnabled;
    }

    @Column( name = "has_channelplayer" )
    public Boolean getChannelplayerEnabled()
    {
        return channelplayerEnabled == null ? false : channelplayerEnabled;
    }

    public void setChannelplayerEnabled( Boolean channelplayerEnabled )
    {
        this.channelplayerEnabled = channelplayerEnabled;
    }

    @Column( name = "time_before_restart" )
    public Long getTimeBeforeRestart()
    {
        return timeBeforeRestart;
    }

    public void setTimeBeforeRestart( Long timeBeforeRestart )
    {
        this.timeBeforeRestart = timeBeforeRestart;
    }

    /**
     * Only remove and merge cascade, so a new attribute reaches the database by merging the
     * application. Dropping an attribute from the list deletes its row through orphan removal. The
     * list loads on first access.
     */
    @OneToMany( cascade = { CascadeType.REMOVE, CascadeType.MERGE },
            fetch = FetchType.LAZY,
            mappedBy = "surfaceApplication",
            orphanRemoval = true )
    public List<TSAWidgetAttribute> getWidgetAttributes()
    {
        return widgetAttributes;
    }

    public void setWidgetAttributes( List<TSAWidgetAttribute> widgetAttributes )
    {
        this.widgetAttributes = widgetAttributes;
    }
}
