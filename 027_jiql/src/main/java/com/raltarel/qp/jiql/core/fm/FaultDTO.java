/*
 * Plain data holder for one fault: the class and method where it arose, a module name and a
 * free-text description. It can be filled all at once through the four-argument constructor, or
 * field by field through setters after the empty constructor.
 */
package com.raltarel.qp.jiql.core.fm;

public class FaultDTO {

    private String faultClass;

    private String faultMethod;

    private String moduleName;

    private String description;

    /**
     * Leaves all four fields null until the setters are called.
     */
    public FaultDTO() {
    }

    public FaultDTO(String faultClass, String faultMethod, String moduleName, String description) {
        this.faultClass = faultClass;
        this.faultMethod = faultMethod;
        this.moduleName = moduleName;
        this.description = description;
    }

    public String getFaultClass() {
        return faultClass;
    }

    public void setFaultClass(String faultClass) {
        this.faultClass = faultClass;
    }

    public String getFaultMethod() {
        return faultMethod;
    }

    public void setFaultMethod(String faultMethod) {
        this.faultMethod = faultMethod;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
