/*
 * Rewrites stored LDAP system parameter definitions during an application upgrade. It first
 * replaces the LDAP URL validation pattern and the default user filter and flushes those changes.
 * It then renumbers the display order of the other LDAP definitions and hides several of them.
 * Every change is a fetch, set and merge on the same internal entity manager.
 */
package com.raltarel.qp.core.aaa.init;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

public class UpgradeTo4 extends ApplicationUpgrade {

    /**
     * The init manager must be a UserApplicationInitManagerSingleton whose system manager is a
     * CentralSystemManager, or the casts throw ClassCastException. The URL and filter patch runs
     * first and flushes, so its writes reach the database before the renumbering starts.
     */
    public void upgrade(ApplicationInitManager initManager) throws QException {
        CentralSystemManager centralSystemManager = (CentralSystemManager) ((UserApplicationInitManagerSingleton) initManager).getSystemManager();
        patchLdapUrlValidationPattern(centralSystemManager);
        patchLdapParameters(centralSystemManager);
    }

    /**
     * Each definition is fetched by key, changed and merged back. If a key yields no definition,
     * the setter throws NullPointerException and the remaining updates are skipped. View indexes
     * fall in three bands: 303 to 310 from bindDn through roleAttributeId, with visibility left
     * unchanged; 315 to 353 for definitions that are also hidden; and 401 to 406 for the ua keys.
     * Nothing is flushed here, so these merges are written when the entity manager next flushes or
     * its transaction commits.
     */
    private void patchLdapParameters(CentralSystemManager centralSystemManager) throws QException {
        SystemParameterDefinitionJpa pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.bindDn");
        pd.setViewIndex(303);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.bindCredential");
        pd.setViewIndex(304);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.baseContext");
        pd.setViewIndex(305);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.baseFilter");
        pd.setViewIndex(306);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.searchTimeLimit");
        pd.setViewIndex(308);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.roleAttributeId");
        pd.setViewIndex(310);
        centralSystemManager.getInternalEntityManager().merge(pd);
        // From here through roleAttributeIdName, each definition is hidden and given an index from
        // 315 upward.
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.userAttributes");
        pd.setVisible(false);
        pd.setViewIndex(315);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.securityProtocol");
        pd.setVisible(false);
        pd.setViewIndex(320);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.securityAuthentication");
        pd.setVisible(false);
        pd.setViewIndex(321);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.searchScope");
        pd.setVisible(false);
        pd.setViewIndex(330);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.roleAttributeIsDn");
        pd.setVisible(false);
        pd.setViewIndex(340);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.recursion");
        pd.setVisible(false);
        pd.setViewIndex(345);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.roleContextDn");
        pd.setVisible(false);
        pd.setViewIndex(350);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.roleSearchFilter");
        pd.setVisible(false);
        pd.setViewIndex(351);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.roleFilter");
        pd.setVisible(false);
        pd.setViewIndex(352);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.roleAttributeIdName");
        pd.setVisible(false);
        pd.setViewIndex(353);
        centralSystemManager.getInternalEntityManager().merge(pd);
        // The ua keys keep their visibility and are numbered 401 to 406 in the order written here.
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.ua.accountName");
        pd.setViewIndex(401);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.ua.firstName");
        pd.setViewIndex(402);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.ua.lastName");
        pd.setViewIndex(403);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.ua.locale");
        pd.setViewIndex(404);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.ua.rtl");
        pd.setViewIndex(405);
        centralSystemManager.getInternalEntityManager().merge(pd);
        pd = centralSystemManager.getSystemParameterDefinition("aaa.ldap.ua.loginCode");
        pd.setViewIndex(406);
        centralSystemManager.getInternalEntityManager().merge(pd);
    }

    /**
     * Besides the URL pattern, this also resets the base filter default; patchLdapParameters later
     * merges that same definition again with a new view index.
     */
    private void patchLdapUrlValidationPattern(CentralSystemManager centralSystemManager) throws QException {
        SystemParameterDefinitionJpa ldapUrlsDefinition = centralSystemManager.getSystemParameterDefinition("aaa.ldap.urls");
        ldapUrlsDefinition.setValidation("^( *(ldap://|ldaps://)((((\\d{1,3}\\.){3}\\d{1,3})|([a-zA-Z]+[\\w,\\-]*(\\.([a-zA-Z0-9]){1,63})*))(\\:\\d{1,5})?))+$");
        centralSystemManager.getInternalEntityManager().merge(ldapUrlsDefinition);
        SystemParameterDefinitionJpa ldapUserFilter = centralSystemManager.getSystemParameterDefinition("aaa.ldap.baseFilter");
        // {0} appears in both branches of the OR, so an entry matches when either sAMAccountName
        // or cn equals the value put in place of {0}.
        ldapUserFilter.setDefaultValue("(&(objectClass=user)(|(sAMAccountName={0})(cn={0})))");
        centralSystemManager.getInternalEntityManager().merge(ldapUserFilter);
        // Flushing writes both merges to the database before patchLdapParameters runs.
        centralSystemManager.getInternalEntityManager().flush();
    }
}
