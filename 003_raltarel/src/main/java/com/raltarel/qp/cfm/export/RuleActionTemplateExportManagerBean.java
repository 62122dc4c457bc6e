/*
 * Exports and imports rule action templates. Export wraps each stored template in a
 * RuleActionTemplateJpaExport and writes the list under RULE_ACTION_TEMPLATES. Import reads the
 * array back by the same name, copies description, action class, command and rule type into new
 * entities and creates them. deleteOldData removes every template; it and the import each run in a
 * new transaction and send errors to the logger.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.RuleActionTemplateJpaExport;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class RuleActionTemplateExportManagerBean {

    /**
     * Entry name that export and import share; an import finds the exported templates only under
     * this exact name.
     */
    private final String RULE_ACTION_TEMPLATES = "ruleActionTemplates";

    @EJB
    private RuleActionTemplateDao ruleActionTemplateDao;

    public void exportRuleActionTemplates(ZipOutputStream zipOutStream) throws IOException, QException {

        List<RuleActionTemplateJpa> ruleActionTemplateList = ruleActionTemplateDao.getAll();

        List<RuleActionTemplateJpaExport> ruleActionTemplateExportList =
                new ArrayList<RuleActionTemplateJpaExport>();

        for (RuleActionTemplateJpa ruleActionTemplate : ruleActionTemplateList) {
            ruleActionTemplateExportList.add(new RuleActionTemplateJpaExport(ruleActionTemplate));
        }

        ExportUtil.addZipEntryObject(zipOutStream, RULE_ACTION_TEMPLATES, ruleActionTemplateExportList);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importRuleActionTemplates(String importDir, ExportImportLogger importLogger) {

        // Set to the rule type name of the template being imported, so that a failure log can name
        // it.
        String component = null;
        try {

            RuleActionTemplateJpaExport[] ruleActionTemplateExportList = ExportUtil.getImportFromZipFile(importDir,
                    RULE_ACTION_TEMPLATES, RuleActionTemplateJpaExport[].class);

            // A missing entry, returned as null, imports nothing and logs no success.
            if (ruleActionTemplateExportList != null) {

                int count = 0;
                // The first exception ends the loop; the running count is dropped and only the
                // failure is logged.
                for (RuleActionTemplateJpaExport ruleActionTemplateExport : ruleActionTemplateExportList) {
                    component = ruleActionTemplateExport.getRuleType().name();
                    RuleActionTemplateJpa ruleActionTemplate = makeJpaObject(ruleActionTemplateExport);
                    ruleActionTemplateDao.create(ruleActionTemplate);
                    count++;
                }

                importLogger.logSuccess("Rule Action Templates", count);
            }
        } catch (Exception e) {
            importLogger.logFailure("Rule Action Templates", component, e);
        }
    }

    /**
     * Builds a fresh entity without an id from the four exported fields.
     */
    protected RuleActionTemplateJpa makeJpaObject(RuleActionTemplateJpaExport export) throws QException {
        RuleActionTemplateJpa ruleActionTemplate = new RuleActionTemplateJpa();

        ruleActionTemplate.setDescription(export.getDescription());
        ruleActionTemplate.setActionClass(export.getActionClass());
        ruleActionTemplate.setCommand(export.getCommand());
        ruleActionTemplate.setRuleType(export.getRuleType());

        return ruleActionTemplate;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            // Removes all rule action templates; a failure is logged and swallowed, so the caller
            // carries on.
            ruleActionTemplateDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure("Rule Action Templates", e);
        }
    }

}
