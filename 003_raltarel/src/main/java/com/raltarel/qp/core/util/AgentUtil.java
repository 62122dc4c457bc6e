/*
 * Converts a QueueAgentJpa into one of three DTO views for the config API. All three copy id, name
 * and the software version, which always comes from the agent's Jiql version field. jpaToDto
 * carries both the Jiql and daemon connection states plus agent and profile state. jpaToDaemonDto
 * drops the Jiql connection, and jpaToJiqlDto keeps only the Jiql connection. A connection state
 * is chosen the same way every time: a connect timestamp wins over a disconnect timestamp, and
 * when neither is set the connected flag and its timestamp are left at the DTO defaults. isUsed is
 * set to true only when the agent has at least one branch and is otherwise left untouched.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.core.config.api.dto.DaemonDTO;
import com.raltarel.qp.core.config.api.dto.JiqlDTO;
import com.raltarel.qp.core.config.api.dto.QAgentDTO;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.exception.QException;

public class AgentUtil {

    public static QAgentDTO jpaToDto(QueueAgentJpa jpa) throws QException {

        QAgentDTO qAgentDto = new QAgentDTO();
        qAgentDto.setId(jpa.getId());
        qAgentDto.setName(jpa.getName());

        qAgentDto.setSwVersion(jpa.getJiqlVersion());

        qAgentDto.setAgentState(jpa.getAgentState());
        // The reported profile state is the prepared profile's state, not the current one.
        qAgentDto.setProfileState(jpa.getPreparedProfileState());

        // Profiles are reduced to id and name; a missing profile leaves the DTO field unset.
        if (jpa.getPreparedProfile() != null) {
            qAgentDto.setPreparedProfile(new IdAndNameDTO(jpa.getPreparedProfile().getId(), jpa.getPreparedProfile().getName())); 
        } 
        if (jpa.getCurrentProfile() != null) {
            qAgentDto.setCurrentProfile(new IdAndNameDTO(jpa.getCurrentProfile().getId(), jpa.getCurrentProfile().getName())); 
        }
        // If both timestamps are set, connect wins: for example a connect time plus an older
        // disconnect time gives connected true with the connect time.
        if (jpa.getJiqlConnect() != null) {
            qAgentDto.setJiqlConnected(true);
            qAgentDto.setJiqlConnectionChangedSince(jpa.getJiqlConnect());
        } else if (jpa.getJiqlDisconnect() != null) {
            qAgentDto.setJiqlConnected(false);
            qAgentDto.setJiqlConnectionChangedSince(jpa.getJiqlDisconnect());
        }
        if (jpa.getDaemonConnect() != null) {
            qAgentDto.setDaemonConnected(true);
            qAgentDto.setDaemonConnectionChangedSince(jpa.getDaemonConnect());
        } else if (jpa.getDaemonDisconnect() != null) {
            qAgentDto.setDaemonConnected(false);
            qAgentDto.setDaemonConnectionChangedSince(jpa.getDaemonDisconnect());
        }

        // An empty or null branch collection leaves isUsed at the DTO default.
        if (jpa.getBranches() != null && jpa.getBranches().isEmpty() == false ) {
            qAgentDto.setIsUsed(true);
        }

        return qAgentDto;
    }

    /**
     * Same as jpaToDto but without the Jiql connection state.
     */
    public static DaemonDTO jpaToDaemonDto(QueueAgentJpa jpa) {

        DaemonDTO daemonDto = new DaemonDTO();
        daemonDto.setId(jpa.getId());
        daemonDto.setName(jpa.getName());

        daemonDto.setSwVersion(jpa.getJiqlVersion());

        daemonDto.setAgentState(jpa.getAgentState());
        daemonDto.setProfileState(jpa.getPreparedProfileState());

        if (jpa.getPreparedProfile() != null) {
            daemonDto.setPreparedProfile(new IdAndNameDTO(jpa.getPreparedProfile().getId(), jpa.getPreparedProfile().getName())); 
        } 
        if (jpa.getCurrentProfile() != null) {
            daemonDto.setCurrentProfile(new IdAndNameDTO(jpa.getCurrentProfile().getId(), jpa.getCurrentProfile().getName())); 
        } 
        if (jpa.getDaemonConnect() != null) {
            daemonDto.setDaemonConnected(true);
            daemonDto.setDaemonConnectionChangedSince(jpa.getDaemonConnect());
        } else if (jpa.getDaemonDisconnect() != null) {
            daemonDto.setDaemonConnected(false);
            daemonDto.setDaemonConnectionChangedSince(jpa.getDaemonDisconnect());
        }

        if (jpa.getBranches() != null && jpa.getBranches().isEmpty() == false ) {
            daemonDto.setIsUsed(true);
        }

        return daemonDto;
    }

    /**
     * Carries no agent or profile state, only version, Jiql connection and usage.
     */
    public static JiqlDTO jpaToJiqlDto(QueueAgentJpa jpa) {

        JiqlDTO jiqlDTO= new JiqlDTO();
        jiqlDTO.setId(jpa.getId());
        jiqlDTO.setName(jpa.getName());

        jiqlDTO.setSwVersion(jpa.getJiqlVersion());

        if (jpa.getJiqlConnect() != null) {
            jiqlDTO.setJiqlConnected(true);
            jiqlDTO.setJiqlConnectionChangedSince(jpa.getJiqlConnect());
        } else if (jpa.getJiqlDisconnect() != null) {
            jiqlDTO.setJiqlConnected(false);
            jiqlDTO.setJiqlConnectionChangedSince(jpa.getJiqlDisconnect());
        }

        if (jpa.getBranches() != null && jpa.getBranches().isEmpty() == false ) {
            jiqlDTO.setIsUsed(true);
        }

        return jiqlDTO;
    }
}
