// Stand-in for the platform's common module.
package com.jalmenex.life.common.dto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Restricts from where a call may be made.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AccessRestriction {
    boolean rest() default true;
}
