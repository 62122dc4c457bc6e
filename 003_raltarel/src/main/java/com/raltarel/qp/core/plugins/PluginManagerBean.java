/*
 * Keeps plugin records through PluginDao and mirrors rule-related plugins as rule templates. add
 * checks that the name is new, writes the plugin and then, by plugin type, checks the required
 * parameters and creates an action or condition template. update finds the existing templates by
 * the stored plugin's implementation and command or description, rewrites them, and then saves the
 * plugin. delete refuses while a template is used by a calling or segmentation rule; otherwise it
 * removes the templates first and the plugin last. Each successful change is reported to
 * ConfigurationTimestampManager under the PLUGINS group.
 */
package com.raltarel.qp.core.plugins;

import com.raltarel.qp.api.domain.RuleType;
import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginDTO;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.domain.cfm.CallingRuleDao;
import com.raltarel.qp.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.SegmentationRuleDao;
import com.raltarel.qp.core.domain.cfm.SegmentationRuleJpa;
import com.raltarel.qp.core.plugins.domain.PluginDao;
import com.raltarel.qp.core.plugins.domain.PluginJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless session bean
 */
@Stateless
@Local(PluginManager.class)
public class PluginManagerBean implements PluginManager{

    /**
     * The logger is named after the interface, not the bean.
     */
    private static final Logger log = LoggerFactory.getLogger(PluginManager.class);

    @EJB
    PluginDao pluginDao;
    @EJB
    RuleConditionTemplateDao ruleConditionTemplateDao;
    @EJB
    RuleActionTemplateDao ruleActionTemplateDao;
    @EJB
    CallingRuleDao callingRuleDao;
    @EJB
    SegmentationRuleDao segmentationRuleDao;
    @EJB
    ConfigurationTimestampManager configurationTimestampManager;

    public PluginManagerBean() {
    }

    @Override
    public Plugin getPlugin(String name) {
        Plugin plugin = null;
        try {
            plugin = pluginDao.findById(name);
        } catch (QException e) {
            // A checked DAO failure is wrapped in QRuntimeException, so callers of the interface
            // need not handle QException here.
            throw new QRuntimeException(e);
        }

        return plugin;
    }

    @Override
    public List<String> listPlugins(PluginType pluginType) {
        return pluginDao.listPlugins(pluginType);
    }


    @Override
    public List<? extends Plugin> getPlugins(PluginType pluginType){
        return pluginDao.findPlugins(pluginType);
    }

    @Override
    public void add(Plugin plugin) throws QException {
        // Runs before any write: the name must be non-null and not already stored, so add never
        // overwrites an existing plugin.
        validatePlugin(plugin);
        PluginJpa pluginJpa = new PluginJpa(plugin);

        try {
            // The plugin is written before the parameter checks in the switch, so a missing
            // description or command raises E5520 after this update has already been called.
            pluginDao.update(pluginJpa);
            // Calling rules need a description and a command and get an action template.
            // Segmentation rules and rule conditions need a description and get a condition
            // template. Any other type stores only the plugin row.
            switch (pluginJpa.getPluginType()) {
                case CALLING_RULE:
                    validateDescription(pluginJpa);
                    validateCommand(pluginJpa);
                    createActionTemplate(pluginJpa);
                    break;
                case SEGMENTATION_RULE:
                    validateDescription(pluginJpa);
                    createConditionTemplate(pluginJpa, pluginJpa.getPluginType());
                    break;
                case RULE_CONDITION:
                    validateDescription(pluginJpa);
                    // A rule condition's template is typed CALLING_RULE rather than
                    // RULE_CONDITION, and updateConditionTemplate keeps the same mapping.
                    createConditionTemplate(pluginJpa, PluginType.CALLING_RULE);
                    break;
                default:
            }
            // Signals that the agent plugin configuration changed; update and delete make the same
            // call with the same "0" argument.
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.PLUGINS);

        } catch (QException qe){
            // The catch only rethrows unchanged, so a QException reaches the caller as is.
            throw qe;
        }
    }

    private void validateDescription(PluginJpa plugin) throws QException {
        // Only the presence of the key is checked, so a key mapped to null passes.
        if (!plugin.getParameters().containsKey("description")) {
            throw new QException(QExceptionCode.E5520, plugin.getName(), "description");
        }
    }

    private void validateCommand(PluginJpa plugin) throws QException {
        if (!plugin.getParameters().containsKey("command")) {
            throw new QException(QExceptionCode.E5520, plugin.getName(), "command");
        }
    }

    private void createConditionTemplate(PluginJpa pluginJpa, PluginType pType) throws QException{
        RuleConditionTemplateJpa ruleConditionTemplateJpa = new RuleConditionTemplateJpa();

        ruleConditionTemplateJpa.setConditionClass(pluginJpa.getImplementation());
        ruleConditionTemplateJpa.setDescription((String) pluginJpa.getParameter("description"));
        // valueOf needs a RuleType constant with the same name as pType; for example,
        // SEGMENTATION_RULE maps to RuleType.SEGMENTATION_RULE, and a name with no matching
        // constant throws IllegalArgumentException.
        ruleConditionTemplateJpa.setRuleType(RuleType.valueOf(pType.name()));
        ruleConditionTemplateDao.create(ruleConditionTemplateJpa);

    }

    private void createActionTemplate(PluginJpa pluginJpa) throws QException{
        RuleActionTemplateJpa ruleActionTemplateJpa = new RuleActionTemplateJpa();
        ruleActionTemplateJpa.setActionClass(pluginJpa.getImplementation());
        ruleActionTemplateJpa.setCommand( (String) pluginJpa.getParameter("command"));
        ruleActionTemplateJpa.setDescription( (String) pluginJpa.getParameter("description"));
        // The action template takes the plugin's own type name, which is CALLING_RULE from the
        // only caller.
        ruleActionTemplateJpa.setRuleType(RuleType.valueOf(pluginJpa.getPluginType().name()));

        ruleActionTemplateDao.create(ruleActionTemplateJpa);
    }

    private void validatePlugin(Plugin plugin) throws QException {
        // E5510 for a missing name; E5511 with the name when a stored plugin already has it.
        if(plugin.getName() == null){
            throw new QException(QExceptionCode.E5510);
        }

        Plugin dbPlugin = pluginDao.findById(plugin.getName());
        if (dbPlugin != null) {
            throw new QException(QExceptionCode.E5511, plugin.getName());
        }
    }

    @Override
    public void delete(String pluginName){
        try {
            PluginJpa pluginJpa = pluginDao.findById(pluginName);

            // Runs before anything is deleted, so a plugin still referenced by rules keeps its row
            // and both templates.
            validateDeleteAllowed(pluginJpa);

            // Templates are found with the same keys add used: implementation plus command for the
            // action template, and implementation plus description for the condition template.
            // Both lookups run for every plugin type, and a null result is skipped.
            RuleActionTemplateJpa ruleActionTemplateJpa = ruleActionTemplateDao.findByActionClassAndCommand(pluginJpa.getImplementation(), (String)pluginJpa.getParameters().get("command"));
            if(ruleActionTemplateJpa != null){
                ruleActionTemplateDao.delete(ruleActionTemplateJpa);
            }

            RuleConditionTemplateJpa ruleConditionTemplateJpa = ruleConditionTemplateDao.findByConditionClassAndDescription(pluginJpa.getImplementation(), (String)pluginJpa.getParameters().get("description"));
            if(ruleConditionTemplateJpa != null) {
                ruleConditionTemplateDao.delete(ruleConditionTemplateJpa);
            }
            // The plugin row is removed only after its templates, and the agents are then
            // notified.
            pluginDao.deleteById(pluginName);
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.PLUGINS);
        } catch (QException e) {
            throw new QRuntimeException(e);
        }

    }

    private void validateDeleteAllowed(PluginJpa plugin)  throws QException{

        // E5521 if any calling rule uses the plugin's action template.
        RuleActionTemplateJpa ruleActionTemplateJpa = ruleActionTemplateDao.findByActionClassAndCommand(plugin.getImplementation(), (String)plugin.getParameters().get("command"));
        if(ruleActionTemplateJpa != null) {
            List<CallingRuleJpa> callingRuleJpaList = callingRuleDao.getCallingRulesUsingRuleActionTemplate(ruleActionTemplateJpa);
            if (callingRuleJpaList.size() > 0) {
                throw new QException(QExceptionCode.E5521, plugin.getName());
            }
        }
        RuleConditionTemplateJpa ruleConditionTemplateJpa = ruleConditionTemplateDao.findByConditionClassAndDescription(plugin.getImplementation(), (String)plugin.getParameters().get("description"));
        if(ruleConditionTemplateJpa != null){
            List<SegmentationRuleJpa> segmentationRuleJpaList = segmentationRuleDao.getSegmentationRulesByRuleConditionTemplate(ruleConditionTemplateJpa);
            if(segmentationRuleJpaList.size() > 0){
                // E5522 names only the first segmentation rule returned that uses the condition
                // template.
                throw new QException(QExceptionCode.E5522, plugin.getName(), segmentationRuleJpaList.get(0).getName());
            }
        }

    }

    @Override
    public Plugin update(Plugin plugin){
        // Unlike add, no name or duplicate check runs here; the helpers below look up the stored
        // plugin by the given name.
        PluginJpa pluginJpa = new PluginJpa(plugin);

        try {
            switch (pluginJpa.getPluginType()) {
                case CALLING_RULE:
                    validateDescription(pluginJpa);
                    validateCommand(pluginJpa);
                    updateActionTemplate(pluginJpa);


                    break;
                case SEGMENTATION_RULE:
                    validateDescription(pluginJpa);
                    updateConditionTemplate(pluginJpa);

                    break;
                case RULE_CONDITION:
                    validateDescription(pluginJpa);
                    updateConditionTemplate(pluginJpa);

                    break;
                default:
            }
            // The entity returned by the DAO replaces the local one and is what this method
            // returns. Its parameter map, filled with the stored values by the template lookup
            // above, is set again to the new ones.
            HashMap<String, Object> parameters = pluginJpa.getParameters();
            pluginJpa = pluginDao.update(pluginJpa);
            pluginJpa.setParameters(parameters);
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.PLUGINS);
        }  catch (QException e) {
            throw new QRuntimeException(e);
        }

        return pluginJpa;
    }

    private void updateConditionTemplate(PluginJpa pluginJpa) throws QException{
        // The stored plugin is read before pluginDao.update runs later in update, so the template
        // is found by the old implementation and description even when the new values change them.
        PluginJpa storedJpa = pluginDao.findById(pluginJpa.getName());
        RuleConditionTemplateJpa ruleConditionTemplateJpa = ruleConditionTemplateDao.findByConditionClassAndDescription(storedJpa.getImplementation(), (String)storedJpa.getParameters().get("description"));

        ruleConditionTemplateJpa.setConditionClass(pluginJpa.getImplementation());
        ruleConditionTemplateJpa.setDescription((String) pluginJpa.getParameter("description"));
        // RULE_CONDITION maps to CALLING_RULE, as in add; SEGMENTATION_RULE keeps its own name.
        ruleConditionTemplateJpa.setRuleType(RuleType.valueOf((pluginJpa.getPluginType() == PluginType.RULE_CONDITION ? PluginType.CALLING_RULE : pluginJpa.getPluginType()).name()));

        ruleConditionTemplateDao.create(ruleConditionTemplateJpa);
    }

    private void updateActionTemplate(PluginJpa pluginJpa) throws QException{
        PluginJpa storedJpa = pluginDao.findById(pluginJpa.getName());
        // Lookup by the stored implementation and command, so a changed command still finds the
        // existing action template.
        RuleActionTemplateJpa ruleActionTemplateJpa = ruleActionTemplateDao.findByActionClassAndCommand(storedJpa.getImplementation(), (String)storedJpa.getParameters().get("command"));

        ruleActionTemplateJpa.setActionClass(pluginJpa.getImplementation());
        ruleActionTemplateJpa.setCommand( (String) pluginJpa.getParameter("command"));
        ruleActionTemplateJpa.setDescription((String)pluginJpa.getParameter("description"));
        ruleActionTemplateJpa.setRuleType(RuleType.valueOf(pluginJpa.getPluginType().name()));

        ruleActionTemplateDao.update(ruleActionTemplateJpa);
    }

    @Override
    public List<PluginDTO> getPluginDTOList(PluginType pluginType) {
        // Each plugin of the type becomes one DTO, in the order getPlugins returns them; an empty
        // result gives an empty list.
        List<PluginDTO> pluginDtoList = new ArrayList<PluginDTO>();
        final List<? extends Plugin> plugins = getPlugins(pluginType);
        for (Plugin p : plugins) {
            pluginDtoList.add(new PluginDTO(p));
        }
        return pluginDtoList;
    }

    /**
     * These setters let the dependencies be supplied without EJB injection.
     */
    public void setPluginDao(PluginDao pluginDao) {
        this.pluginDao = pluginDao;
    }

    public void setRuleConditionTemplateDao(RuleConditionTemplateDao ruleConditionTemplateDao) {
        this.ruleConditionTemplateDao = ruleConditionTemplateDao;
    }

    public void setRuleActionTemplateDao(RuleActionTemplateDao ruleActionTemplateDao) {
        this.ruleActionTemplateDao = ruleActionTemplateDao;
    }

    public void setCallingRuleDao(CallingRuleDao callingRuleDao) {
        this.callingRuleDao = callingRuleDao;
    }

    public void setSegmentationRuleDao(SegmentationRuleDao segmentationRuleDao) {
        this.segmentationRuleDao = segmentationRuleDao;
    }

    public void setConfigurationTimestampManager(ConfigurationTimestampManager configurationTimestampManager) {
        this.configurationTimestampManager = configurationTimestampManager;
    }
}
