/*
 * Copies queue fields between QueueDTO and QueueUI and translates the queue type enum in both
 * directions.
 */
package com.raltarel.q.system.server.mapper;

import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.QueueUI.Type;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.domain.QueueDTO;

public class QueueMapper {

	public QueueUI dtoToUi(QueueDTO dto) {
		QueueUI ui = new QueueUI();
		ui.setId(dto.getId());
		ui.setName(dto.getName());
		ui.setSequenceStart(dto.getStart());
		ui.setSequenceEnd(dto.getEnd());
		ui.setLetter(dto.getQueueLetters());
		ui.setServiceLevel(dto.getServiceLevel());		
		
		// The checks call equals on the constant, so a null DTO type falls through safely. That
		// null, and any type other than these three, becomes NORMAL in the UI.
		if (QueueType.APPOINTMENT_QUEUE.equals(dto.getType())) {
			ui.setType(Type.APPOINTMENT_QUEUE);
		} else if (QueueType.USER_POOL.equals(dto.getType())) {
			ui.setType(Type.USER_POOL);
		} else if (QueueType.SERVICE_POINT_POOL.equals(dto.getType())) {
			ui.setType(Type.SERVICE_POINT_POOL);
		} else {
			ui.setType(Type.NORMAL);
		}
		
		return ui;
	}
	
	public QueueDTO uiToDto(QueueUI ui) {
		QueueDTO dto = new QueueDTO();
		dto.setId(ui.getId());
		dto.setName(ui.getName());
		dto.setStart(ui.getSequenceStart());
		dto.setEnd(ui.getSequenceEnd());
		dto.setQueueLetters(ui.getLetter());
		dto.setServiceLevel(ui.getServiceLevel());

		QueueType type = queueUITypeToDTOType(ui.getType());
		dto.setType(type);
		
		return dto;
	}

	private QueueType queueUITypeToDTOType(Type uiType) {
		// Switching on a null uiType throws NullPointerException. NORMAL, and any UI type without
		// its own case, maps to the plain QUEUE type.
		switch (uiType) {
		case APPOINTMENT_QUEUE:
			return QueueType.APPOINTMENT_QUEUE; 
		case SERVICE_POINT_POOL:
			return QueueType.SERVICE_POINT_POOL;
		case USER_POOL:
			return QueueType.USER_POOL;
		default:
			return QueueType.QUEUE;
		}
	}
}
