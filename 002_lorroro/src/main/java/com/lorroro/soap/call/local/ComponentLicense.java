/*
 * Serializable bean that Axis maps to and from the ComponentLicense XML type. It holds
 * per-component limits, two expiry values, current counts, a type string and a component ID.
 * Callers fill it through the constructor or the setters, and Axis reads and writes it through the
 * properties registered in the static TypeDesc. equals and hashCode cover every field and use
 * per-instance flags, so a comparison or hash that reaches this object again while still running
 * stops instead of recursing. Both methods are synchronized because those flags are shared
 * instance state.
 */
package com.lorroro.soap.call.local;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;

/**
 * The no-argument constructor and the get/set pairs are what the bean serializer and deserializer
 * work through. Each field name registered in the static block must match one of these property
 * names.
 */
public class ComponentLicense  implements java.io.Serializable {

    /**
     * Every field except currentInstallations has an object type, matching the nillable flags set
     * in the static block, so an absent or nil element leaves it null.
     */
    private IntN maxInstallations;
    private IntN maxForceInstallations;
    private IntN maxUsage;
    private IntN maxForceUsage;
    private IntN executedTime;
    private DateN expiryDate;
    private DateN expiryForceDate;
    /**
     * The only primitive field: it defaults to 0, can never be null, and is mapped to a
     * non-nillable xsd:int element.
     */
    private int currentInstallations;
    private IntN currentUsage;
    private String type;
    private String componentID;

    /**
     * After this constructor, every object field is null and currentInstallations is 0 until
     * setters fill them, which is how the deserializer builds instances.
     */
    public ComponentLicense() {
    }

    /**
     * Stores each argument exactly as given, in the same order the XML elements are registered
     * below; nothing is checked.
     */
    public ComponentLicense(
           IntN maxInstallations,
           IntN maxForceInstallations,
           IntN maxUsage,
           IntN maxForceUsage,
           IntN executedTime,
           DateN expiryDate,
           DateN expiryForceDate,
           int currentInstallations,
           IntN currentUsage,
           String type,
           String componentID) {
           this.maxInstallations = maxInstallations;
           this.maxForceInstallations = maxForceInstallations;
           this.maxUsage = maxUsage;
           this.maxForceUsage = maxForceUsage;
           this.executedTime = executedTime;
           this.expiryDate = expiryDate;
           this.expiryForceDate = expiryForceDate;
           this.currentInstallations = currentInstallations;
           this.currentUsage = currentUsage;
           this.type = type;
           this.componentID = componentID;
    }


    /**
     * Gets the maxInstallations value for this ComponentLicense.
     * 
     * @return maxInstallations
     */
    public IntN getMaxInstallations() {
        return maxInstallations;
    }


    /**
     * Sets the maxInstallations value for this ComponentLicense.
     * 
     * @param maxInstallations
     */
    public void setMaxInstallations(IntN maxInstallations) {
        this.maxInstallations = maxInstallations;
    }


    /**
     * Gets the maxForceInstallations value for this ComponentLicense.
     * 
     * @return maxForceInstallations
     */
    public IntN getMaxForceInstallations() {
        return maxForceInstallations;
    }


    /**
     * Sets the maxForceInstallations value for this ComponentLicense.
     * 
     * @param maxForceInstallations
     */
    public void setMaxForceInstallations(IntN maxForceInstallations) {
        this.maxForceInstallations = maxForceInstallations;
    }


    /**
     * Gets the maxUsage value for this ComponentLicense.
     * 
     * @return maxUsage
     */
    public IntN getMaxUsage() {
        return maxUsage;
    }


    /**
     * Sets the maxUsage value for this ComponentLicense.
     * 
     * @param maxUsage
     */
    public void setMaxUsage(IntN maxUsage) {
        this.maxUsage = maxUsage;
    }


    /**
     * Gets the maxForceUsage value for this ComponentLicense.
     * 
     * @return maxForceUsage
     */
    public IntN getMaxForceUsage() {
        return maxForceUsage;
    }


    /**
     * Sets the maxForceUsage value for this ComponentLicense.
     * 
     * @param maxForceUsage
     */
    public void setMaxForceUsage(IntN maxForceUsage) {
        this.maxForceUsage = maxForceUsage;
    }


    /**
     * Gets the executedTime value for this ComponentLicense.
     * 
     * @return executedTime
     */
    public IntN getExecutedTime() {
        return executedTime;
    }


    /**
     * Sets the executedTime value for this ComponentLicense.
     * 
     * @param executedTime
     */
    public void setExecutedTime(IntN executedTime) {
        this.executedTime = executedTime;
    }


    /**
     * Gets the expiryDate value for this ComponentLicense.
     * 
     * @return expiryDate
     */
    public DateN getExpiryDate() {
        return expiryDate;
    }


    /**
     * Sets the expiryDate value for this ComponentLicense.
     * 
     * @param expiryDate
     */
    public void setExpiryDate(DateN expiryDate) {
        this.expiryDate = expiryDate;
    }


    /**
     * Gets the expiryForceDate value for this ComponentLicense.
     * 
     * @return expiryForceDate
     */
    public DateN getExpiryForceDate() {
        return expiryForceDate;
    }


    /**
     * Sets the expiryForceDate value for this ComponentLicense.
     * 
     * @param expiryForceDate
     */
    public void setExpiryForceDate(DateN expiryForceDate) {
        this.expiryForceDate = expiryForceDate;
    }


    /**
     * Gets the currentInstallations value for this ComponentLicense.
     * 
     * @return currentInstallations
     */
    public int getCurrentInstallations() {
        return currentInstallations;
    }


    /**
     * Sets the currentInstallations value for this ComponentLicense.
     * 
     * @param currentInstallations
     */
    public void setCurrentInstallations(int currentInstallations) {
        this.currentInstallations = currentInstallations;
    }


    /**
     * Gets the currentUsage value for this ComponentLicense.
     * 
     * @return currentUsage
     */
    public IntN getCurrentUsage() {
        return currentUsage;
    }


    /**
     * Sets the currentUsage value for this ComponentLicense.
     * 
     * @param currentUsage
     */
    public void setCurrentUsage(IntN currentUsage) {
        this.currentUsage = currentUsage;
    }


    /**
     * Gets the type value for this ComponentLicense.
     * 
     * @return type
     */
    public String getType() {
        return type;
    }


    /**
     * Sets the type value for this ComponentLicense.
     * 
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }


    /**
     * Gets the componentID value for this ComponentLicense.
     * 
     * @return componentID
     */
    public String getComponentID() {
        return componentID;
    }


    /**
     * Sets the componentID value for this ComponentLicense.
     * 
     * @param componentID
     */
    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    /**
     * Holds the object being compared while equals runs, or null when no comparison is in
     * progress.
     */
    private Object __equalsCalc = null;
    /**
     * Compares all eleven fields. Two nulls count as equal, and currentInstallations is compared
     * with ==. Because the method is synchronized, concurrent comparisons on one instance take
     * turns on the guard field.
     */
    public synchronized boolean equals(Object obj) {
        // instanceof is false for null, so null and objects of other classes return false here.
        if (!(obj instanceof ComponentLicense))
            return false;
        ComponentLicense other = (ComponentLicense) obj;
            if (obj == null)
                return false;
        // The identity shortcut returns before any field is read.
        if (this == obj)
            return true;
        // If a field's equals leads back into this object while a comparison is running, the
        // nested call answers only whether it was given the same object, which ends the cycle.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // A nullable field matches when both sides are null or when this side's equals accepts the
        // other's value. If this side is null and the other is not, the pair fails. The && chain
        // stops at the first mismatch.
        _equals = true && 
            ((this.maxInstallations==null && other.getMaxInstallations()==null) || 
             (this.maxInstallations!=null &&
              this.maxInstallations.equals(other.getMaxInstallations()))) &&
            ((this.maxForceInstallations==null && other.getMaxForceInstallations()==null) || 
             (this.maxForceInstallations!=null &&
              this.maxForceInstallations.equals(other.getMaxForceInstallations()))) &&
            ((this.maxUsage==null && other.getMaxUsage()==null) || 
             (this.maxUsage!=null &&
              this.maxUsage.equals(other.getMaxUsage()))) &&
            ((this.maxForceUsage==null && other.getMaxForceUsage()==null) || 
             (this.maxForceUsage!=null &&
              this.maxForceUsage.equals(other.getMaxForceUsage()))) &&
            ((this.executedTime==null && other.getExecutedTime()==null) || 
             (this.executedTime!=null &&
              this.executedTime.equals(other.getExecutedTime()))) &&
            ((this.expiryDate==null && other.getExpiryDate()==null) || 
             (this.expiryDate!=null &&
              this.expiryDate.equals(other.getExpiryDate()))) &&
            ((this.expiryForceDate==null && other.getExpiryForceDate()==null) || 
             (this.expiryForceDate!=null &&
              this.expiryForceDate.equals(other.getExpiryForceDate()))) &&
            this.currentInstallations == other.getCurrentInstallations() &&
            ((this.currentUsage==null && other.getCurrentUsage()==null) || 
             (this.currentUsage!=null &&
              this.currentUsage.equals(other.getCurrentUsage()))) &&
            ((this.type==null && other.getType()==null) || 
             (this.type!=null &&
              this.type.equals(other.getType()))) &&
            ((this.componentID==null && other.getComponentID()==null) || 
             (this.componentID!=null &&
              this.componentID.equals(other.getComponentID())));
        // The guard is cleared before returning, so the next top-level call performs the full
        // field check again.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True while hashCode is running on this instance.
     */
    private boolean __hashCodeCalc = false;
    /**
     * Sums the hash codes of the non-null fields plus currentInstallations; int addition wraps on
     * overflow, which Java defines.
     */
    public synchronized int hashCode() {
        // A nested call reached through a field while this hash is being computed contributes 0
        // instead of recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starting at 1 means an instance with every object field null and currentInstallations 3
        // hashes to 1 + 3 = 4, and a fresh instance hashes to 1.
        int _hashCode = 1;
        if (getMaxInstallations() != null) {
            _hashCode += getMaxInstallations().hashCode();
        }
        if (getMaxForceInstallations() != null) {
            _hashCode += getMaxForceInstallations().hashCode();
        }
        if (getMaxUsage() != null) {
            _hashCode += getMaxUsage().hashCode();
        }
        if (getMaxForceUsage() != null) {
            _hashCode += getMaxForceUsage().hashCode();
        }
        if (getExecutedTime() != null) {
            _hashCode += getExecutedTime().hashCode();
        }
        if (getExpiryDate() != null) {
            _hashCode += getExpiryDate().hashCode();
        }
        if (getExpiryForceDate() != null) {
            _hashCode += getExpiryForceDate().hashCode();
        }
        _hashCode += getCurrentInstallations();
        if (getCurrentUsage() != null) {
            _hashCode += getCurrentUsage().hashCode();
        }
        if (getType() != null) {
            _hashCode += getType().hashCode();
        }
        if (getComponentID() != null) {
            _hashCode += getComponentID().hashCode();
        }
        // The flag is reset so that later calls compute the full hash again.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static TypeDesc typeDesc =
        new TypeDesc(ComponentLicense.class, true);

    static {
        // Registers the XML type name, then, for each property, its Java field name, element name,
        // XML type and nillability.
        typeDesc.setXmlType(new QName("https://apollo/", "ComponentLicense"));
        // One ElementDesc is built per property; the variable is reassigned after each
        // addFieldDesc call.
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("maxInstallations");
        // Element names use an empty namespace URI, so child elements are unqualified, and they
        // start with a capital letter while the field names do not.
        elemField.setXmlName(new QName("", "MaxInstallations"));
        elemField.setXmlType(new QName("https://apollo/", "IntN"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("maxForceInstallations");
        elemField.setXmlName(new QName("", "MaxForceInstallations"));
        elemField.setXmlType(new QName("https://apollo/", "IntN"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("maxUsage");
        elemField.setXmlName(new QName("", "MaxUsage"));
        elemField.setXmlType(new QName("https://apollo/", "IntN"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("maxForceUsage");
        elemField.setXmlName(new QName("", "MaxForceUsage"));
        elemField.setXmlType(new QName("https://apollo/", "IntN"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("executedTime");
        elemField.setXmlName(new QName("", "ExecutedTime"));
        elemField.setXmlType(new QName("https://apollo/", "IntN"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("expiryDate");
        elemField.setXmlName(new QName("", "ExpiryDate"));
        elemField.setXmlType(new QName("https://apollo/", "DateN"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("expiryForceDate");
        elemField.setXmlName(new QName("", "ExpiryForceDate"));
        elemField.setXmlType(new QName("https://apollo/", "DateN"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("currentInstallations");
        elemField.setXmlName(new QName("", "CurrentInstallations"));
        // currentInstallations is the only element typed as xsd:int and marked non-nillable,
        // matching its primitive Java type.
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "int"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("currentUsage");
        elemField.setXmlName(new QName("", "CurrentUsage"));
        elemField.setXmlType(new QName("https://apollo/", "IntN"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("type");
        elemField.setXmlName(new QName("", "Type"));
        // type and componentID both map to nillable xsd:string elements.
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("componentID");
        elemField.setXmlName(new QName("", "ComponentID"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single static metadata object shared by every caller.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Each call builds a new BeanSerializer bound to the shared typeDesc; mechType is not
        // used.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Mirrors getSerializer for reading: it also ignores mechType and matches incoming
        // elements by the same registered names and types.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }
}
