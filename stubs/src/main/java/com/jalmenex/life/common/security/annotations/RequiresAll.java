// Stand-in for the platform's common module.
package com.jalmenex.life.common.security.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the permissions a caller must all hold.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresAll {
    String[] value();
}
