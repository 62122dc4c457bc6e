/*
 * Maps the cfm_queue_template table to a JPA entity that implements QueueTemplate. The entity is
 * marked cacheable. Because @Id sits on a getter, JPA uses property access, so the provider reads
 * and writes state through the getters and setters rather than the fields. Ids come from the
 * id_gen table row keyed template_queue. equals and hashCode compare the seven content fields and
 * leave out id. So two rows with the same content but different ids count as equal, and a new
 * instance can equal a stored one.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.api.cfm.QueueType;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "cfm_queue_template")
@Cacheable
public class QueueTemplateJpa implements QueueTemplate {

    /**
     * Assigned by the table generator on persist; until then it is null on new instances.
     */
    private Integer id;
    private Integer origId;
    private String name;
    private Integer firstNumber;
    private Integer lastNumber;
    private String ticketPrefix;
    private Integer serviceLevel;
    /**
     * Held exactly as set, possibly null; only getQueueType applies the default, while equals and
     * hashCode read this field directly.
     */
    private QueueType queueType;


    public QueueTemplateJpa() {
    }

    /**
     * Sets only the name; every other field, including id, starts null.
     */
    public QueueTemplateJpa(final String name) {
        this.name = name;
    }
    /**
     * allocationSize 1 means each insert takes its id from the id_gen row one value at a time,
     * with no block of ids reserved in memory.
     */
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
    @TableGenerator(name = "jiql_seq_table",
                    table = "id_gen",
                    pkColumnName = "id_name",
                    valueColumnName = "id_val",
                    pkColumnValue = "template_queue",
                    allocationSize = 1)
    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    @Override
    @Column(name = "orig_id")
    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(final Integer origId) {
        this.origId = origId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    @Column(name = "first_number")
    public Integer getFirstNumber() {
        return firstNumber;
    }

    public void setFirstNumber(final Integer firstNumber) {
        this.firstNumber = firstNumber;
    }

    @Override
    @Column(name = "last_number")
    public Integer getLastNumber() {
        return lastNumber;
    }

    public void setLastNumber(final Integer lastNumber) {
        this.lastNumber = lastNumber;
    }

    @Override
    @Column(name = "ticket_prefix")
    public String getTicketPrefix() {
        return ticketPrefix;
    }

    public void setTicketPrefix(final String ticketPrefix) {
        this.ticketPrefix = ticketPrefix;
    }

    @Override
    @Column(name = "service_level")
    public Integer getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(final Integer serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    /**
     * Stored as the enum constant's name, so renaming a QueueType constant leaves existing rows
     * holding a value with no matching constant.
     */
    @Override
    @Enumerated(EnumType.STRING)
    @Column(name = "queue_type")
    public QueueType getQueueType() {
        // A null field reads as QUEUE; with property access the provider also calls this getter
        // when writing, so a template saved with no type is stored as QUEUE.
        if (queueType == null) {
            return QueueType.QUEUE; //Default
        }
        
        return queueType;
    }

    public void setQueueType(final QueueType queueType) {
        this.queueType = queueType;
    }

    @Override
    public int hashCode() {
        // Folds the same seven fields that equals compares, in a fixed order, with multiplier 31;
        // a null field adds 0, so equal objects always hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + (firstNumber == null ? 0 : firstNumber.hashCode());
        result = prime * result + (lastNumber == null ? 0 : lastNumber.hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + (origId == null ? 0 : origId.hashCode());
        result = prime * result + (queueType == null ? 0 : queueType.hashCode());
        result = prime * result + (serviceLevel == null ? 0 : serviceLevel.hashCode());
        result = prime * result + (ticketPrefix == null ? 0 : ticketPrefix.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // The same reference matches at once; then null and the exact runtime class are checked,
        // so an instance of a subclass never equals a QueueTemplateJpa.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final QueueTemplateJpa other = (QueueTemplateJpa) obj;
        // Each nullable field follows one pattern: both null matches, one null fails, and
        // otherwise Integer or String equals decides.
        if (firstNumber == null) {
            if (other.firstNumber != null) {
                return false;
            }
        } else if (!firstNumber.equals(other.firstNumber)) {
            return false;
        }
        if (lastNumber == null) {
            if (other.lastNumber != null) {
                return false;
            }
        } else if (!lastNumber.equals(other.lastNumber)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (origId == null) {
            if (other.origId != null) {
                return false;
            }
        } else if (!origId.equals(other.origId)) {
            return false;
        }
        // Enum constants are singletons, so a reference check suffices; it compares the raw
        // fields, so null and QUEUE differ even though both read as QUEUE.
        if (queueType != other.queueType) {
            return false;
        }
        if (serviceLevel == null) {
            if (other.serviceLevel != null) {
                return false;
            }
        } else if (!serviceLevel.equals(other.serviceLevel)) {
            return false;
        }
        if (ticketPrefix == null) {
            if (other.ticketPrefix != null) {
                return false;
            }
        } else if (!ticketPrefix.equals(other.ticketPrefix)) {
            return false;
        }
        return true;
    }
}
