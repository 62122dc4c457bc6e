/*
 * Reads LDAP users through a context opened from the "aaa.ldap" system parameters, and turns their
 * group memberships into branches, modules and permissions using group mappings stored in the
 * database. Every lookup first checks the enabled flag, which is read from the same parameters, so
 * missing or unreadable settings turn LDAP off. Also stores and deletes the group mappings.
 */
package com.raltarel.qp.jiql.core.aaa;

import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;
import com.raltarel.qp.core.aaa.dto.LdapUser;
import com.raltarel.qp.core.aaa.util.LdapConfigurationUtil;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.domain.LdapGroupMappingDao;
import com.raltarel.qp.jiql.core.domain.LdapGroupMappingJpa;
import com.raltarel.qp.jiql.core.domain.QAgentSystemParameterJpa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LdapManagerBean implements LdapManager {
    private final Logger log = LoggerFactory.getLogger(LdapManagerBean.class);
    private LdapGroupMappingDao ldapGroupMappingDao;
    private SystemParameterCache systemParameterCache;

    @Override
    public Account getAccount(String userName) throws QException {
        LdapUser ldapUser = getLdapUser(userName);
        if (ldapUser == null) {
            return null;
        }

        Set<Integer> branchIds = new HashSet<>();
        Set<String> modules = new HashSet<>();
        Set<String> permissions = new HashSet<>();
        LdapConfigurationUtil.performLdapGroupMappings(ldapUser.getLdapGroups(), getLdapGroupMappings(), modules, permissions, branchIds);
        return LdapUtil.transformToAccount(ldapUser, branchIds, null, modules, permissions);
    }

    @Override
    public User getUser(String userName) throws QException {
        LdapUser ldapUser = getLdapUser(userName);
        if (ldapUser == null) {
            return null;
        }

        // Id 0 is a placeholder; UserManagerBean replaces it with the user's mapped id.
        User user = new User(0, userName, ldapUser.getFirstName(), ldapUser.getLastName());
        user.setLocale(ldapUser.getLocale());
        return user;
    }

    /**
     * A new context is opened for each lookup and closed in the finally block, even when the
     * search throws. An empty attribute array is passed to the search.
     */
    protected LdapUser getLdapUser(String userName) throws QException {
        if (!isLdapEnabled()) {
            return null;
        }

        LdapContext context = getLdapContext();

        Map<String, String> ldapConfiguration = getLdapConfiguration();

        try {
            return LdapUtil.getUser(userName, context, ldapConfiguration, new String[0]);
        } finally {
            LdapUtil.closeContext(context);
        }
    }

    /**
     * Groups mapping rows by LDAP group. For example, two rows for the same group end up as one
     * list of two entries under that group's key.
     */
    protected Map<String, List<LdapGroupMapping>> getLdapGroupMappings() throws QException {
        Map<String, List<LdapGroupMapping>> mappings = new HashMap<>();
        List<LdapGroupMappingJpa> mappingList = ldapGroupMappingDao.getAll();
        for(LdapGroupMappingJpa ldapGroupMappingJpa : mappingList) {
            List<LdapGroupMapping> groupMappings = mappings.get(ldapGroupMappingJpa.getLdapGroup());
            if (groupMappings == null) {
                groupMappings = new ArrayList<>(3);
            }
            groupMappings.add(ldapGroupMappingJpa);
            mappings.put(ldapGroupMappingJpa.getLdapGroup(), groupMappings);
        }

        return mappings;
    }

    @Override
    public void updateLdapGroupMapping(LdapGroupMapping mapping) throws QException {
        // Mappings that are not already JPA instances are converted before being written.
        if (!(mapping instanceof LdapGroupMappingJpa)) {
            mapping = LdapGroupMappingJpa.createFromLdapGroupMapping(mapping);
        }
        ldapGroupMappingDao.update(mapping);
    }

    @Override
    public void deleteLdapGroupMapping(String ldapGroupDN) throws QException {
        // Only DNs longer than four characters are deleted. For example, "cn=x" is ignored without
        // error.
        if (ldapGroupDN != null && ldapGroupDN.length() > 4) {
            ldapGroupMappingDao.deleteById(ldapGroupDN);
        }
    }

    @Override
    public LdapGroupMapping getLdapGroupMapping(String ldapGroupDN) throws QException {
        if (ldapGroupDN != null) {
            return (LdapGroupMapping) ldapGroupMappingDao.findById(ldapGroupDN);
        }

        return null;
    }

    @Override
    public boolean isLdapEnabled() {
        boolean enabled = false;
        try {
            enabled = Boolean.parseBoolean(getLdapConfiguration().get("aaa.ldap.enabled"));
        } catch (Exception e) {
            log.error("Configuration error. Could not parse required application parameter [{}]", "aaa.ldap.enabled");
        }

        return enabled;
    }

    @Override
    public Map<String, String> getLdapConfiguration() {
        try {
            Set<QAgentSystemParameterJpa> parameters = systemParameterCache.getSystemParametersByGroup("aaa.ldap");
            Map<String, String> config = new HashMap<>(parameters.size());
            for (QAgentSystemParameterJpa parameter : parameters) {
                config.put(parameter.getId(), parameter.getValue());
            }
            return config;
        } catch (Exception e) {
            log.error("Could not read LDAP configuration [{}]", e.getMessage());
        }

        return Collections.emptyMap();
    }

    /**
     * A NamingException from opening the connection is rethrown as QException E3601 carrying its
     * message. Callers must close the returned context.
     */
    public LdapContext getLdapContext() throws QException {
        try {
            return LdapUtil.openDefaultContext(getLdapConfiguration());
        } catch (NamingException e) {
            throw new QException(QExceptionCode.E3601, new String[]{e.getMessage()});
        }
    }

    @Override
    public void deleteLdapGroupMappings() {
    	try {
    		ldapGroupMappingDao.deleteAll();
    	} catch (Throwable e) {
    		log.error("Could not delete LDAP group mappings", e);
    	}
	}

    @Autowired
	public void setLdapGroupMappingDao(LdapGroupMappingDao ldapGroupMappingDao) {
        this.ldapGroupMappingDao = ldapGroupMappingDao;
    }

    @Autowired
    public void setSystemParameterCache (SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }
}
