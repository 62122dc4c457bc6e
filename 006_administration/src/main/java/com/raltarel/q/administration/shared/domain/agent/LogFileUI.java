/*
 * Describes one log file for a GWT client by name, last-modified text, size text and retrieval
 * state; with no setters, values are fixed by the constructor.
 */
package com.raltarel.q.administration.shared.domain.agent;

import com.google.gwt.user.client.rpc.IsSerializable;

public class LogFileUI implements IsSerializable, Comparable<LogFileUI> {

    private String name;

    private String lastModified;

    private String size;

    private State state;

    public enum State {
        NOT_RETRIEVED, RETRIEVING, RETRIEVED
    }

    /**
     * Leaves every field null.
     */
    public LogFileUI() {
    };

    public LogFileUI(String name, String lastModified, String size, State state) {
        this.name = name;
        this.lastModified = lastModified;
        this.size = size;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getSize() {
        return size;
    }

    public State getState() {
        return state;
    }

    /**
     * Compares names only: two entries with the same name but different states are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof LogFileUI)) {
            return false;
        }
        final LogFileUI other = (LogFileUI) obj;
        return this.getName().equals(other.getName());
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    /**
     * Removes every .log occurrence before a plain string comparison, so server.log sorts before
     * server.1.log because server is a prefix of server.1.
     */
    @Override
    public int compareTo(LogFileUI other) {
        String thisNameWithoutSuffix = this.getName().replace(".log", "");
        String otherNameWithoutSuffix = other.getName().replace(".log", "");
        return thisNameWithoutSuffix.compareTo(otherNameWithoutSuffix);
    }
}
