/*
 * Singleton registry that creates each channel's StateUpdateTimestamp on first request and returns
 * that same instance afterwards.
 */
package com.raltarel.qp.core.domain.agent;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Singleton;

@Singleton
public class AgentStateUpdateTimestampSingleton implements AgentStateUpdateTimestamp {

    private Map<String, StateUpdateTimestamp> locks;

    public AgentStateUpdateTimestampSingleton() {
        locks = new HashMap<String, StateUpdateTimestamp>();
    }

    @Override
    public StateUpdateTimestamp getStateUpdateTimestamp(String channelId) {
        if (!locks.containsKey(channelId)) {
            locks.put(channelId, new StateUpdateTimestamp());
        }
        return locks.get(channelId);
    }
}
