/*
 * Read-only serializable view of a language: numeric id, locale code, description and
 * right-to-left flag.
 */
package com.raltarel.qp.core.domain.aaa;

import java.io.Serializable;

public interface Language extends Serializable {

    Integer getId();

    String getLocaleCode();

    String getDescription();

    boolean isRtl();
}
