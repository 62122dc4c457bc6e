/*
 * Local EJB view that hands out one StateUpdateTimestamp per channel id.
 */
package com.raltarel.qp.core.domain.agent;

import javax.ejb.Local;

@Local
public interface AgentStateUpdateTimestamp {
    StateUpdateTimestamp getStateUpdateTimestamp(String channelId);
}
