package com.raltarel.qp.core.domain.ticket;

public enum TicketTemplateSystemInformationType {
}
