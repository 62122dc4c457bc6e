/*
 * Mutable bean for one visit's attributes; each private field has a plain getter and setter with
 * no checks or derived values.
 */
package com.raltarel.qp.stat.db.dim;

public class DimVisit {
    /**
     * The boxed Long keys stay null until set, while the int fields default to 0, so an unset int
     * field cannot be told apart from an explicit 0.
     */
    private Long id;
    private Long clientKey;
    private Long originId;
    /**
     * Kept as text, unlike the numeric keys around it.
     */
    private String ticketId;
    private int vipLevel;
    private int genderKey;
    private Long langaugeKey;
    private int channelKey;
    /**
     * Five free-form text slots; this class places no constraints on them.
     */
    private String custom1;
    private String custom2;
    private String custom3;
    private String custom4;
    private String custom5;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setClientKey(Long clientKey) {
        this.clientKey = clientKey;
    }

    public Long getClientKey() {
        return clientKey;
    }

    public void setOriginId(Long originId) {
        this.originId = originId;
    }

    public Long getOriginId() {
        return originId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setGenderKey(int genderKey) {
        this.genderKey = genderKey;
    }

    public int getGenderKey() {
        return genderKey;
    }

    /**
     * The accessor names follow the field's spelling, so callers must use setLangaugeKey and
     * getLangaugeKey.
     */
    public void setLangaugeKey(Long langaugeKey) {
        this.langaugeKey = langaugeKey;
    }

    public Long getLangaugeKey() {
        return langaugeKey;
    }

    public void setChannelKey(int channelKey) {
        this.channelKey = channelKey;
    }

    public int getChannelKey() {
        return channelKey;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public String getCustom1() {
        return custom1;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public String getCustom2() {
        return custom2;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }

    public String getCustom3() {
        return custom3;
    }

    public void setCustom4(String custom4) {
        this.custom4 = custom4;
    }

    public String getCustom4() {
        return custom4;
    }

    public void setCustom5(String custom5) {
        this.custom5 = custom5;
    }

    public String getCustom5() {
        return custom5;
    }
}
