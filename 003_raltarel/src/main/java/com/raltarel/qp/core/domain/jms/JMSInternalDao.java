/*
 * DAO contract for JMSInternalJpa entities, adding nothing beyond Dao.
 */
package com.raltarel.qp.core.domain.jms;

import com.raltarel.qp.core.domain.Dao;

public interface JMSInternalDao extends Dao<JMSInternalJpa>
{

}
