/*
 * Maps gender to codes 1, 2 and 3; an unlisted constant also gives 3, the same as UNKNOWN.
 */
package com.raltarel.qp.stat.json;

public enum  GenderEnum
{
    MALE,
    FEMALE,
    UNKNOWN;

    public static int fromValue(GenderEnum gender)
    {
        switch(gender)
        {
            case MALE: return 1;
            case FEMALE: return 2;
            case UNKNOWN: return 3;
            default: return 3;
        }
    }
}
