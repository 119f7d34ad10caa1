// Stand-in for the platform's common module.
package com.jalmenex.life.common.security.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lifts the permission requirement of a call.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresNone {}
