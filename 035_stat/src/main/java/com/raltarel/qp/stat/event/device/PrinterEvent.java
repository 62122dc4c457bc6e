/*
 * Printer status event for a branch. The constructor turns a PrinterEventType constant into its
 * name for the inherited event type name, and it also keeps the agent origin id and the branch id.
 */
package com.raltarel.qp.stat.event.device;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PrinterEvent extends BasicDeviceEvent {
    private String agentOriginId;
    private Integer branchId;

    public enum PrinterEventType {

        /**
         * Every status code other than NO_KNOWN_ISSUES is a distinct power of two from 1 to 64, so
         * no two codes share a bit.
         */
        NO_KNOWN_ISSUES(0),
        NETWORK_ERROR(1),
        LOW_ON_PAPER(2),
        OUT_OF_PAPER(4),
        PAPER_JAM(8),
        THERMAL_HEAD_RELEASED(16),
        THERMAL_HEAD_TEMPERATURE(32),
        MOTOR_TEMPERATURE(64);

        private int statusCode;

        PrinterEventType(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    public PrinterEvent() {
    }

    /**
     * eventType.toString() gives the constant's name, for example PAPER_JAM rather than its status
     * code 8; a null eventType throws NullPointerException.
     */
    public PrinterEvent(PrinterEventType eventType, String agentOriginId , Integer branchId, Long deviceId) {
        super(eventType.toString(), deviceId);
        this.agentOriginId = agentOriginId;
        this.branchId = branchId;
    }

    @JsonProperty(value = "agent_origin_id")
    public String getAgentOriginId() {
        return agentOriginId;
    }

    public void setAgentOriginId(String agentOriginId) {
        this.agentOriginId = agentOriginId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    /**
     * Leaves branchId and the timestamp out of the printed form.
     */
    @Override
    public String toString() {
        return "PrinterEvent{" +
                "agentOriginId='" + agentOriginId + '\'' +
                ", eventTypeName='" + getEventTypeName() + '\'' +
                ", deviceOriginId='" + getDeviceOriginId() + '\'' +
                '}';
    }

}
