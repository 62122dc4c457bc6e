/*
 * Exports and imports rule condition templates through the archive entry RULE_CONDITION_TEMPLATES.
 * Export wraps every stored template in a RuleConditionTemplateJpaExport and passes the list to
 * ExportUtil. Import reads the array back, builds each entity with makeJpaObject and creates it
 * through the DAO, counting successes. deleteOldData removes all templates, and both it and the
 * import run in a new transaction and report errors to the logger.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.RuleConditionTemplateJpaExport;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;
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
public class RuleConditionTemplateExportManagerBean {

    /**
     * Entry name written by export and read by import; the two must match.
     */
    public static final String RULE_CONDITION_TEMPLATES = "ruleConditionsTemplates";

    @EJB
    private RuleConditionTemplateDao ruleConditionTemplateDao;

    public void exportRuleConditionTemplates(ZipOutputStream zipOutStream) throws IOException, QException {

        List<RuleConditionTemplateJpa> ruleConditionTemplateList = ruleConditionTemplateDao.getAll();

        List<RuleConditionTemplateJpaExport> ruleConditionTemplateExportList =
                new ArrayList<RuleConditionTemplateJpaExport>();

        for (RuleConditionTemplateJpa ruleConditionTemplate : ruleConditionTemplateList) {
            ruleConditionTemplateExportList.add(new RuleConditionTemplateJpaExport(ruleConditionTemplate));
        }

        ExportUtil.addZipEntryObject(zipOutStream, RULE_CONDITION_TEMPLATES, ruleConditionTemplateExportList);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importRuleConditionTemplates(String importDir, ExportImportLogger importLogger) {

        // Holds the rule type name of the current template, taken from the built entity after
        // makeJpaObject has run.
        String component = null;
        try {
            RuleConditionTemplateJpaExport[] ruleConditionTemplateExportList = ExportUtil.getImportFromZipFile(
                    importDir, RULE_CONDITION_TEMPLATES, RuleConditionTemplateJpaExport[].class);

            // A null array imports nothing and logs no success.
            if (ruleConditionTemplateExportList != null) {

                int count = 0;
                // Index loop over the array; the first exception stops it, and templates created
                // before that point are not reported as a count.
                for (int i = 0; i < ruleConditionTemplateExportList.length; i++) {
                    RuleConditionTemplateJpa ruleConditionTemplate =
                            makeJpaObject(ruleConditionTemplateExportList[i]);
                    component = ruleConditionTemplate.getRuleType().name();
                    ruleConditionTemplateDao.create(ruleConditionTemplate);
                    count++;
                }
                importLogger.logSuccess("Rule Condition Templates", count);
            }
        } catch (Exception e) {
            // The failure is logged with the label and the exception only; component is not passed
            // here.
            importLogger.logFailure("Rule Condition Templates", e);
        }
    }

    /**
     * Copies condition class, description and rule type into a new entity with no id; this method
     * is public, unlike the builders in the profile and action beans.
     */
    public RuleConditionTemplateJpa makeJpaObject(RuleConditionTemplateJpaExport exportJpa) {

        RuleConditionTemplateJpa ruleConditionTemplate = new RuleConditionTemplateJpa();

        ruleConditionTemplate.setConditionClass(exportJpa.getConditionClass());
        ruleConditionTemplate.setDescription(exportJpa.getDescription());
        ruleConditionTemplate.setRuleType(exportJpa.getRuleType());

        return ruleConditionTemplate;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            // Deletes every condition template; errors are logged, not rethrown.
            ruleConditionTemplateDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure("Rule Condition Templates", e);
        }
    }
}
