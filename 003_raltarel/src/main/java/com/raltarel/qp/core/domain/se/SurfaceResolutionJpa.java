/*
 * Maps a screen size, width and height, to a row of surface_resolution.
 */
package com.raltarel.qp.core.domain.se;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "surface_resolution")
public class SurfaceResolutionJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is a Long, drawn from the 'surface_resolutions' row of id_gen and reserved 50 at a
     * time.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "surface_resolutions", allocationSize = 50)
    private Long id;

    /**
     * Both dimensions are mapped as not null, so each must be set before saving. Nothing here
     * checks that they are positive, and the unit is left to callers.
     */
    @Column(name = "screen_width", nullable = false)
    private Integer screenWidth;

    @Column(name = "screen_height", nullable = false)
    private Integer screenHeight;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(Integer screenWidth) {
        this.screenWidth = screenWidth;
    }

    public Integer getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(Integer screenHeight) {
        this.screenHeight = screenHeight;
    }
}
