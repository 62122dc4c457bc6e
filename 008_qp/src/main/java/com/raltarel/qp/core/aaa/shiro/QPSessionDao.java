/*
 * Announces session deletion to the cluster. When Shiro deletes a session that carries a user id,
 * a DESTROY SessionMessage with that user's id, name and unit id is published on the Hazelcast
 * topic "qp". A session without a user id publishes nothing.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.ITopic;
import com.raltarel.qp.core.util.SecurityUtil;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QPSessionDao extends EnterpriseCacheSessionDAO {

  private static final Logger log = LoggerFactory.getLogger(QPSessionDao.class);

  private ITopic topic;

  @Override
  protected void doDelete(Session session) {
    if (log.isDebugEnabled()) {
      log.debug("Closing session : {}", session.toString());
    }
    final Integer userId = SecurityUtil.getUserId(session);
    if (userId != null) {
      Long unitId = SecurityUtil.getUnitId(session);
      String userName = SecurityUtil.getUserName(session);
      final SessionMessage sessionDeleteMessage = new SessionMessage(userId, userName, unitId, SessionMessage.DESTROY);
      getTopic().publish(sessionDeleteMessage);
    }
  }

  /**
   * Looks the topic up on first use and reuses it for later deletions.
   */
  private final ITopic getTopic() {
    if (topic == null) {
      topic = Hazelcast.getTopic("qp");
    }
    return topic;
  }

}
