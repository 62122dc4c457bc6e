/*
 * Maps one row of cfm_appointment_ticket_numbers, keyed by queue template id, holding that
 * template's ticket numbers as a single text value.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "cfm_appointment_ticket_numbers")
public class AppointmentTicketNumberJpa {

    /**
     * No generator is declared for this id, so the caller must set it before persisting.
     */
    private Integer queueTemplateId;
    private String ticketNumbers;
    
    @Id
    @Column(name = "queue_template_id", nullable = false)
    public Integer getQueueTemplateId() {
        return queueTemplateId;
    }
    
    public void setQueueTemplateId(Integer queueTemplateId) {
        this.queueTemplateId = queueTemplateId;
    }
    
    /**
     * Kept as a CLOB so the text has no column length limit.
     */
    @Lob
    @Type(type="org.hibernate.type.StringClobType")
    @Column(name = "ticket_numbers")
    public String getTicketNumbers() {
        return ticketNumbers;
    }
    
    public void setTicketNumbers(String ticketNumbers) {
        this.ticketNumbers = ticketNumbers;
    }

}
