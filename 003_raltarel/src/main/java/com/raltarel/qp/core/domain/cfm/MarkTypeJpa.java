/*
 * Persists a named kind of mark together with the marks it owns. Two static factories build the
 * built-in kinds, each tagged with a Type value, while types made by users keep the type null.
 * isOutcome tells outcome types apart by that tag alone. Flags record whether marks of the type
 * use codes and whether the type is shown. The factories return new, unsaved instances with no
 * marks, so callers persist them and add the marks themselves.
 */
package com.raltarel.qp.core.domain.cfm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "mark_type")
public class MarkTypeJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "mark_types", allocationSize = 50)
    private Integer id;

    /**
     * The factories use fixed names, so under this unique constraint each built-in type can be
     * stored only once, and a user type cannot take the name NPS or Outcome once those exist.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * Stored by constant name: reordering the Type constants leaves saved rows intact, but
     * renaming one leaves rows that no longer match any constant.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private Type type;

    /**
     * Both flags start with a value on new instances, but a NULL column overwrites them with null
     * on load, so unboxing them can throw.
     */
    @Column(name = "use_code")
    private Boolean useCode = false;

    @Column(name = "visible")
    private Boolean visible = true;

    /**
     * Cascades every operation to the marks and deletes a mark removed from this list; each mark
     * added must also get its markType set, since that side owns the column.
     */
    @OneToMany(mappedBy = "markType", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<MarkJpa> marks = new ArrayList<>();

    /**
     * The built-in kinds of mark type; mark types made by users have none.
     */
    public enum Type {
        OUTCOME, NPS
    }

    /**
     * The built-in NPS mark type: visible, its marks carry the codes 0 to 10.
     */
    public static MarkTypeJpa createNPSMarkType() {
        // Creates the type only: the returned instance has an empty mark list and no id until it
        // is persisted.
        MarkTypeJpa markType = new MarkTypeJpa();
        markType.setName("NPS");
        markType.setDescription("Net Promoter Score");
        markType.setType(Type.NPS);
        markType.setUseCode(true);
        markType.setVisible(true);
        return markType;
    }

    /**
     * The built-in outcome mark type. Outcomes are chosen per service, so the type is not listed
     * among the visible mark types.
     */
    public static MarkTypeJpa createOutcomeMarkType() {
        // Like the NPS factory, this returns a new unsaved instance with no marks; useCode and
        // visible are set to false explicitly even though visible otherwise defaults to true.
        MarkTypeJpa markType = new MarkTypeJpa();
        markType.setName("Outcome");
        markType.setDescription("Outcome");
        markType.setType(Type.OUTCOME);
        markType.setUseCode(false);
        markType.setVisible(false);
        return markType;
    }

    public boolean isOutcome() {
        // Only the built-in tag counts: a user type named Outcome has a null type and returns
        // false, and a null type never throws here because == compares references.
        return type == Type.OUTCOME;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Boolean getUseCode() {
        return useCode;
    }

    public void setUseCode(Boolean useCode) {
        this.useCode = useCode;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public List<MarkJpa> getMarks() {
        return marks;
    }

    public void setMarks(List<MarkJpa> marks) {
        this.marks = marks;
    }
}
