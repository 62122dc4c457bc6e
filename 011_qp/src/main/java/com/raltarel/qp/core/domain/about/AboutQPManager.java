package com.raltarel.qp.core.domain.about;

/**
 * Every method returns a string and none sets one, so this type only exposes values.
 */
public interface AboutQPManager {
   
    /**
     * Labels for the product
     */
    String getFooterProductString();

    String getLicensee();

    String getProductCompany();
    
    String getProductName();
    
    String getReleaseName();

    /**
     * Returns the build version of QP
     * 
     * @return build version string
     */
    String getBuildVersion();
    
}
