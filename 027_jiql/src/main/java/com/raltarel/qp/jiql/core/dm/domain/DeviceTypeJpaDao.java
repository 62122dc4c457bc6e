/*
 * Reads and creates device type entities: a type is found by exact name, and a new one gets its id
 * from getNextId before being persisted through the inherited create. Id allocation combines a
 * native max-id query over dm_device_types with a static counter shared by all instances, and
 * getNextId is synchronized on the instance.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

/**
 * JPA implementation of DeviceTypeDao.
 * 
 */
public class DeviceTypeJpaDao extends JpaDao<DeviceTypeJpa> implements DeviceTypeDao {

    private static final String SQL_SELECT_DEVICE_TYPE_BY_NAME = "select dt from DeviceTypeJpa dt where dt.name = :name";

    private static final String SQL_GET_MAX_DEVICE_TYPE_ID =
            "select max(id) from dm_device_types";

    /**
     * Floor for new ids and the last id handed out; ids start at 100 unless the table already
     * holds a larger one.
     */
    private static int deviceTypeMaxId = 100;

    @Override
    public DeviceType getDeviceType(String name) throws QException {
        try {
            return (DeviceType) getEntityManager().createQuery(SQL_SELECT_DEVICE_TYPE_BY_NAME)
                    .setParameter("name", name).getSingleResult();
        } catch (RuntimeException rte) {
            // A missing name yields null rather than an exception, while any other runtime failure
            // is wrapped as a QException.
            if (rte instanceof NoResultException) {
                return null; // Type does not exist
            }
            // Other error
            throw QExceptionUtil.createQException(rte);
        }
    }


    @Override
    public DeviceType createNewDeviceType(String name) throws QException {
        try {
            DeviceTypeJpa newDeviceType = new DeviceTypeJpa();
            newDeviceType.setId(getNextId());
            newDeviceType.setName(name);
            return create(newDeviceType);
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public synchronized Integer getNextId() throws QException {
        try {
            Number num = (Number) getEntityManager().createNativeQuery(
                    SQL_GET_MAX_DEVICE_TYPE_ID).getSingleResult();
            Integer dbId = num.intValue();
            // Example: with max id 120 the counter becomes 121 and 121 is returned; with max id 50
            // the counter keeps its value, such as 100, so it only ever moves up.
            if (dbId >= deviceTypeMaxId) {
                deviceTypeMaxId = dbId + 1;
            }
        } catch (Throwable t) {
            // Any failure, including a null max on an empty table (which throws on intValue), just
            // bumps the counter by one, so the id is still unique within this process.
            deviceTypeMaxId++;
            log.warn("Could not retrieve next device type id from database: {}. "
                    + "This is a rare random state to end up in, but it is handled. "
                    + "The auto generated id for the type will be set to {}",
                    t.getMessage(), deviceTypeMaxId);
        }
        return deviceTypeMaxId;
    }

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
