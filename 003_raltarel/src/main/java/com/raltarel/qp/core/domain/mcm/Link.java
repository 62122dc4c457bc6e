/*
 * Maps a row of mcm_link holding one URL with its generated id.
 */
package com.raltarel.qp.core.domain.mcm;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "mcm_link")
public class Link implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come from the 'mcm_links' row of id_gen, reserved in blocks of 50.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "mcm_links", allocationSize = 50)
    private Integer id;

    /**
     * The column is created for up to 1024 characters, not the JPA default of 255, so long URLs
     * fit.
     */
    @Column(name = "url", length = 1024)
    private String url;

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
