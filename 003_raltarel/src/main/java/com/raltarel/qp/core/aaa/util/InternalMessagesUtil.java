/*
 * Builds AAA_CONFIG events that describe user deletions and updates, and sends them to the
 * INTERNAL destination through the MessageSender the caller passes in. getInternalUserMap returns
 * a map keyed by user id. That is the shape sendUserUpdateMessages expects for its before-states,
 * so a snapshot taken before users are changed can later be paired with the changed entities.
 */
package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.aaa.dto.InternalUserMessageDTO;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InternalMessagesUtil {
    public static void sendUserDeleteMessage(MessageSender messageSender, String username, InternalUserMessageDTO user) throws QException {
        // A delete event carries the user name and the user's last state under userStateBefore. It
        // sets no after-state.
        QPEvent userDeleteEvent = new QPEvent("USER_DEL", EventType.AAA_CONFIG);
        userDeleteEvent.setParameter("userName", username);
        userDeleteEvent.setParameter("userStateBefore", user);
        messageSender.sendObjectMessage(MessageDestination.INTERNAL, userDeleteEvent);
    }

    public static void sendUserUpdateMessage(MessageSender messageSender, InternalUserMessageDTO userBefore, InternalUserMessageDTO userAfter) throws QException {
        QPEvent staffEvent = new QPEvent("USER_UPDATE", EventType.AAA_CONFIG);
        staffEvent.setParameter("userStateBefore", userBefore);
        staffEvent.setParameter("userStateAfter", userAfter);
        messageSender.sendObjectMessage(MessageDestination.INTERNAL, staffEvent);
    }

    /**
     * Sends one update event for each entity in usersAfter. A user whose id is not in
     * userMapBefore still gets an event, with a null userStateBefore. A QException from any send
     * stops the loop, so later users get no event.
     */
    public static void sendUserUpdateMessages(MessageSender messageSender, Set<SystemUserJpa> usersAfter, Map<Integer, InternalUserMessageDTO> userMapBefore) throws QException {
        for (SystemUserJpa userJpa : usersAfter) {
            InternalUserMessageDTO userAfter = new InternalUserMessageDTO(userJpa);
            InternalUserMessageDTO userBefore = userMapBefore.get(userJpa.getId());
            sendUserUpdateMessage(messageSender, userBefore, userAfter);
        }
    }

    /**
     * Null or empty input returns an empty map. Keys come from the DTO's getUserId, so if two
     * users share an id only the one iterated last remains.
     */
    public static Map<Integer, InternalUserMessageDTO> getInternalUserMap(Set<SystemUserJpa> usersToUpdate) {
        Map<Integer, InternalUserMessageDTO> userMap = new HashMap<>();
        if (usersToUpdate != null && !usersToUpdate.isEmpty()) {
            for (SystemUserJpa user : usersToUpdate) {
                InternalUserMessageDTO userDto = new InternalUserMessageDTO(user);
                userMap.put(userDto.getUserId(), userDto);

            }
        }
        return userMap;
    }
}
