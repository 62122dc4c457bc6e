/*
 * Holds agent system parameters in memory keyed by id and keeps that map in step with the writes
 * made through it. init loads every stored parameter through the DAO; single-key reads are then
 * answered from the map alone, while group queries go to the DAO each time. Create and update
 * persist first and then cache the entity the DAO returns, and delete removes the key after the
 * DAO call. init must run before reads, or they see an empty map and get null or the default.
 */
package com.raltarel.qp.jiql.core;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.QAgentSystemParameterDao;
import com.raltarel.qp.jiql.core.domain.QAgentSystemParameterJpa;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

public class SystemParameterCacheBean implements SystemParameterCache {

    /**
     * ConcurrentHashMap lets threads read and write without external locking; it rejects null keys
     * and values, so a parameter with a null id cannot be put here.
     */
    private Map<String, QAgentSystemParameterJpa> systemParameterCache = new ConcurrentHashMap<>();
    private QAgentSystemParameterDao systemParameterDao;

    /**
     * Collects into a local map and adds it with one putAll; entries already cached stay unless a
     * loaded parameter has the same id, and for duplicate ids in the DAO list the last one wins.
     */
    public void init() throws QException {
        Map<String, QAgentSystemParameterJpa> parameterMap = new HashMap<>();

        List<QAgentSystemParameterJpa> profileParameterList = systemParameterDao.getAll();
        if (hasParameters(profileParameterList)) {
            for (QAgentSystemParameterJpa systemParameter : profileParameterList) {
                parameterMap.put(systemParameter.getId(), systemParameter);
            }
        }
        systemParameterCache.putAll(parameterMap);
    }

    private boolean hasParameters(List<QAgentSystemParameterJpa> profileParameterList) {
        return profileParameterList != null && !profileParameterList.isEmpty();
    }

    @Override
    public void clearCache() {
        systemParameterCache.clear();
    }

    @Override
    public QAgentSystemParameterJpa getSystemParameter(String key) throws QException {
        return systemParameterCache.get(key);
    }

    @Override
    public String getSystemParameterValue(String paramName) throws QException {
        // Delegates with an empty default, so a missing parameter and one stored with an empty
        // value both return an empty string.
        return getSystemParameterValue(paramName, "");
    }

    @Override
    public String getSystemParameterValue(String paramName, String defaultValue) {
        QAgentSystemParameterJpa systemParameter = systemParameterCache.get(paramName);
        if (systemParameter != null) {
            return systemParameter.getValue();
        }

        return defaultValue;
    }

    @Override
    public Set<QAgentSystemParameterJpa> getSystemParametersByGroup(String group) throws QException {
        // Not served from the cache; the DAO is queried on every call and the HashSet drops
        // entries equal by equals.
        List<QAgentSystemParameterJpa> parameters = systemParameterDao.findByGroup(group);

        Set<QAgentSystemParameterJpa> ret = new HashSet<>();
        for (QAgentSystemParameterJpa systemParameterJpa : parameters) {
            ret.add(systemParameterJpa);
        }

        return ret;
    }

    @Override
    public void create(QAgentSystemParameterJpa systemParameter) throws QException {
        // Caches the entity returned by the DAO rather than the argument passed in.
        systemParameter = systemParameterDao.create(systemParameter);
        updateParameterInCache(systemParameter);

    }

    @Override
    public void update(QAgentSystemParameterJpa systemParameter) throws QException {
        systemParameter = systemParameterDao.update(systemParameter);
        updateParameterInCache(systemParameter);
    }

    @Override
    public void delete(QAgentSystemParameterJpa systemParameterJpa) throws QException {
        // Removes only this parameter's key from the map. Other entries stay cached.
        systemParameterDao.delete(systemParameterJpa);
        systemParameterCache.remove(systemParameterJpa.getId());
    }

    private void updateParameterInCache(QAgentSystemParameterJpa systemParameter) throws QException {
        systemParameterCache.put(systemParameter.getId(), systemParameter);
    }

    @Autowired
    public void setSystemParameterDao(QAgentSystemParameterDao systemParameterDao) {
        this.systemParameterDao = systemParameterDao;
    }
}
