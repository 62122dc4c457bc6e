/*
 * Manages unit templates: it parses unit XML, stores new templates or updates existing ones, and
 * carries template changes over to the branch, profile and global units built from a template. An
 * upload enters through processTemplateFromStream, which unpacks a zip into a fresh temporary
 * directory, parses unit.xml through xmlParser, saves it with saveTemplate(UnitXml, String), and
 * then moves the remaining files into a content directory named after the unit. When a template
 * with the same name already exists, saveTemplate compares the stored XML with the new XML and
 * removes or resets the affected unit parameters. It then updates the record, cuts branch unit
 * identifiers down to the new maximum, and drops parameters missing from the new XML. The
 * container injects the DAOs and services through setters, and the bean holds no per-call state in
 * its fields.
 */
package com.raltarel.q.administration.api;

import com.raltarel.elk.cms.api.FileService;
import com.raltarel.q.administration.api.domain.UnitTemplateDTO;
import com.raltarel.qp.core.About;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.cfm.BranchUnitDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitDao;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.Unit;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;
import com.raltarel.qp.core.domain.units.UnitTemplateDao;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.template.UnitParameterXml;
import com.raltarel.qp.core.xml.template.UnitXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless session bean: the container may hand any call to any pooled instance, so every method
 * works only from its arguments, the injected collaborators and the database.
 */
@Stateless
public class UnitTemplateManagerBean implements UnitTemplateManager {

    private static final Logger log = LoggerFactory.getLogger(UnitTemplateManagerBean.class);

    private UnitTemplateDao unitTemplateDao;

    private FileService fileService;

    private CentralSystemManager centralSystemManagerBean;

    private GlobalUnitDao globalUnitDao;

    private ProfileUnitDao profileUnitDao;

    private BranchUnitDao branchUnitDao;

    /**
     * Applied by DefaultXmlParser after schema unmarshalling; one instance is shared by all calls
     * on this bean instance.
     */
    private UnitTemplateXmlValidator validator = new UnitTemplateXmlValidator();

    /**
     * Package-visible and non-final, so code in the same package can swap the parser.
     * parseUnitTemplate always goes through this field, including when the stored XML of an
     * existing template is re-parsed during an update.
     */
    XmlParser xmlParser = new DefaultXmlParser();

    /**
     * Turns raw XML text into a UnitXml. The string is encoded as UTF-8 bytes, unmarshalled
     * against the schema "unit.xsd" by XmlUtil, and the result is then passed to the template
     * validator.
     */
    class DefaultXmlParser implements XmlParser {

        @Override
        public UnitXml parseUnitTemplate(String xml) throws QException {
            XmlUtil parser = new XmlUtil();
            try {
                // The bytes are always produced as UTF-8, so the schema unmarshaller always reads
                // the same encoding no matter what the platform default is.
                InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                UnitXml unitXml = parser.xml2Java(is, UnitXml.class, "unit.xsd");
                validator.validate(unitXml);
                return unitXml;
            } catch (UnsupportedEncodingException e) {
                throw new QException(QExceptionCode.E5051);
            } catch (QException qe) {
                // A QException with code 5000 raised by unmarshalling or validation is reported to
                // callers as E5066. Any other code is rethrown unchanged.
                if (qe.getErrorCode() == 5000) {
                    throw new QException(QExceptionCode.E5066);
                }
                throw qe;
            }
        }

    }

    /**
     * Single-method seam that parseUnitTemplate delegates to; DefaultXmlParser is the
     * implementation used unless the field is replaced.
     */
    interface XmlParser {

        public UnitXml parseUnitTemplate(String xml) throws QException;
    }

    @EJB
    public void setUnitTemplateDao(UnitTemplateDao unitTemplateDao) {
        this.unitTemplateDao = unitTemplateDao;
    }

    @EJB
    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }

    @EJB
    public void setCentralSystemManagerBean(CentralSystemManager centralSystemManagerBean) {
        this.centralSystemManagerBean = centralSystemManagerBean;
    }

    @EJB
    public void setGlobalUnitDao(GlobalUnitDao globalUnitDao) {
        this.globalUnitDao = globalUnitDao;
    }

    @EJB
    public void setProfileUnitDao(ProfileUnitDao profileUnitDao) {
        this.profileUnitDao = profileUnitDao;
    }

    @EJB
    public void setBranchUnitDao(BranchUnitDao branchUnitDao) {
        this.branchUnitDao = branchUnitDao;
    }

    @Override
    public List<UnitTemplateDTO> getTemplates() throws QException {
        // Every stored template is converted one by one, in the order the DAO returns them; an
        // empty table gives an empty list, not null.
        List<UnitTemplateJpa> templates = unitTemplateDao.getAll();
        List<UnitTemplateDTO> transformed = new ArrayList<>();
        for (UnitTemplateJpa jpa : templates) {
            UnitTemplateDTO dto = getTemplateDto(jpa);
            transformed.add(dto);
        }
        return transformed;
    }

    /**
     * Copies the display and sizing fields plus the raw XML data into a DTO. A null entity yields
     * null, which is how findByName reports an unknown name.
     */
    protected UnitTemplateDTO getTemplateDto(UnitTemplateJpa jpa) {
        if (jpa == null) {
            return null;
        }
        UnitTemplateDTO dto = new UnitTemplateDTO();
        dto.setId(jpa.getId());
        dto.setName(jpa.getName());
        dto.setDescription(jpa.getDescription());
        dto.setUnitType(jpa.getUnitType());
        dto.setUnitTemplateVersion(jpa.getUnitVersion());
        dto.setMaxNoOfUnits(jpa.getMaxNoOfUnits());
        dto.setData(jpa.getData());
        return dto;
    }

    @Override
    public void deleteTemplate(Integer id) throws QException {
        // A template that is still referenced cannot be deleted and raises E2009; the usage check
        // is done by id through the DAO.
        UnitTemplateJpa unitTemplate = unitTemplateDao.findById(id);
        if (!unitTemplateDao.isUnitTemplateInUse(unitTemplate.getId())) {
            unitTemplateDao.delete(unitTemplate);
        } else {
            throw new QException(QExceptionCode.E2009);
        }
    }

    @Override
    public void saveTemplate(String templateContent) throws QException {
        // Only text starting exactly with "<unit" is treated as a template. Anything else,
        // including leading whitespace or an XML declaration, returns without saving and without
        // an error.
        if (!templateContent.startsWith("<unit")) {
            return;
        } else {
            saveUnitTemplate(templateContent);
        }

    }

    @Override
    public UnitXml parseUnitTemplate(String xml) throws QException {
        return xmlParser.parseUnitTemplate(xml);
    }

    private void saveUnitTemplate(String xml) throws QException {
        // Parsing comes first, so a schema or validation failure throws before any database change
        // is made.
        UnitXml unit = parseUnitTemplate(xml);

        saveTemplate(unit, xml);
    }

    @Override
    public int saveTemplate(UnitXml unitTemplateXml, String xml) throws QException {
        // The name is the lookup key for existing templates: it decides whether this call updates
        // or creates, and processTemplateFromStream also uses it as the content directory name.
        String name = unitTemplateXml.getName();

        // An invalid name is only logged as a warning; saving goes on regardless.
        if (!UnitTemplateNameValidator.isNameValid(name)) {
            log.warn(
                    "The unit template '{}' will NOT not work in future releases. Update its unit name. "
                            + "The name of the Unit should concise and as short as possible, preferably below 20 "
                            + "characters. The name may contain upper and lowercase characters a-z, dashes (-), "
                            + "underscore (_) and digits. (In essence the name should match following regexp [a-zA-Z\\-\\_0-9]+) "
                            + "The description field attribute shall be used for more elaorated description of the Unit. "
                            + "This warning message will be removed in future releases.", name);
        }

        try {
            // Only framework-version codes 5085 (missing or malformed) and 5086 (not matching this
            // system's version) are downgraded to warnings. Any other error code from the
            // validator aborts the save.
            UnitTemplateVersionValidator.validateFrameWorkVersion(unitTemplateXml.getFrameworkVersion());
        } catch (QException qe) {
            StringBuilder message = new StringBuilder("The unit template '").append(name).append(
                    "' does not provide a valid frameworkVersion, and is not guaranteed to work in this or future versions. ");
            if (qe.getErrorCode() == 5085) {
                if (unitTemplateXml.getFrameworkVersion() == null) {
                    message.append("The frameworkVersion was not set at all.");
                } else {
                    message.append("The frameworkVersion was set to [").append(unitTemplateXml.getFrameworkVersion()).append("]");
                }
                log.warn(message.toString());
            } else if (qe.getErrorCode() == 5086) {
                message.append("The frameworkVersion was set to [").append(unitTemplateXml.getFrameworkVersion()).append(
                        "] and the frameworkVersion of this system is [").append(About.getUttFrameworkVersion()).append("].");
                log.warn(message.toString());
            } else {
                throw qe;
            }
        }

        UnitTemplateJpa ut = null;
        // Update path: the existing record is changed in place and keeps its id; otherwise a new
        // record is created further down.
        if (unitTemplateDao.isUnitTemplateNameUsed(unitTemplateXml.getName())) {

            ut = unitTemplateDao.findByName(unitTemplateXml.getName());

            // The new unit version must be valid by itself, and must also be one that allowUpdate
            // accepts over the stored version. Failures raise code 1036 with a message key
            // followed by the versions, separated by "|".
            if (!UnitTemplateVersionValidator.isValid(unitTemplateXml.getUnitVersion())) {
                throw new QException(
                        1036,
                        "error.unitTemplate.upload.invalidVersion|"
                                + unitTemplateXml.getUnitVersion());
            }
            if (!UnitTemplateVersionValidator.allowUpdate(ut.getUnitVersion(), unitTemplateXml.getUnitVersion())) {
                throw new QException(
                        1036,
                        "error.unitTemplate.upload.oldOrSameVersion|"
                                + unitTemplateXml.getUnitVersion() + "|"
                                + ut.getUnitVersion());
            }

            // Must run before ut.setData(xml) below, because it re-parses ut.getData() to get the
            // parameters of the stored template. Once the data is overwritten, the old parameter
            // list would be lost and no removals or resets would be found.
            removeAndResetInvalidUnitParameters(ut, unitTemplateXml);

            ut.setName(unitTemplateXml.getName());
            ut.setDescription(unitTemplateXml.getDescription());
            ut.setUnitType(unitTemplateXml.getType());
            ut.setUnitVersion(unitTemplateXml.getUnitVersion());
            ut.setMaxNoOfUnits(unitTemplateXml.getMaxNoUnits());
            ut.setDefaultNoOfUnits(unitTemplateXml.getDefaultNoUnits());
            ut.setData(xml);
            // The entity returned by update is used from here on, so the branch-unit and parameter
            // clean-up below works with the saved state and its id.
            ut = unitTemplateDao.update(ut);

            // Runs after the update because the truncation limit is the new maxNoOfUnits now
            // stored on the template.
            removeUnusedUnitIdentifiersFromBranchConfigurations(ut);

        } else {

            // A new template only needs a valid unit version; there is no earlier version to
            // compare against.
            if (!UnitTemplateVersionValidator.isValid(unitTemplateXml.getUnitVersion())) {
                throw new QException(
                        1036,
                        "error.unitTemplate.upload.invalidVersion|"
                                + unitTemplateXml.getUnitVersion());
            }

            ut = new UnitTemplateJpa();
            ut.setName(unitTemplateXml.getName());
            ut.setDescription(unitTemplateXml.getDescription());
            ut.setUnitType(unitTemplateXml.getType());
            ut.setUnitVersion(unitTemplateXml.getUnitVersion());
            ut.setMaxNoOfUnits(unitTemplateXml.getMaxNoUnits());
            ut.setDefaultNoOfUnits(unitTemplateXml.getDefaultNoUnits());
            ut.setData(xml);

            // Returns at once with the generated id. No unit can reference a template that did not
            // exist, so the parameter clean-up after the if/else runs only on the update path.
            UnitTemplateJpa savedTemplate = unitTemplateDao.create(ut);
            return savedTemplate.getId();
        }
        // Final pass on the update path: parameters whose ids are missing from the new XML are
        // deleted, and parameters without a write level take the new default value.
        removeObsoleteParametersAndUpdateNonWritableParameters(unitTemplateXml, ut);

        return ut.getId();

    }

    /**
     * For each branch unit of the template, identifiers beyond the template's maxNoOfUnits are
     * dropped. When any are dropped, numberOfUnits is set to the remaining count and the branch
     * unit is saved. Untouched units are not written.
     */
    private void removeUnusedUnitIdentifiersFromBranchConfigurations(
            UnitTemplateJpa template) throws QException {
        List<BranchUnitJpa> branchUnits = unitTemplateDao.findBranchUnitsOfTemplate(template.getId());
        for (BranchUnitJpa branchUnit : branchUnits) {
            int numberOfIdentifiersRemoved = truncateUnitIdentifiers(branchUnit.getIdentifiers(), template.getMaxNoOfUnits());
            if (numberOfIdentifiersRemoved > 0) {
                branchUnit.setNumberOfUnits(branchUnit.getIdentifiers().size());
                log.debug("Truncating unit identifiers from branch unit {0}. {1} identifiers were removed.", branchUnit.getName(),
                        numberOfIdentifiersRemoved);
                branchUnitDao.update(branchUnit);
            }
        }
    }

    /**
     * Truncate unitIdentifiers that uses the largest (index wise) identifiers. Returns then number of removed identifiers
     */
    private int truncateUnitIdentifiers(List<BranchUnitIdentifierJpa> identifiersToTruncate, int maxLength) {
        // Removes entries from the end of the list in place. For example, 5 identifiers with
        // maxLength 3 removes indices 4 and 3 and returns 2. A list already at or under the limit
        // is left as is and 0 is returned.
        int identifiersTruncated = 0;
        while (identifiersToTruncate.size() > maxLength) {
            identifiersToTruncate.remove(identifiersToTruncate.size() - 1);
            identifiersTruncated++;
        }
        return identifiersTruncated;
    }

    private void removeObsoleteParametersAndUpdateNonWritableParameters(
            UnitXml unitTemplateXml, UnitTemplateJpa ut) throws QException {
        List<BranchUnitJpa> branchUnits;
        // Branch, profile and global units are looked up separately by template id, and each list
        // gets the same clean-up against the new XML parameters.
        branchUnits = unitTemplateDao.findBranchUnitsOfTemplate(ut.getId());
        removeObsoleteParametersAndChangeValueOfNonWritableParametersToNewDefaultValue(unitTemplateXml, branchUnits);

        List<ProfileUnitJpa> profileUnits = unitTemplateDao.findProfileUnitsOfTemplate(ut.getId());
        removeObsoleteParametersAndChangeValueOfNonWritableParametersToNewDefaultValue(unitTemplateXml, profileUnits);

        List<GlobalUnitJpa> globalUnits = unitTemplateDao.findGlobalUnitsOfTemplate(ut.getId());
        removeObsoleteParametersAndChangeValueOfNonWritableParametersToNewDefaultValue(unitTemplateXml, globalUnits);
    }

    private void removeObsoleteParametersAndChangeValueOfNonWritableParametersToNewDefaultValue(
            UnitXml unitTemplateXml, List<? extends Unit> branchUnits) {
        // Each unit's own parameter list is reconciled against the template's new parameter
        // definitions.
        for (Unit bJpa : branchUnits) {
            removeObsoleteParametersAndChangeValueOfNonWritableParametersToNewDefaultValue(bJpa.getParameters(), unitTemplateXml
                    .getUnitParameters());
        }
    }

    /**
     * Compares the parameter definitions of the stored template with those of the incoming XML.
     * Removals are applied to every unit before resets, and both look the affected units up by
     * template id.
     */
    protected void removeAndResetInvalidUnitParameters(UnitTemplateJpa ut, UnitXml unitTemplateXml) throws QException {
        UnitXml currentUnit = parseUnitTemplate(ut.getData());
        List<UnitParameterXml> parametersPreUpdate = currentUnit.getUnitParameters();
        List<UnitParameterXml> parametersAfterUpdate = unitTemplateXml.getUnitParameters();

        removeUnitParameters(ut, parametersPreUpdate, parametersAfterUpdate);

        resetUnitParameters(ut, parametersPreUpdate, parametersAfterUpdate);
    }

    private void removeUnitParameters(UnitTemplateJpa ut, List<UnitParameterXml> parametersPreUpdate,
            List<UnitParameterXml> parametersAfterUpdate) throws QException {
        // Names are the parameter ids of the stored template that either no longer exist or whose
        // write level changed. For example, if the old ids are a, b, c, the new ones are a and c,
        // and c's write level changed, then b and c are removed.
        List<String> unitParametersToRemove = getUnitParametersToRemove(parametersPreUpdate, parametersAfterUpdate);
        if (unitParametersToRemove.size() > 0) {
            log.debug("Removing unit parameters {0} for template {1}.", StringUtils.join(unitParametersToRemove, ", "), ut.getName());
            removeUnitParameterReferences(ut.getId(), unitParametersToRemove);
        }
    }

    private void resetUnitParameters(UnitTemplateJpa ut, List<UnitParameterXml> parametersPreUpdate,
            List<UnitParameterXml> parametersAfterUpdate) throws QException {
        // Only parameters present in both versions whose type differs are reset; removed
        // parameters are never in this list, because they have no new definition.
        List<String> unitParametersToReset = getUnitParametersToReset(parametersPreUpdate, parametersAfterUpdate);
        if (unitParametersToReset.size() > 0) {
            log.debug("Reseting unit parameters {0} for template {1}.", StringUtils.join(unitParametersToReset, ", "), ut.getName());
            resetUnitParameterReferences(ut.getId(), unitParametersToReset, parametersAfterUpdate);
        }
    }

    /**
     * Applies the same id list to all three unit kinds. Each kind fetches its units from the DAO
     * and saves only the units whose lists actually changed.
     */
    protected void removeUnitParameterReferences(Integer unitTemplateId, List<String> unitParametersToRemove) throws QException {
        removeParametersOnBranchUnits(unitTemplateId, unitParametersToRemove);
        removeParametersOnProfileUnits(unitTemplateId, unitParametersToRemove);
        removeParametersOnGlobalUnits(unitTemplateId, unitParametersToRemove);
    }

    private void resetUnitParameterReferences(Integer unitTemplateId, List<String> unitParametersToReset,
            List<UnitParameterXml> parametersAfterUpdate) throws QException {
        resetParametersOnBranchUnits(unitTemplateId, unitParametersToReset, parametersAfterUpdate);
        resetParametersOnProfileUnits(unitTemplateId, unitParametersToReset, parametersAfterUpdate);
        resetParametersOnGlobalUnits(unitTemplateId, unitParametersToReset, parametersAfterUpdate);
    }

    /**
     * Looks up every global unit of the template and resets matching parameters to the new
     * defaults; only changed units are saved.
     */
    protected void resetParametersOnGlobalUnits(Integer unitTemplateId, List<String> unitParametersToReset,
            List<UnitParameterXml> parametersAfterUpdate) throws QException {
        List<GlobalUnitJpa> globalUnits = unitTemplateDao.findGlobalUnitsOfTemplate(unitTemplateId);

        for (GlobalUnitJpa globalUnitItem : globalUnits) {
            resetGlobalUnitParameters(globalUnitItem, unitParametersToReset, parametersAfterUpdate);
        }
    }

    private void resetGlobalUnitParameters(GlobalUnitJpa globalUnit, List<String> unitParametersToReset,
            List<UnitParameterXml> parametersAfterUpdate) throws QException {
        // The parameter objects are changed in place, so the update call below only persists what
        // the shared reset routine already set.
        boolean modified = resetUnitParameters(globalUnit.getParameters(), unitParametersToReset, parametersAfterUpdate);

        if (modified) {
            log.debug("Reseting unit parameters on global unit {0}", globalUnit.getName());
            globalUnitDao.update(globalUnit);
        }
    }

    protected void resetParametersOnProfileUnits(Integer unitTemplateId, List<String> unitParametersToReset,
            List<UnitParameterXml> parametersAfterUpdate) throws QException {
        // Same reset flow as for global units, applied to profile units and saved through
        // profileUnitDao.
        List<ProfileUnitJpa> profileUnits = unitTemplateDao.findProfileUnitsOfTemplate(unitTemplateId);

        for (ProfileUnitJpa profileUnitItem : profileUnits) {
            resetProfileUnitParameters(profileUnitItem, unitParametersToReset, parametersAfterUpdate);
        }
    }

    private void resetProfileUnitParameters(ProfileUnitJpa profileUnit, List<String> unitParametersToReset,
            List<UnitParameterXml> parametersAfterUpdate) throws QException {
        boolean modified = resetUnitParameters(profileUnit.getParameters(), unitParametersToReset, parametersAfterUpdate);

        if (modified) {
            log.debug("Reseting unit parameters on profile unit {0}", profileUnit.getName());
            profileUnitDao.update(profileUnit);
        }

    }

    protected void resetParametersOnBranchUnits(Integer unitTemplateId, List<String> unitParametersToReset,
            List<UnitParameterXml> parametersAfterUpdate) throws QException {
        // Same reset flow applied to branch units and saved through branchUnitDao.
        List<BranchUnitJpa> branchUnits = unitTemplateDao.findBranchUnitsOfTemplate(unitTemplateId);

        for (BranchUnitJpa branchUnitItem : branchUnits) {
            resetBranchUnitParameters(branchUnitItem, unitParametersToReset, parametersAfterUpdate);
        }
    }

    private void resetBranchUnitParameters(BranchUnitJpa branchUnit, List<String> unitParametersToReset,
            List<UnitParameterXml> parametersAfterUpdate) throws QException {

        boolean modified = resetUnitParameters(branchUnit.getParameters(), unitParametersToReset, parametersAfterUpdate);

        if (modified) {
            log.debug("Reseting unit parameters on branch unit {0}", branchUnit.getName());
            branchUnitDao.update(branchUnit);
        }

    }

    /**
     * Removes matching parameters from the entity's own list through the iterator, which allows
     * removal while looping. Matching is by exact identifier, and the return value tells the
     * caller whether a save is needed.
     */
    private boolean removeUnitParameters(List<UnitParameterJpa> parameters, List<String> unitParametersToRemove) {
        Iterator<UnitParameterJpa> parameterIter = parameters.iterator();
        UnitParameterJpa parameterItem;
        boolean modified = false;

        while (parameterIter.hasNext()) {
            parameterItem = parameterIter.next();
            if (unitParametersToRemove.contains(parameterItem.getIdentifier())) {
                log.debug("Removing unit parameter {0} : ", parameterItem.getIdentifier());
                parameterIter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Each parameter whose identifier is in the reset list gets the default value from the new XML
     * definitions. If no default is found, the value becomes an empty string rather than null. The
     * return value is true if at least one value was set.
     */
    private boolean resetUnitParameters(List<UnitParameterJpa> parameters, List<String> unitParametersToReset,
            List<UnitParameterXml> parametersAfterUpdate) {
        boolean modified = false;
        for (UnitParameterJpa parameterItem : parameters) {
            String parameterName = parameterItem.getIdentifier();

            if (unitParametersToReset.contains(parameterName)) {
                log.debug("Reseting unit parameter {0} : ", parameterName);
                String value = getParameterDefaultValue(parameterName, parametersAfterUpdate);
                if (value == null) {
                    log.warn("Found no default value for parameter : " + parameterName
                            + " when attemping to reset. Setting parameter value to blank.");
                    value = "";
                }
                parameterItem.setValue(value);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Looks up every global unit of the template and strips the listed parameters; only units that
     * lost a parameter are saved.
     */
    protected void removeParametersOnGlobalUnits(Integer unitTemplateId, List<String> unitParametersToRemove) throws QException {
        List<GlobalUnitJpa> globalUnits = unitTemplateDao.findGlobalUnitsOfTemplate(unitTemplateId);

        for (GlobalUnitJpa globalUnitItem : globalUnits) {
            removeGlobalUnitParameters(globalUnitItem, unitParametersToRemove);
        }
    }

    private void removeGlobalUnitParameters(GlobalUnitJpa globalUnit, List<String> unitParametersToRemove) throws QException {
        // The parameter list is changed in place before saving, so globalUnitDao.update persists
        // the shortened list.
        boolean modified = removeUnitParameters(globalUnit.getParameters(), unitParametersToRemove);
        if (modified) {
            log.debug("Removing unit parameters from global unit {0}", globalUnit.getName());
            globalUnitDao.update(globalUnit);
        }
    }

    /**
     * Same removal flow applied to profile units and saved through profileUnitDao.
     */
    protected void removeParametersOnProfileUnits(Integer unitTemplateId, List<String> unitParametersToRemove) throws QException {
        List<ProfileUnitJpa> profileUnits = unitTemplateDao.findProfileUnitsOfTemplate(unitTemplateId);

        for (ProfileUnitJpa profileUnitItem : profileUnits) {
            removeProfileUnitParameters(profileUnitItem, unitParametersToRemove);
        }

    }

    private void removeProfileUnitParameters(ProfileUnitJpa profileUnit, List<String> unitParametersToRemove) throws QException {
        boolean modified = removeUnitParameters(profileUnit.getParameters(), unitParametersToRemove);
        if (modified) {
            log.debug("Removing unit parameters from profile unit {0}", profileUnit.getName());
            profileUnitDao.update(profileUnit);
        }

    }

    /**
     * Same removal flow applied to branch units and saved through branchUnitDao.
     */
    protected void removeParametersOnBranchUnits(Integer unitTemplateId, List<String> unitParametersToRemove) throws QException {
        List<BranchUnitJpa> branchUnits = unitTemplateDao.findBranchUnitsOfTemplate(unitTemplateId);

        for (BranchUnitJpa branchUnitItem : branchUnits) {
            removeBranchUnitParameters(branchUnitItem, unitParametersToRemove);
        }

    }

    private void removeBranchUnitParameters(BranchUnitJpa branchUnit, List<String> unitParametersToRemove) throws QException {
        boolean modified = removeUnitParameters(branchUnit.getParameters(), unitParametersToRemove);
        if (modified) {
            log.debug("Removing unit parameters from branch unit {0}", branchUnit.getName());
            branchUnitDao.update(branchUnit);
        }
    }

    /**
     * Linear search by id; returns the first match's default value, which may itself be null, or
     * null when the id is absent. The caller maps both cases to an empty string.
     */
    private String getParameterDefaultValue(String parameterName, List<UnitParameterXml> parameters) {
        for (UnitParameterXml parameterItem : parameters) {
            if (parameterName.equals(parameterItem.getId())) {
                return parameterItem.getDefaultValue();
            }
        }
        return null;
    }

    protected List<String> getUnitParametersToRemove(List<UnitParameterXml> preUpdate, List<UnitParameterXml> afterUpdate) {
        List<String> unitParameterNames = new ArrayList<>();

        UnitParameterXml afterUpdateItem;
        for (UnitParameterXml preUpdateItem : preUpdate) {
            String parameterName = preUpdateItem.getId();
            afterUpdateItem = getParameterByName(parameterName, afterUpdate);
            boolean isRemoved = afterUpdateItem == null;
            // The write level is compared only when the parameter still exists, so the comparison
            // never receives a null new definition.
            boolean isWriteLevelChanged = !isRemoved && isParameterWriteLevelChanged(preUpdateItem, afterUpdateItem);

            if (isRemoved || isWriteLevelChanged) {
                unitParameterNames.add(parameterName);
            }

        }
        return unitParameterNames;
    }

    protected List<String> getUnitParametersToReset(List<UnitParameterXml> preUpdate, List<UnitParameterXml> afterUpdate) {
        List<String> unitParameterNames = new ArrayList<>();
        UnitParameterXml parameterAfterUpdate;

        for (UnitParameterXml preUpdateParameterItem : preUpdate) {

            // A parameter that vanished from the new XML gives null here and is skipped, leaving
            // it to the removal list.
            parameterAfterUpdate = getParameterByName(preUpdateParameterItem.getId(), afterUpdate);

            boolean isParameterTypeChanged = parameterAfterUpdate != null && isParameterTypeChanged(preUpdateParameterItem,
                    parameterAfterUpdate);
            if (isParameterTypeChanged) {
                unitParameterNames.add(preUpdateParameterItem.getId());
            }

        }
        return unitParameterNames;
    }

    /**
     * First definition with an equal id wins, so duplicate ids in the XML are resolved in document
     * order.
     */
    private UnitParameterXml getParameterByName(String name, List<UnitParameterXml> parameters) {
        for (UnitParameterXml parameterItem : parameters) {
            if (name.equals(parameterItem.getId())) {
                return parameterItem;
            }
        }
        return null;
    }

    private boolean isParameterTypeChanged(UnitParameterXml preUpdate, UnitParameterXml afterUpdate) {
        // Assumes the old definition has a type; the comparison is by string equality, so a change
        // in case counts as a change.
        return !preUpdate.getType().equals(afterUpdate.getType());
    }

    /**
     * Write levels are compared with null as a value of its own. Both null means unchanged.
     * Exactly one null means changed, for example a parameter that gains a write level. Otherwise
     * the two strings are compared with equals.
     */
    private boolean isParameterWriteLevelChanged(UnitParameterXml preUpdate, UnitParameterXml afterUpdate) {

        if (hasNoWriteLevel(preUpdate) && hasNoWriteLevel(afterUpdate)) {
            return false;
        }
        if (hasNoWriteLevel(preUpdate) || hasNoWriteLevel(afterUpdate)) {
            return true;
        }
        return !preUpdate.getWriteLevel().equals(afterUpdate.getWriteLevel());
    }

    @Override
    public int getNumberOfTemplates() throws QException {
        return unitTemplateDao.getNumberOfUnitTemplates();
    }

    @Override
    public UnitTemplateDTO findByName(String name) throws QException {
        UnitTemplateJpa templateJpa = unitTemplateDao.findByName(name);
        return getTemplateDto(templateJpa);
    }

    /**
     * The new definitions are indexed by id. Parameters missing from that index are deleted
     * through the DAO, and only the parameters kept go on to the default-value update.
     */
    private void removeObsoleteParametersAndChangeValueOfNonWritableParametersToNewDefaultValue(List<UnitParameterJpa> dbParameters,
            List<UnitParameterXml> xmlParameters) {
        HashMap<String, UnitParameterXml> unitParameterXmlMap = getUnitParameterXmlAsHashMap(xmlParameters);
        List<UnitParameterJpa> activeParameters = deleteObsoleteParameters(dbParameters, unitParameterXmlMap);
        updateNonWritableParametersWithDefaultValue(activeParameters, unitParameterXmlMap);
    }

    private List<UnitParameterJpa> deleteObsoleteParameters(List<UnitParameterJpa> dbParameters,
            HashMap<String, UnitParameterXml> unitParameterXmlMap) {
        // Obsolete parameters are deleted through unitTemplateDao, not removed from dbParameters;
        // the returned list holds only the parameters whose identifier is a key in the map.
        List<UnitParameterJpa> activeParameters = new ArrayList<UnitParameterJpa>();
        for (UnitParameterJpa unitParameterJpa : dbParameters) {
            if (unitParameterXmlMap.containsKey(unitParameterJpa.getIdentifier())) {
                activeParameters.add(unitParameterJpa);

            } else {
                unitTemplateDao.deleteUnitParameter(unitParameterJpa);
            }
        }
        return activeParameters;
    }

    private void updateNonWritableParametersWithDefaultValue(List<UnitParameterJpa> dbParameters,
            HashMap<String, UnitParameterXml> unitParameterXmlMap) {
        // Every parameter here passed deleteObsoleteParameters, so its identifier is a key in the
        // map and the lookup finds a definition.
        for (UnitParameterJpa unitParameterJpa : dbParameters) {
            UnitParameterXml unitParameterXml = getUnitParameterXml(unitParameterXmlMap, unitParameterJpa);
            updateNonWritableParametersWithDefaultValue(unitParameterJpa, unitParameterXml);
        }
    }

    private UnitParameterXml getUnitParameterXml(HashMap<String, UnitParameterXml> unitParameterXmlMap,
            UnitParameterJpa unitParameterJpa) {
        String jpaIdentifier = unitParameterJpa.getIdentifier();
        return unitParameterXmlMap.get(jpaIdentifier);
    }

    private void updateNonWritableParametersWithDefaultValue(UnitParameterJpa unitParameterJpa, UnitParameterXml unitParameterXml) {
        // A parameter with no write level cannot be set per unit, so its stored value is replaced
        // by the template's current default, even if the default did not change.
        if (hasNoWriteLevel(unitParameterXml)) {
            unitParameterJpa.setValue(unitParameterXml.getDefaultValue());
        }
    }

    private boolean hasNoWriteLevel(UnitParameterXml unitParameterXml) {
        return unitParameterXml.getWriteLevel() == null;
    }

    private HashMap<String, UnitParameterXml> getUnitParameterXmlAsHashMap(List<UnitParameterXml> xmlParameters) {
        // When the XML repeats an id, the later definition replaces the earlier one, which is the
        // opposite of getParameterByName's first-match rule.
        HashMap<String, UnitParameterXml> unitParameterXmlHashMap = new HashMap<String, UnitParameterXml>();
        for (UnitParameterXml xml : xmlParameters) {
            unitParameterXmlHashMap.put(xml.getId(), xml);
        }
        return unitParameterXmlHashMap;
    }

    @Override
    public String processTemplateFromStream(String fileName, InputStream is) throws QException, IOException {
        String xml = null;

        // A fresh directory named "uttUpload" plus the current time in milliseconds holds every
        // extracted file except unit.xml until the template is saved.
        File tempDir = getTempDir("uttUpload");
        Set<String> zipEntries = new HashSet<>();

        try {

            try {
                // A failure while reading the zip becomes the returned message, not an exception,
                // and the finally block below still cleans up the temporary directory.
                xml = extractZip(is, tempDir, zipEntries);
            } catch (QException qe) {
                return qe.getMessage();
            }

            if (xml == null) {
                return "error.unitTemplate.upload.missingUnitXml";
            }

            // The image must be present as an entry named exactly "unit.png" at the top level of
            // the zip; the check is case-sensitive, unlike the match on unit.xml.
            if (!zipEntries.contains("unit.png")) {
                return "error.unitTemplate.upload.missingUnitImage";
            }

            UnitXml unit = parseUnitTemplate(xml);

            String contentPath = getUnitTemplateContentPath();
            String toPath = contentPath + File.separator + unit.getName();
            // The unit name comes from the upload, so the resolved target must lie strictly under
            // the content directory. For example, a name of ".." or "." resolves to a path that
            // does not start with the content directory plus a separator, and is rejected.
            if (!isInsideDirectory(new File(contentPath + File.separator), new File(toPath))) {
                throw new IOException("Unit name [" + unit.getName() + "] points outside the unit template content directory");
            }

            // The template is saved before the files are moved, so a version or validation failure
            // leaves the content directory untouched.
            saveTemplate(unit, xml);

            fileService.moveDirectory(tempDir, toPath);

            return "";
        } finally {
            // The move normally empties or removes the temporary directory; this deletes whatever
            // is left after an early return or an exception.
            if (tempDir.exists()) {
                FileUtils.deleteDirectory(tempDir);
            }
        }

    }

    /**
     * Reads entries in order: an entry named unit.xml, in any letter case, is read as UTF-8 text
     * and is not written to disk, while every other non-directory entry is written under tempDir.
     * Every entry name is added to entries, and when several entries match unit.xml only the last
     * one's text is returned.
     */
    protected String extractZip(InputStream zippedInputStream, File tempDir, Set<String> entries) throws QException {
        String xml = null;
        ZipEntry zipEntry = null;

        // Closing the ZipInputStream in try-with-resources also closes the caller's stream it
        // wraps.
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(zippedInputStream))) {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.getName().equalsIgnoreCase("unit.xml")) {
                    xml = IOUtils.toString(zipInputStream, "UTF-8");
                } else if (!zipEntry.isDirectory()) {
                    saveTempFile(tempDir, zipEntry, zipInputStream);
                }
                entries.add(zipEntry.getName());
            }
        } catch (IOException ioe) {
            // The error names the entry being read when the failure happened, or "null" if it
            // failed before the first entry.
            throw new QException(QExceptionCode.E1062, new String[] { zipEntry != null ? zipEntry.getName() : "null", ioe.getMessage() });
        }
        return xml;
    }

    /**
     * Writes one zip entry to its relative path under tempDir and returns the target File whether
     * or not it was written. Entries that resolve outside tempDir and write failures are only
     * logged.
     */
    protected File saveTempFile(File tempDir, ZipEntry zipEntry, ZipInputStream zipInputStream) {
        String fileName = zipEntry.getName();
        File file = new File(tempDir, fileName);
        // Entries resolving outside the temporary directory are not written
        if (!isInsideDirectory(tempDir, file)) {
            log.error("Skipping zip entry [{}] that points outside the temporary directory", fileName);
            return file;
        }
        // Entry names can contain subdirectories, for example "img/icon.png", so parent
        // directories are created before the file is opened.
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file))) {
            // Copies only the current entry: the ZipInputStream reports end of stream at the end
            // of each entry, so the next entry stays readable by extractZip.
            IOUtils.copy(zipInputStream, bout);
        } catch (IOException ioe) {
            log.error("Could not write temporary file [{}] to disk", file.getAbsolutePath());
        }
        return file;
    }

    /**
     * Compares canonical paths, which resolves "..", "." and symbolic links. A separator is
     * appended to the directory so that a sibling such as "/tmp/ab" does not count as inside
     * "/tmp/a". Any IOException while resolving the paths is treated as outside.
     */
    private boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException ioe) {
            return false;
        }
    }

    protected File getTempDir(String tag) {
        // The millisecond timestamp gives each call its own directory; mkdir creates only this
        // last level, under the JVM temporary directory.
        File dir = new File(
                System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + tag + System.currentTimeMillis());
        dir.mkdir();
        return dir;
    }

    private String getUnitTemplateContentPath() {
        // The content root is read from the default agent profile's system parameters under
        // "media.content.unitTemplatesContentPath".
        return centralSystemManagerBean.getSystemParameterValueForDefaultAgentProfile("media.content.unitTemplatesContentPath");
    }
}
