/*
 * JPA entity for the languages table. Each row has a required, unique locale code, an optional
 * description and a right-to-left flag stored in right_to_left. Ids come from the shared id_gen
 * table under the key "languages" with allocation size 1, so every insert reads and advances that
 * row once.
 */
package com.raltarel.qp.core.domain.aaa;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "languages")
public class LanguageJpa implements Language {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "languages", allocationSize = 1)
    private Integer id;

    @Column(name = "locale_code", nullable = false, unique = true)
    private String localeCode;

    @Column(name = "description")
    private String description;

    /**
     * A primitive boolean, so a new instance starts as false rather than null.
     */
    @Column(name = "right_to_left")
    private boolean rtl;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getLocaleCode() {
        return localeCode;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isRtl() {
        return rtl;
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }
}
