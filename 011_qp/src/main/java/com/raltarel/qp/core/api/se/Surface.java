/*
 * Plain mutable holder for one surface: an id, a name, its HTML, a vertical-message flag, a
 * modification time and a sequence id. Every field stays unset until a setter fills it, which is
 * null for objects and false for the flag.
 */
package com.raltarel.qp.core.api.se;

import java.util.Date;

/**
 * Surface data shared by all surface kinds; the entities map it by overriding the getters.
 */
public class Surface {

    private Integer id;
    private String name;
    private String html;
    /**
     * This is a primitive boolean, so it reads false until set, while every other field defaults
     * to null.
     */
    private boolean hasVerticalMessage;
    /**
     * The getter and setter pass the same mutable Date object in and out without copying it, so
     * changing it outside also changes the surface.
     */
    private Date modifyTime;
    private Integer idSequence;

    public Surface() {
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

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public boolean isHasVerticalMessage() {
        return hasVerticalMessage;
    }

    public void setHasVerticalMessage(boolean hasVerticalMessage) {
        this.hasVerticalMessage = hasVerticalMessage;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Integer getIdSequence() {
        return idSequence;
    }

    public void setIdSequence(Integer idSequence) {
        this.idSequence = idSequence;
    }
}
