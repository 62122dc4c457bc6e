/*
 * Describes one licensed component by its name, identifier and description, plus three flags:
 * whether it is optional, whether file activation is allowed and whether a trial is allowed. All
 * six values are set by the constructor and have only getters, so they stay fixed after
 * construction. LimeInternal finds components by getIdentifier and reads isOptional.
 */
package com.lorroro.lime.client;

public class Component {
    private String name;
    private String identifier;
    private String description;
    private boolean optional;
    private boolean fileActivationAllowed;
    private boolean allowTrial;

    public Component(String name, String identifier, String description,
                     boolean optional, boolean fileActivationAllowed, boolean allowTrial) {
        this.name = name;
        this.identifier = identifier;
        this.description = description;
        this.optional = optional;
        this.fileActivationAllowed = fileActivationAllowed;
        this.allowTrial = allowTrial;
    }

    public boolean allowTrial() {
        return allowTrial;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFileActivationAllowed() {
        return fileActivationAllowed;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public boolean isOptional() {
        return optional;
    }

}
