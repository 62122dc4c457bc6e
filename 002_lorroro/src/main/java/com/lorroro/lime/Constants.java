package com.lorroro.lime;

/**
 * Constants related to the Lime API
 *
 */
public interface Constants {
    
    /**
     * Apart from STATUS_OK, each validation status is a distinct single bit, so several can be
     * combined in one result. Test them with a bitwise AND, and test STATUS_OK with equality.
     */
    public static final int STATUS_OK                 = 0; 
    public static final int STATUS_LOCALLY_OK         = 1; 
    public static final int TIME_HAS_GONE_BACKWARDS   = 2; 
    public static final int COULD_NOT_CONNECT_TO_SERVER  = 4; 
    public static final int LICENSE_HAS_EXPIRED       = 8; 
    public static final int HARDWARE_CHECK_FAILED     = 16; 
    public static final int PING_FAILURE              = 32; 
    public static final int NOT_OK_WITH_SERVER        = 64; 
    public static final int LOCKTOKEN_CHECK_FAILED    = 128; 

    /**
     * License states are plain sequential codes, not bit flags. Compare them with equality against
     * the value from License.getState.
     */
    public static final int AWAITING        = 0;
    public static final int TRIAL           = 1;
    public static final int TRIAL_NO_INTERNET           = 2;
    public static final int SINGLE          = 3;
    public static final int FLOATING        = 4;
    public static final int CHECKOUT        = 5;
    public static final int NOT_INSTALLED   = 6;
    
    /**
     * Config tag that is set while a swap operation is awaiting a server response.
     * The value is set to the serial the swap is awaiting a response for. 
     */
    public static final String LIME_TAG_AWAITING_SWAP_SERIAL = "Lime_awaitingSwapSerial";
    
    /**
     * Config tag that is set while a swap operation is awaiting a server response.
     * The value is set to the product id in the swap operation.
     */
    public static final String LIME_TAG_AWAITING_SWAP_PRODUCT =  "Lime_awaitingSwapProduct";

}
