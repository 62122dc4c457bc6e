/*
 * Declares no fields, so every instance is empty.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;

public class ParamValidatorDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    public ParamValidatorDTO() {
    }
}
