/*
 * Holds a language name and whether it is written right to left; both values are set once by the
 * constructor and then only read.
 */
package com.raltarel.qp.core.aaa.shiro;

public class Language {
    
    private String name;
    private Boolean rightToLeft;
    
    public Language(String name, boolean rightToLeft) {
        this.name = name;
        this.rightToLeft = rightToLeft;
    }
    
    public String getName() {
        return name;
    }
    
    public boolean isRightToLeft() {
        return rightToLeft;
    }

}
