package com.raltarel.qp.core.aaa.domain;

import com.raltarel.qp.core.aaa.ldap.LdapGroupMappingType;
import com.raltarel.qp.usermgmt.api.SimpleLdapGroupMapping;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The mapped values live in SimpleLdapGroupMapping. The getters are overridden here to carry the
 * column annotations.
 */
@Entity
@Table(name = "ldap_group_mappings")
public class LdapGroupMappingJpa extends SimpleLdapGroupMapping {

    /**
     * Set only by the three-argument constructor or setId. setName and setType do not recompute
     * it, so a caller changing either must also call setId(createId(...)).
     */
    String id;


    /**
     * JPA needs this constructor. It leaves id null until setId is called.
     */
    public LdapGroupMappingJpa() {
    }

    public LdapGroupMappingJpa(String name, LdapGroupMappingType type, Integer mappedId) {
        super(name, type, mappedId);
        this.id = createId(name, type);
    }

    @Id
    @Column(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    @Column(name = "name")
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @Column(name = "map_type")
    @Enumerated(EnumType.STRING)
    public LdapGroupMappingType getType() {
        return type;
    }

    @Override
    public void setType(LdapGroupMappingType type) {
        this.type = type;
    }

    @Override
    @Column(name = "mapped_id")
    public Integer getMappedId() {
        return mappedId;
    }

    @Override
    public void setMappedId(Integer mappedId) {
        this.mappedId = mappedId;
    }


    /**
     * Makes sure this entity always have a unique id regardless of the name uniqueness (which is determined by the LDAP servers or
     * the User managment)
     *
     * @param groupName The name of the group mapped to
     * @param type The type of mapping
     * @return A unique id based on the input values.
     */
    public static final String createId(String groupName, LdapGroupMappingType type) {
        // For example, a type whose name() is "T" and the group "ops" give "T:ops".
        return type.name() + ':' + groupName;
    }

    /**
     * Retrieves the type of the mapping from the given entity id.
     *
     * @param id The id of the group
     * @return The type of mapping this entity represents
     */
    public static final LdapGroupMappingType getTypeFromId(String id) {
        // Enum constant names cannot contain ':', so the first colon always ends the type, even
        // when the group name holds colons. An id without a colon throws
        // StringIndexOutOfBoundsException, and an unknown prefix throws IllegalArgumentException.
        return LdapGroupMappingType.valueOf(id.substring(0, id.indexOf(':')));
    }

    /**
     * Retrieves the name of the mapping from the given entity id.
     *
     * @param id The id of the group
     * @return The name of the group
     */
    public static final String getNameFromId(String id) {
        // For example, "T:a:b" gives "a:b". Without a colon, indexOf returns -1, so the whole id
        // comes back.
        return id.substring(id.indexOf(':') + 1);
    }

}
