/*
 * Declares Setting persistence beyond the generic Dao: lookup by group plus update, create, delete
 * and delete by id. Here create returns nothing, while update returns a Setting.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Setting;

public interface SettingDao extends Dao<Setting> {

    /**
     * Find setting by group
     * @param group
     * @return
     * @throws CalException
     */
    public Setting findByGroup(String group) throws CalException;

    public Setting update(Setting o) throws CalException;
    public void create(Setting o) throws CalException;

    public void delete(Setting setting) throws CalException;

    public void deleteById(Long id) throws CalException;

}
