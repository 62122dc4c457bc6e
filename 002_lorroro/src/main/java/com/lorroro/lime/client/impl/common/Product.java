package com.lorroro.lime.client.impl.common;

import com.lorroro.lime.client.Component;

/*
 * this class encapsulates the product and
 * all activation codes available to the product from time to time.
 */
public class Product {
    /**
     * used to indicate the product name available
     */
    public String productName;
    /**
     * used to indicate the unique product Identifier used for future communication
     */
    public String productIdentifier;
    /**
     * array of components for the product
     */
    public Component[] components;
    /**
     * used to indicate the number of days that a component must be validated
     */
    public int fileActivationDays = 30;
    /**
     * usage expiry days
     */
    public int usageExpirySeconds = 30;
    /**
     * used to indicate the number of days for which the product is valid in trial mode
     */
    public int trialDays = 30;

    // basic constructor
    public Product() {
    }

    /**
     * used to get the trial file activation days
     *
     * @return trial days
     */
    public int getTrialDays() {
        return this.trialDays;
    }// end getTrialDays()

    /**
     * used to get "fileactivation expiry days"
     *
     * @return file activation days
     */
    public int getFileActivationDays() {
        return this.fileActivationDays;
    }// end getFileActivationDays()

    /**
     * used to set the components for the given product
     *
     * @param comps array holding all the components
     */
    public void setComponents(Component[] comps) {
        if (comps != null) {
            // clone copies only the array, so the Component objects stay shared with the caller.
            this.components = comps.clone();
        }
        else {
            this.components = null;
        }
    }// end setComponents

    /**
     * This returns an array of identifiers indicating all the components that need to
     * be validated by the local server
     *
     * @return array containing string indicating the component identifiers
     */
    public String[] getFileActivationComponentIDs() {
        // A null component list gives an empty array, never null.
        if (this.components == null) {
            return new String[]{};
        }

        // calculate the number of components available for the file activation.
        int numComponents = 0;
        Component component;
        // The first pass counts matches to size the result exactly, and the second pass fills it.
        // isFileActivationAllowed must answer the same in both passes, or the fill overruns the
        // array or leaves null entries.
        for (int idComp = 0; idComp < this.components.length; idComp++) {
            component = this.components[idComp];
            if (component.isFileActivationAllowed()) {
                numComponents++;
            }
        }// end: for

        // array of objects to be returned to the calling entity
        String[] componentIDs = new String[numComponents];
        int idComp = 0;
        // add the components for file activation
        for (int j = 0; j < this.components.length; j++) {
            // set the reference for easy usage
            component = this.components[j];

            if (component.isFileActivationAllowed()) {
                componentIDs[idComp] = component.getIdentifier();
                idComp++;
            }
        }
        return componentIDs;
    } // end getFileActivationComponentIDs

    /**
     * used to get the trial componenets
     *
     * @return an array containing all components allowed for trials
     */
    public Component[] getTrialComponents() {
        if (this.components == null) {
            return new Component[]{};
        }

        // number of components available for trial
        int numComponents = 0;
        for (int idComponent = 0; idComponent < this.components.length; idComponent++) {
            // if the component is allowed for trial
            if (this.components[idComponent].allowTrial()) {
                numComponents++;
            }
        } // end-for

        // The array is sized by the counting pass above, and allowTrial must answer the same in
        // both passes.
        Component[] resultComponents = new Component[numComponents];
        int indexResult = 0;
        for (int indexComponents = 0; indexComponents < this.components.length; indexComponents++) {
            // add this component component only if it is allowed for trial.
            if (this.components[indexComponents].allowTrial()) {
                resultComponents[indexResult] = this.components[indexComponents];
                indexResult++;
            }
        }
        // return array containing all the components available for trial
        return resultComponents;
    }// end getTrialComponents

    /**
     * This function checks to if any component from the component list can be activated by
     * the local server
     *
     * @return true if any component can be activated by the local server
     */
    public boolean isFileActivationAllowed() {
        // Without components, nothing can be file-activated.
        if (this.components == null) {
            return false;
        }

        for (int idComp = 0; idComp < this.components.length; idComp++) {
            if (this.components[idComp].isFileActivationAllowed()) {
                return true;
            }
        }
        // there was no component available for file activation, return false
        return false;
    } // end isFileActivationAllowed

    /**
     * gets the component referenced by the product
     *
     * @param compid identifier of the component
     * @return the proper component refered by the product
     */
    public Component getComponent(String compid) {
        // The first component with an equal identifier is returned. A null compid never matches
        // and gives null.
        if (this.components != null) {
            for (int compnum = 0; compnum < this.components.length; compnum++)
                if (this.components[compnum].getIdentifier().equals(compid)) {
                    return this.components[compnum];
                }
        }
        // no component present sorry
        return null;
    }// end getComponent
}
