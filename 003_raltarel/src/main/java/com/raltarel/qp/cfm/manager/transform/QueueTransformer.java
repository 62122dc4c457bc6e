/*
 * Copies the seven queue fields one by one between the API transfer object and the persistence
 * entity, in both directions.
 */
package com.raltarel.qp.cfm.manager.transform;

import com.raltarel.qp.api.domain.QueueDTO;
import com.raltarel.qp.core.domain.cfm.QueueJpa;

public class QueueTransformer {

    /**
     * Always builds a fresh entity and looks nothing up by id. A null dto throws
     * NullPointerException.
     */
    public QueueJpa dtoToJpa(QueueDTO dto) {
        QueueJpa jpa = new QueueJpa();

        jpa.setId(dto.getId());
        jpa.setName(dto.getName());
        jpa.setStart(dto.getStart());
        jpa.setEnd(dto.getEnd());
        jpa.setQueueLetters(dto.getQueueLetters());
        jpa.setServiceLevel(dto.getServiceLevel());
        jpa.setType(dto.getType());

        return jpa;
    }

    public QueueDTO jpaToDto(QueueJpa jpa) {
        QueueDTO dto = new QueueDTO();

        dto.setId(jpa.getId());
        dto.setName(jpa.getName());
        dto.setStart(jpa.getStart());
        dto.setEnd(jpa.getEnd());
        dto.setQueueLetters(jpa.getQueueLetters());
        dto.setServiceLevel(jpa.getServiceLevel());
        dto.setType(jpa.getType());

        return dto;
    }
}
