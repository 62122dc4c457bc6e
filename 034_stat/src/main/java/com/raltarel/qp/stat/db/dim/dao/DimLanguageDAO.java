/*
 * Resolves a language to its dimension key by matching on name alone, and inserts a new row when
 * no name matches.
 */
package com.raltarel.qp.stat.db.dim.dao;

import com.raltarel.qp.stat.json.Language;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence for the Language dimension (dim_language).
 */
@Repository("dimLanguageDAO")
public class DimLanguageDAO extends AbstractDimensionDAO {

    @Autowired
    public DimLanguageDAO(DataSource dataSource) {
        super(dataSource, "dim_language");
    }

    public Long createOrFetchDimension(Language language) {
        // The Language's own id is used only in the log message, not in the lookup or the insert,
        // so two languages with the same name share one key.
        Long languageId = fetch(new String[]{"name"}, new Object[]{language.getName()});
        if (languageId == null) {
            log.debug("dim_language for id '{}', and name '{}' not found.", language.getId(), language.getName());
            // Returns the id the database generated for the new row.
            languageId = create(new String[]{"name"}, new Object[]{language.getName()});
        }
        else {
            log.debug("dim_language for name '{}' found.", language.getName());
        }
        return languageId;
    }
}
