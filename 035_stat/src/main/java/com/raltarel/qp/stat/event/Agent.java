/*
 * Plain bean for the agent part of a device event: string name, JIQL id, version and host, with a
 * toString that quotes each value.
 */
package com.raltarel.qp.stat.event;

/**
 * The agent that sent a device event: its name, JIQL id, version and host.
 */
public class Agent {

    private String name;
    /**
     * getDimAgent in StatDeviceEventUtil copies this into DimAgent's origin id.
     */
    private String jiqlId;
    /**
     * May be null; getDimAgent then stores no JIQL version key.
     */
    private String version;
    private String host;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJiqlId() {
        return jiqlId;
    }

    public void setJiqlId(String jiqlId) {
        this.jiqlId = jiqlId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String toString() {
        // A null field prints as 'null' inside its quotes, so it cannot be told apart from the
        // literal text "null".
        return "Agent{" +
                "name='" + name + '\'' +
                ", jiqlId='" + jiqlId + '\'' +
                ", version='" + version + '\'' +
                ", host='" + host + '\'' +
                '}';
    }
}
