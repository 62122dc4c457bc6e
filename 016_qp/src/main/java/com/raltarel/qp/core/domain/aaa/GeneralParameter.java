package com.raltarel.qp.core.domain.aaa;

/**
 * This entity represents tool specific and global parameters defined in AAA.
 * It extends {@link ConfigurationParameter}.
 *
 */


public interface GeneralParameter extends ConfigurationParameter {
}
