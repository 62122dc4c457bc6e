/*
 * Carries one queue of a queuing profile between the GWT client and the server, with its number
 * sequence range, letter, service level and kind. Equality rests on the id when both sides have
 * one and on the name otherwise, which lets a saved queue and an unsaved one be matched by name.
 * The validation annotations on the name take effect only when a bean validator is run over the
 * object.
 */
package com.raltarel.q.system.shared.domain.cfm;

import com.google.gwt.user.client.rpc.IsSerializable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * A queue of a queuing profile. Queues are equal when both ids are set and equal, else when their names are.
 */
public class QueueUI implements IsSerializable {

    private Integer id;
    /**
     * The message strings are keys looked up for display, not the text shown.
     */
    @NotNull(message = "error.gui.name.required")
    @Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
    private String name;
    private Integer sequenceStart;
    private Integer sequenceEnd;
    private String letter;
    private Integer serviceLevel;
    /**
     * New queues are NORMAL until setType is called.
     */
    private Type type = Type.NORMAL;

    public enum Type implements IsSerializable {
        NORMAL, APPOINTMENT_QUEUE, USER_POOL, SERVICE_POINT_POOL;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof QueueUI) {
            QueueUI other = (QueueUI) obj;
            // The id branch wins whenever both ids are set: queues with ids 5 and 6 are unequal
            // even if both are named "A".
            if (id != null && other.getId() != null) {
                equals = id.equals(other.getId());
            } else if (name != null && other.getName() != null) {
                equals = name.equals(other.getName());
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Equality may rest on either the id or the name, so no single field can be hashed consistently.
        return 0;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSequenceStart() {
        return sequenceStart;
    }

    public void setSequenceStart(Integer sequenceStart) {
        this.sequenceStart = sequenceStart;
    }

    public Integer getSequenceEnd() {
        return sequenceEnd;
    }

    public void setSequenceEnd(Integer sequenceEnd) {
        this.sequenceEnd = sequenceEnd;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public Integer getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(Integer serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
