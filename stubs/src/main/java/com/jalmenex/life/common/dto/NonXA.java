// Stand-in for the platform's common module.
package com.jalmenex.life.common.dto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks calls that run without an XA transaction.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NonXA {}
