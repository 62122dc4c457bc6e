/*
 * Looks up visit outcomes in dim_visit_outcome by name and inserts missing ones, without
 * versioning.
 */
package com.raltarel.qp.stat.db.scd.dao;

import com.raltarel.qp.api.connectors.dto.VisitOutcome;
import com.raltarel.qp.stat.db.dim.dao.AbstractDimensionDAO;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("dimVisitOutcomeDAO")
public class DimVisitOutcomeDAO extends AbstractDimensionDAO {
    
    @Autowired
    public DimVisitOutcomeDAO(DataSource dataSource) {
        super(dataSource, "dim_visit_outcome");
    }

    /**
     * Returns the id of the row whose name equals the outcome name, inserting a row with only that
     * name when none exists. The outcome's own id appears only in the log, so outcomes with equal
     * names share one row.
     */
    public Long createOrFetchDimension(VisitOutcome visitOutcome) {
        Long visitOutcomeId = fetch(new String[] {"name"}, new Object[] { 
                visitOutcome.getOutcomeName() });
        if(visitOutcomeId == null) {
            log.debug("dim_visit_outcome for id '{}', and name '{}' not found.", new Object[] {visitOutcome.getId(), visitOutcome.getOutcomeName()});
            visitOutcomeId = create(new String[] { "name" },
                    new Object[] { visitOutcome.getOutcomeName() });
        } else {
            log.debug("dim_visit_outcome for name '{}' found.", new Object[] {visitOutcome.getOutcomeName()});
        }
        
        return visitOutcomeId;
    }

}
