/*
 * Maps GROUP and BRANCH to codes 1 and 2; any unlisted constant gives 0.
 */
package com.raltarel.qp.stat.json;

public enum  BranchGroupTypeEnum
{
    GROUP,
    BRANCH;
    public static int fromValue(BranchGroupTypeEnum group)
    {
        switch(group)
        {
            case GROUP: return 1;
            case BRANCH: return 2;
            default: return 0;
        }
    }
}
