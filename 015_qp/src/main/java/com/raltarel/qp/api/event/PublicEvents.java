/*
 * Gives each public event kind a fixed integer id and looks kinds up again from that id. Ids are
 * not in declaration order, and ids with no matching kind map to UNSUPPORTED.
 */
package com.raltarel.qp.api.event;

public enum PublicEvents {
    VISIT_REMOVE(2),
    VISIT_CREATE(3),
    VISIT_CALL(5),
    SERVICE_POINT_CLOSE(6),
    RESET(23),
    VISIT_CONFIRM(24),
    VISIT_END(25),
    VISIT_NOSHOW(26),
    USER_SESSION_START(27),
    USER_SESSION_END(28),
    VISIT_NEXT(29),
    USER_SERVICE_POINT_SESSION_START(14),
    USER_SERVICE_POINT_SESSION_END(15),
    SERVICE_POINT_OPEN(16),
    USER_SERVICE_POINT_WORK_PROFILE_SET(17),
    VISIT_TRANSFER_TO_QUEUE(73),
    VISIT_TRANSFER_TO_SERVICE_POINT_POOL(74),
    VISIT_TRANSFER_TO_USER_POOL(75),
    VISIT_RECYCLE(76),
    UNSUPPORTED(999);

    private final int id;

    private PublicEvents(int id) {
        this.id = id;
    }
    
    public int getId() {
        return id;
    }

    /**
     * Overloads the enum's built-in valueOf(String) with a lookup by int. Each new constant needs
     * its own case here, or its id falls through to UNSUPPORTED. Example: valueOf(14) gives
     * USER_SERVICE_POINT_SESSION_START.
     */
    public static PublicEvents valueOf(int id) {
        switch (id) {
            case 2: { return VISIT_REMOVE;}
            case 3: { return VISIT_CREATE;}
            case 5: { return VISIT_CALL;}
            case 6: { return SERVICE_POINT_CLOSE;}
            case 14: { return USER_SERVICE_POINT_SESSION_START;}
            case 15: { return USER_SERVICE_POINT_SESSION_END;}
            case 16: { return SERVICE_POINT_OPEN;}
            case 23: { return RESET;}            
            case 24: { return VISIT_CONFIRM;}            
            case 25: { return VISIT_END;}           
            case 26: { return VISIT_NOSHOW;}             
            case 27: { return USER_SESSION_START;}             
            case 28: { return USER_SESSION_END;}     
            case 29: { return VISIT_NEXT;}
            case 73: { return VISIT_TRANSFER_TO_QUEUE;}
            case 74: { return VISIT_TRANSFER_TO_SERVICE_POINT_POOL;}
            case 75: { return VISIT_TRANSFER_TO_USER_POOL;}
            case 76: { return VISIT_RECYCLE;}
        }

        // Any id without a case lands here: valueOf(7) and valueOf(999) both return UNSUPPORTED,
        // so the result is never null.
        return UNSUPPORTED;
    }

}
