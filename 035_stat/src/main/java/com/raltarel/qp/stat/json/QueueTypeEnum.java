/*
 * Maps queue types to integer codes from 1 to 5.
 */
package com.raltarel.qp.stat.json;

public enum  QueueTypeEnum
{
    QUEUE,
    STAFF_QUEUE,
    STAFF_POOL,
    USER_POOL,
    SERVICE_POINT,
    SERVICE_POINT_POOL,
    APPOINTMENT_QUEUE;

    /**
     * Seven constants share five codes: SERVICE_POINT and SERVICE_POINT_POOL both give 3, and
     * STAFF_POOL and USER_POOL both give 4, so a code cannot be turned back into a single
     * constant.
     */
    public static int fromValue(QueueTypeEnum type)
    {
        switch(type)
        {
            case QUEUE: return 1;
            case STAFF_QUEUE: return 2;
            case SERVICE_POINT_POOL:
            case SERVICE_POINT: return 3;
            case USER_POOL:
            case STAFF_POOL: return 4;
            case APPOINTMENT_QUEUE: return 5;
            default: return 0;
        }
    }
}
